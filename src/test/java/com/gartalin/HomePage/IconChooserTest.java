/*
 * Checks touches on the weather panel. A touch on a forecast slot starts the icon chooser, and the
 * chosen icon is stored for that icon's link and shown in the slot. With no weather loaded, a
 * touch only toasts the network error. touch sends a single ACTION_DOWN and then idles the main
 * looper.
 */
package com.gartalin.HomePage;

import static com.gartalin.HomePage.WeatherTest.PARIS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Gallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class IconChooserTest extends HomePageTestBase {
    static void touch(WeatherView weather, float x, float y) {
        long now = SystemClock.uptimeMillis();
        weather.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    @Test
    public void chosenIconIsStoredForTheTouchedSlotAndShown() throws Exception {
        serve(PARIS);
        putWeatherNode(HomePage.CITY, "Paris");
        HomePage home = startHome();
        WeatherView weather = fetched(home);

        // the first forecast day, whose fog icon has no built-in type
        touch(weather, weather.getWidth() / 6, weather.getHeight() - 5);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals("WMT.WEATHERICONSET", intent.getAction());

        // The chooser starts with the very intent that HomePage sent and is tracked, so tearDown
        // destroys it.
        WeatherIconsSet chooser = track(Robolectric.buildActivity(WeatherIconsSet.class, intent)).setup().get();
        Gallery gallery = chooser.findViewById(R.id.gallery);
        // The gallery offers 19 icons; position 6 is stored as "7", so stored numbers count from
        // 1.
        assertEquals(19, gallery.getAdapter().getCount());
        gallery.setSelection(6);
        chooser.findViewById(R.id.set).performClick();
        idle();

        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences(HomePage.WEATHER_ICON, 0)
                .getString("/ig/images/weather/fog.gif", null));
        // Slot 3 now shows the chosen icon, drawn 40 px wide.
        assertTrue(shadowOf(weather.mIcons.get(3)).getDescription().contains("/yahooicons/7"));
        assertEquals(40, weather.mIcons.get(3).getWidth());
    }

    @Test
    public void touchWithoutAnIconLinkToastsTheNetworkError() throws Exception {
        HomePage home = startHome();
        WeatherView weather = weatherOf(home);
        String error = home.getString(R.string.networkerror);
        // The test waits for the first fetch to fail, then counts the toasts so that the touch's
        // own toast can be told apart.
        waitFor(() -> ShadowToast.showedToast(error));
        int toasts = ShadowToast.shownToastCount();

        touch(weather, 10, 10);
        // No activity starts; there is exactly one more toast, and it has the same error text.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
