/*
 * Checks what the clock view draws. It covers the digital or analog face, chosen by the ANALOG
 * setting or, with the gome theme property set, by the background number. It also covers 12- or
 * 24-hour text, the Chinese date line and the weather refresh that one tick triggers. Drawn text
 * is captured with drawnText from the base class. setLocalTime moves the clock by swapping the
 * default time zone, and restoreZone puts the original zone back after each test.
 */
package com.gartalin.HomePage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ClockTest extends HomePageTestBase {
    /**
     * Captured when the test instance is built, before any setLocalTime call changes the default.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Moves the local clock so that it now reads the given minute, second and millisecond of an hour. */
    static void setLocalTime(int hour, int minute, int second) {
        // Example: 10:32:01 gives ((10*60+32)*60+1)*1000+300 = 37921300 ms after midnight; the
        // extra 300 ms keeps the reading inside the wanted second.
        long wanted = ((hour * 60L + minute) * 60 + second) * 1000 + 300;
        long day = 24 * 3600 * 1000L;
        // The offset is the wanted time of day minus the current UTC millisecond of the day. The
        // double modulo brings it into 0..day-1 even when the difference is negative, so local
        // time then reads the wanted time.
        TimeZone.setDefault(new SimpleTimeZone((int) (((wanted - System.currentTimeMillis()) % day + day) % day), "Test"));
    }

    static String year() {
        return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    }

    /** The analog clock draws the year on its own line; the digital one draws "Mon d, yyyy". */
    static boolean analog(HomePage home) {
        return drawnText(clockOf(home)).contains(year());
    }

    @Test
    public void clockIsDigitalByDefaultAndAnalogAfterTheSetting() {
        HomePage home = startHome();
        assertFalse(analog(home));
        // The digital face ends its date line with ", yyyy".
        assertTrue(drawnText(clockOf(home)).stream().anyMatch(t -> t.endsWith(", " + year())));

        putWeatherNode(HomePage.ANALOG, "true");
        home.resetClock();
        assertTrue(analog(home));
    }

    @Test
    public void gomeSkinsForceAnalogForBackgroundsOneToFourAndDigitalForFive() {
        // tearDown in the base class clears this property again.
        System.setProperty("enable_gome_theme", "yes");
        putWeatherNode(HomePage.BACKGROUND, "2");
        HomePage home = startHome();
        assertTrue(analog(home));

        putWeatherNode(HomePage.ANALOG, "true");
        // With the gome theme, background 5 forces the digital face even though ANALOG is now
        // true; that face draws the R.string.hour text.
        home.setBackgroundImg("5");
        home.resetClock();
        List<String> texts = drawnText(clockOf(home));
        assertFalse(texts.contains(year()));
        assertTrue(texts.contains(home.getString(R.string.hour)));
    }

    @Test
    public void twelveHourClockShowsPmAndTwentyFourHourClockDoesNot() {
        setLocalTime(15, 10, 0);
        System.setProperty("enable_gome_theme", "yes");
        putWeatherNode(HomePage.BACKGROUND, "5");
        // This runs after setLocalTime, so it names today's weekday in the US locale as the
        // shifted zone sees it.
        String weekday = new DateFormatSymbols(Locale.US).getWeekdays()[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];

        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        List<String> texts = drawnText(clockOf(startHome()));
        // At 15:10, 12-hour mode draws "03" and the weekday followed by " PM"; 24-hour mode draws
        // "15" and the weekday alone.
        assertTrue(texts.toString(), texts.contains("03") && texts.contains(weekday + " PM"));
        // HomePage is closed so that the second start reads the 24-hour setting afresh.
        closeAll();

        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        texts = drawnText(clockOf(startHome()));
        assertTrue(texts.toString(), texts.contains("15") && texts.contains(weekday));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseDateLineForZhCn() {
        Calendar now = Calendar.getInstance();
        String date = now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月"
                + now.get(Calendar.DAY_OF_MONTH) + "日";
        List<String> texts = drawnText(clockOf(startHome()));
        assertTrue(texts.toString(), texts.contains(date));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("星期")));
    }

    @Test
    public void tickAtTwoMinutesOneSecondPastRefreshesTheWeather() throws Exception {
        HomePage home = startHome();
        TimeView clock = clockOf(home);
        String refresh = home.getString(R.string.refresh);

        setLocalTime(10, 3, 1);
        // mGetSysTime is run by hand, once per set time, instead of waiting for the clock's own
        // schedule.
        clock.mGetSysTime.run();
        setLocalTime(10, 32, 2);
        clock.mGetSysTime.run();
        idle();
        // Ticks at 10:03:01 and 10:32:02 must not refresh the weather.
        assertFalse(ShadowToast.showedToast(refresh));

        // Cleared so that only requests made after the next tick count.
        server.requests.clear();
        setLocalTime(10, 32, 1);
        clock.mGetSysTime.run();
        idle();
        assertTrue(ShadowToast.showedToast(refresh));
        // The refresh geocodes Beijing, the city used here because none is stored.
        waitFor(() -> server.requests.contains("/maps/geo?hl=en&q=Beijing"));
    }
}
