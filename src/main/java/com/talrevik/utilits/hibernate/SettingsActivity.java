/*
 * Shows the preferences defined in an XML resource, lets the user accept or cancel the edits, and
 * copies the accepted values into the shared AppState application object. onCreate snapshots every
 * stored preference so that Cancel can write those values back. OK only pushes values into
 * AppState after confirmation, and asks for it through a warning dialog when the run-service
 * option has just been switched on. onResume asks ShellCommand whether the helper daemon is alive
 * and disables the force-stop option when it is not.
 */
package com.talrevik.utilits.hibernate;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends PreferenceActivity {
	private SharedPreferences preferences;
	private AppState state;
	private boolean runServiceAtStart;
	/**
	 * Replaced in onCreate by the getAll() snapshot, which restorePreferences later writes back.
	 */
	private Map<String, ?> preferencesAtStart= new HashMap<String, Object>();   
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		state = ((AppState) getApplication());
		// Kept so that actionPressed warns only when the service goes from off to on during this
		// visit.
		runServiceAtStart=state.runService;
		addPreferencesFromResource(R.xml.preferences);
		setTitle(R.string.settings);
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	preferencesAtStart = preferences.getAll();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Force stop relies on the helper daemon; disable the option when it isn't running
        final Preference fs = findPreference("forceStop");
        if (fs != null) {
        	// Runs two shell commands and waits for each to finish before the screen continues.
        	boolean runOk = ShellCommand.cmdCheckDaemon();
        	fs.setEnabled(runOk);
        	if (!runOk) {
        		// The toast appears only when force stop is already enabled in AppState, so a user
        		// who never turned it on sees just the disabled option.
        		if (state.forceStop) {
		        	Toast.makeText(this, getString(R.string.force_stop_missing_helper), Toast.LENGTH_LONG).show();
        		}
        		// TwoStatePreference exists only from API level 14; on older platforms the class
        		// lookup fails with NoClassDefFoundError and the CheckBoxPreference methods are
        		// used instead.
        		try {
        			((TwoStatePreference)fs).setSummaryOn(R.string.force_stop_unavailable);
        			((TwoStatePreference)fs).setSummaryOff(R.string.force_stop_unavailable);
        		} catch (NoClassDefFoundError e) {
        			((CheckBoxPreference)fs).setSummaryOn(R.string.force_stop_unavailable);
        			((CheckBoxPreference)fs).setSummaryOff(R.string.force_stop_unavailable);
        		}
       		}        			
	        // Returning true always lets the new value be stored; the warning toast is shown only
	        // when the option is being turned on.
	        fs.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
		        	Boolean toggle = (Boolean)newValue;
		        	if (toggle) {
			        	Toast.makeText(SettingsActivity.this, getString(R.string.pref_force_stop_warning), Toast.LENGTH_LONG).show();
		        	}
		        	return true;
				}
			});
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		switch (item.getItemId()) {
		case R.id.options_about:
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
	    }
		return res;		
	}
	
	private void closeConfirmed() {
		confirmPreferences();
		setResult(RESULT_OK);
		finish();		
	}
	
	/**
	 * Acts on the OK and Cancel buttons by view id; any other view id does nothing.
	 */
	public void actionPressed(View v) {
		if (v.getId()==R.id.okButton) {
			// Example: runService false at start and true now shows the warning; true at start and
			// still true closes at once.
			if (preferences.getBoolean("runService", false)&&!runServiceAtStart) {
				new DialogCallback(this, getString(R.string.warning)) {
					@Override
					public void run() {
						// Only the positive button closes the screen; any other answer leaves the
						// activity open with the edits still stored.
						if (buttonPressed==DialogInterface.BUTTON_POSITIVE) {
							closeConfirmed();
						}
					}
				};				
			} else {
				closeConfirmed();
			}			
		} else if (v.getId()==R.id.cancelButton) {
			// Writes back the snapshot before finishing, so values changed in this visit revert to
			// what they were at onCreate.
			restorePreferences();
			setResult(RESULT_CANCELED);
			finish();
		}
	}	
	
	/**
	 * Preference keys missing from storage fall back to the defaults given here, e.g. 5 for
	 * servicePeriod and serviceAttempts.
	 */
	private void confirmPreferences() {
    	state.runService=preferences.getBoolean("runService", false);
    	state.showNotifications=preferences.getBoolean("showNotifications", false);
    	state.rehibernateForeground=preferences.getBoolean("rehibernateAfterTimeout", false);
    	state.foregroundTimeout=preferences.getInt("rehibernateAfterTimeoutMinutes", AppState.FOREGROUND_TIMEOUT);
    	state.servicePeriod=preferences.getInt("servicePeriod", 5);
    	state.serviceAttempts=preferences.getInt("serviceAttempts", 5);
    	state.forceStop=preferences.getBoolean("forceStop", false);
    	Log.v("HIB", "Settings: "+state.runService+" / "+state.showNotifications+" / "
    			+state.servicePeriod+" / "+state.serviceAttempts+" / "
    			+state.rehibernateForeground+" / "+state.foregroundTimeout); 
		
	}

	/**
	 * Each snapshot value is written back with the editor call matching its type; values of other
	 * types are skipped, and keys created after the snapshot are left in place.
	 */
	private void restorePreferences() {
		SharedPreferences.Editor editor = preferences.edit();
        for (String key:preferencesAtStart.keySet()) {
            Object v=preferencesAtStart.get(key);
            if(v instanceof String)
                editor.putString(key, (String) v);
            else if(v instanceof Integer)
                editor.putInt(key, (Integer) v);
            else if(v instanceof Boolean)
                editor.putBoolean(key, (Boolean) v);
            else if(v instanceof Float)
                editor.putFloat(key, (Float) v);
            else if(v instanceof Long)
                editor.putLong(key, (Long) v);
        }
        // commit writes synchronously, so the restored values are stored before finish runs.
        editor.commit();
    }
}
