/*
 * Acts as the launcher activity. When no language is stored yet, it builds DBHelper on a
 * background thread while asking for a language, and it opens ObjectiveDialog only after both the
 * choice and the database are ready. startApplication works as a two-caller latch through
 * dialogComplete: the first caller only sets the flag, and the second starts ObjectiveDialog and
 * finishes. When a language is already stored, the flag is set at once and the app starts
 * directly.
 */
package info.callaro.sim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import info.callaro.sim.util.DBHelper;

public class Simulator extends Activity {

	private SharedPreferences preferences;

	/**
	 * Becomes true after the first of the two events. startApplication is synchronized because
	 * both callers change this flag.
	 */
	private boolean dialogComplete;
	
	private SharedPreferences.Editor preferencesEditor;
	
	private DBHelper dbHelper;
	
	public ProgressDialog pd;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(Constants.PREFERENCES, MODE_PRIVATE);
        
        // An empty stored language means no language has ever been chosen.
        if ("".equals(preferences.getString(Constants.PREFERENCES_LANGUAGE, ""))) {
        	Thread thread = new Thread(ImportDB);
        	thread.start();
        	// Triggers onCreateDialog with id 0 to show the language chooser.
        	showDialog(0);
        	
        } else {
    		dialogComplete = true;
    		startApplication();
        }
        
    }
    
    
    private synchronized void startApplication() {
    	if (dialogComplete) {
	    	startActivity(new Intent(this.getApplication(),  ObjectiveDialog.class));
	    	// dbHelper stays null when a language was already stored, because no import thread
	    	// runs then.
	    	if (dbHelper != null) {	    		
	    		dbHelper.cleanup();
	    	}
	        finish();
    	} else {
    		dialogComplete = true;
    	}
    }

    Runnable ImportDB = new Runnable() {
        public void run() {
			// Runs DBHelper construction off the UI thread, then signals the handler.
			dbHelper 	= new DBHelper(Simulator.this);
			handler.sendEmptyMessage(0);
        }
    };
    

    /**
     * The Handler is created during activity construction on the UI thread, so handleMessage runs
     * there and can dismiss dialogs.
     */
    private Handler handler = new Handler(){
        @Override 
        public void handleMessage(Message msg) {
        	if (pd != null)
        		pd.dismiss();
			startApplication();
        }
    };

    
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
        .setTitle("Select Language")
        .setItems(getResources().getStringArray(R.array.languages), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes R.array.languages, and the same position in R.array.languagecodes
                // gives the code to store.
                String[] languagecodes= getResources().getStringArray(R.array.languagecodes);
    			preferencesEditor = preferences.edit();
    			preferencesEditor.putString(Constants.PREFERENCES_LANGUAGE, languagecodes[which]);
    			preferencesEditor.commit();
    			// The progress dialog is shown only if the database is not ready yet, because
    			// otherwise this startApplication call launches immediately.
    			if (!dialogComplete) {
    				pd = ProgressDialog.show(Simulator.this, 
    				Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecodes[which]) ? getString(R.string.wait_de) : getString(R.string.wait_en), 
    				Constants.PREFERENCES_LANGUAGE_CODE_DE.equals(languagecodes[which]) ? getString(R.string.importing_de) : getString(R.string.importing_en), 
    				true, false);
    			}
    			startApplication();
            }
        })
        .setCancelable(false)
        .create();
		 
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// dbHelper may be null here, either on the first-run path before the import finishes or
		// when a language was already stored.
		if (dbHelper != null) {
			dbHelper.cleanup();
		}	
	}
}
