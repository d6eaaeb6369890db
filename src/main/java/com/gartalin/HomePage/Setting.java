/*
 * Shows a settings screen for the HomePage activity and pushes each change back to it.
 * actionSetting starts the screen and keeps the launching HomePage in the static mParent, which
 * every later call depends on. onCreate fills the city and background entries from the intent
 * extras. It reads the screen-on flag from the system settings and the clock and temperature flags
 * from the WEATHER_NODE preferences, remembering each starting checkbox state. City and background
 * edits are saved and applied as soon as they are made. The three checkboxes are compared with
 * their starting states and applied only when the back key is pressed.
 */
package com.gartalin.HomePage;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

/**
 * The checkbox preferences are persisted by the framework, but the values HomePage reads live
 * elsewhere, so they are synced by hand on back.
 */
public class Setting extends PreferenceActivity {
	private static final String TAG = "Setting";
	private CheckBoxPreference mAnalog;
	private CheckBoxPreference mScreenOn;
	private CheckBoxPreference mTemp;
	private EditTextPreference mCity;
	private ListPreference mBackground;
    private  static final String PREFERENCE_CITY = "city";
    private static final String PREFERENCE_BACKGROUND="background";
    private static final String PREFERENCE_SCREENON="screen_on";
    private static final String PREFERENCE_TEMP = "unit";
	 private static final String PREFERENCE_ANALOG = "analog";
    /**
     * These three hold each checkbox's state as loaded in onCreate; onKeyDown writes a setting
     * only when the current state differs from them.
     */
    private boolean bCheck = false;
    private boolean bClockCheck = false;
    private boolean bTempCheck = false;
    static HomePage mParent;

    private static final String EXTRA_CITY = "city";
    private static final String EXTRA_BGIMG = "bg_img";

     /**
      * mParent is assigned after startActivity, but onCreate runs later on the main thread, so it
      * is already set there. The cast requires fromActivity to be a HomePage.
      */
     public static void actionSetting(Activity fromActivity, String city,String bgImg) {
        Intent i = new Intent(fromActivity, Setting.class);
        i.putExtra(EXTRA_CITY, city);  
        i.putExtra(EXTRA_BGIMG, bgImg);      
        fromActivity.startActivity(i);
        mParent = (HomePage)fromActivity;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	if(keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		// Screen-on is stored as the string "on" or "off" under the key "screen_on" in the
    		// system settings, not in app preferences.
    		if(mScreenOn.isChecked() != bCheck){
    			if (mScreenOn.isChecked())
        			Settings.System.putString(getContentResolver(),
    		   	     	PREFERENCE_SCREENON, "on");
    		    else
    			Settings.System.putString(getContentResolver(),
         	     		PREFERENCE_SCREENON, "off");
    		}

		if(mAnalog.isChecked() != bClockCheck)
		{
			SharedPreferences prefs = getSharedPreferences(HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
			// Writes the opposite of the starting state, which equals the current checkbox state
			// because the two differ here.
			String syncClock = bClockCheck ? "false" : "true";
			prefs.edit().putString(HomePage.ANALOG, syncClock).commit();
                 	    mParent.resetClock();

		}
		if( mTemp.isChecked() != bTempCheck)
		{
			SharedPreferences prefs = getSharedPreferences(HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
			// A checked box means Celsius. For example, if it started checked (bTempCheck true,
			// "C"), this writes "F" and calls resetWeather(false).
			String temp = bTempCheck ? "F" : "C";
			prefs.edit().putString(HomePage.TEMPERATURE, temp).commit();

			mParent.resetWeather(!bTempCheck);

		}    		
    	}
    	// Back handling falls through to the default, so the activity still closes after the sync.
    	return super.onKeyDown(keyCode, event);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.setting_preference);

        String city = getIntent().getExtras().getString(EXTRA_CITY);
        String bgImg = getIntent().getExtras().getString(EXTRA_BGIMG);
        // This requires that the screen was opened through actionSetting, otherwise mParent is
        // null.
        boolean gome = mParent.getEnableGomeTheme();
        // Without the Gome theme only the first five backgrounds exist
        if (!gome)
        {
        	// bgImg must be a decimal number string, or valueOf throws. For example, "7" becomes
        	// index 7, then 2, then "2".
        	int index = Integer.valueOf(bgImg);
        	if (index > 5){
        	index -= 5;
        	bgImg = Integer.toString(index);
        	}
        }
        mCity  = (EditTextPreference)findPreference(PREFERENCE_CITY);
        mCity.setSummary(city);
	 mCity.setText(city);
        // Returning false tells the framework not to persist the value itself; the summary and
        // text are set by hand, and the city is saved to WEATHER_NODE. HomePage is notified only
        // when the name changes, ignoring case.
        mCity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newCity = newValue.toString();
     		mCity.setSummary(newCity);
		mCity.setText(newCity);
                SharedPreferences prefs = getSharedPreferences(HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
                String cityOld = prefs.getString(HomePage.CITY, null);
                if (cityOld == null || !cityOld.equalsIgnoreCase(newCity)) {
                    Log.i(TAG, "Update new city in preference");
                    prefs.edit().putString(HomePage.CITY, newCity).commit();
                    mParent.setCity(newCity);
                }
		return false;	       
            }
        });
        mBackground  = (ListPreference)findPreference(PREFERENCE_BACKGROUND); 
        mBackground.setValue(bgImg);
       if (!gome)
       {
	CharSequence [] entries = mBackground.getEntries();
	CharSequence [] entryValues = mBackground.getEntryValues();
	// The trimmed lists keep the first five labels and values of the resource arrays, which
	// therefore must hold at least five items.
	String[] realEntries = new String[5];
	String[] realEntryValues = new String[5];
	for (int i=0; i<5; i++)
	{
	  realEntries[i] = entries[i].toString();
	  realEntryValues[i] = entryValues[i].toString();
	  Log.d(TAG,realEntries[i]+realEntryValues[i]);
	  
	}
	mBackground.setEntries(realEntries);
	mBackground.setEntryValues(realEntryValues);
	
       }
	     // The index is looked up after any trimming, so the summary shows the label for the
	     // adjusted bgImg.
	     int index = mBackground.findIndexOfValue(bgImg);
        mBackground.setSummary(mBackground.getEntries()[index]);
        // Same pattern as the city: update the UI by hand, save to WEATHER_NODE only when the
        // value differs, then tell HomePage.
        mBackground.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String newImg = newValue.toString();
		int index = mBackground.findIndexOfValue(newImg);
		mBackground.setSummary(mBackground.getEntries()[index]);
		mBackground.setValue(newImg);
                SharedPreferences prefs = getSharedPreferences(HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
                String oldImg = prefs.getString(HomePage.BACKGROUND, null);
                if (oldImg == null || !oldImg.equals(newImg)) {
                    Log.i(TAG, "Update new background in preference");
                    prefs.edit().putString(HomePage.BACKGROUND, newImg).commit();
                    mParent.setBackgroundImg(newImg);
                }
		return false;
            }
        });
        mScreenOn =(CheckBoxPreference)findPreference(PREFERENCE_SCREENON);
	  ContentResolver resolver =  getContentResolver();
        String screen_On =
 	       Settings.System.getString(resolver,PREFERENCE_SCREENON);
	// A missing value or "off" shows unchecked and "on" shows checked. Any other value is only
	// logged, leaving bCheck false and the checkbox as it was.
	if (screen_On == null){
	    bCheck = false;
	    mScreenOn.setChecked(false);
	}
	else  if (screen_On.equals("off"))
	{
  		 Log.d(TAG,"**********OFF*********");
		 bCheck = false;
	  	 mScreenOn.setChecked(false);
	}
	else if (screen_On.equals("on")){
  		Log.d(TAG,"**********ON*********");
		bCheck = true;
	   	mScreenOn.setChecked(true);
	}
	else
	Log.d(TAG,"*******************"+screen_On);
	

	
	 mAnalog =(CheckBoxPreference)findPreference(PREFERENCE_ANALOG);
	SharedPreferences prefs = getSharedPreferences(HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
	String usingAnalog = prefs.getString(HomePage.ANALOG, null);
	if (!gome)
	{
		mAnalog.setSummary(mParent.getResources().getString(R.string.select_analog_not_gome));
	}
	// A missing value counts as "false", meaning not analog. A value other than "true" or "false"
	// leaves the checkbox and bClockCheck unchanged.
	if (usingAnalog == null || usingAnalog.equals("false")){
	    bClockCheck = false;
	    mAnalog.setChecked(false);
	}
	else if (usingAnalog.equals("true")){
	    bClockCheck = true;
	    mAnalog.setChecked(bClockCheck);
	}
	
	mTemp =(CheckBoxPreference)findPreference(PREFERENCE_TEMP);
	String temp = prefs.getString(HomePage.TEMPERATURE, null);
	// A missing value counts as Fahrenheit, so the box starts unchecked.
	if (temp == null || temp.equals("F")){
	    bTempCheck = false;
	    mTemp.setChecked(bTempCheck);
	}
	else if (temp.equals("C")){
	    bTempCheck = true;
	    mTemp.setChecked(bTempCheck);
	}
    }


}
