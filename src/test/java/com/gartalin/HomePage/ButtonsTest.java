package com.gartalin.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageButton;

import com.gartalin.stubs.AlarmProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

public class ButtonsTest extends HomePageTestBase {
    /**
     * Every launch intent must carry exactly these two flags; assertStarts compares the whole flag
     * set, so an extra flag fails just as a missing one does.
     */
    static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;

    /**
     * Returns the next started activity that Robolectric recorded, or null if none was started;
     * each call consumes one recorded intent, so every click must be checked before the next one.
     */
    static Intent click(HomePage home, int button) {
        home.findViewById(button).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void assertStarts(Intent intent, String pkg, String cls) {
        // Package and class are joined into one string so that a mismatch in either shows both
        // parts in the failure message.
        assertEquals(pkg + "/" + cls, intent.getComponent().getPackageName() + "/" + intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(FLAGS, intent.getFlags());
    }

    @Test
    public void appButtonsStartTheirActivities() {
        HomePage home = startHome();

        Intent mail = click(home, R.id.mPhotoMail);
        assertStarts(mail, "com.gartalin.peacock.photo.gallery", "com.gartalin.peacock.photo.gallery.MainGallery");
        assertEquals("~wmtmail/", mail.getStringExtra("path"));
        assertStarts(click(home, R.id.mMusic), "com.gartalin.peacock.music", "com.gartalin.peacock.music.MainGallery");
        Intent album = click(home, R.id.mPhotoAlbum);
        assertStarts(album, "com.gartalin.peacock.photo.gallery", "com.gartalin.peacock.photo.gallery.MainGallery");
        assertEquals("~wmtmail/", album.getStringExtra("ignore"));
        assertStarts(click(home, R.id.mAlarm), "com.android.alarmclock", "com.android.alarmclock.AlarmClock");
    }

    @Test
    public void lightStepsThroughFiveBrightnessLevelsAndBack() {
        HomePage home = startHome();
        ImageButton light = home.findViewById(R.id.mLight);
        // The button starts at full brightness, so the first click goes to 0.4 with light_2, and
        // the fifth wraps round to 0.2 with light_1.
        float[] levels = {0.4f, 0.6f, 0.8f, 1.0f, 0.2f};
        int[] icons = {R.drawable.light_2, R.drawable.light_3, R.drawable.light_4, R.drawable.light_5, R.drawable.light_1};
        for (int i = 0; i < levels.length; i++) {
            light.performClick();
            assertEquals(levels[i], home.getWindow().getAttributes().screenBrightness, 0.001f);
            assertEquals(icons[i], imageOf(light));
        }
    }

    @Test
    public void alarmButtonShowsWhetherAnAlarmIsSet() {
        ContentValues alarm = new ContentValues();
        alarm.put(HomePage.ENABLED, 0);
        alarms.insert(HomePage.CONTENT_URI, alarm);
        // A disabled alarm row alone leaves the plain alarm icon; closeAll then destroys this
        // HomePage so that the next start reads the provider afresh.
        assertEquals(R.drawable.alarm, imageOf(startHome().findViewById(R.id.mAlarm)));
        closeAll();

        alarm.put(HomePage.ENABLED, 1);
        // With an enabled row added, the next start shows the set-alarm icon.
        alarms.insert(HomePage.CONTENT_URI, alarm);
        assertEquals(R.drawable.alarmset, imageOf(startHome().findViewById(R.id.mAlarm)));
    }

    /** The alarm-clock provider stand-in, keeping the cursors that it hands out. */
    public static class KeptCursorAlarms extends AlarmProvider {
        /**
         * Every cursor handed out, in query order, so that the test can check afterwards that
         * HomePage closed each one.
         */
        final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void alarmMarkClosesItsCursorsAndStartsWithoutAnAlarmApp() {
        // Registers this provider under the same authority, replacing the base class's one, so
        // that HomePage's queries reach it.
        KeptCursorAlarms kept = Robolectric.setupContentProvider(KeptCursorAlarms.class, "com.android.alarmclock");
        startHome();
        ContentValues alarm = new ContentValues();
        alarm.put(HomePage.ENABLED, 1);
        kept.insert(HomePage.CONTENT_URI, alarm);
        startHome();
        // Each start runs one query, and both cursors are closed, whether or not an alarm was
        // enabled.
        assertEquals(2, kept.cursors.size());
        assertTrue(kept.cursors.stream().allMatch(Cursor::isClosed));

        // With no provider under the alarm-clock authority, HomePage still starts and falls back
        // to the plain alarm icon.
        ShadowContentResolver.registerProviderInternal("com.android.alarmclock", null);
        assertEquals(R.drawable.alarm, imageOf(startHome().findViewById(R.id.mAlarm)));
    }

    @Test
    public void newPhotoMailIsMarkedUntilOpened() {
        HomePage home = startHome();
        ImageButton mail = home.findViewById(R.id.mPhotoMail);

        // idle delivers the broadcast on the main looper before the toast and the icon are
        // checked.
        home.sendBroadcast(new Intent(HomePage.NEWPHOTO_COMING));
        idle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.newphoto)));
        assertEquals(R.drawable.newcoming, imageOf(mail));
        // Opening the mail clears the new-photo mark.
        mail.performClick();
        assertEquals(R.drawable.photomail, imageOf(mail));

        home.sendBroadcast(new Intent(HomePage.DOWNPHOTO_ERROR));
        idle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.downphoto_error)));
    }

    @Test
    public void storedNewPhotoMarkShowsAtStart() {
        // commit writes synchronously, so the flag is stored before HomePage reads it during
        // start.
        weatherNode().edit().putBoolean(HomePage.NEWCOMING, true).commit();
        assertEquals(R.drawable.newcoming, imageOf(startHome().findViewById(R.id.mPhotoMail)));
    }
}
