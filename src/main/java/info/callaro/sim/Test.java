/*
 * Runs one timed quiz session on screen: it loads random questions from the database for a
 * category and language, shows an intro dialog, then rebuilds the whole view for each question
 * while a Handler ticks a countdown once a second. All progress lives in a serializable TestState:
 * the current index, the chosen answers, the start time and the freeze flag. Once frozen, whether
 * by finishing or by the time running out, the timer stops and the same question views turn
 * read-only and colour the right and wrong answers. Finishing asks whether to save the score, then
 * shows the evaluation panels with session and stored totals.
 */
package info.callaro.sim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import info.callaro.sim.util.DBHelper;
import info.callaro.view.StatusBar;
import info.callaro.view.TransparentPanel;

public class Test extends Activity {
	private SharedPreferences preferences;
	/**
	 * Created on the main thread, so the countdown Runnable posted here always runs on the UI
	 * thread and may touch views directly.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by the save-score dialog before showEvaluation runs; it stays true when the evaluation
	 * is reached without that dialog, for example after the time runs out.
	 */
	private boolean saveScore = true;
	private DBHelper dbHelper;
	/**
	 * Kept as a field because the intro dialog reads it when first built, and it must survive a
	 * restore through the bundle.
	 */
	private String intro;
	private TestState state;
	private TextView timer;
	private String languagecode;
	/**
	 * When false, the query below leaves out questions that have a free-text answer, so only
	 * choice questions are drawn.
	 */
	private boolean enableFreeTextAnswers;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	preferences = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
        languagecode = preferences.getString(Constants.PREFERENCES_LANGUAGE, Constants.PREFERENCES_DEFAULT_LANGUAGE);
        enableFreeTextAnswers = preferences.getBoolean(Constants.PREFERENCES_ENABLE_FREETEXT_ANSWERS, Constants.PREFERENCES_DEFAULT_ENABLE_FREETEXT_ANSWERS);

    	timer = new TextView(this);
    	timer.setGravity(Gravity.RIGHT);
    	
    	// A restored state skips the database. A dialog still open before the start comes back
    	// with the saved intro; a started test is rebuilt at the saved question and the countdown
    	// resumes from the saved counterTime, so time spent away still counts.
    	if (savedInstanceState != null) {
            state = (TestState) savedInstanceState.getSerializable(Constants.STATE);
            intro = savedInstanceState.getString("intro");
            if (state.counterTime > 0) {
                buildQuestionView();
                handler.removeCallbacks(updateTimeTask);
                handler.postDelayed(updateTimeTask, 100);
            }
    	} else {
    		dbHelper = new DBHelper(this);
    		state = new TestState();
    		
    		String clause = null;
    		String where = "";
    		String limit = null;
    		String name;
    		
    		state.name = getIntent().getStringExtra(ObjectiveDialog.NAME);
    		
    		// The filter is appended to either clause below, so it applies to both exact and
    		// prefix matches.
    		if (!enableFreeTextAnswers) {
    			where = " and (freeTextAnswer is null or freeTextAnswer='')";
    		}
    		// Names longer than five characters match one category exactly and load all its
    		// questions; shorter names match by prefix and take at most 10, so "AB" becomes "AB%"
    		// with limit "10".
    		if (state.name.length() > 5) {
    			clause = " languagecode=? and category=?  " + where;
    			name = state.name;
    		} else {
    			clause = " languagecode=? and category like ? " + where;
    			name = state.name + "%";
    			limit = "10";
    		}

    		// Random() ordering shuffles the question order on each new session; a restore keeps
    		// the serialized order instead.
    		state.questions = dbHelper.getQuestions(clause, new String[] {languagecode, name}, 
    				" Random() ", 
    				limit);
    		dbHelper.cleanup();
	
			// 1.4 minutes per question, in milliseconds
			state.runtime = (long)(state.questions.size() * 1.4) * 60 * 1000;

			if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
				intro = getString(R.string.count_questions_de).replace("${questions}", ""+state.questions.size()) + "\n" +
						getString(R.string.copyright_de);
			} else {
				intro = getString(R.string.count_questions_en).replace("${questions}", ""+state.questions.size()) + "\n" +
						getString(R.string.copyright_en);
			}
			// Dialog 0 is the intro; onCreateDialog swaps in the no-question dialog when the list
			// is empty.
			showDialog(0);   
    	}
        
    }

    /**
     * Ticks once a second. Remaining time is start plus runtime minus uptime, and it stops on
     * time-out or freeze. It reads state each time, so it sees freeze as soon as showEvaluation
     * sets it.
     */
    private Runnable updateTimeTask = 
    	new Runnable() 
    { 
		public void run() { 

        	long start = state.counterTime;
        	long runtime = state.runtime;
        	
    		// Example: 125000 ms left gives 125 seconds, which is 2 minutes and 5 seconds, shown
    		// as "2:05" by the zero-padding branch.
    		long millis =  start + runtime - SystemClock.uptimeMillis();
    		int seconds = (int) (millis / 1000);
    		int minutes = seconds / 60;
    		seconds     = seconds % 60;

    		if(seconds < 10) {
    			timer.setText(minutes + ":0" + seconds);            
    		} else {
    			timer.setText(minutes + ":" + seconds);            
    		}

    		// Reposting itself is the only thing that keeps the countdown going; once frozen, the
    		// next tick clears the label and stops.
    		if (millis > 0 && !state.freeze) {
    			handler.postAtTime(this,
    					SystemClock.uptimeMillis() + 1000);
    		} else {
    			// Only a real time-out shows the toast; a freeze from finishing ends quietly.
    			if (millis <= 0) {
    				Toast.makeText(getBaseContext(), 
    						Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode) ? R.string.time_over_message_de : R.string.time_over_message_en, 
    								Toast.LENGTH_LONG).show();
    			}
    			timer.setText("");
    			handler.removeCallbacks(updateTimeTask);
    		}
    	} 
    };
    
    /**
     * Freezes the test and shows the result screen. A session panel is always shown; a second
     * panel with stored totals appears only when the stored possible points are above zero. Stats
     * are written and reloaded once per session, guarded by isSaved, so coming back here from the
     * review view adds nothing twice.
     */
    public void showEvaluation() {
    	state.freeze = true;
    	
		if (!state.isSaved) {
    		dbHelper = new DBHelper(this);
    		if (saveScore) {
    			// Skipped when the user declined saving, but the stored totals are still read
    			// below for display.
    			dbHelper.updateStats(state);
    		}
    		state.setStats(dbHelper.getStats(state.name));
    		dbHelper.cleanup();
    		state.isSaved = true;
    	}
    	
    	ScrollView s = new ScrollView(this);
    	s.setPadding(4, 8, 4, 4);
        LinearLayout l = new LinearLayout(this);
        l.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, 
        		LayoutParams.FILL_PARENT));
        l.setOrientation(LinearLayout.VERTICAL);

       	int correctAnswers = state.getCorrectAnswers();
       	int possiblePoints = state.getPossiblePoints();
       	int points = state.getPoints();
       	// Integer percentage, truncated: 7 of 9 points gives 700 / 9 = 77.
       	int percentage = points * 100 / possiblePoints;
       	
       	StringBuffer s1 = new StringBuffer();
       	String s2 = null;
       	if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
       		s2 = getString(R.string.evaluation_text_de) + "\n" + getString(R.string.percent_de);
       	} else {
       		s2 = getString(R.string.evaluation_text_en) + "\n" + getString(R.string.percent_en);
       	}
       	
       	// Fills the ${...} placeholders of the localized template with the session numbers.
       	s1.append(s2.replace("${correctAnswers}", correctAnswers + "")
    		.replace("${questions.size}", state.questions.size() + "")
       		.replace("${possiblepoints}", possiblePoints + "")
       		.replace("${points}", points + "")
       		.replace("${percentage}", percentage + "")
       	);
 	
       	addPanel(l, s1.toString(), percentage);	
       	
       	// The stat slots used below are 0 questions, 1 correct, 2 points and 3 possible points;
       	// slot 3 is checked first because it is the divisor.
       	if (state.getStat(3) > 0) {
        	// Example: 45 stored points of 60 possible gives 75.
        	int percentoverall = state.getStat(2)*100/state.getStat(3);
        	String s4 = null;
        	
           	if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
           		s4 = getString(R.string.percentoverall_de);
           	} else {
           		s4 = getString(R.string.percentoverall_en);
           	}
          	StringBuffer s3 = new StringBuffer();
           	// The exam label depends only on whether the test name starts with "1".
           	s3.append(s4.replace("${exam}", state.name.startsWith("1") ? "LPIC 1" : "LPIC 2")
                   	.replace("${percentage}", percentoverall + "")
                   	.replace("${questions}", state.getStat(0) + "")
                   	.replace("${points}", state.getStat(2) + "")
                   	.replace("${possiblepoints}", state.getStat(3) + "")
                   	.replace("${correct}", state.getStat(1) + "")
            );
        	addPanel(l, s3.toString(), percentoverall);
        }

    	Button b = new Button(this);
        // Reopens the questions from the first one in review mode; freeze is set again so the
        // views render read-only with colours.
        b.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	state.freeze = true;
	        	state.question = 0; 
	            buildQuestionView();
	        }
        });
        if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
        	b.setText(R.string.show_questions_de);
        } else {
        	b.setText(R.string.show_questions_en);
        }
    	l.addView(b);
    	
    	b = new Button(this);
        b.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	            finish();
	        }
        });
        if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
        	b.setText(R.string.finish_exam_de);
        } else {
        	b.setText(R.string.finish_exam_en);
        }
    	l.addView(b);

    	s.addView(l);
        setContentView(s);
    }

    /**
     * Rebuilds the whole screen for state.question. An index past the last question turns into the
     * evaluation, which is how ">>" on the last question ends up there.
     */
    public void buildQuestionView() {
    	if (state.question >= state.questions.size()) {
    		showEvaluation();
    	} else {
    		
    		final DBHelper.Question question = state.questions.get(state.question);
    		final int correctAnswers = question.countCorrectAnswers();

    		TextView q = new TextView(this);
            // Stored question text uses <br> for line breaks, which a TextView shows only as plain
            // newlines.
            q.setText(question.question.replaceAll("<br>", "\n"));
            q.setTypeface(Typeface.DEFAULT);
            q.setTextColor(Color.WHITE);
            
            ScrollView s = new ScrollView(this);
        	s.setPadding(4, 8, 4, 4);
        	ViewGroup.LayoutParams layout =  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT); 
         	s.setLayoutParams(layout);
        	
            LinearLayout l = new LinearLayout(this);
            addStatusBar(l);
            l.setLayoutParams(layout);
            l.setOrientation(LinearLayout.VERTICAL);
            l.addView(q);
            
            // The number of correct answers picks the input: 0 means free text, 1 a single-choice
            // radio group, and more means check boxes.
            switch (correctAnswers) {
            case 0: 
            	addFreetext(l, question); 
            	break;
            case 1: 
            	addRadioGroup(l, question); 
            	break;
            default:
            	addCheckBoxes(l, question); 
            }
            
            // Explanations show only in the frozen review, and only when longer than two
            // characters.
            if (state.freeze && question.explanation != null &&
            		question.explanation.length() > 2) {
	            TextView e = new TextView(this);
	            e.setText(question.question);
	            e.setTypeface(Typeface.DEFAULT);
	            e.setTextColor(Color.WHITE);

            	e.setText(question.getExplanation());
            	l.addView(e);
            }

			addnavigation(l);
        	
        	s.addView(l);
            setContentView(s);
    	}
    } 

    /**
     * Adds one result block: a StatusBar filled to the given percentage beside the text, inside a
     * TransparentPanel with vertical margins of 10.
     */
    public void addPanel(ViewGroup view, String text, int percent) {
		TextView q = new TextView(this);
        q.setText(text);
        q.setTypeface(Typeface.DEFAULT);
        q.setTextColor(Color.WHITE);
        q.setGravity(Gravity.LEFT);
        q.setPadding(5, 5, 5, 5);
        
       	TransparentPanel panel = new TransparentPanel(this);
     	LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams( new MarginLayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT) );
     	mlp.setMargins(0, 10, 0, 10);
       	panel.setLayoutParams(mlp);
       	panel.setPadding(5, 5, 5, 5);
       	panel.setGravity(Gravity.LEFT);
       	
       	StatusBar statusbar = new StatusBar(this);
        statusbar.setPercent(percent);
        panel.addView(statusbar);
        panel.addView(q);
        panel.setOrientation(TableLayout.HORIZONTAL);
       	view.addView(panel);
    }
    
    /**
     * Builds the header row with the question counter, the test name and the shared timer view.
     */
    private void addStatusBar(ViewGroup view) {
    	
       	// question counter, test name and timer in one row
       	TableLayout table = new TableLayout(this);
       	table.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
       	table.setStretchAllColumns(true);
        TableRow row = new TableRow(this);
        TextView counter = new TextView(this);
        
        // The index is zero-based, so the first question shows as "1 / n".
        counter.setText((state.question+1) + " / " + state.questions.size());
        row.addView(counter);

        TextView question = new TextView(this);
    	question.setText(state.name);
        row.addView(question);

       	// The one timer TextView is reused in every rebuilt header, and a View with a parent
       	// cannot be added again, so its old row is emptied first.
       	if (timer != null) {
    		ViewGroup parent = (ViewGroup)timer.getParent();
    		if (parent != null) parent.removeAllViews();
    	}
        row.addView(timer);
        
       	table.addView(row);
       		
       	TransparentPanel panel = new TransparentPanel(this);
     	LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams( new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
		mlp.setMargins(0, 0, 0, 10);
       	panel.setLayoutParams(mlp);
       	panel.setPadding(5, 5, 5, 5);
       	panel.addView(table);
       	view.addView(panel);

    }
    
    /**
     * Builds the back, finish and next buttons. Back and next only change state.question and
     * rebuild; the finish button opens the save dialog during the test, or goes straight to the
     * evaluation when frozen.
     */
    private void addnavigation(ViewGroup view) {
       	TableLayout table = new TableLayout(this);
       	table.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
       	table.setStretchAllColumns(true);
        TableRow row = new TableRow(this);
       		
        Button b = new Button(this);
        b.setText("<<");
        // Disabled on the first question; the click handler also guards against going below zero.
        if (state.question == 0) {
        	b.setEnabled(false);
        }
        b.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if (state.question > 0) {
	        		--state.question;
	        	}
	            buildQuestionView();
	        }
        });
        row.addView(b);
        
        b = new Button(this);
        if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
        	b.setText(R.string.finish_exam_de);
        } else {
        	b.setText(R.string.finish_exam_en);
        }
        b.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	if (!state.freeze) {
	        		showDialog(1);
	        	} else {
	        		showEvaluation();
	        	}
	        }
        });
        row.addView(b);
        
        b = new Button(this);
        // On the last question the next button is labelled as the evaluation, because stepping
        // past the end makes buildQuestionView show it.
        if (state.question >= state.questions.size() - 1) {
        	if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
        		b.setText(R.string.show_evaluation_de);
        	} else {
        		b.setText(R.string.show_evaluation_en);
        	}
        } else {
        	b.setText(">>");
        }
        b.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	    		++state.question;
	    		buildQuestionView();
	        }
	    });
        row.addView(b);
       	table.addView(row);
       	TransparentPanel panel = new TransparentPanel(this);
       	LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams( new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
       	mlp.setMargins(0, 10, 0, 20);
       	panel.setLayoutParams(mlp);
       	panel.setPadding(5, 5, 5, 5);
       	panel.addView(table);
       	view.addView(panel);

    }

    /**
     * Each answer's box writes its checked state straight into the shared Answer object, which
     * scoring and restore both read.
     */
    private void addCheckBoxes(ViewGroup view, final DBHelper.Question question) {
    	int cnt = 0;
        ViewGroup.LayoutParams layout =  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	
        // Numbering follows shuffledAnswers, so the displayed "1)" and "2)" labels match the
        // shuffled order saved in the state.
        for (final DBHelper.Answer answer : question.shuffledAnswers) {
        	++cnt;
	        CheckBox c = new CheckBox(this);
	        c.setLayoutParams(layout);
	        c.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					answer.state = isChecked;
				}
			});
        	c.setBackgroundColor(Color.DKGRAY);
			// In review, a wrongly chosen answer turns red; a correct answer turns green whether
			// it was chosen or not. The green check runs second, so it wins.
			if (state.freeze) {
				c.setEnabled(false);
				if (!answer.correct && answer.state) {
					c.setBackgroundColor(Color.RED);
					c.setTextColor(Color.BLACK);
				}
        		if (answer.correct) {
        			c.setBackgroundColor(Color.GREEN);
					c.setTextColor(Color.BLACK);
        		}
			}
	        // The answer id is the view id, so a view restored by Android and the stored
	        // answer.state refer to the same choice.
	        c.setId(answer.id);
	        // The listener is already attached, so this call writes the same state back; it
	        // restores the earlier choice on each rebuild.
	        c.setChecked(answer.state);
	        c.setText(cnt +") "+answer.answer);
	        c.setTypeface(Typeface.DEFAULT);
			c.setTextSize(14);
			view.addView(c);
        }
    }
    
    /**
     * Keeps single-choice answers exclusive in the model: on every check the listener sets exactly
     * the matching answer true and all others false.
     */
    private void addRadioGroup(ViewGroup view, final DBHelper.Question question) {
    	int cnt = 0;
        int selected = 0;
    	RadioGroup group = new RadioGroup(this);
        ViewGroup.LayoutParams layout =  new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        group.setOnCheckedChangeListener(
        		new RadioGroup.OnCheckedChangeListener() {
		            public void onCheckedChanged(RadioGroup group, int checkedId) {

		            	for (final DBHelper.Answer a : question.shuffledAnswers) {
		            		if (checkedId == a.id) {
		            			a.state = true;
		            		} else {
		            			a.state = false;
		            		}
		            	}
		            }
        		}
        );
        for (final DBHelper.Answer answer : question.shuffledAnswers) {
        	++cnt;
        	RadioButton r = new RadioButton(this);
        	r.setLayoutParams(layout);
        	r.setText(cnt +") "+answer.answer);
        	r.setTextSize(14);
        	r.setId(answer.id);
        	r.setTypeface(Typeface.DEFAULT);
        	r.setBackgroundColor(Color.DKGRAY);
			if (state.freeze) {
				r.setEnabled(false);
				if (!answer.correct && answer.state) {
					r.setBackgroundColor(Color.RED);
					r.setTextColor(Color.BLACK);
				}
        		if (answer.correct) {
        			r.setBackgroundColor(Color.GREEN);
					r.setTextColor(Color.BLACK);
        		}
			}
        	// Remembers the stored choice so it can be re-checked after all buttons are in the
        	// group.
        	if (answer.state) selected = answer.id;
        	group.addView(r);
        }
        // selected stays 0 when no answer was chosen, so nothing gets checked. Checking goes
        // through the group so its listener re-syncs every answer's state.
        if (selected > 0) {
        	group.clearCheck();
        	group.check(selected);
        }

        view.addView(group);
    }

    /**
     * Free-text answers live in question.freeTextAnswerState; the field is filled before the
     * watcher is added, so restoring does not fire it.
     */
    private void addFreetext(ViewGroup view, final DBHelper.Question question) {
    	EditText text = new EditText(this);
        
        if (question.freeTextAnswerState != null) {
        	text.setText(question.freeTextAnswerState);
        }
        
        text.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Writes only when the text actually changed, so unchanged callbacks leave the
				// stored answer as it is.
				if (s != null && !s.toString().equals(question.freeTextAnswerState)) {
					question.freeTextAnswerState = s.toString();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
        });
        
        // In review the field is locked and green when correct; otherwise red, with the expected
        // answer shown above it, under a regex label for the regex sort type.
        if (state.freeze) {
        	text.setEnabled(false);
        	if (question.answeredCorrect()) {
        		text.setBackgroundColor(Color.GREEN);
        	} else {
        		text.setBackgroundColor(Color.RED);
        		
        		TextView correctAnswer = new TextView(this);
        		// getTextSize returns pixels while setTextSize takes scaled units, so the sizes
        		// match only at a scale of 1.
        		correctAnswer.setTextSize(text.getTextSize());
        		correctAnswer.setPadding(5, 0, 0, 5);
        		
        		if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
        			correctAnswer.setText( ((question.type == Constants.QUESTION_TYPE_SORT_REGEX ? getString(R.string.correct_answer_regex_de) : getString(R.string.correct_answer_de)) + 
            				"\n" + question.freeTextAnswer) );               			
        		} else {
        			correctAnswer.setText( ((question.type == Constants.QUESTION_TYPE_SORT_REGEX ? getString(R.string.correct_answer_regex_en) : getString(R.string.correct_answer_en)) + 
            				"\n" + question.freeTextAnswer) );               			
        		}
        		view.addView(correctAnswer);
        		
        	}
        }
        
		view.addView(text);
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	Dialog d;
    	
    	if (state.questions == null || state.questions.size() < 1) {
    		String msg = Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode) ? 
    				getString(R.string.no_question_de) : 
        			getString(R.string.no_question_en);
    		
    		d = new AlertDialog.Builder(this)
	        .setTitle("Sorry")
	        .setMessage(msg)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	handler.removeCallbacks(updateTimeTask);
        			finish();
                }
            })
            .create();
    		
    	} else if (id == 1) {
    		String t, t1, yes, no;
    		if (Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecode)) {
    			t = getString(R.string.save_de);
    			t1 = getString(R.string.save_score_de);
    			yes = getString(R.string.yes_de);
    			no = getString(R.string.no_de);
    		} else {
    			t = getString(R.string.save_en);
    			t1 = getString(R.string.save_score_en);
    			yes = getString(R.string.yes_en);
    			no = getString(R.string.no_en);
    		}
    		d = new AlertDialog.Builder(this)
	        .setTitle(t)
	        .setMessage(t1)
	        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	saveScore = false;
                	showEvaluation();
                }
            })
	        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	saveScore = true;
                	showEvaluation();
                }
            })
            .create();
    	} else {
    	
	    	d = new AlertDialog.Builder(this)
	        .setTitle("Info")
	        .setMessage(intro)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // Starting the test records the start time in uptime milliseconds, which the
                // countdown and onResume measure against.
                public void onClick(DialogInterface dialog, int whichButton) {
                	state.question=0;
                	state.counterTime= SystemClock.uptimeMillis();
                	buildQuestionView();
                	
                	// Removing first avoids running two tick chains if the task is already queued.
                	handler.removeCallbacks(updateTimeTask);
                	handler.postDelayed(updateTimeTask, 100);
                }
            })
            .create();
    	}
    	return d;
  }
    
    
    @Override
    protected void onPause() {
        super.onPause();
    	timer.setText("");
    	handler.removeCallbacks(updateTimeTask);
    	
        Log.v(Constants.LOGTAG, "onPause called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Restarts ticking only for a running, unfrozen test with time left, so a finished or
        // timed-out test stays stopped.
        if (!state.freeze && state.counterTime + state.runtime - SystemClock.uptimeMillis() >0) {
        	handler.postDelayed(updateTimeTask, 100);
        	Log.v(Constants.LOGTAG, "onResume called reactivate handler");
        } 
        
        Log.v(Constants.LOGTAG, "onResume called");
    }


	/**
	 * The whole TestState, including questions and chosen answers, goes into the bundle with the
	 * intro text and is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.v(Constants.LOGTAG, "onSaveInstanceState called");
		// Save UI state changes to the savedInstanceState. 
	    // This bundle will be passed to onCreate if the process is
		// killed and restarted.
	    savedInstanceState.putSerializable(Constants.STATE, state);
	    savedInstanceState.putString("intro", intro);
		// stop the timer
		handler.removeCallbacks(updateTimeTask);
	    // The timer is stopped before the bundle is handed on; onResume or the restore in onCreate
	    // restarts it.
	    super.onSaveInstanceState(savedInstanceState);
	}
	
}
