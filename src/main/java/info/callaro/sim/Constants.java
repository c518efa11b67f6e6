/*
 * Holds the keys and default values for the app's private SharedPreferences file, the log tag,
 * some integer codes, and the group and item ids used when building the preferences submenu in
 * ObjectiveDialog.
 */
package info.callaro.sim;

public class Constants {
	public static final String PREFERENCES = "preferences";
	public static final String PREFERENCES_LANGUAGE = "preferences.language";
	public static final String PREFERENCES_LANGUAGE_CODE_DE = "de";
	public static final String PREFERENCES_LANGUAGE_CODE_EN = "en";
	/**
	 * German is the default, and both activities compare the stored code to "de" and show English
	 * text for any other value.
	 */
	public static final String PREFERENCES_DEFAULT_LANGUAGE = PREFERENCES_LANGUAGE_CODE_DE;
	public static final String STATE = "state";
	/**
	 * Resolves to "Simulator", the simple name of the launcher activity.
	 */
	public static final String LOGTAG = Simulator.class.getSimpleName();
	public static final String PREFERENCES_ENABLE_FREETEXT_ANSWERS = "preferences.freetext";
	public static final boolean PREFERENCES_DEFAULT_ENABLE_FREETEXT_ANSWERS = false;
	public static final int QUESTION_TYPE_SORT_RANDOM = 0;
	public static final int QUESTION_TYPE_SORT_SORT_RANDOM_EXCEPT_LAST = 1;
	public static final int QUESTION_TYPE_SORT_REGEX = 2;
	public static final int QUESTION_TYPE_SORT_X = 3;
	
	// id der Menuegruppe(n)
	public static final int RB_GROUP = 1;
	/**
	 * This is a group id of its own for the free-text checkbox, so making RB_GROUP exclusive does
	 * not affect it.
	 */
	public static final int CHECKBOX = 2;
	
	// id der Menuepunkte
	public static final int RADIOBUTTON_1 = 1;
	public static final int RADIOBUTTON_2 = 1;
	public static final int CHECKBOX_1 = 2;
	
	
	
}
