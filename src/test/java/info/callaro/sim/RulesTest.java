/*
 * Checks the scoring rules on hand-built DBHelper questions, with no database behind them. A
 * question counts as right only when every choice's checked state matches its correctness, or when
 * its free text matches according to its type. Explanations renumber answer markers to the
 * shuffled order, TestState weights points by severity, and StatusBar changes colour at 60
 * percent.
 */
package info.callaro.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;

import info.callaro.sim.util.DBHelper;
import info.callaro.view.StatusBar;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: answers, explanations, points and the bar's colour. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * correct is whether the answer should be checked; state is whether the user checked it.
	 */
	static DBHelper.Answer answer(int id, boolean correct, boolean state) {
		DBHelper.Answer a = new DBHelper.Answer();
		a.id = id;
		a.correct = correct;
		a.state = state;
		return a;
	}

	static DBHelper.Question question(int severity, DBHelper.Answer... answers) {
		DBHelper.Question q = new DBHelper.Question();
		q.severity = severity;
		q.answers = new ArrayList<DBHelper.Answer>(Arrays.asList(answers));
		return q;
	}

	/** The colour that the bar fills with. */
	static int fill(StatusBar bar) throws Exception {
		// The fill drawable is private, so it is read by reflection; renaming the field breaks
		// this helper.
		Field percentage = StatusBar.class.getDeclaredField("percentage");
		percentage.setAccessible(true);
		return ((ShapeDrawable) percentage.get(bar)).getPaint().getColor();
	}

	@org.junit.Test
	public void answeredCorrectChecksEveryChoiceAndFreeTextByType() {
		assertTrue(question(1, answer(1, true, true), answer(2, false, false)).answeredCorrect());
		// A correct answer left unchecked fails the question.
		assertFalse(question(1, answer(1, true, true), answer(2, true, false)).answeredCorrect());

		DBHelper.Question free = question(1);
		free.freeTextAnswer = "ls -l?a";
		free.freeTextAnswerState = "ls -a";
		// With the default type the text is compared as it stands, so "ls -a" differs from "ls
		// -l?a".
		assertFalse(free.answeredCorrect());
		free.type = Constants.QUESTION_TYPE_SORT_REGEX;
		// Under QUESTION_TYPE_SORT_REGEX the stored answer works as a pattern: "l?" makes the l
		// optional, so "ls -a" matches.
		assertTrue(free.answeredCorrect());
		free.freeTextAnswerState = "ls -a | less";
		// Extra text after a match fails, so the whole answer has to match.
		assertFalse(free.answeredCorrect());
		free.freeTextAnswerState = null;
		// A null answer counts as wrong rather than throwing.
		assertFalse(free.answeredCorrect());

		// A question with no answers and no free text is never right.
		assertFalse(question(1).answeredCorrect());
	}

	@org.junit.Test
	public void explanationFollowsShuffledOrder() {
		DBHelper.Answer a1 = answer(11, true, false), a2 = answer(12, false, false), a3 = answer(13, true, false);
		DBHelper.Question q = question(1, a1, a2, a3);
		// Markers name answers by their original position, and the output uses the shown position:
		// a3 is shown first, a1 second and a2 third.
		q.shuffledAnswers = Arrays.asList(a3, a1, a2);
		q.explanation = "<<1>> and <<1&3>> are right,<br><<2>> is not.";
		// So <<1>> becomes 2, <<1&3>> becomes 2&1 and <<2>> becomes 3, and <br> turns into a
		// newline.
		assertEquals("2 and 2&1 are right,\n3 is not.", q.getExplanation());
		// A doubled ampersand in a marker makes the whole explanation empty.
		q.explanation = "<<1&&3>> is broken";
		assertEquals("", q.getExplanation());
	}

	@org.junit.Test
	public void pointsAreWeightedBySeverityAndStatsOutOfRangeAreZero() {
		TestState state = new TestState();
		// The severity 1 question is right, the severity 2 one wrong because a correct answer is
		// unchecked, and the severity 3 one right because its incorrect answer is unchecked: 1 + 3
		// = 4 of 1 + 2 + 3 = 6 points.
		state.questions = Arrays.asList(question(1, answer(1, true, true)), question(2, answer(2, true, false)), question(3, answer(3, false, false)));
		// Before the freeze each call counts afresh.
		assertEquals(4, state.getPoints());
		state.freeze = true;
		assertEquals(2, state.getCorrectAnswers());
		assertEquals(4, state.getPoints());
		assertEquals(6, state.getPossiblePoints());

		// Index 3 holds 2; indexes 4 and -1 fall outside the array and give 0 instead of throwing.
		state.setStats(new int[] { 5, 4, 3, 2 });
		assertEquals(2, state.getStat(3));
		assertEquals(0, state.getStat(4));
		assertEquals(0, state.getStat(-1));
	}

	@org.junit.Test
	public void barIsRedBelowSixtyAndGreenFromSixty() throws Exception {
		StatusBar bar = new StatusBar(RuntimeEnvironment.getApplication());
		// 59 is the highest red value and 60 the lowest green one, which pins the boundary.
		bar.setPercent(59);
		assertEquals(Color.RED, fill(bar));
		bar.setPercent(60);
		assertEquals(Color.GREEN, fill(bar));
	}
}
