package com.gartalin.HomePage;

import android.widget.RelativeLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Starts HomePage here as the tests do, with the weather stand-in serving stubs/cities.txt, and
 * prints what the clock and the weather panel draw. Not part of the test run:
 * mvn test -Dtest=HomePageRun
 */
public class HomePageRun extends HomePageTestBase {
    @Test
    public void run() throws Exception {
        serve(Files.readAllLines(Paths.get("stubs/cities.txt"), StandardCharsets.UTF_8).toArray(new String[0]));
        HomePage home = startHome();
        RelativeLayout layout = home.findViewById(R.id.RelativeLayout);
        final WeatherView weather = (WeatherView) layout.getChildAt(7);
        waitFor(() -> weather.mIcons.size() == 5);
        System.out.println("Clock:   " + drawnText(layout.getChildAt(8)));
        System.out.println("Weather: " + drawnText(weather));
    }
}
