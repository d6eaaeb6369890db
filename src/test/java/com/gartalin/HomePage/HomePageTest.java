package com.gartalin.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomePageTest extends HomePageTestBase {
    static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsMainLayoutWithButtonsBackgroundAndBrightness() {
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
        assertEquals(R.drawable.homepage_6, shadowOf(((BitmapDrawable) background.getDrawable()).getBitmap())
                .getCreatedFromResId());
        RelativeLayout layout = home.findViewById(R.id.RelativeLayout);
        assertEquals(WeatherView.class, layout.getChildAt(7).getClass());
        assertEquals(TimeView.class, layout.getChildAt(8).getClass());
    }
}
