package com.gartalin.HomePage;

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
        // Each line of the file becomes one table row; the path is resolved against the working
        // directory.
        serve(Files.readAllLines(Paths.get("stubs/cities.txt"), StandardCharsets.UTF_8).toArray(new String[0]));
        HomePage home = startHome();
        WeatherView weather = fetched(home);
        System.out.println("Clock:   " + drawnText(clockOf(home)));
        System.out.println("Weather: " + drawnText(weather));
    }
}
