/*
 * Checks the Setting screen opened from HomePage's menu. Changes are written to the weather-node
 * preferences or the system settings and take effect on HomePage. openSetting serves Paris and
 * Shanghai, starts HomePage on Paris and waits for the weather. It then opens Setting through the
 * menu and pauses and stops HomePage. back presses BACK and takes HomePage through restart, start
 * and resume, so it applies the new settings. back must follow openSetting, because both use the
 * home field.
 */
package com.gartalin.HomePage;

import static com.gartalin.HomePage.ClockTest.analog;
import static com.gartalin.HomePage.WeatherTest.PARIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingTest extends HomePageTestBase {
    static final String SHANGHAI = "Shanghai|Shanghai|31.230400|121.473700|Light rain|rain|59|80|E at 9 mph|"
            + "54,61,rain,Light rain;52,63,cloudy,Cloudy;55,66,cloudy,Cloudy;57,68,sunny,Clear";

    /**
     * Set by openSetting and used by back; it stays null in tests that never open Setting.
     */
    ActivityController<HomePage> home;

    static void change(Preference preference, String value) {
        // Calls the preference's change listener directly, as a user's change would, without
        // setting the preference's own value.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /** Starts HomePage on Paris and opens Setting from its menu. */
    Setting openSetting() throws Exception {
        serve(PARIS, SHANGHAI);
        putWeatherNode(HomePage.CITY, "Paris");
        home = track(Robolectric.buildActivity(HomePage.class)).setup();
        fetched(home.get());
        shadowOf(home.get()).clickMenuItem(R.id.menu_setup);
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Setting.class.getName(), intent.getComponent().getClassName());
        // HomePage is paused and stopped, as when Setting covers it; back brings it forward again.
        home.pause().stop();
        return track(Robolectric.buildActivity(Setting.class, intent)).setup().get();
    }

    /** Closes Setting with BACK and returns to HomePage. */
    void back(Setting setting) throws Exception {
        setting.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.restart().start().resume();
        idle();
    }

    @Test
    public void tapOnClockOpensTheMenu() {
        HomePage started = startHome();
        clockOf(started).performClick();
        // A click on the clock opens the options menu.
        assertNotNull(shadowOf(started).getOptionsMenu());
    }

    @Test
    public void settingsAreStoredAndApplied() throws Exception {
        Setting setting = openSetting();
        EditTextPreference city = (EditTextPreference) setting.findPreference("city");
        ListPreference background = (ListPreference) setting.findPreference("background");
        assertEquals("Paris", city.getSummary());
        assertEquals(setting.getString(R.string.background1), background.getSummary());
        assertEquals(5, background.getEntries().length);

        change(background, "3");
        // The background change is stored at once, and the live HomePage switches to homepage_8
        // without waiting for back.
        assertEquals("3", weatherNode().getString(HomePage.BACKGROUND, null));
        ImageView image = home.get().findViewById(R.id.mBackground);
        assertEquals(R.drawable.homepage_8,
                shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());

        change(city, "Shanghai");
        ((CheckBoxPreference) setting.findPreference("screen_on")).setChecked(true);
        ((CheckBoxPreference) setting.findPreference("analog")).setChecked(true);
        ((CheckBoxPreference) setting.findPreference("unit")).setChecked(true);
        // On its return, HomePage picks up the new city, clock face and temperature unit.
        back(setting);

        assertEquals("Shanghai", weatherNode().getString(HomePage.CITY, null));
        // screen_on goes to the system settings as "on", and the unit checkbox is stored as "C".
        assertEquals("on", Settings.System.getString(setting.getContentResolver(), "screen_on"));
        assertEquals("true", weatherNode().getString(HomePage.ANALOG, null));
        assertEquals("C", weatherNode().getString(HomePage.TEMPERATURE, null));
        assertTrue(analog(home.get()));
        waitFor(() -> drawnText(weatherOf(home.get())).contains("Shanghai(Shanghai)"));
        // 15C is Shanghai's current 59 F converted: (59-32)*5/9 = 15.
        assertTrue(drawnText(weatherOf(home.get())).contains("15C"));
    }

    @Test
    public void gomeThemeOffersTenBackgrounds() throws Exception {
        System.setProperty("enable_gome_theme", "yes");
        ListPreference background = (ListPreference) openSetting().findPreference("background");
        assertEquals(10, background.getEntries().length);
        // With the gome theme and no stored background, the summary is the first of the ten
        // entries.
        assertEquals(background.getEntries()[0], background.getSummary());
    }

    @Test
    public void cityWithOnlyItsCaseChangedStaysAsItWas() throws Exception {
        Setting setting = openSetting();
        // "PARIS" differs from the stored "Paris" only in case, so the stored city stays and no
        // geocoding request follows.
        change(setting.findPreference("city"), "PARIS");
        server.requests.clear();
        back(setting);

        assertEquals("Paris", weatherNode().getString(HomePage.CITY, null));
        // The sleep and idle give any fetch time to reach the server before the test checks that
        // none did.
        Thread.sleep(300);
        idle();
        assertFalse(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/maps/geo")));
    }
}
