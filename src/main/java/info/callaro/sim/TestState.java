/*
 * Holds a quiz session: the questions with their answers, the current index, the timing and the
 * frozen flag, all serialized across restarts. Scores are summed from severity weights and cached
 * only after freezing.
 */
package info.callaro.sim;

import info.callaro.sim.util.DBHelper;

import java.io.Serializable;
import java.util.List;

public class TestState implements Serializable{

	private static final long serialVersionUID = -234568631515077385L;

	public List<DBHelper.Question> questions;
	public String name;
	public boolean isSaved;
	protected boolean freeze;
	protected int question;
	protected long counterTime = 0;
	/**
	 * This default is replaced by Test when it loads questions.
	 */
	protected long runtime = 15 * 60 * 1000; 
	private int[] stats;
	private boolean isCalculated;
	private int correctAnswers=0, possiblePoints=0, points=0;

	/**
	 * Each correctly answered question adds its severity to the points. The totals are cached only
	 * once frozen, so during the test every call recounts the latest answers.
	 */
	private void calcPoints() {
		if (!isCalculated) {
			correctAnswers = possiblePoints = points = 0;
			for (DBHelper.Question q : questions) {
	           	possiblePoints += q.severity;
	           	if (q.answeredCorrect()) {
	           		++correctAnswers;
	           		points += q.severity;
	           	}
	        }
			if (freeze) isCalculated = true;
		}
	}
	
	public void setStats(int[] stats) {
		this.stats = stats;
	}
	
	/**
	 * Gives 0 for a bad index or when no stats have been set yet.
	 */
	public int getStat(int position) {
		if (stats != null && position >= 0 && position < stats.length) {
			return stats[position];
		} else {
			return 0;
		}
	}
	
	public int getCorrectAnswers() {
		calcPoints();
		return correctAnswers;
	}
	
	public int getPossiblePoints() {
		calcPoints();
		return possiblePoints;
	}
	
	public int getPoints() {
		calcPoints();
		return points;
	}
}
