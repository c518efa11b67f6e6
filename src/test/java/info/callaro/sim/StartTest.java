/*
 * Exercises the app's entry point and its database. launch() resolves the launcher activity
 * through the package manager, so the tests follow whatever the manifest declares; preferences()
 * opens the shared store that the other test classes also write to. The first launch must ask for
 * a language, run the import in the background behind a progress dialog, then open the objective
 * list and finish; later launches go straight to the list. DBHelper is checked for its first
 * build, its rebuild on a lower stored version, the rollback of the version after a failing
 * statement, and R fields that match their resources.
 */
package info.callaro.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import info.callaro.sim.util.DBHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J1, J2 and J16: the start from the launcher and the database behind it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Starts the activity that the package manager resolves as launcher, as the host does. */
	@SuppressWarnings("unchecked")
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The cast is unchecked because the class name only comes from the intent at run time.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	static SharedPreferences preferences() {
		// Mode 0 is Context.MODE_PRIVATE.
		return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFERENCES, 0);
	}

	@org.junit.Test
	public void firstLaunchPicksLanguageBuildsDatabaseAndOpensList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity simulator;
		Dialog progress;
		// Holding the asset manager's lock keeps the worker from reading create_db, so the import
		// is still running when the language is picked.
		synchronized (app.getAssets()) {
			simulator = launch();
			// The picker is the latest alert dialog, because the launch shows it at once when no
			// language is stored.
			AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
			// Back does not leave the start without a language.
			languages.onBackPressed();
			assertTrue(languages.isShowing());
			assertEquals("Deutsch", shadowOf(languages).getItems()[0].toString());
			assertEquals("English", shadowOf(languages).getItems()[1].toString());

			// Items follow the order asserted above, so 1 picks English.
			shadowOf(languages).clickOnItem(1);
			assertEquals("en", preferences().getString(Constants.PREFERENCES_LANGUAGE, ""));
			// The import still runs, so the progress dialog shows in the picked language.
			progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// The _en strings are compared, so the dialog text has to switch to the picked
			// language without a restart.
			assertEquals(simulator.getString(R.string.wait_en), shadowOf((ProgressDialog) progress).getTitle().toString());
			assertEquals(simulator.getString(R.string.importing_en), shadowOf((ProgressDialog) progress).getMessage().toString());
		}

		Intent next = null;
		// Once the lock is released the worker can finish; every 20 ms the main looper is idled so
		// that posted completion work runs, for up to 20 seconds or until a started activity is
		// recorded.
		for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(simulator).getNextStartedActivity();
		}
		// Null here means the import did not finish within the 20 s window.
		assertNotNull(next);
		assertEquals(ObjectiveDialog.class.getName(), next.getComponent().getClassName());
		assertTrue(simulator.isFinishing());
		// The progress dialog is closed before the list opens.
		assertFalse(progress.isShowing());
		ObjectiveDialog list = Robolectric.buildActivity(ObjectiveDialog.class, next).setup().get();
		assertEquals("101 (12 questions available) | System Architecture", ObjectiveDialogTest.row(list, 0, -1));
	}

	@org.junit.Test
	public void laterLaunchOpensListAtOnce() throws Exception {
		// A stored language means no picker and no wait for the import.
		preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, "de").commit();
		Activity simulator = launch();
		assertEquals(ObjectiveDialog.class.getName(), shadowOf(simulator).getNextStartedActivity().getComponent().getClassName());
		assertTrue(simulator.isFinishing());
	}

	@org.junit.Test
	public void databaseIsBuiltFromResourcesAndRebuiltOnUpgrade() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBHelper db = new DBHelper(app);
		// The languages come back with de first; each language holds 15 questions from the
		// resource data.
		List<DBHelper.Language> languages = db.getLanguages();
		assertEquals("de", languages.get(0).languagecode);
		assertEquals("English", languages.get(1).language);
		assertEquals(15, db.getQuestions("languagecode = ?", new String[] { "en" }, null, null).size());
		// The helper is cleaned up before the file is edited directly and opened again below.
		db.cleanup();

		// An older version with a stale table and a stored score: upgrade_db drops it all and the
		// whole build runs again.
		SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabasePath(DBHelper.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Emptying question and adding a stats row leave something that the rebuild must undo.
		old.execSQL("DELETE FROM question");
		old.execSQL("INSERT INTO stats (category, numberquestions) VALUES ('1.101', 3)");
		// A stored version lower than DB_VERSION is what sends the next DBHelper down the upgrade
		// path.
		old.setVersion(DBHelper.DB_VERSION - 1);
		old.close();
		db = new DBHelper(app);
		// 15 German questions again, a zero first stat for "1" and two languages show that every
		// table was rebuilt rather than kept.
		assertEquals(15, db.getQuestions("languagecode = ?", new String[] { "de" }, null, null).size());
		assertEquals(0, db.getStats("1")[0]);
		assertEquals(2, db.getLanguages().size());
		db.cleanup();
	}

	@org.junit.Test
	public void failedBuildOrUpgradeIsReportedAndRolledBack() {
		Application app = RuntimeEnvironment.getApplication();
		// Version 0 takes the fresh-build path and DB_VERSION - 1 the upgrade path; both must fail
		// the same way.
		for (int version : new int[] { 0, DBHelper.DB_VERSION - 1 }) {
			// Each round starts from no file, so the planted view is the only object in it.
			app.deleteDatabase(DBHelper.DB_NAME);
			// A view named like a table makes a statement of the script fail.
			SQLiteDatabase old = app.openOrCreateDatabase(DBHelper.DB_NAME, 0, null);
			old.execSQL("CREATE VIEW stats AS SELECT 1");
			old.setVersion(version);
			old.close();
			try {
				new DBHelper(app);
				// Reaching here means the constructor returned, although a SQLException must reach
				// the caller.
				fail();
			} catch (SQLException expected) {
			}
			old = app.openOrCreateDatabase(DBHelper.DB_NAME, 0, null);
			// The stored version is still the planted one, so the failed build left the version
			// untouched.
			assertEquals(version, old.getVersion());
			old.close();
		}
	}

	@org.junit.Test
	public void everyFieldOfRNamesAResourceOfThatNameAndType() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each nested class of R is a resource type and each of its public fields an id; every id
		// must resolve back to the field's own name and to the type its class names.
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				assertEquals(field.getName(), app.getResources().getResourceEntryName(id));
				assertEquals(type.getSimpleName(), app.getResources().getResourceTypeName(id));
			}
		}
	}
}
