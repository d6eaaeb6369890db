package com.gartalin.HomePage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gartalin.stubs.AlarmProvider;
import com.gartalin.stubs.WeatherServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts HomePage behind the licence check, with the alarm-clock provider and a weather server
 * stand-in that knows the cities a test gives it (none unless the test serves some).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProtect.class, instrumentedPackages = "com.gartalin.libs")
public abstract class HomePageTestBase {
    /**
     * Holds the table files that serve writes; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected WeatherServer server;
    protected AlarmProvider alarms;
    /**
     * Controllers of every activity started through track, in start order, for closeAll.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUpStandIns() throws Exception {
        alarms = Robolectric.setupContentProvider(AlarmProvider.class, "com.android.alarmclock");
        // Starts with an empty table, so every city lookup fails until a test serves rows.
        serve();
    }

    @After
    public void tearDown() {
        closeAll();
        // server is set here because setUpStandIns always calls serve.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("enable_gome_theme");
    }

    /** Points the app at a new server that knows these table rows. */
    protected void serve(String... rows) throws Exception {
        // The previous server is stopped before it is replaced, so only the newest one answers on
        // the proxy port.
        if (server != null) {
            server.stop();
        }
        File table = folder.newFile();
        Files.write(table.toPath(), Arrays.asList(rows), StandardCharsets.UTF_8);
        // Port 0 lets the server take a free port, which getPort then reports.
        server = new WeatherServer(0, table);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    }

    /** Closes every activity the test started, as leaving them would. */
    protected void closeAll() {
        for (ActivityController<?> controller : started) {
            // Activities already destroyed by an earlier call are skipped, so closeAll can run
            // midway through a test and again in tearDown.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    protected <T extends android.app.Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    protected HomePage startHome() {
        // setup takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return track(Robolectric.buildActivity(HomePage.class)).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; the condition is checked once more after the loop, so the assertion
        // reports the final state.
        long end = System.currentTimeMillis() + 10000;
        idle();
        // Sleeping between idles gives the app's background threads time to post their results to
        // the main looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static SharedPreferences weatherNode() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences(HomePage.WEATHER_NODE, 0);
    }

    protected static void putWeatherNode(String key, String value) {
        weatherNode().edit().putString(key, value).commit();
    }

    protected static WeatherView weatherOf(HomePage home) {
        // The weather view is child 7 of the root RelativeLayout.
        return (WeatherView) ((RelativeLayout) home.findViewById(R.id.RelativeLayout)).getChildAt(7);
    }

    protected static TimeView clockOf(HomePage home) {
        // The clock view is child 8 of the root RelativeLayout.
        return (TimeView) ((RelativeLayout) home.findViewById(R.id.RelativeLayout)).getChildAt(8);
    }

    /** Waits until the weather of the home screen's city and all five of its icons are in. */
    protected static WeatherView fetched(HomePage home) throws InterruptedException {
        final WeatherView weather = weatherOf(home);
        // Five entries in mIcons is the sign that the fetch has finished.
        waitFor(() -> weather.mIcons.size() == 5);
        return weather;
    }

    /** The drawable resource that an image view shows. */
    protected static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The texts that a view draws. */
    protected static List<String> drawnText(View view) {
        final List<String> texts = new ArrayList<String>();
        // This canvas records text instead of drawing it; the 800x480 bitmap only gives it a
        // surface, and other drawing calls leave no trace in the list.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                texts.add(new String(text, index, count));
            }
        };
        // Only drawText calls made during this one draw are collected, in drawing order.
        view.draw(canvas);
        return texts;
    }
}
