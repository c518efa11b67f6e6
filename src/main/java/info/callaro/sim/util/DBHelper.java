/*
 * Wraps the app's SQLite database of exam questions, answers, objectives, languages and test
 * statistics, and maps its rows into plain holder objects. The nested open helper builds the
 * schema from a string-resource script, one statement per line, and then loads rows from raw SQL
 * files. On upgrade it runs an upgrade script and then the create path again. An instance opens a
 * writable database in its constructor and keeps it in a field that every query method uses until
 * cleanup closes it. Each loaded question gets its answers and a shuffled copy of them, and the
 * explanation text is renumbered against that shuffled order.
 */
package info.callaro.sim.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.callaro.sim.Constants;
import info.callaro.sim.R;
import info.callaro.sim.TestState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBHelper {
	
	/**
	 * Simple class name, used as the log message when SQL failures are logged.
	 */
	private static final String	CLASSNAME					= DBHelper.class.getSimpleName();

	public static final String	DB_NAME							= "lpic";
	/**
	 * Raising this number makes the open helper call onUpgrade on devices that already hold a
	 * database with a lower version.
	 */
	public static final int			DB_VERSION						= 3;

	public static final String	DB_TABLE_QUESTION			= "question";
	
	public static final String	DB_TABLE_ANSWER				= "answer";

	public static final String	DB_TABLE_OBJECTIVE			= "objective";

	public static final String	DB_TABLE_OBJECTIVE_CATEGORY = "objective_category";
	
	public static final String	DB_TABLE_LANGUAGE 			= "language";
	
	public static final String	DB_TABLE_STATS				= "stats";

	/**
	 * The order of each column array fixes the cursor indexes the mapping methods read, so
	 * reordering a column means changing those reads too. For example, index 7 here is read by
	 * getInt(7) as severity.
	 */
	private static final String[]	COLS_QUESTION		= { "id", "languagecode", "category", "type", "question", "explanation", "freeTextAnswer", "severity" };
	private static final String[]	COLS_ANSWER			= { "id", "question", "answer", "correct", "sort" };
	private static final String[]	COLS_OBJECTIVE		= { "id", "objective_category", "title", "category", "weight", "sort", "languagecode", "questions" };
	private static final String[]	COLS_OBJECTIVE_CATEGORY = { "id", "title", "category", "languagecode", "questions" };
	private static final String[]	COLS_LANGUAGE			= { "id", "languagecode", "language" };	
	/**
	 * updateStats fills indexes 1 to 6; id is left for the database to assign.
	 */
	private static final String[]	COLS_STATS			= { "id", "category", "numberquestions", "correctanswers", "points", "maxpoints", "examdate" };	

	public static class Question implements Serializable
	{
		public int						id;

		public String						languagecode;

		public String					category;

		public int						type;

		public String						question;
		
		public String						explanation;

		/**
		 * Answers in the order the answer query returned them; numbers inside explanation markers
		 * are 1-based positions in this list.
		 */
		public List<Answer>			answers;

		/**
		 * The same Answer objects in random order, used for display; it is only set when answers
		 * is non-empty and stays null otherwise.
		 */
		public List<Answer>			shuffledAnswers;
		
		public String						freeTextAnswer;

		/**
		 * The user's typed answer, which answeredCorrect checks against freeTextAnswer.
		 */
		public String						freeTextAnswerState;
		
		public int						severity;
		
		private static final long	serialVersionUID	= 8089472817594038740L;
		
		/**
		 * Maps a 1-based position in answers to the 1-based position of the same answer id in
		 * shuffledAnswers. For example, "2" picks answers.get(1), and if that answer sits at
		 * shuffled index 0 the result is "1". An id that is not found gives "<<?>>". A non-numeric
		 * or out-of-range number throws, and getExplanation catches that.
		 */
		private String getShuffledAnswerNumber(String number)
		{
			int index = Integer.parseInt(number)-1;
			Answer originalAnswer = answers.get(index);

			StringBuilder out = new StringBuilder();
			
			for(Answer a: shuffledAnswers)
			{
				if(a.id == originalAnswer.id)
				{
					out.append(shuffledAnswers.indexOf(a) + 1);
					return out.toString();
				}
			}
			
			return "<<?>>";
		}
		
		/**
		 * Replaces markers such as <<2>> or <<1&3>>, brackets included, with shuffled numbers and
		 * then turns <br> into newlines. Example: answers A,B,C shuffled to C,A,B turn "<<1&3>>"
		 * into "2&1", because A is now second and C is now first.
		 */
		public String getExplanation()
		{
			if(explanation == null)
				return null;
			
			Pattern p = Pattern.compile("(\\<\\<([0-9&]+)\\>\\>)");
			Matcher m = p.matcher(explanation);
			// offset marks the end of the last copied match, so the text between markers is copied
			// unchanged.
			int offset = 0;
			StringBuilder newText = new StringBuilder();
			try
			{
				while (m.find(offset)) 
				{
					newText.append(explanation.substring(offset,m.start()));
					offset = m.end();

					// Group 2 holds only digits and ampersands, so each number is converted on its
					// own and rejoined with "&".
					if(m.group(2).contains("&"))
					{
						String[] numbers = m.group(2).split("&");
						for(int x = 0; x < numbers.length;x++)
						{
							if(x > 0)
								newText.append("&");

							newText.append(getShuffledAnswerNumber(numbers[x]));
						}
					}
					else
					{
						newText.append(getShuffledAnswerNumber(m.group(2)));
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, such as missing answer lists or a marker like <<0>>, gives an empty
				// explanation rather than partly converted text.
				Log.w(Constants.LOGTAG, e);
				return "";
			}
			// Copies the text after the last marker, or the whole explanation if there were no
			// markers.
			newText.append(explanation.substring(offset,explanation.length()));
			
			return newText.toString().replaceAll("<br>", "\n");		
		}		
		
		
		/**
		 * Counts the answers flagged correct; the result is 0 when answers is null or empty.
		 */
		public int countCorrectAnswers()
		{
			int correctAnswers = 0;
			if(answers == null || answers.size() == 0 )
				return correctAnswers;
			
			for(Answer a: answers)
			{
				if(a.correct)
					correctAnswers++;
			}	
			
			return correctAnswers;
		}
		
		/**
		 * Returns false when there are neither answers nor a non-blank expected text. If
		 * freeTextAnswer is empty, the question is right only if every answer's state equals its
		 * correct flag, so choosing a wrong answer or missing a correct one both fail it.
		 */
		public boolean answeredCorrect()
		{
			boolean c = true;
			
			if( ( answers == null || answers.size() == 0 ) && ( freeTextAnswer == null || "".equals(freeTextAnswer.trim()) ) )
				return false;

			if(freeTextAnswer == null || freeTextAnswer.length() < 1)
			{
				for(Answer a: answers)
				{
					if(a.correct != a.state)
						c = false;
				}	
			}
			else
			{
				if(freeTextAnswerState != null)
				{
						// For the regex sort type, freeTextAnswer is treated as a regular
						// expression that the whole typed text must match. Every other type needs
						// exact, case-sensitive equality.
						if(type == Constants.QUESTION_TYPE_SORT_REGEX)
						{
							if(!freeTextAnswerState.matches(freeTextAnswer))
								c = false;
						}
						else
						{
							if(!freeTextAnswerState.equals(freeTextAnswer))
								c = false;
						}
				}
				else
					c = false;
			}
			
			return c;
		}
	}

	public static class Objective
	{
		public int	id;

		public int	objectiveCategory;

		public String	title;

		public String	category;

		public int	weight;
		
		public int	sort;
		
		public String languagecode;
		
		public int questions;

		/**
		 * Titles longer than 35 characters are cut to 35 and given "...", so a 40-character title
		 * becomes 38 characters; a null title gives an empty string.
		 */
		public String getShortenTitle()
		{
			if(title == null)
				return "";
			else if(title.length() > 35)
				return title.substring(0, 35) + "...";
			else 
				return title;
		}
	}
	
	public static class ObjectiveCategory
	{
		public int id;
		
		public String languagecode;

		public String title;

		public String category;
		
		public int questions;

		public String getShortenTitle()
		{
			if(title == null)
				return "";
			else if(title.length() > 35)
				return title.substring(0, 35) + "...";
			else 
				return title;
		}
	}

	public static class Language {
		public int id;
		
		public String languagecode;
		
		public String language;		
	}

	/**
	 * One option of a question. The correct flag comes from the database, while state holds the
	 * user's choice and is never stored.
	 */
	public static class Answer implements Serializable
	{
		public int				id;

		public int				question;

		public String				answer;

		public boolean			correct;
		
		public int sort;
		
		public boolean state;

		private static final long	serialVersionUID		= 2202207760717872L;
	}

	/**
	 * This create/open the database.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper
	{
		private final Context	context;

		public DBOpenHelper(final Context context)
		{
			// The version passed here is what makes the framework call onCreate on first open or
			// onUpgrade when the stored version is lower.
			super(context, DB_NAME, null, DBHelper.DB_VERSION);
			this.context = context;
		}

		/**
		 * This is called when the database is created.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db)
		{
			Log.v(Constants.LOGTAG, "DBOpenHelper#onCreate called");
			// The create script is split on newlines, so each statement must fit on one line;
			// blank lines are skipped.
			final String[] sql = this.context.getString(R.string.create_db).split("\n");
			try
			{
				for (final String s : sql)
				{
					if (s.trim().length() > 0)
						db.execSQL(s);
				}

				// After any SQLException, the remaining script lines and data files are skipped;
				// it is thrown on, so the open is rolled back and the next open builds again.
				this.fillDB(db, R.raw.answer);
				this.fillDB(db, R.raw.objective);
				this.fillDB(db, R.raw.question);
						
			}
			catch (final SQLException e)
			{
				Log.e(Constants.LOGTAG, CLASSNAME, e);
				throw e;
			}
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			// Uses the same one-statement-per-line format as the create script.
			final String[] sql = this.context.getString(R.string.upgrade_db).split("\n");
			try
			{
				for (final String s : sql)
				{
					if (s.trim().length() > 0)
					{
						Log.v(Constants.LOGTAG, s);
						db.execSQL(s);
					}
				}
			}
			catch (final SQLException e)
			{
				Log.e(Constants.LOGTAG, CLASSNAME, e);
				throw e;
			}
			// The full create script and all raw data run after the upgrade statements. A failed
			// statement is thrown on instead, so the upgrade is rolled back and the version kept.
			this.onCreate(db);
		}

		/**
		 * Runs each non-blank line of a raw resource, read as UTF-8, as one SQL statement. An
		 * IOException is only logged, so the rest of that file is skipped while the lines already
		 * run stay in place. An SQLException is passed on to onCreate.
		 */
		private void fillDB(SQLiteDatabase db, int raw) {
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(raw), "UTF8"));
				String s = "";
				while ((s = reader.readLine()) != null)
				{
					if (s.trim().length() > 0)
					{
						Log.v(Constants.LOGTAG, s);
						if (s.trim().length() > 0)
						{
							db.execSQL(s);
						}
					}
				}
			}
			catch (IOException ex)
			{
				Log.e(Constants.LOGTAG, CLASSNAME, ex);
			}
			finally
			{
				try
				{
					if (reader != null) reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	private final DBOpenHelper	dbOpenHelper;

	private SQLiteDatabase			db;

	private final Context								context;

	/**
	 * establishDb runs before the context field is set, so opening, and any create or upgrade,
	 * relies only on the helper's own context.
	 */
	public DBHelper(final Context context)
	{
		this.dbOpenHelper = new DBOpenHelper(context);
		this.establishDb();
		this.context = context;
	}

	/**
	 * Opens only while db is null; getWritableDatabase may run onCreate or onUpgrade first.
	 */
	private void establishDb()
	{
		if (this.db == null)
		{
			this.db = this.dbOpenHelper.getWritableDatabase();
		}
	}

	/**
	 * Afterwards db is null and nothing in this class reopens it, so the instance must not be
	 * queried again.
	 */
	public void cleanup()
	{
		if (this.db != null)
		{
			this.db.close();
			this.db = null;
		}
	}

	/**
	 * Returns {questions, correct answers, points, max points} summed over stats rows whose
	 * category starts with the first character of the given one. For example, "101" matches "101"
	 * and "102". The category must be non-empty, since substring(0, 1) is taken.
	 */
	public int[] getStats(String category)
	{
		int[] result = new int[4];
		Cursor c = null;
		try
		{
			
			c = this.db.rawQuery("select sum(numberquestions),sum(correctanswers),sum(points),sum(maxpoints) from stats where category like ?", new String[] { category.substring(0, 1) + "%" });
			Log.v(Constants.LOGTAG, "select sum(numberquestions),sum(correctanswers),sum(points),sum(maxpoints) from stats where category like '"+category.substring(0, 1)+"%'");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				result[0] = c.getInt(0);
				result[1] = c.getInt(1);
				result[2] = c.getInt(2);
				result[3] = c.getInt(3);
				Log.v(Constants.LOGTAG, "select sum(numberquestions),sum(correctanswers),sum(points),sum(maxpoints) from stats where category like '"+category.substring(0, 1)+"%'" + result[0]);
			}			
		}
		finally
		{
			if (c != null)
			{
				try
				{
					c.close();
				}
				catch (final SQLException e)
				{
				}
			}
		}		
		return result;
	}
	/**
	 * Inserts one stats row per test and then sets isSaved, so repeated calls for the same test
	 * add nothing. The exam date is stored as epoch milliseconds.
	 */
	public void updateStats(TestState test)
	{
		if(test.isSaved )
			return;
		
		ContentValues values = new ContentValues();
		values.put(COLS_STATS[1], test.name);
		values.put(COLS_STATS[2], test.questions.size());
		values.put(COLS_STATS[3], test.getCorrectAnswers());
		values.put(COLS_STATS[4], test.getPoints());
		values.put(COLS_STATS[5], test.getPossiblePoints());
		values.put(COLS_STATS[6], (new Date()).getTime());
		db.insert(DB_TABLE_STATS, null, values);
		
		test.isSaved = true;
	}
	
	/**
	 * Maps every language row. An SQLException is logged and the rows gathered so far are
	 * returned, which may be an empty list.
	 */
	public List<Language> getLanguages() 
	{
		final List<Language> ret = new ArrayList<Language>();
		Cursor c = null;	
		try
		{
			c = this.db.query(DB_TABLE_LANGUAGE, COLS_LANGUAGE, null, null, null, null, null);	
			final int numRows = c.getCount();
			c.moveToFirst();
						
			// The loop is driven by the row count, so an empty cursor skips it even though
			// moveToFirst failed.
			for (int i = 0; i < numRows; i++)
			{
				final Language language = new Language();
				language.id = c.getInt(0);
				language.languagecode = c.getString(1);
				language.language = c.getString(2);
				ret.add(language);
				c.moveToNext();
			}
		}
		catch (final SQLException e)
		{
			Log.v(Constants.LOGTAG, CLASSNAME, e);
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		return ret;
	}	
	
	/**
	 * This returns all objective categories matching the given selection.
	 * 
	 * @param selection
	 *          the where clause to query for
	 * @param selectionArgs
	 *          the arguments of the where clause
	 * @param orderBy
	 *          the sort order
	 * @return the objective categories
	 */
	public List<ObjectiveCategory> getObjectiveCategories(String selection, String[] selectionArgs, String orderBy)
	{
		final List<ObjectiveCategory> ret = new ArrayList<ObjectiveCategory>();
		Cursor c = null;
		try
		{
			// A null selection returns every row; placeholders in selection are filled from
			// selectionArgs in order.
			c = this.db.query(DB_TABLE_OBJECTIVE_CATEGORY, COLS_OBJECTIVE_CATEGORY, selection, selectionArgs, null, null, orderBy);

			final int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++)
			{
				final ObjectiveCategory objectiveCategory = new ObjectiveCategory();
				objectiveCategory.id = c.getInt(0);
				objectiveCategory.title = c.getString(1);
				objectiveCategory.category = c.getString(2);
				objectiveCategory.languagecode = c.getString(3);
				objectiveCategory.questions = c.getInt(4);
				ret.add(objectiveCategory);
				c.moveToNext();
			}
		}
		catch (final SQLException e)
		{
			Log.v(Constants.LOGTAG, CLASSNAME, e);
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		return ret;
	}

	/**
	 * This returns all objectives matching the given selection.
	 * 
	 * @param selection
	 *          the where clause to query for
	 * @param selectionArgs
	 *          the arguments of the where clause
	 * @param orderBy
	 *          the sort order
	 * @return the objectives
	 */
	public List<Objective> getObjective(String selection, String[] selectionArgs, String orderBy)
	{
		final List<Objective> ret = new ArrayList<Objective>();
		Cursor c = null;
		try
		{
			c = this.db.query(DB_TABLE_OBJECTIVE, COLS_OBJECTIVE, selection, selectionArgs, null, null, orderBy);

			final int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++)
			{
				final Objective objective = new Objective();
				objective.id = c.getInt(0);
				objective.objectiveCategory = c.getInt(1);
				objective.title = c.getString(2);
				objective.category = c.getString(3);
				objective.weight = c.getInt(4);
				objective.sort = c.getInt(5);
				objective.languagecode = c.getString(6);
				objective.questions = c.getInt(7);
				ret.add(objective);
				c.moveToNext();
			}
		}
		catch (final SQLException e)
		{
			Log.v(Constants.LOGTAG, CLASSNAME, e);
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		return ret;
	}	
	
	/**
	 * limit is the SQL LIMIT clause as a string, and null means no limit. Each question row
	 * triggers its own answer query before the next row is mapped.
	 */
	public List<Question> getQuestions(final String selection, final String[] selectionArgs, final String orderBy, String limit)
	{
		final List<Question> ret = new ArrayList<Question>();
		Cursor c = null;
		try
		{
			c = this.db.query(DB_TABLE_QUESTION, COLS_QUESTION, selection, selectionArgs, null, null, orderBy, limit );
			final int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++)
			{
				final Question question = new Question();
				question.id = c.getInt(0);
				question.languagecode = c.getString(1);				
				question.category = c.getString(2);
				question.type = c.getInt(3);
				question.question = c.getString(4);
				question.explanation = c.getString(5);
				question.freeTextAnswer = c.getString(6);
				question.severity = c.getInt(7);
				
				question.answers = this.getAnswers(question);

				if (question.answers != null && question.answers.size() > 0)
				{
					question.shuffledAnswers = new ArrayList<Answer>();
					question.shuffledAnswers.addAll(question.answers);
			    // A new order is drawn on every load, so the same question can show its answers
			    // differently on each call; explanation markers follow this list.
			    Collections.shuffle(question.shuffledAnswers);
				}
								
				ret.add(question);
				c.moveToNext();
			}
		}
		catch (final SQLException e)
		{
			Log.v(Constants.LOGTAG, CLASSNAME, e);
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		return ret;
	}

	/**
	 * This returns all answers corresponding to the question.
	 * 
	 * @param question
	 *          the question to query for
	 * @return the answers
	 */
	public List<Answer> getAnswers(final Question question)
	{
		final List<Answer> ret = new ArrayList<Answer>();
		Cursor c = null;
		try
		{
			// No order is passed, so answers come back in the table's default order; the sort
			// column is read but not used for ordering here.
			c = this.db.query(DB_TABLE_ANSWER, COLS_ANSWER, "question=?", new String[] { question.id + "" }, null, null, null);
			final int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; i++)
			{
				final Answer answer = new Answer();
				answer.id = c.getInt(0);
				answer.question = c.getInt(1);
				answer.answer = c.getString(2);
				// Any non-zero stored value counts as correct.
				answer.correct = c.getInt(3) == 0 ? false : true;
				answer.sort = c.getInt(4);
				ret.add(answer);
				c.moveToNext();
			}
		}
		catch (final SQLException e)
		{
			Log.v(Constants.LOGTAG, CLASSNAME, e);
		}
		finally
		{
			if (c != null && !c.isClosed())
			{
				c.close();
			}
		}
		return ret;
	}
}
