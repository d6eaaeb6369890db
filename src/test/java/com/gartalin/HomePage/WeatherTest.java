package com.gartalin.HomePage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class WeatherTest extends HomePageTestBase {
    static final String PARIS = "Paris|Ile-de-France|48.856614|2.352222|Sunny|sunny|68|75|SW at 12 mph|"
            + "59,77,sunny,Clear;50,68,fog,Fog;46,59,rain,Rain;41,55,snow,Snow";

    @Test
    public void knownCityShowsForecastInFahrenheitAndCelsius() throws Exception {
        serve(PARIS);
        putWeatherNode(HomePage.CITY, "Paris");
        WeatherView weather = fetched(startHome());

        List<String> texts = drawnText(weather);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Paris(Ile-de-France)", "68F", "75%",
                "Sunny", "68F", "50F", "59F", "46F", "55F", "41F")));
        // The three forecast days after today are labelled with three-letter day names.
        assertEquals(3, texts.stream().filter(t -> t.matches("[A-Z][a-z][a-z]")).count());
        // sunny is a built-in type (150 px large icon); fog is not and is downloaded
        assertEquals(150, weather.mIcons.get(1).getWidth());
        assertTrue(server.requests.contains("/ig/images/weather/fog.gif"));
        assertFalse(server.requests.contains("/ig/images/weather/sunny.gif"));
        HomePage home = (HomePage) weather.getContext();
        assertEquals(View.GONE, home.mProgressBar.getVisibility());
        // The SHOWPROCESS broadcast makes the hidden progress bar visible.
        home.sendBroadcast(new Intent(HomePage.SHOWPROCESS));
        idle();
        assertEquals(View.VISIBLE, home.mProgressBar.getVisibility());

        // resetWeather(true) redraws in Celsius: 68F becomes 20C, 50F 10C and 59F 15C, each as
        // (F-32)*5/9.
        home.resetWeather(true);
        texts = drawnText(weather);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("20C", "10C", "15C", "7C", "12C", "5C")));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleNamesTheCityFromTheCityList() throws Exception {
        serve("Beijing||39.904200|116.407400|Clear|sunny|50|20|N at 5 mph|"
                + "41,59,sunny,Clear;39,57,sunny,Clear;37,52,cloudy,Cloudy;35,48,rain,Rain");
        WeatherView weather = fetched(startHome());
        assertTrue(drawnText(weather).contains("北京"));
        // Under zh-CN, the geocoding request asks for Chinese, UTF-8 output, and the panel draws
        // the city's Chinese name.
        assertTrue(server.requests.contains("/maps/geo?hl=zh-cn&oe=utf-8&q=Beijing"));
    }

    @Test
    public void savedWeatherIsShownByTheNextStartBeforeAnyFetch() throws Exception {
        saveParisWeather();

        // Only create runs, and the table is now empty, so the Paris weather drawn here can only
        // come from what the previous HomePage saved.
        ActivityController<HomePage> next = track(Robolectric.buildActivity(HomePage.class)).create();
        List<String> texts = drawnText(weatherOf(next.get()));
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Paris(Ile-de-France)", "68F", "Sunny")));
    }

    @Test
    public void unknownCityToastsNetworkErrorAndFallsBackToCache() throws Exception {
        saveParisWeather();
        putWeatherNode(HomePage.CITY, "Atlantis");

        final WeatherView weather = weatherOf(startHome());
        String error = weather.getContext().getString(R.string.networkerror);
        waitFor(() -> ShadowToast.showedToast(error));
        waitFor(() -> drawnText(weather).contains("Paris(Ile-de-France)"));
        // Atlantis is requested by name and gets no answer, so the saved Paris weather is drawn
        // instead.
        assertTrue(server.requests.contains("/ig/api?weather=Atlantis"));
    }

    @Test
    public void noCacheAndNoAnswerShowsNoWeatherData() throws Exception {
        final WeatherView weather = weatherOf(startHome());
        String error = weather.getContext().getString(R.string.networkerror);
        waitFor(() -> ShadowToast.showedToast(error));
        // With nothing saved and nothing served, the panel draws only "No weather data".
        assertEquals(Arrays.asList("No weather data"), drawnText(weather));
    }

    @Test
    public void menuRefreshToastsAndFetchesAgain() throws Exception {
        serve(PARIS);
        putWeatherNode(HomePage.CITY, "Paris");
        WeatherView weather = fetched(startHome());
        HomePage home = (HomePage) weather.getContext();
        server.requests.clear();

        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        idle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.refresh)));
        // The refresh asks by coordinates: 48.856614 and 2.352222 are sent as 48856614 and
        // 2352222, degrees times a million.
        waitFor(() -> server.requests.contains("/ig/api?weather=,,,48856614,2352222"));
    }

    @Test
    public void newCityWithoutAreaAndWithShortCoordinatesIsFetchedAndNamedAlone() throws Exception {
        serve(PARIS, "Lima||-12.0464|-77.0428|Fog|fog|64|85|S at 6 mph|"
                + "60,66,fog,Fog;61,67,cloudy,Cloudy;60,68,cloudy,Cloudy;61,69,sunny,Clear");
        putWeatherNode(HomePage.CITY, "Paris");
        final WeatherView weather = fetched(startHome());

        HomePage home = (HomePage) weather.getContext();
        // A stored city change followed by a menu refresh fetches the new city.
        home.setCity("Lima");
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> drawnText(weather).contains("64F"));
        assertTrue(drawnText(weather).toString(), drawnText(weather).contains("Lima"));
        // Lima's shorter coordinates -12.0464 and -77.0428 are scaled the same way to -12046400
        // and -77042800; with an empty area, the city is drawn as "Lima" alone.
        assertTrue(server.requests.contains("/ig/api?weather=,,,-12046400,-77042800"));
    }

    /** Fetches Paris and closes HomePage, which keeps the weather for the next start. */
    void saveParisWeather() throws Exception {
        serve(PARIS);
        putWeatherNode(HomePage.CITY, "Paris");
        WeatherView weather = fetched(startHome());
        // Closing HomePage saves the weather; the wait polls until all four icon files in the
        // files directory have content.
        closeAll();
        final Context context = RuntimeEnvironment.getApplication();
        waitFor(() -> Arrays.stream(new String[] {WeatherView.TODAY_ICON, WeatherView.FIRST_ICON,
                WeatherView.SECOND_ICON, WeatherView.THIRD_ICON})
                .allMatch(f -> new File(context.getFilesDir(), f).length() > 0));
        // An empty table afterwards stops the next start from fetching Paris, so whatever Paris
        // weather it shows comes from the saved files.
        serve();
    }
}
