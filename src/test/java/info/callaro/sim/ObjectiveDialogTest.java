/*
 * Drives the objective list activity under Robolectric. The language preference is written before
 * each activity is built, rows of the expandable list are read back as "text1 | text2", and the
 * options menu is built into a MenuBuilder so that its Preferences submenu can be clicked. The
 * tests check how objectives are grouped and where the random-test child sits, that a child click
 * starts Test with its name, that a language pick stores the code and reopens the list, and that
 * the free-text item toggles both its check mark and the stored flag.
 */
package info.callaro.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 to J6: the objective list, opening a test and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class ObjectiveDialogTest {

	static ObjectiveDialog openList(String language) {
		// commit writes the preference synchronously, so the activity built on the next line
		// already reads the chosen language during setup.
		StartTest.preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, language).commit();
		return Robolectric.buildActivity(ObjectiveDialog.class).setup().get();
	}

	/** The two lines that the list shows for a group (child -1) or a child. */
	static String row(ObjectiveDialog list, int group, int child) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		ExpandableListView parent = list.getExpandableListView();
		// Passing no convertView makes the adapter build a fresh row each call; a negative child
		// asks for the group row instead.
		View v = child < 0 ? adapter.getGroupView(group, false, null, parent) : adapter.getChildView(group, child, false, null, parent);
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	/** The Preferences submenu as the options menu builds it. */
	static SubMenu preferencesMenu(ObjectiveDialog list) {
		MenuBuilder menu = new MenuBuilder(list);
		list.onCreateOptionsMenu(menu);
		// Only the first top-level item's submenu is taken, so Preferences must stay the first
		// entry of the options menu.
		return menu.getItem(0).getSubMenu();
	}

	@org.junit.Test
	public void listShowsCategoriesWithObjectivesAndRandomTest() {
		ObjectiveDialog list = openList("en");
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// The group row carries the number of questions in its first line and the category name in
		// its second.
		assertEquals("101 (12 questions available) | System Architecture", row(list, 0, -1));
		assertEquals(4, adapter.getChildrenCount(0));
		// The random test is the first child, named by the category alone, ahead of the
		// objectives.
		assertEquals("1.101 | Random test 1.101", row(list, 0, 0));
		assertEquals("1.101.1 | Determine and configure hardware se...", row(list, 0, 1));
		assertEquals("1.101.3 | Change runlevels and boot targets", row(list, 0, 3));
		// Three questions: no random test.
		assertEquals("201 (3 questions available) | Capacity Planning", row(list, 1, -1));
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals("2.201.1 | Measure resource usage", row(list, 1, 0));
	}

	@org.junit.Test
	public void childOpensTestWithItsName() {
		ObjectiveDialog list = openList("en");
		ExpandableListView view = list.getExpandableListView();
		// Children only take flat positions after their group once it is expanded, which the click
		// below depends on.
		view.expandGroup(0);
		// Flat positions: the group, the random test, then 1.101.1.
		view.performItemClick(new View(list), 2, 0);
		// The shadow records the started intent instead of running Test, so its target and extra
		// can be inspected.
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Test.class.getName(), started.getComponent().getClassName());
		assertEquals("1.101.1", started.getStringExtra(ObjectiveDialog.NAME));
	}

	@org.junit.Test
	public void languageSwitchStoresCodeAndReopensList() {
		ObjectiveDialog list = openList("en");
		SubMenu preferences = preferencesMenu(list);
		MenuItem german = preferences.getItem(0), english = preferences.getItem(1);
		assertEquals("Deutsch", german.getTitle().toString());
		assertTrue(english.isChecked());
		assertFalse(german.isChecked());

		((MenuBuilder) preferences).performItemAction(german, 0);
		// Picking Deutsch must store the code "de", not its display name, then restart the list
		// and finish the current one.
		assertEquals("de", StartTest.preferences().getString(Constants.PREFERENCES_LANGUAGE, ""));
		Intent reopened = shadowOf(list).getNextStartedActivity();
		assertEquals(ObjectiveDialog.class.getName(), reopened.getComponent().getClassName());
		assertTrue(list.isFinishing());
		// Building from the recorded intent runs the reopened list, which must now read the German
		// preference.
		ObjectiveDialog again = Robolectric.buildActivity(ObjectiveDialog.class, reopened).setup().get();
		assertEquals("101 (12 Fragen verfügbar) | Systemarchitektur", row(again, 0, -1));
		// Item 0 is Deutsch; its check mark follows the stored language.
		assertTrue(preferencesMenu(again).getItem(0).isChecked());
	}

	@org.junit.Test
	public void freeTextSwitchFlipsAndStoresPreference() {
		ObjectiveDialog list = openList("en");
		MenuBuilder preferences = (MenuBuilder) preferencesMenu(list);
		MenuItem freetext = preferences.getItem(2);
		assertEquals("Free-text questions", freetext.getTitle().toString());
		assertTrue(freetext.isCheckable());
		assertFalse(freetext.isChecked());

		preferences.performItemAction(freetext, 0);
		// A false default means only an explicitly stored true passes.
		assertTrue(StartTest.preferences().getBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, false));
		assertTrue(freetext.isChecked());
		// With the flag on, objective 1.101.3 offers 2 questions; in TestActivityTest, with the
		// flag left unset, the same objective yields the Sorry dialog.
		assertEquals(2, TestActivityTest.start("1.101.3").questions());

		preferences.performItemAction(freetext, 0);
		// The default is true here, so a missing key would fail and only an explicitly stored
		// false passes.
		assertFalse(StartTest.preferences().getBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, true));
		assertFalse(freetext.isChecked());
	}
}
