/*
 * Checks HomePage's start-up state, its About dialog and the timing of the screen wake lock. All
 * tests but the wake-lock one start HomePage through the base class. The wake-lock test drives the
 * lifecycle step by step and advances the main looper's clock across the three-second mark.
 */
package com.gartalin.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class HomePageTest extends HomePageTestBase {
    @Test
    public void startShowsMainLayoutWithButtonsBackgroundAndBrightness() {
        // Full system brightness (255) makes the light button show light_5.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 255);
        HomePage home = startHome();

        assertFalse(home.isFinishing());
        int[] buttons = {R.id.mPhotoMail, R.id.mMusic, R.id.mPhotoAlbum, R.id.mLight, R.id.mAlarm};
        int[] images = {R.drawable.photomail, R.drawable.music, R.drawable.photoalbum,
                R.drawable.light_5, R.drawable.alarm};
        for (int i = 0; i < buttons.length; i++) {
            ImageButton button = home.findViewById(buttons[i]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(images[i], imageOf(button));
        }
        ImageView background = home.findViewById(R.id.mBackground);
        // The background is identified by the resource its bitmap was decoded from; homepage_6 is
        // what a start with no stored background shows.
        assertEquals(R.drawable.homepage_6, shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap())
                .getCreatedFromResId());
        RelativeLayout layout = home.findViewById(R.id.RelativeLayout);
        // The weather and clock views sit at child positions 7 and 8, the same indices that
        // weatherOf and clockOf rely on.
        assertEquals(WeatherView.class, layout.getChildAt(7).getClass());
        assertEquals(TimeView.class, layout.getChildAt(8).getClass());
    }

    @Test
    public void aboutShowsAppNameAndVersion() {
        HomePage home = startHome();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView message = shadowOf(dialog).getView().findViewById(R.id.message);
        assertEquals("HomePage\nVersion 1.0", message.getText().toString());
    }

    @Test
    public void screenWakeLockIsHeldThreeSecondsAfterStartAndReleasedOnPause() {
        // track registers the controller, so tearDown still destroys this activity.
        ActivityController<HomePage> home = track(Robolectric.buildActivity(HomePage.class)).create().start();
        // At 2.9 s no wake lock exists yet; another 0.2 s crosses 3 s, and a held lock appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, ShadowPowerManager.getLatestWakeLock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Resuming and then pausing at once releases the held lock.
        home.resume().pause();
        assertFalse(lock.isHeld());
        // left within a second of resuming: the pending acquire is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1.1 s more the latest lock is still not held, so no acquire outlived the pause.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
