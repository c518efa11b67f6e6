/*
 * Shows a two-level expandable list for the stored language, with objective categories as groups
 * and their objectives as children, all read from DBHelper, and starts Test with the tapped
 * child's NAME. onCreate reads the language and free-text flag from preferences, then queries each
 * category and its objectives and fills groupData and childData in matching index order.
 * onChildClick depends on that order. The options menu saves a new language and restarts this
 * activity, or toggles the free-text preference in place.
 */
package info.callaro.sim;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import info.callaro.sim.util.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectiveDialog extends ExpandableListActivity {

	/**
	 * This is a map key for the first text line, and it is also the Intent extra key for the
	 * chosen child's name.
	 */
	public static final String NAME = "NAME";
	private static final String TITLE = "TITLE";
	/**
	 * Entry i of groupData and list i of childData describe the same category, and onChildClick
	 * uses groupPosition and childPosition to index childData directly.
	 */
	private List<Map<String, String>> groupData;
	private List<List<Map<String, String>>> childData;
	private ExpandableListAdapter mAdapter;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private String languagecode;
	private DBHelper dbHelper;
	/**
	 * Loaded from preferences in onCreate and kept in step with the checkbox listener, which also
	 * saves every change.
	 */
	private boolean freetextAnswers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
		dbHelper = new DBHelper(this);
		groupData = new ArrayList<Map<String, String>>();
		childData = new ArrayList<List<Map<String, String>>>();
		languagecode = preferences.getString(Constants.PREFERENCES_LANGUAGE, Constants.PREFERENCES_DEFAULT_LANGUAGE);
		freetextAnswers  = preferences.getBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, Constants.PREFERENCES_DEFAULT_ENABLE_FREETEXT_ANSWERS);
		
		String randomTitle;
		String availableQuestions;
		// Any code other than "de" gets the English strings.
		if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
			randomTitle 			= getString(R.string.random_question_de);
			availableQuestions 		= getString(R.string.question_available_de);
		} else {
			randomTitle 			= getString(R.string.random_question_en);
			availableQuestions 		= getString(R.string.question_available_en);
		}

		// Categories are limited to the stored language and sorted by the category column.
		List<DBHelper.ObjectiveCategory> objectiveCategories = dbHelper.getObjectiveCategories("languagecode = ?", new String[]{ preferences.getString(Constants.PREFERENCES_LANGUAGE, Constants.PREFERENCES_DEFAULT_LANGUAGE) }, "category");
		for (DBHelper.ObjectiveCategory objectiveCategory : objectiveCategories) {
			// Level 1 - Group
			Map<String, String> curGroupMap = new HashMap<String, String>();
			groupData.add(curGroupMap);
			// For example, category "14" with 25 questions shows as "14 (25 " followed by the
			// available-questions string and ")".
			curGroupMap.put(NAME, "" + objectiveCategory.category + " (" + objectiveCategory.questions + " " + availableQuestions + ")");
			// The TITLE key carries the second text line, mapped to text2 by the adapter.
			curGroupMap.put(TITLE, objectiveCategory.getShortenTitle());

			// Level 2
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			// Fetches this category's objectives by its numeric id, ordered by category and then
			// sort.
			List<DBHelper.Objective> objectives = dbHelper.getObjective("objective_category = ?", new String[]{ "" + objectiveCategory.id }, "category,sort");
			// Categories with more than 10 questions get an extra random-question child at
			// position 0, ahead of the objectives. Its NAME adds "1." when the category starts
			// with "1" and "2." otherwise, so "14" becomes "1.14" and "A" becomes "2.A".
			if (objectiveCategory.questions > 10) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				String s = (objectiveCategory.category.startsWith("1") ? "1." : "2.") + objectiveCategory.category;
				curChildMap.put(NAME, s);
				curChildMap.put(TITLE, randomTitle + " " + s);
			}
			// Each objective becomes a child whose NAME is the objective's category string.
			for (DBHelper.Objective objective : objectives) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				curChildMap.put(NAME, objective.category);
				curChildMap.put(TITLE, objective.getShortenTitle());
			}
			// The list is added even when empty, which keeps childData aligned with groupData.
			childData.add(children);
		}

		// Set up our adapter
		mAdapter = new SimpleExpandableListAdapter(this,
				groupData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] { NAME, TITLE },
				new int[] { android.R.id.text1, android.R.id.text2 },
				childData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] { NAME, TITLE },
				new int[] { android.R.id.text1, android.R.id.text2 }
				);
		setListAdapter(mAdapter);
		// The adapter holds only the maps built above, so the database is no longer needed once
		// the lists exist.
		dbHelper.cleanup();
	}	


	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		Log.v(Constants.LOGTAG, childData.get(groupPosition).get(childPosition).toString());

		Intent i = new Intent(this.getApplication(),  Test.class);
		// Only NAME is passed, so for the random child Test receives the prefixed string such as
		// "1.14".
		i.putExtra(NAME, childData.get(groupPosition).get(childPosition).get(NAME));
		startActivity(i);
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Make a submenu
		SubMenu preferencesMenu = menu.addSubMenu(Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode) ? R.string.preferences_de : R.string.preferences_en).setIcon(R.drawable.settings);

		// item1 saves "de" and item2 saves "en" when clicked, and their labels come from entries 0
		// and 1 of R.array.languages.
		MenuItem item1 = preferencesMenu.add(Constants.RB_GROUP, Constants.RADIOBUTTON_1, Menu.NONE, getResources().getStringArray(R.array.languages)[0]);
		MenuItem item2 = preferencesMenu.add(Constants.RB_GROUP, Constants.RADIOBUTTON_1, Menu.NONE, getResources().getStringArray(R.array.languages)[1]);
		MenuItem item3 = preferencesMenu.add(Constants.CHECKBOX, Constants.CHECKBOX_1, Menu.NONE, getResources().getString(Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode) ? R.string.enable_freetext_de : R.string.enable_freetext_en));

		// The close entry has no listener of its own, so choosing it only dismisses the menu.
		preferencesMenu.add(6, 6, Menu.NONE, Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode) ? R.string.close_de : R.string.close_en);
		
		// RadioButtons initialisieren
		item3.setCheckable(true);
		if (freetextAnswers) {
			item3.setChecked(true);	
		} else {
			item3.setChecked(false);
		}
		// A stored "de" checks item1, and any other code checks item2.
		if(Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
			item1.setChecked(true);
		} else {
			item2.setChecked(true);			
		}
		
		// Listener fuer JEDEN Radiobutton
		item1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// commit writes the value before the restart, so the new instance's onCreate reads
				// the new language.
				preferencesEditor = preferences.edit();
				preferencesEditor.putString(Constants.PREFERENCES_LANGUAGE, Constants.PREFERENCES_LANGUAGE_CODE_DE);
				preferencesEditor.commit();
				// Starting a fresh ObjectiveDialog and finishing this one rebuilds the list and
				// menu in the chosen language.
				startActivity(new Intent(getApplication(), ObjectiveDialog.class));				
				finish();
				return true;
			}
		});
		item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				preferencesEditor = preferences.edit();
				preferencesEditor.putString(Constants.PREFERENCES_LANGUAGE, Constants.PREFERENCES_LANGUAGE_CODE_EN);
				preferencesEditor.commit();
				startActivity(new Intent(getApplication(), ObjectiveDialog.class));				
				finish();
				return true;
			}
		});
		item3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Checkable menu items do not toggle themselves, so the new state is the inverse
				// of the current check. It is saved first and then applied to the item.
				freetextAnswers = !item.isChecked();
				preferencesEditor = preferences.edit();
				preferencesEditor.putBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, freetextAnswers);
				preferencesEditor.commit();
				item.setChecked(freetextAnswers);
				return true;
			}
		});
		
		// Nur EINE Gruppe, also wird immer nur EIN Radiobutton gesetzt
        preferencesMenu.setGroupCheckable(Constants.RB_GROUP, true, true);
		return true;
	}
}
