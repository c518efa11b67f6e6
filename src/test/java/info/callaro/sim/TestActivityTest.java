/*
 * Drives the Test activity end to end through its real views. Run wraps an ActivityController and
 * finds widgets by walking the page tree, matching buttons by label and the shown question by its
 * text in QUESTIONS, which loadQuestions fills from the database before each test so that choices
 * can be picked by their stored correctness. begin() stores English and confirms the intro; tests
 * then answer, move with << and >>, finish, evaluate and review, advancing the main looper's clock
 * to drive the countdown. Free-text questions only appear when the preference is set before the
 * test starts.
 */
package info.callaro.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import info.callaro.sim.util.DBHelper;
import info.callaro.view.StatusBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J7 to J15: a test from its start to the review. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

	/** A running Test activity, read and driven through its views. */
	static class Run {
		/**
		 * Set by start() or directly by a test; every other method reaches the activity through
		 * it.
		 */
		ActivityController<Test> controller;

		Test test() {
			return controller.get();
		}

		AlertDialog dialog() {
			// Always the most recent alert dialog, so a call after a new dialog opens sees the new
			// one.
			return ShadowAlertDialog.getLatestAlertDialog();
		}

		/** The question count from the intro, or 0 when the Sorry dialog shows instead. */
		int questions() {
			if ("Sorry".equals(shadowOf(dialog()).getTitle().toString())) return 0;
			String intro = shadowOf(dialog()).getMessage().toString();
			// (?s) lets . cross line breaks, and the pattern keeps only the first run of digits:
			// "This test holds 5 questions.\n..." gives 5.
			return Integer.parseInt(intro.replaceAll("(?s)\\D*(\\d+).*", "$1"));
		}

		void press(int which) {
			// idle runs whatever the click posted to the main looper before the caller inspects
			// the views.
			dialog().getButton(which).performClick();
			idle();
		}

		/** The test's content: a scroll view around one vertical layout. */
		LinearLayout page() {
			ViewGroup content = test().findViewById(android.R.id.content);
			// Child 0 twice; any further wrapper around the page breaks every helper that goes
			// through page().
			return (LinearLayout) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		}

		<T extends View> List<T> views(Class<T> type) {
			// The walk is depth-first from the page, so results come in layout order: the header
			// row first, then the choices in their numbered order.
			List<T> found = new ArrayList<T>();
			collect(page(), type, found);
			return found;
		}

		Button button(String text) {
			for (Button b : views(Button.class)) {
				// Only an exact label matches; null when absent, which tests use to check that a
				// button is gone.
				if (b.getText().toString().equals(text)) return b;
			}
			return null;
		}

		void click(String text) {
			button(text).performClick();
			idle();
		}

		/** Counter, test name and time left. */
		String header() {
			// Cells 0 to 2 of the first row; an empty time cell, as in a random test or after time
			// runs out, leaves a trailing " | ".
			TableRow row = views(TableRow.class).get(0);
			return texts(row, 0) + " | " + texts(row, 1) + " | " + texts(row, 2);
		}

		DBHelper.Question question() {
			// Child 1 of the page is the question text, which already shows <br> as line breaks,
			// matching how QUESTIONS is keyed.
			return QUESTIONS.get(((TextView) page().getChildAt(1)).getText().toString());
		}

		/** Answers the shown question right or wrong, as a user would. */
		void answer(boolean right) {
			DBHelper.Question q = question();
			List<CompoundButton> choices = views(CompoundButton.class);
			for (CompoundButton c : choices) {
				// A choice's view id is its answer id, which is how correct() finds whether it
				// should be checked.
				boolean correct = correct(q, c.getId());
				if (right ? correct : !correct) {
					c.performClick();
					// A right answer clicks every correct choice but stops after one radio button;
					// a wrong answer clicks the first incorrect choice and stops.
					if (!right || c instanceof RadioButton) break;
				}
			}
			if (choices.isEmpty()) {
				// No choices means free text; type 2 checks against a pattern, so a concrete
				// command matching it is typed instead of the stored expression, and "reboot" is
				// typed as the wrong answer.
				String text = q.type == 2 ? "systemctl isolate rescue.target" : q.freeTextAnswer;
				views(EditText.class).get(0).setText(right ? text : "reboot");
			}
		}
	}

	/**
	 * Filled before each test and read by Run to map the shown text back to the question and its
	 * answers.
	 */
	static final Map<String, DBHelper.Question> QUESTIONS = new HashMap<String, DBHelper.Question>();

	static void collect(View v, Class<? extends View> type, List found) {
		// Pre-order: a matching group is added before its children.
		if (type.isInstance(v)) found.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
		}
	}

	static String texts(ViewGroup row, int i) {
		return ((TextView) row.getChildAt(i)).getText().toString();
	}

	static boolean correct(DBHelper.Question q, int answerId) {
		for (DBHelper.Answer a : q.answers) {
			if (a.id == answerId) return a.correct;
		}
		// An id that is not among the question's answers fails the test rather than counting as
		// wrong.
		throw new AssertionError("no answer " + answerId);
	}

	static int background(View v) {
		// Review colours are plain ColorDrawable backgrounds; any other drawable makes this cast
		// throw.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	static void idle() {
		// Runs the queued main-thread work without advancing the clock, unlike idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Run start(String name) {
		Run run = new Run();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Test.class).putExtra(ObjectiveDialog.NAME, name);
		// setup() runs the activity up to resumed and visible, so the intro dialog is already
		// showing when this returns.
		run.controller = Robolectric.buildActivity(Test.class, intent).setup();
		return run;
	}

	/** Starts the test in English and confirms the intro. */
	static Run begin(String name) {
		StartTest.preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, "en").commit();
		Run run = start(name);
		// Confirming the intro shows question 1.
		run.press(DialogInterface.BUTTON_POSITIVE);
		return run;
	}

	static void setFreeText(boolean on) {
		StartTest.preferences().edit().putBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, on).commit();
	}

	static int storedQuestions(String name) {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		// Element 0 is compared with the number of questions saved for the objective.
		int stored = db.getStats(name)[0];
		db.cleanup();
		return stored;
	}

	@Before
	public void loadQuestions() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		for (DBHelper.Question q : db.getQuestions(null, null, null, null)) {
			// Keys mirror the shown question text, where <br> becomes a line break.
			QUESTIONS.put(q.question.replaceAll("<br>", "\n"), q);
		}
		db.cleanup();
	}

	@org.junit.Test
	public void testStartsWithIntroThenQuestionOneAndClock() {
		StartTest.preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, "en").commit();
		Run run = start("1.101.1");
		assertEquals("Info", shadowOf(run.dialog()).getTitle().toString());
		assertEquals("This test holds 5 questions.\nQuestions and explanations: © 2026 callaro.info, for practice only.",
				shadowOf(run.dialog()).getMessage().toString());
		run.press(DialogInterface.BUTTON_POSITIVE);
		// 5 questions take 7 minutes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 100 ms after the confirm, 7:00 reads 6:59 because parts of a second are dropped.
		assertEquals("1 / 5 | 1.101.1 | 6:59", run.header());

		// A random test takes at most 10 questions of its category.
		setFreeText(true);
		run = begin("1.101");
		// The random test shows ten questions and an empty time cell, so no clock runs.
		assertEquals("1 / 10 | 1.101 | ", run.header());
		for (int i = 0; i < 10; i++) {
			assertTrue(run.question().category.startsWith("1.101."));
			// The last question has no >>, so the loop stops clicking after the ninth.
			if (i < 9) run.click(">>");
		}
	}

	@org.junit.Test
	public void introRecreatedBeforeConfirmKeepsTextAndClockWaits() {
		StartTest.preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, "en").commit();
		// A device that has been up longer than the whole test runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		Run run = start("2.201.1");
		String intro = shadowOf(run.dialog()).getMessage().toString();
		run.controller.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// No toast at all while the intro is open, even across recreate.
		assertNull(ShadowToast.getTextOfLatestToast());
		// The framework rebuilds the open intro through onCreateDialog.
		run.test().onCreateDialog(0).show();
		assertEquals(intro, String.valueOf(shadowOf(run.dialog()).getMessage()));
		run.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 3 questions give 4:00; the second spent before the confirm is not counted, so 100 ms
		// later the clock reads 3:59.
		assertEquals("1 / 3 | 2.201.1 | 3:59", run.header());
	}

	@org.junit.Test
	public void emptySelectionShowsSorryAndCloses() {
		StartTest.preferences().edit().putString(Constants.PREFERENCES_LANGUAGE, "en").commit();
		Run run = start("1.101.3");
		// With free text off, 1.101.3 has no questions, so Sorry replaces the intro.
		assertEquals(0, run.questions());
		assertEquals("There are no questions for this selection.", shadowOf(run.dialog()).getMessage().toString());
		run.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(run.test().isFinishing());
	}

	@org.junit.Test
	public void questionsShowNumberedAnswersThatStayWhileMoving() {
		Run run = begin("1.101.1");
		// On question 1 the << button is disabled, not removed.
		assertFalse(run.button("<<").isEnabled());
		for (int i = 0; i < 5; i++) {
			DBHelper.Question q = run.question();
			List<CompoundButton> choices = run.views(CompoundButton.class);
			assertEquals(q.answers.size(), choices.size());
			for (int n = 0; n < choices.size(); n++) {
				// Labels are numbered from 1 in the order they are shown.
				assertTrue(choices.get(n).getText().toString().startsWith((n + 1) + ") "));
				// A single correct answer gives radio buttons, more than one gives check boxes.
				assertEquals(q.countCorrectAnswers() == 1, choices.get(n) instanceof RadioButton);
				assertEquals(q.countCorrectAnswers() > 1, choices.get(n) instanceof CheckBox);
			}
			run.answer(true);
			if (i < 4) run.click(">>");
		}
		// On the last question Show evaluation replaces >>.
		assertEquals("Show evaluation", run.button("Show evaluation").getText().toString());
		assertNull(run.button(">>"));
		// Four steps back reach question 1, where the earlier choices must still be checked.
		for (int i = 0; i < 4; i++) run.click("<<");
		for (int i = 0; i < 5; i++) {
			for (CompoundButton c : run.views(CompoundButton.class)) {
				assertEquals(correct(run.question(), c.getId()), c.isChecked());
			}
			run.click(i < 4 ? ">>" : "Show evaluation");
		}
		// Every question was answered right, so the evaluation reports 5 of 5.
		assertTrue(run.views(TextView.class).get(0).getText().toString().startsWith("5 of 5 questions"));

		// No correct answer: a free-text field; <br> becomes a line break.
		setFreeText(true);
		run = begin("1.101.3");
		// The two free-text questions come in either order; skipping the type 2 one puts the
		// exact-match question on screen.
		if (run.question().type == 2) run.click(">>");
		assertEquals("Which command prints the previous and the current runlevel?\nType the command name only.",
				((TextView) run.page().getChildAt(1)).getText().toString());
		assertEquals(1, run.views(EditText.class).size());
		run.answer(true);
		// Stepping away and back, in whichever direction is possible, checks that the typed text
		// is kept.
		boolean first = !run.button("<<").isEnabled();
		run.click(first ? ">>" : "<<");
		run.click(first ? "<<" : ">>");
		assertEquals("runlevel", run.views(EditText.class).get(0).getText().toString());
	}

	@org.junit.Test
	public void clockCountsDownAndTimesOut() {
		Run run = begin("2.201.1");
		// 3 questions: 4.2 minutes cut to 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// 100 ms past the 4:00 start the clock reads 3:59.
		assertEquals("1 / 3 | 2.201.1 | 3:59", run.header());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1 / 3 | 2.201.1 | 3:58", run.header());
		// Moving to question 2 leaves the clock running where it was.
		run.click(">>");
		assertEquals("2 / 3 | 2.201.1 | 3:58", run.header());
		// Four more minutes pass the end: the time cell empties and a toast reports it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertEquals("Time is up.", ShadowToast.getTextOfLatestToast());
		assertEquals("2 / 3 | 2.201.1 | ", run.header());
	}

	@org.junit.Test
	public void finishingEarlyAsksWhetherToSave() {
		Run run = begin("1.101.1");
		// Finishing before the last question asks whether to save.
		run.click("Finish exam");
		assertEquals("Save", shadowOf(run.dialog()).getTitle().toString());
		assertEquals("Do you want to save the score?", shadowOf(run.dialog()).getMessage().toString());
		// Declining stores nothing, yet the evaluation with its bar is still shown.
		run.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, storedQuestions("1.101.1"));
		assertEquals(1, run.views(StatusBar.class).size());

		run = begin("1.101.1");
		run.click("Finish exam");
		run.press(DialogInterface.BUTTON_POSITIVE);
		// Saving records 5 questions; with nothing answered the score is 0 of 9 points, 9 being
		// the summed severities.
		assertEquals(5, storedQuestions("1.101.1"));
		assertEquals("0 of 5 questions answered correctly.\n0 of 9 points scored.\nScore: 0 percent",
				run.views(TextView.class).get(0).getText().toString());
	}

	@org.junit.Test
	public void evaluationWeightsPointsAndShowsExamPanel() throws Exception {
		Run run = begin("1.101.1");
		for (int i = 0; i < 5; i++) {
			// Only questions of severity above 1 are answered right.
			run.answer(run.question().severity > 1);
			run.click(i < 4 ? ">>" : "Show evaluation");
		}
		List<TextView> texts = run.views(TextView.class);
		List<StatusBar> bars = run.views(StatusBar.class);
		// 7 of 9 points is 77.7 percent, shown as 77, so the percentage is cut rather than
		// rounded.
		assertEquals("3 of 5 questions answered correctly.\n7 of 9 points scored.\nScore: 77 percent", texts.get(0).getText().toString());
		assertEquals(77, bars.get(0).getPercent());
		// The second line is the exam panel for the level that 1.101.1 falls under.
		assertEquals("LPIC 1 overall: 3 of 5 questions correct, 7 of 9 points, 77 percent", texts.get(1).getText().toString());
		// 77 is at least 60, so the bar is green.
		assertEquals(Color.GREEN, RulesTest.fill(bars.get(0)));

		run = begin("2.201.1");
		for (int i = 0; i < 3; i++) {
			run.answer(false);
			run.click(i < 2 ? ">>" : "Show evaluation");
		}
		texts = run.views(TextView.class);
		// 2.201.1 falls under level 2; all wrong gives 0 of 6 points and a red bar.
		assertEquals("LPIC 2 overall: 0 of 3 questions correct, 0 of 6 points, 0 percent", texts.get(1).getText().toString());
		assertEquals(Color.RED, RulesTest.fill(run.views(StatusBar.class).get(0)));
	}

	@org.junit.Test
	public void reviewColoursAnswersAndRenumbersExplanations() {
		Run run = begin("1.101.1");
		for (int i = 0; i < 5; i++) {
			// Every question is answered right except the one that mentions PCI.
			run.answer(!run.question().question.contains("PCI"));
			run.click(i < 4 ? ">>" : "Show evaluation");
		}
		// The review opens at question 1.
		run.click("Review questions");
		for (int i = 0; i < 5; i++) {
			assertTrue(run.header().startsWith((i + 1) + " / 5"));
			DBHelper.Question q = run.question();
			Map<String, String> shown = new HashMap<String, String>();
			for (CompoundButton c : run.views(CompoundButton.class)) {
				// In the review the choices can no longer be changed.
				assertFalse(c.isEnabled());
				// Green marks a correct answer whether checked or not, red a checked wrong one,
				// dark grey an unchecked wrong one.
				int colour = correct(q, c.getId()) ? Color.GREEN : c.isChecked() ? Color.RED : Color.DKGRAY;
				assertEquals(colour, background(c));
				// Maps each answer text to its shown number, e.g. "3) lsmod" gives lsmod to 3, to
				// build the expected renumbered explanation.
				String[] label = c.getText().toString().split("\\) ");
				shown.put(label[1], label[0]);
			}
			// The explanation is the second-to-last child of the page.
			TextView explanation = (TextView) run.page().getChildAt(run.page().getChildCount() - 2);
			if (q.question.contains("PCI")) {
				// The explanation's markers must follow the shuffled numbers shown beside the
				// answers.
				assertEquals(shown.get("lspci") + "&" + shown.get("lsusb") + " list devices.\n" + shown.get("lsmod") + " shows loaded kernel modules, "
						+ shown.get("lsof") + " open files.", explanation.getText().toString());
			}
			// On the last question the button leads back to the evaluation.
			run.click(i < 4 ? ">>" : "Show evaluation");
		}
		run.click("Review questions");
		run.click("Finish exam");
		// Finishing from the review shows the evaluation again, with the 4 of 5 from the answers
		// above.
		assertTrue(run.views(TextView.class).get(0).getText().toString().startsWith("4 of 5"));
		assertEquals(5, storedQuestions("1.101.1"));

		// Free text: a right answer green, a wrong type 2 answer red below its expression.
		setFreeText(true);
		run = begin("1.101.3");
		for (int i = 0; i < 2; i++) {
			// The type 2 question is answered wrong, the other right.
			run.answer(run.question().type != 2);
			run.click(i < 1 ? ">>" : "Show evaluation");
		}
		run.click("Review questions");
		for (int i = 0; i < 2; i++) {
			EditText field = run.views(EditText.class).get(0);
			assertFalse(field.isEnabled());
			if (run.question().type == 2) {
				assertEquals(Color.RED, background(field));
				// A wrong type 2 answer adds the expected pattern as child 2, right below the
				// question text.
				assertEquals("Correct answer (regular expression):\nsystemctl (isolate )?rescue(\\.target)?", ((TextView) run.page().getChildAt(2)).getText().toString());
			} else {
				assertEquals(Color.GREEN, background(field));
				// A right answer adds nothing, so the field itself is child 2.
				assertEquals(field, run.page().getChildAt(2));
			}
			run.click(i < 1 ? ">>" : "Show evaluation");
		}
	}

	@org.junit.Test
	public void finishOnEvaluationReturnsToList() {
		ObjectiveDialog list = ObjectiveDialogTest.openList("en");
		list.getExpandableListView().expandGroup(1);
		// Flat positions: group 101, group 201, then 2.201.1.
		list.getExpandableListView().performItemClick(new View(list), 2, 0);
		Run run = new Run();
		// Test runs from the intent the list recorded, as the real click would start it.
		run.controller = Robolectric.buildActivity(Test.class, shadowOf(list).getNextStartedActivity()).setup();
		run.press(DialogInterface.BUTTON_POSITIVE);
		// The first Finish asks to save; declining shows the evaluation, where a second Finish
		// closes the test.
		run.click("Finish exam");
		run.press(DialogInterface.BUTTON_NEGATIVE);
		run.click("Finish exam");
		assertTrue(run.test().isFinishing());
		// Only the test closes; the list stays open to return to.
		assertFalse(list.isFinishing());
	}

	@org.junit.Test
	public void recreatedTestKeepsQuestionAnswersAndClock() {
		Run run = begin("1.101.1");
		run.answer(true);
		run.click(">>");
		run.answer(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 2 s after the confirm, 7:00 reads 6:58.
		assertEquals("2 / 5 | 1.101.1 | 6:58", run.header());
		List<Boolean> checked = new ArrayList<Boolean>();
		for (CompoundButton c : run.views(CompoundButton.class)) checked.add(c.isChecked());

		run.controller.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The clock goes on from the same start instead of starting again.
		assertEquals("2 / 5 | 1.101.1 | 6:57", run.header());
		List<Boolean> after = new ArrayList<Boolean>();
		for (CompoundButton c : run.views(CompoundButton.class)) after.add(c.isChecked());
		// The checked states come back unchanged after recreate.
		assertEquals(checked, after);
		// At least one choice is checked, so the comparison is not between two empty or all-false
		// lists.
		assertTrue(checked.contains(true));
		// Back on question 1, the right answer given before recreate is still in place.
		run.click("<<");
		for (CompoundButton c : run.views(CompoundButton.class)) {
			assertEquals(correct(run.question(), c.getId()), c.isChecked());
		}
	}
}
