/*
 * Shows a weather widget: the current conditions and a three-day forecast for one city, drawn onto
 * a canvas with icons and text. setCity starts a background thread that geocodes the city,
 * downloads and SAX-parses a weather XML feed into a WeatherVector, and then posts to
 * DownLoadFinishHandler, whose handler starts one icon thread per slot. Icons are resolved in a
 * fixed order: a bundled file matched by weather type, then a user-chosen override file, then a
 * network download. saveInfo writes the data and icons to private preferences and files.
 * getCacheInfo reads them back when the network fails or the view is built. Slot 0 of the vector
 * holds the city, slot 1 the current conditions, slot 2 a fallback for today's condition, and
 * slots 3 to 5 the forecast days; mIcons uses the same keys.
 */
package com.gartalin.HomePage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class WeatherView extends View {
    public static final String TAG = "WEATHERVIEW";
    /**
     * Geocoding endpoint; getMap appends hl, an optional oe and q parameters to it.
     */
    public static final String MAP_URL = "http://maps.google.com/maps/geo?";
    /**
     * Weather query by position; getWeatherInfo appends the micro-degree pair built by getMap.
     */
    public static final String LAT_LONG_URL = "http://www.google.com/ig/api?weather=,,,";
    /**
     * Weather query by place name; getWeatherInfo appends the URL-encoded city.
     */
    public static final String WEB_URL = "http://www.google.com/ig/api?weather=";
    /**
     * Icon links in the feed are relative, so GetIconInfoThread puts this prefix in front of them.
     */
    public static final String MAIN_URL = "http://www.google.com";
    /**
     * getMap searches each response line for these three keys, testing them in the order admin
     * area, locality, coordinates.
     */
    private static final String GEO_LAT_LON_KEY = "coordinates";
    private static final String GEO_CITYNAME_KEY = "LocalityName";
    private static final String GEO_ADMIN_NAME_KEY = "AdministrativeAreaName";
    /**
     * Static, so every WeatherView shares it. Background threads replace it, and the code locks on
     * whichever instance is current. Its layout is 0 city, 1 current, 2 today's forecast, 3 to 5
     * next days.
     */
    private static WeatherVector mWeatherVector = null;
    /**
     * Coordinates in micro-degrees as digit strings without a decimal point, filled by getMap and
     * reset to null at the start of each lookup.
     */
    private String mLatitude = null;
    private String mLongtitude = null;
    /**
     * Geocoded locality and administrative area; getWeatherInfoThread combines them into the
     * displayed city name.
     */
    private String mRealCity = null;
    private String mAdminAreaName = null;
    /**
     * Created during construction, so its messages run on the thread that built the view.
     */
    private DownLoadFinishHandler mHandler = new DownLoadFinishHandler();
    private String mCity = null;
    /**
     * Number of icon downloads started by the latest getIcons call; an icon thread compares
     * mIcons.size() with it to detect the last finished download.
     */
    private int mIconNum = 0;
    /**
     * Set by getCacheInfo; it makes saveInfo skip a save of cached data that has no new icons, and
     * it turns on the "No weather data" message in onDraw.
     */
    private boolean bGetCache = false;
    /**
     * 0 for other locales, 1 for zh_CN, 2 for zh_TW; it selects the hl parameter and whether
     * onDraw translates the city name.
     */
    private int mChinese = 0;
    private boolean bUsingCentigrade = false;// / for temperature display
    /**
     * Hit areas for the touch handler: index 0 is the current-conditions area and 1 to 3 are the
     * forecast columns.
     */
    Rect[] mDayRect = new Rect[4];
    /**
     * Makes onTouchEvent build mDayRect only on the first touch, from the size the view has at
     * that moment.
     */
    boolean first = true;
    /**
     * Index of the mDayRect area touched last, or -1 before any touch; setIcons maps it to a
     * vector slot.
     */
    private int iconIndex = -1;
    /**
     * Synchronized because the icon threads write to it while onDraw and the handler read and
     * clear it. Keys match the vector slots. Slot 1 holds a 150-pixel icon and slots 3 to 5 hold
     * 40-pixel icons.
     */
    Map<Integer, Bitmap> mIcons = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());

    /**
     * Keys in the WEATHER_NODE preferences. The names ending in ".gif" are private file names for
     * the saved icon bytes.
     */
    public final static String TODAY_TEMPC = "today_tempC";
    public final static String TODAY_TEMPF = "today_tempF";
    public final static String TODAY_HUMIDITY = "today_humidity";
    public final static String TODAY_CONDITION = "today_conditon";
    public final static String TODAY_ICON = "today_icon.gif";
    public final static String WEATHER_CITY = "weather_city";
    public final static String FIRST_DAY = "first_day";
    public final static String FIRST_HIGH = "first_high";
    public final static String FIRST_LOW = "first_low";
    public final static String FIRST_ICON = "first_icon.gif";
    public final static String SECOND_DAY = "second_day";
    public final static String SECOND_HIGH = "second_high";
    public final static String SECOND_LOW = "second_low";
    public final static String SECOND_ICON = "second_icon.gif";
    public final static String THIRD_DAY = "third_day";
    public final static String THIRD_HIGH = "third_high";
    public final static String THIRD_LOW = "third_low";
    public final static String THIRD_ICON = "third_icon.gif";

    private Context mContext = null;

    /**
     * RGB parts for the city text, current conditions, forecast temperatures and weekday names,
     * set through the four setters.
     */
    int rCity;
    int gCity;
    int bCity;
    int rCur;
    int gCur;
    int bCur;
    int rFor;
    int gFor;
    int bFor;
    int rWeek;
    int gWeek;
    int bWeek;

    /**
     * Colors default to white. Entries must be loaded before any weather-type match, and the
     * locale is read before the cached data is shown, because onDraw uses mChinese.
     */
    public WeatherView(Context context) {
        super(context);
        setCityColor(255, 255, 255);
        setCurColor(255, 255, 255);
        setForColor(255, 255, 255);
        setWeekColor(255, 255, 255);
        mContext = context;
        getEntry();
        refreshLocale();
        getCacheInfo();
    }

    public void setTempUnit(boolean usingCent) {
        bUsingCentigrade = usingCent;
    }

    /**
     * Picks the day or night variant of an override icon; hours 6 to 18 count as day, so 18:59
     * gives "d.png" and 19:00 gives "n.png".
     */
    String getSuffix() {
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour <= 18)
            return "d.png";
        else
            return "n.png";
    }

    /**
     * Clears the previous result first, so a failed lookup leaves all four fields null, and
     * getWeatherInfo then falls back to querying by name.
     */
    void getMap(String ct) {
        mLatitude = null;
        mLongtitude = null;
        mRealCity = null;
        mAdminAreaName = null;
        try {
            // The city is URL-encoded as UTF-8; the zh locales also request UTF-8 output through
            // oe.
            String city = URLEncoder.encode(ct, "UTF-8");
            URL url;
            if (mChinese == 1) {
                url = new URL(MAP_URL + "hl="
                        + "zh-cn" + "&oe=utf-8&q=" + city);
            } else if (mChinese == 2) {
                url = new URL(MAP_URL + "hl="
                        + "zh-tw" + "&oe=utf-8&q=" + city);
            } else {
                url = new URL(MAP_URL + "hl=" + "en" + "&q=" + city);
            }
            InputStream is = url.openStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = br.readLine();
            int startIndex, firstEndIndex, secondEndIndex, endIndex;
            while (line != null) {
                // For the name keys, the value starts a fixed number of characters past the key
                // and ends at the line's last double quote.
                if (line.contains(GEO_ADMIN_NAME_KEY)) {
                    startIndex = line.indexOf(GEO_ADMIN_NAME_KEY) + 1
                            + GEO_ADMIN_NAME_KEY.length() + 3 + 1;
                    endIndex = line.lastIndexOf('"');
                    mAdminAreaName = line.substring(startIndex, endIndex);
                    Log.d(TAG, "-------------city = " + mAdminAreaName);
                } else if (line.contains(GEO_CITYNAME_KEY)) {
                    startIndex = line.indexOf(GEO_CITYNAME_KEY) + 1
                            + GEO_CITYNAME_KEY.length() + 3 + 1;
                    endIndex = line.lastIndexOf('"');
                    mRealCity = line.substring(startIndex, endIndex);
                    Log.d(TAG, "-------------city = " + mRealCity);
                } else if (line.contains(GEO_LAT_LON_KEY)) {
                    // The coordinate value starts a fixed offset past the key. The first comma
                    // ends the first number and the last comma ends the second; six zeros are
                    // appended so that the substring below always finds six fraction digits.
                    startIndex = line.indexOf(GEO_LAT_LON_KEY) + 1
                            + GEO_LAT_LON_KEY.length() + 4;
                    firstEndIndex = line.indexOf(',');
                    secondEndIndex = line.lastIndexOf(',');
                    String longtitude = line.substring(startIndex,
                            firstEndIndex) + "000000";
                    String latitude = line.substring(firstEndIndex + 2,
                            secondEndIndex) + "000000";
                    Log.d(TAG, "+++++++" + line);
                    // Removes the decimal point and keeps exactly six fraction digits, padded
                    // with zeros, giving micro-degrees: "48.856614" becomes "48856614" and
                    // "35.6895" becomes "35689500".
                    mLatitude = latitude.substring(0, latitude.indexOf('.'))
                            .concat(latitude.substring(
                                    latitude.indexOf('.') + 1,
                                    latitude.indexOf('.') + 7));
                    mLongtitude = longtitude.substring(0, longtitude
                            .indexOf('.')).concat(
                            longtitude.substring(longtitude.indexOf('.') + 1,
                                    longtitude.indexOf('.') + 7));
                    Log.d(TAG, "latitude = " + mLatitude + " longtitude = "
                            + mLongtitude);
                    // Stops reading once the coordinates are found, so name lines that come after
                    // them are not parsed.
                    break;
                }
                line = br.readLine();
            }
            br.close();
        } catch (IOException e) {
            Log.w(TAG, "Get latitude&longtitude error");
            e.printStackTrace();
        }
    }

    public void setCityColor(int red, int green, int blue) {
        rCity = red;
        gCity = green;
        bCity = blue;
    }

    public void setCurColor(int red, int green, int blue) {
        rCur = red;
        gCur = green;
        bCur = blue;
    }

    public void setForColor(int red, int green, int blue) {
        rFor = red;
        gFor = green;
        bFor = blue;
    }

    public void setWeekColor(int red, int green, int blue) {
        rWeek = red;
        gWeek = green;
        bWeek = blue;
    }

    /**
     * With a null name, it applies user overrides to every shown slot whose link has one and
     * matches no built-in weather type. With a name, it applies the override for that link to
     * every slot carrying it, whether or not a built-in type matches. Slot 2 is skipped because no
     * icon is drawn for it.
     */
    void refreshIcons(String name) {
        SharedPreferences node = mContext.getSharedPreferences(HomePage.WEATHER_ICON,
                Context.MODE_PRIVATE);
        String index;
        int i, ret;
        String iconLink;
        WeatherItem item;
        String fileName;
        Bitmap b;
        int outWH;
        if (name == null) {
            for (i = 1; i < 6; i++) {
                if (i==2) continue;
                item = mWeatherVector.getItem(i);
                iconLink = item.getIcon();
                // The WEATHER_ICON preferences map an icon link to the number of an override file;
                // a missing entry leaves the slot's icon unchanged.
                index = node.getString(iconLink, null);
                if (index != null) {
                    ret = matchWeatherType(iconLink);
                    if (ret == -1) {
                        fileName = WeatherIconsSet.ICONS_PATH + index
                                + getSuffix();
                        b = BitmapFactory.decodeFile(fileName);
                        // Slot 1 is the large current icon at 150 pixels, and forecast slots 3 to
                        // 5 are 40 pixels.
                        outWH = 150;
                        if (i >= 3) {
                            outWH = 40;
                        }
                        if (b != null) {
                        	// Scaling is skipped when the width already fits; only the width is
                        	// checked, so a non-square file is still stretched to a square.
                        	if(b.getWidth() != outWH)
                                b = Bitmap.createScaledBitmap(b, outWH, outWH, false);
                            mIcons.put(i, b);
                        }
                    }
                }
            }
            postInvalidate();
        } else {
            index = node.getString(name, null);
            if (index != null) {
                for (i = 1; i < 6; i++) {
                    if (i==2) continue;
                    item = mWeatherVector.getItem(i);
                    iconLink = item.getIcon();
                    if (name.equals(iconLink)) {
                        fileName = WeatherIconsSet.ICONS_PATH + index
                                + getSuffix();
                        b = BitmapFactory.decodeFile(fileName);
                        outWH = 150;
                        if (i >= 3) {
                            outWH = 40;
                        }
                        if (b != null) {
                        	if(b.getWidth() != outWH)
                                b = Bitmap.createScaledBitmap(b, outWH, outWH, false);
                            mIcons.put(i, b);
                        }
                    }
                }
                postInvalidate();
            }
        }
    }

    public void setIcons(int index) {
        SharedPreferences node = mContext.getSharedPreferences(HomePage.WEATHER_ICON,
                Context.MODE_PRIVATE);
        // Maps the touched area to a vector slot: area 0 gives slot 1, and areas 1 to 3 give slots
        // 3 to 5 (area 2 gives 4). The initial value -1 gives slot 0.
        int rec = iconIndex > 0 ? iconIndex + 2 : iconIndex + 1;
        WeatherItem item = mWeatherVector.getItem(rec);
        String iconLink = item.getIcon();
        // The WEATHER_ICON preferences map an icon link path to the number of a chosen file under
        // yahooicons. getYahooIconFile and refreshIcons read this entry back.
        node.edit().putString(iconLink, Integer.toString(index)).commit();
        refreshIcons(iconLink);
    }

    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private CharSequence[] mWeatherEntries;
    private CharSequence[] mWeatherPathL;
    private CharSequence[] mWeatherPathS;

    /**
     * mEntries and mEntryValues are parallel arrays; an index found in the first one picks the
     * translated name in the second. The three weather arrays are also parallel: matchWeatherType
     * returns an index into the large and small icon paths.
     */
    public void getEntry() {
        mEntries = mContext.getResources().getTextArray(
                R.array.cities_en_entries);
        mEntryValues = mContext.getResources().getTextArray(
                R.array.cities_cn_values);
        WeatherIconsXml.initXml();
        mWeatherEntries = WeatherIconsXml.getArray("weather_type_entries");
        mWeatherPathL = WeatherIconsXml.getArray("weather_type_l");
        mWeatherPathS = WeatherIconsXml.getArray("weather_type_s");
    }

    /**
     * Searches from the end, so with duplicate entries the last one wins. The argument is
     * lowercased before comparing, so the entries are expected in lowercase.
     */
    public int findIndexOfValue(String value) {
        if (value != null && mEntries != null) {
            for (int i = mEntries.length - 1; i >= 0; i--) {
                if (mEntries[i].equals(value.toLowerCase())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Only the exact locale strings zh_CN and zh_TW turn on the Chinese modes; any other Chinese
     * variant counts as 0.
     */
    void refreshLocale() {
        Configuration config = mContext.getResources().getConfiguration();
        Locale locale = config.locale;
        Log.d(TAG, "-------------" + locale.toString());
        if (locale.toString() != null) {
            if (locale.toString().equals("zh_CN")) {
                mChinese = 1;
            } else if (locale.toString().equals("zh_TW")) {
                mChinese = 2;
            } else {
                mChinese = 0;
            }
        } else {
            mChinese = 0;
        }
    }

    /**
     * Returns without saving when there is no data, or when the data came from the cache and no
     * icon downloads were started. Each preference group is committed separately, and the four
     * icons are written by their own threads after this returns.
     */
    public void saveInfo() {
        WeatherItem item;
        String iconLink;
        if ((mWeatherVector == null) || (mWeatherVector.getCount() <= 0)
                || ((bGetCache) && (mIconNum == 0))) {
            return;
        }
        Log.i(TAG, "-------Save the weather information now------");
        synchronized (mWeatherVector) {
            SharedPreferences node = mContext.getSharedPreferences(
                    HomePage.WEATHER_NODE, Context.MODE_PRIVATE);
            item = mWeatherVector.getItem(0);
            node.edit().putString(WEATHER_CITY, item.getCity()).commit();

            item = mWeatherVector.getItem(1);
            iconLink = item.getIcon();
            node.edit().putString(TODAY_TEMPC, item.getTempC())
                    .putString(TODAY_TEMPF, item.getTempF())
                    .putString(TODAY_HUMIDITY, item.getHumidity()).commit();
            // A current condition shorter than 4 characters is replaced by slot 2's condition. The
            // icon link fallback below then reads from that same item.
            if (item.getCondition() == null
                    || item.getCondition().length() < 4) {
                item = mWeatherVector.getItem(2);
            }
            node.edit().putString(TODAY_CONDITION, item.getCondition())
                    .commit();
            if (iconLink == null || iconLink.length() < 4) {
                iconLink = item.getIcon();
            }
            // Icons are saved in slot order 1, 3, 4, 5 under the names that getCacheInfo reads
            // back.
            new Thread(new GetIconInfoThread(iconLink, TODAY_ICON, true))
                    .start();
            item = mWeatherVector.getItem(3);
            node.edit().putString(FIRST_DAY, item.getDay())
                    .putString(FIRST_HIGH, item.getHigh())
                    .putString(FIRST_LOW, item.getLow()).commit();
            new Thread(new GetIconInfoThread(item.getIcon(), FIRST_ICON, true))
                    .start();
            item = mWeatherVector.getItem(4);
            node.edit().putString(SECOND_DAY, item.getDay())
                    .putString(SECOND_HIGH, item.getHigh())
                    .putString(SECOND_LOW, item.getLow()).commit();
            new Thread(new GetIconInfoThread(item.getIcon(), SECOND_ICON, true))
                    .start();
            item = mWeatherVector.getItem(5);
            node.edit().putString(THIRD_DAY, item.getDay())
                    .putString(THIRD_HIGH, item.getHigh())
                    .putString(THIRD_LOW, item.getLow()).commit();
            new Thread(new GetIconInfoThread(item.getIcon(), THIRD_ICON, true))
                    .start();
        }
    }

    /**
     * Converts with integer arithmetic, so results are truncated toward zero: 20 gives 68 and 21
     * gives 69 when converting to Fahrenheit, and 68 gives 20 when converting to Celsius. The
     * direction follows the current unit flag: it assumes the input is in the other unit.
     */
    public int getTempValue(int value) {
        int realValue = value;
        if (!bUsingCentigrade)
            realValue = (value * 9 / 5) + 32;// Centigrade to Fahrenheit
        else if (bUsingCentigrade)
            realValue = (value - 32) * 5 / 9;// Fahrenheit to Centigrade

        return realValue;
    }

    /**
     * Rebuilds the vector only if a saved city exists. Slot 2 is added empty so that the forecast
     * days keep indices 3 to 5. All four saved icons are loaded after the text; a single missing
     * icon file discards the whole cache.
     */
    public void getCacheInfo() {
        Bitmap bmp;
        bGetCache = true;
        if (mWeatherVector != null) {
            synchronized (mWeatherVector) {
                mWeatherVector.clear();
                mWeatherVector = null;
            }
        }
        mIcons.clear();
        SharedPreferences node = mContext.getSharedPreferences(HomePage.WEATHER_NODE,
                Context.MODE_PRIVATE);
        if (node.contains(WEATHER_CITY)) {
            mWeatherVector = new WeatherVector();
            synchronized (mWeatherVector) {
                WeatherItem item = new WeatherItem(WeatherItem.FORECASTINFORMATION);
                item.setCity(node.getString(WEATHER_CITY, null));
                mWeatherVector.addItem(item);
                item = new WeatherItem(WeatherItem.CURRENTCONDITIONS);
                item.setCondition(node.getString(TODAY_CONDITION, null));
                item.setTempC(node.getString(TODAY_TEMPC, null));
                item.setTempF(node.getString(TODAY_TEMPF, null));
                item.setHumidity(node.getString(TODAY_HUMIDITY, null));
                mWeatherVector.addItem(item);
                item = new WeatherItem(WeatherItem.FORECASTCONDITIONS);
                mWeatherVector.addItem(item);

                item = new WeatherItem(WeatherItem.FORECASTCONDITIONS);
                item.setDay(node.getString(FIRST_DAY, null));
                item.setHigh(node.getString(FIRST_HIGH, null));
                item.setLow(node.getString(FIRST_LOW, null));
                mWeatherVector.addItem(item);
                item = new WeatherItem(WeatherItem.FORECASTCONDITIONS);
                item.setDay(node.getString(SECOND_DAY, null));
                item.setHigh(node.getString(SECOND_HIGH, null));
                item.setLow(node.getString(SECOND_LOW, null));
                mWeatherVector.addItem(item);
                item = new WeatherItem(WeatherItem.FORECASTCONDITIONS);
                item.setDay(node.getString(THIRD_DAY, null));
                item.setHigh(node.getString(THIRD_HIGH, null));
                item.setLow(node.getString(THIRD_LOW, null));
                mWeatherVector.addItem(item);
                try {
                    bmp = BitmapFactory.decodeStream(mContext
                            .openFileInput(TODAY_ICON));
                    // A null decode result is still stored, so the map size counts the slot even
                    // without a bitmap.
                    if(bmp != null && bmp.getWidth() != 150)
                        bmp = Bitmap.createScaledBitmap(bmp, 150,150,false);
                    mIcons.put(1, bmp);
                    bmp = BitmapFactory.decodeStream(mContext
                            .openFileInput(FIRST_ICON));
                    if(bmp != null && bmp.getWidth() != 40)
                        bmp = Bitmap.createScaledBitmap(bmp, 40,40,false);
                    mIcons.put(3, bmp);
                    bmp = BitmapFactory.decodeStream(mContext
                            .openFileInput(SECOND_ICON));
                    if(bmp != null && bmp.getWidth() != 40)
                        bmp = Bitmap.createScaledBitmap(bmp, 40,40,false);
                    mIcons.put(4, bmp);
                    bmp = BitmapFactory.decodeStream(mContext
                            .openFileInput(THIRD_ICON));
                    if(bmp != null && bmp.getWidth() != 40)
                        bmp = Bitmap.createScaledBitmap(bmp, 40,40,false);
                    mIcons.put(5, bmp);
                } catch (FileNotFoundException e) {
                    // The vector and icons are dropped together, so onDraw sees no data and shows
                    // the "No weather data" message.
                    if (mWeatherVector != null) {
                        mWeatherVector.clear();
                        mWeatherVector = null;
                    }
                    mIcons.clear();
                }
            }
        }
    }

    /**
     * Broadcasts SHOWPROCESS before the fetch starts. The matching HIDEPROCESS comes from the icon
     * thread that finishes last, or from the failure path of getWeatherInfoThread.
     */
    void setCity(String city) {
        mCity = city;
        Intent intent = new Intent(HomePage.SHOWPROCESS);
        mContext.sendBroadcast(intent);
        new Thread(new getWeatherInfoThread()).start();
    }

    /**
     * Counts only links longer than 4 characters, so mIconNum matches the number of threads
     * started. Slot 2 is included when it has a link. mIcons must be empty before this runs; the
     * handler clears it so that the size comparison in each thread counts only this round.
     */
    void getIcons() {
        WeatherItem item;
        String iconLink;
        synchronized (mWeatherVector) {
            int count = mWeatherVector.getCount();
            mIconNum = 0;
            for (int index = 1; index < count; index++) {
                item = mWeatherVector.getItem(index);
                iconLink = item.getIcon();
                if (iconLink == null || iconLink.length() <= 4)
                    continue;
                mIconNum++;
                Log.d(TAG, iconLink);
                GetIconInfoThread getIcon = new GetIconInfoThread(iconLink,
                        index);
                Thread run = new Thread(getIcon);
                run.start();
                Log.d(TAG, "Run icon thread " + index);
            }
        }
    }

    /**
     * Returns the last weather type whose entry text appears in the link, or -1; the index selects
     * from the parallel mWeatherPathL and mWeatherPathS arrays.
     */
    int matchWeatherType(String type) {
        if (type != null && mWeatherEntries != null) {
            for (int i = mWeatherEntries.length - 1; i >= 0; i--) {
                if (type.contains(mWeatherEntries[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs off the UI thread. On success it swaps in the new vector, renames the city from the
     * geocoded names as "City(Area)" or whichever one exists, and hands off to the handler for
     * icons. On any failure it hides the progress indicator and redraws from the cache.
     */
    public class getWeatherInfoThread implements Runnable {
        public void run() {
            WeatherVector temp = null;
            if (mCity != null) {
                temp = getWeatherInfo(mCity);
            }
            if (temp != null) {
                // Clears the old vector while holding its lock, so a draw that holds the same lock
                // finishes before the old items disappear.
                if (mWeatherVector != null) {
                    synchronized (mWeatherVector) {
                        mWeatherVector.clear();
                        mWeatherVector = temp;
                    }
                }
                mWeatherVector = temp;
                Log.d("Getting weather Info", "-----------over-------------");
                if (mWeatherVector != null && mWeatherVector.getCount() > 0) {
                    Log.d("Getting info", "City = "
                            + mWeatherVector.getItem(0).getCity());
                    if (mRealCity != null || mAdminAreaName != null) {
                        String setCityStr = null;
                        if (mRealCity != null && mAdminAreaName != null)
                            setCityStr = mRealCity + "(" + mAdminAreaName + ")";
                        else if (mRealCity == null)
                            setCityStr = mAdminAreaName;
                        else if (mAdminAreaName == null)
                            setCityStr = mRealCity;
                        mWeatherVector.getItem(0).setCity(setCityStr);
                    }
                    mHandler.weatherInfoFinishedMessage();
                    return;
                }
            }
            Intent intent = new Intent(HomePage.HIDEPROCESS);
            mContext.sendBroadcast(intent);
            Log.d("Getting weather cache Info", "------------------------");
            getCacheInfo();
            postInvalidate();
        }
    }

    /**
     * Has two modes. The index constructor decodes a bitmap into mIcons for display. The file-name
     * constructor copies raw icon bytes into private storage for getCacheInfo. Both try the
     * bundled icon, then the override file, then the network.
     */
    public class GetIconInfoThread implements Runnable {
        private String link = null;
        private int index = -1;
        private boolean bSaveInFile = false;
        private String fileName = null;

        /**
         * l is an icon path relative to MAIN_URL; getYahooIconFile strips MAIN_URL again to recover
         * the preference key.
         */
        public GetIconInfoThread(String l, int i) {
            link = MAIN_URL + l;
            index = i;
        }

        public GetIconInfoThread(String l, String name, boolean save) {
            link = MAIN_URL + l;
            fileName = name;
            bSaveInFile = save;
        }

        /**
         * Any exception, including a failed download, is caught at the bottom of this method, so
         * in display mode nothing is stored for that slot.
         */
        public void run() {
            try {
                if (!bSaveInFile) {
                    Bitmap bmp = null;
                    Bitmap bmpTmp = null;
                    int ret = matchWeatherType(link);
                    if (ret != -1) {
                        // Slot 1 uses the large bundled path and every other slot the small one;
                        // bundled bitmaps are not scaled here.
                        if (index == 1) {
                            String path = (String) mWeatherPathL[ret];
                            if (path != null) {
                                bmpTmp = BitmapFactory.decodeFile(path);
                                if (bmpTmp != null)
                                    bmp = bmpTmp;
                            }
                        } else {
                            String path = (String) mWeatherPathS[ret];
                            if (path != null) {
                                bmpTmp = BitmapFactory.decodeFile(path);
                                if (bmpTmp != null)
                                    bmp = bmpTmp;
                            }
                        }
                    }
                    if (bmp == null) {
                        String yImg = getYahooIconFile(link);
                        if (yImg != null) {
                            bmpTmp = BitmapFactory.decodeFile(yImg);
                            if (bmpTmp != null) {
                                // Override files are scaled to 150 pixels for slot 1 when needed,
                                // and always to 40 pixels for other slots.
                                if(index == 1){
                                    if(bmpTmp.getWidth() != 150)
                                    	bmp = Bitmap.createScaledBitmap(bmpTmp,
                                            150, 150, false);
                                    else
                                    	bmp = bmpTmp;
                                }else
	                                bmp = Bitmap.createScaledBitmap(bmpTmp, 40,
	                                        40, false);
                            }
                        }
                    }
                    if (bmp == null) {
                        InputStream in = new URL(link).openStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    mIcons.put(index, bmp);
                    if (bmp != null)
                        Log.d(TAG, bmp.getWidth() + " " + bmp.getHeight());
                    // The thread whose put brings the map to mIconNum entries hides the progress
                    // indicator and reapplies user overrides. refreshIcons(null) replaces only
                    // slots that match no built-in type.
                    if (mIcons.size() == mIconNum) {
                        Intent intent = new Intent(HomePage.HIDEPROCESS);
                        mContext.sendBroadcast(intent);
                        Log.d(TAG, "Redraw the view");
                        refreshIcons(null);
                        postInvalidate();
                    }

                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = null;
                    int count = matchWeatherType(link);
                    if (count != -1) {
                        // TODAY_ICON takes the large bundled path, and the forecast file names
                        // take the small one.
                        if (fileName.equals(TODAY_ICON)) {
                            String path = (String) mWeatherPathL[count];
                            if (path != null) {
                                try {
                                    is = new FileInputStream(path);
                                } catch (FileNotFoundException fnfe) {
                                    Log.e(TAG, "No file", fnfe);
                                }
                            }
                        } else {
                            String path = (String) mWeatherPathS[count];
                            if (path != null) {
                                try {
                                    is = new FileInputStream(path);
                                } catch (FileNotFoundException fnfe) {
                                    Log.e(TAG, "No file", fnfe);
                                }
                            }
                        }
                    }
                    if (is == null) {
                        String yImg = getYahooIconFile(link);
                        if (yImg != null) {
                            try {
                                is = new FileInputStream(yImg);
                            } catch (FileNotFoundException fnfe) {
                                Log.e(TAG, "No file", fnfe);
                            }
                        }
                    }
                    if (is == null)
                        is = new URL(link).openStream();
                    // Copies the source one byte at a time into memory before the private file is
                    // opened, so a read error leaves any earlier saved file untouched.
                    int ret = is.read();
                    while (ret != -1) {
                        baos.write(ret);
                        ret = is.read();
                    }
                    is.close();
                    byte[] buf = baos.toByteArray();

                    try {
                        FileOutputStream fos = mContext.openFileOutput(
                                fileName, Context.MODE_PRIVATE);
                        fos.write(buf);
                        fos.close();
                        Log.d(TAG, "SAVE FILE " + fileName);
                    } catch (Exception e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            } catch (Exception e) {
                Log.e("Icon run", "error ", e);
            }
        }
    }

    /**
     * Rebuilds the preference key by stripping the MAIN_URL prefix that the constructor added. For
     * example, a link made from "/ig/x.gif" looks up "/ig/x.gif". With a saved number n it returns
     * ICONS_PATH + n + "d.png" or "n.png"; it returns null when no override exists.
     */
    private String getYahooIconFile(String link) {
        String name, index, fileName;
        if (link == null)
            return link;
        name = link.substring(MAIN_URL.length());
        fileName = null;

        SharedPreferences node = mContext.getSharedPreferences(HomePage.WEATHER_ICON,
                Context.MODE_PRIVATE);
        index = node.getString(name, null);
        if (index != null) {
            fileName = WeatherIconsSet.ICONS_PATH + index
                    + getSuffix();
        }
        return fileName;
    }

    /**
     * Brings results from worker threads onto the handler's thread. Message 1 starts the icon
     * downloads after a weather fetch. Message 2 carries raw icon bytes in obj and the slot in
     * arg1, and triggers a redraw once the map holds mIconNum entries.
     */
    public class DownLoadFinishHandler extends Handler {
        private static final int MSG_ICONINFOFINISHED = 2;
        private static final int MSG_WEATHERINFOFINISHED = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WEATHERINFOFINISHED:
                    Log.d(TAG, "Weather info got");
                    // mIcons is cleared before getIcons so that the size check in each icon thread
                    // counts only icons from this fetch.
                    if (mWeatherVector != null && mWeatherVector.getCount() > 0) {
                        mIcons.clear();
                        getIcons();
                    }
                    break;

                case MSG_ICONINFOFINISHED:
                    byte[] buf = (byte[]) msg.obj;
                    Log.d(TAG, msg.arg1 + " Icon got " + buf.length);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0,
                            buf.length, options);
                    if (bmp != null) {
                        mIcons.put(msg.arg1, bmp);
                        Log.d(TAG, options.outWidth + " " + options.outHeight
                                + " " + bmp.getWidth() + " " + bmp.getHeight());
                        if (mIcons.size() == mIconNum) {
                            postInvalidate();
                        }
                    }
                    break;
            }
        }

        public void weatherInfoFinishedMessage() {
            Message msg = Message.obtain();
            msg.what = MSG_WEATHERINFOFINISHED;
            sendMessage(msg);
        }

        public void IconInfoFinishedMessage(byte[] buf, int index) {
            Message msg = Message.obtain();
            msg.what = MSG_ICONINFOFINISHED;
            msg.arg1 = index;
            msg.obj = buf;
            sendMessage(msg);
        }
    }

    /**
     * Geocodes first. It uses the position query only when a name and both coordinates were found,
     * and otherwise queries by the URL-encoded city. Any failure, including parsing, broadcasts
     * NETWORKERROR and returns null, which sends the caller to the cache.
     */
    public WeatherVector getWeatherInfo(String city) {
        try {
            getMap(city);

            URL url;
            if ((mRealCity != null || mAdminAreaName != null)
                    && (mLatitude != null && mLongtitude != null)) {
                if (mChinese == 1) {
                    url = new URL(LAT_LONG_URL + mLatitude + ","
                            + mLongtitude + "&hl=" + "zh-cn" + "&oe=utf-8");
                } else if (mChinese == 2) {
                    url = new URL(LAT_LONG_URL + mLatitude + ","
                            + mLongtitude + "&hl=" + "zh-tw" + "&oe=utf-8");
                } else {
                    url = new URL(LAT_LONG_URL + mLatitude + ","
                            + mLongtitude);
                }
            } else {
                city = URLEncoder.encode(city, "UTF-8");
                if (mChinese == 1) {
                    url = new URL(WEB_URL + city + "&hl=zh-cn"
                            + "&oe=utf-8");
                } else if (mChinese == 2) {
                    url = new URL(WEB_URL + city + "&hl=zh-tw"
                            + "&oe=utf-8");
                } else {
                    url = new URL(WEB_URL + city);
                }
            }
            Log.d(TAG, url.toString());
            // get a SAXParser from the SAXPArserFactory
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            // get the XMLReader of the SAXParser we created
            XMLReader xr = sp.getXMLReader();
            // do not resolve external entities from the downloaded document
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // create a new ContentHandler and apply it to the XML-Reader
            WeatherContentHandler weatherContentHandler = new WeatherContentHandler();
            xr.setContentHandler(weatherContentHandler);
            // parse the xml-data from our URL
            InputSource is = new InputSource(url.openStream());
            xr.parse(is);
            // parsing has finished

            return weatherContentHandler.getWeatherVector();

        } catch (Exception e) {
            Log.d(TAG, "URL error", e);
            Intent intent = new Intent(HomePage.NETWORKERROR);
            mContext.sendBroadcast(intent);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action;
        action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (first) {
            first = false;
            int widgetWidth = getWidth();
            int widgetHeight = getHeight();
            // Example for 480 by 800: bottomH is 210, area 0 is y 0 to 590, and the three columns
            // span y 210 to 800 at x 0 to 160, 160 to 320 and 320 to 480. Area 0 is tested first,
            // so it wins where the areas overlap.
            int bottomH = widgetHeight / 4 + 10;
            mDayRect[0] = new Rect(0, 0, widgetWidth, widgetHeight - bottomH);
            mDayRect[1] = new Rect(0, bottomH, widgetWidth / 3, widgetHeight);
            mDayRect[2] = new Rect(widgetWidth / 3, bottomH, widgetWidth / 3 * 2, widgetHeight);
            mDayRect[3] = new Rect(widgetWidth / 3 * 2, bottomH, widgetWidth,
                    widgetHeight);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                String iconLink = null;
                for (int i = 0; i < 4; i++) {
                    if (x >= mDayRect[i].left && x <= mDayRect[i].right
                            && y >= mDayRect[i].top && y <= mDayRect[i].bottom) {
                        iconIndex = i;
                        if (mWeatherVector != null) {
                            // Area 0 maps to slot 1 and areas 1 to 3 map to slots 3 to 5, the same
                            // mapping setIcons uses with iconIndex.
                            WeatherItem tmpItem = mWeatherVector.getItem((i == 0) ? (i + 1)
                                    : (i + 2));
                            if (tmpItem != null)
                                iconLink = tmpItem.getIcon();
                        }
                        Intent intent = new Intent(HomePage.WEATHERICONS);
                        // The "nolink" extra tells the receiver that the touched slot has no icon
                        // link. When a link exists the intent goes out without extras, and the
                        // receiver is expected to call setIcons, which reads iconIndex.
                        if (iconLink == null)
                            intent.putExtra(HomePage.WEATHERICONS, "nolink");
                        mContext.sendBroadcast(intent);
                        break;
                    }
                }
                break;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int widgetWidth, widgetHeight;
        Paint paint = new Paint();
        Bitmap bmp;
        int bmpWidth;
        int left, top;
        int iconL;
        int iconT;
        int wH;
        Rect rectDst;
        String tmpS, tmpUnit;
        int textSize;
        String str1, str2;
        WeatherItem item;
        int startIndex;
        int count;
        if (mIcons.size() != 0 && mWeatherVector != null
                && mWeatherVector.getCount() > 0) {
            widgetWidth = getWidth();
            widgetHeight = getHeight();
            textSize = 24;
            paint = new Paint();

            // Centers a 255-pixel-wide block horizontally, and the text columns are placed
            // relative to it. For a 480-pixel width, iconL is 112.
            iconL = (widgetWidth - 255) / 2;
            iconT = 0;
            bmp = mIcons.get(1);
            int bmpIndex = 1;
            // Falls back to slot 2's icon when slot 1 has none.
            if (bmp == null) {
                bmpIndex++;
                bmp = mIcons.get(bmpIndex);
            }
            if (bmp != null) {
                synchronized (mWeatherVector) {
                    wH = widgetWidth / 2;
                    iconT = getTop() + (widgetHeight - wH) / 2 - 60;
                    rectDst = new Rect(iconL, iconT, iconL + wH, iconT + wH);
                    paint.setAntiAlias(true);
                    // An icon that is not 150 pixels wide is drawn at double size over the
                    // bg_weather background, offset 35 pixels. A 150-pixel icon is drawn as it is.
                    if (bmp.getWidth() != 150) {
                        Bitmap bmpTmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() * 2,
                                bmp.getHeight() * 2, true);
                        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_weather),
                                iconL, iconT, paint);
                        canvas.drawBitmap(bmpTmp, iconL + 35,
                                iconT + 35, paint);
                    } else
                        canvas.drawBitmap(bmp, iconL, iconT, paint);
                    rectDst.inset(-1, -1);
                    paint.setStyle(Paint.Style.STROKE);
                    item = mWeatherVector.getItem(0);
                    paint.setTextSize(textSize);
                    paint.setColor(Color.rgb(rCity, gCity, bCity));
                    if (item.getCity() != null) {
                        count = item.getCity().indexOf(',');
                        // In Chinese modes it looks up the part before the first comma, or the
                        // whole name, in the English entries, and draws the parallel translated
                        // value when one is found.
                        if (mChinese > 0) {
                            if (count != -1) {
                                tmpS = item.getCity().substring(0, item.getCity().indexOf(','));
                                int index1 = findIndexOfValue(tmpS);
                                if (index1 != -1) {
                                    canvas.drawText((String) mEntryValues[index1], iconL + 20,
                                            iconT - 20, paint);
                                } else {
                                    canvas.drawText(item.getCity(), iconL + 20, iconT - 20, paint);
                                }
                            } else {
                                int index1 = findIndexOfValue(item.getCity());
                                if (index1 == -1)
                                    tmpS = item.getCity();
                                else
                                    tmpS = (String) mEntryValues[index1];
                                canvas.drawText(tmpS, iconL + 20, iconT - 20, paint);
                            }
                        } else {
                            canvas.drawText(item.getCity(), iconL + 20, iconT - 20, paint);
                        }

                    }
                    item = mWeatherVector.getItem(1);
                    // Text sizes step from 24 for the city, to 34 for current values, to 14 for
                    // forecast temperatures, with 20 for the weekday.
                    textSize += 10;
                    paint.setTextSize(textSize);
                    paint.setColor(Color.rgb(rCur, gCur, bCur));
                    if (!bUsingCentigrade) {
                        tmpS = item.getTempF();
                        tmpUnit = "F";
                    } else {
                        tmpS = item.getTempC();
                        tmpUnit = mContext.getResources().getString(
                                R.string.unit);
                    }
                    canvas.drawText(tmpS + tmpUnit, iconL + wH + 20, iconT
                            + textSize + 10, paint);
                    tmpS = item.getHumidity();
                    if (tmpS != null) {
                        // Keeps the last three characters, for example "Humidity: 45%" becomes
                        // "45%"; a value shorter than three characters throws.
                        tmpS = tmpS.substring(tmpS.length() - 3);
                        canvas.drawText(tmpS, iconL + wH + 20, iconT
                                + textSize * 2 + 20, paint);
                    }
                    String condition = item.getCondition();
                    if (condition == null || condition.length() < 1) {
                        condition = mWeatherVector.getItem(2).getCondition();
                    }
                    if (condition != null) {
                        char[] conStr1 = condition.toCharArray();
                        startIndex = 0;
                        // Wraps the condition over at most two lines, 34 pixels apart, each as
                        // wide as breakText allows between iconL + 20 and 20 pixels from the right
                        // edge. Text left over after two lines is not drawn.
                        for (int i = 0; i < 2; i++) {
                            count = paint.breakText(conStr1, startIndex,
                                    conStr1.length - startIndex, getWidth()
                                            - 20 - (iconL + 20), null);
                            canvas.drawText(conStr1, startIndex, count, iconL + 20,
                                    (float) (iconT + wH + 40 + i * 34), paint);
                            startIndex += count;
                        }
                    }
                }
                // forecast days
                int cIndex = 3;
                item = mWeatherVector.getItem(cIndex);
                // cIndex is incremented right after each lookup, so inside the loop cIndex - 4 is
                // the column: slot 3 draws in column 0. The loop stops at the first slot without a
                // bitmap.
                bmp = mIcons.get(cIndex++);
                textSize -= 20;
                paint.setTextSize(textSize);
                // Reserves the forecast band from the display height; for 800 pixels it is 800/6 +
                // 10 + 320/12 = 133 + 10 + 26 = 169.
                int bottomH = HomePage.mDisplayHeight / 6 + 10 + (HomePage.mDisplayHeight - 480) / 12;
                while (bmp != null) {
                    bmpWidth = bmp.getWidth();
                    int bmpHeight = bmp.getHeight();
                    left = (getWidth() / 3 - (bmpWidth + 30)) / 2
                            + (getWidth() / 3) * (cIndex - 4);
                    top = getHeight() - bottomH + (bottomH - bmpHeight) / 2 - 20;
                    rectDst = new Rect(left, top, left + bmpWidth, top + bmpHeight);

                    rectDst.inset(-1, -1);
                    canvas.drawBitmap(bmp, left, top + 20, null);
                    paint.setColor(Color.rgb(rWeek, gWeek, bWeek));
                    paint.setTextSize(textSize + 6);
                    paint.setTextAlign(Align.CENTER);
                    canvas.drawText(item.getDay(), (getWidth() / 6)
                            + (getWidth() / 3) * (cIndex - 4), top - 15 - (HomePage.mDisplayHeight - 480) / 10,
                            paint);
                    paint.setTextSize(textSize);

                    if (bUsingCentigrade)
                        tmpUnit = mContext.getResources().getString(R.string.unit);
                    else
                        tmpUnit = "F";

                    str1 = item.getHigh();
                    str2 = item.getLow();
                    // Guesses the unit of the forecast values. If the mean of high and low is
                    // within 20 of today's Celsius value, they count as Celsius. For example,
                    // today 20, high 75 and low 60 give a mean of 67 and a difference of -47, so
                    // they count as Fahrenheit. All three values must parse as integers.
                    int todayC = Integer.valueOf(mWeatherVector.getItem(1).getTempC());
                    int mean = (Integer.valueOf(str1) + Integer.valueOf(str2))/2;
                    int dif = todayC - mean;
                    boolean formatC = true;
                    if (dif <= 20 && dif >= -20) {
                        formatC = true;
                    } else {
                        formatC = false;
                    }

                    // Converts only when the guessed unit differs from the display unit. In the
                    // example above, with Celsius display, 75 becomes 23 and 60 becomes 15.
                    if ((formatC && !bUsingCentigrade)
                            || (!formatC && bUsingCentigrade)) {
                        str1 = Integer.toString(getTempValue(Integer.valueOf(str1)));
                        str2 = Integer.toString(getTempValue(Integer.valueOf(str2)));
                    }
                    paint.setTextAlign(Align.LEFT);
                    paint.setColor(Color.rgb(rFor, gFor, bFor));
                    tmpS = str1 + tmpUnit;
                    canvas.drawText(tmpS, left + bmpWidth + 5, top + 15 + 20, paint);
                    tmpS = str2 + tmpUnit;
                    canvas.drawText(tmpS, left + bmpWidth + 5, top + 35 + 20, paint);
                    paint.setColor(Color.rgb(0, 0xbe, 0xbe));
                    // The item advances only while slots remain. Past the end the old item stays,
                    // but the loop stops anyway because mIcons has no bitmap for the next key.
                    if (cIndex < mWeatherVector.getCount())
                        item = mWeatherVector.getItem(cIndex);
                    bmp = mIcons.get(cIndex++);
                }
            }
        } else if (bGetCache) {
            textSize = 34;
            paint = new Paint();
            paint.setTextAlign(Align.CENTER);
            paint.setColor(Color.RED);
            paint.setTextSize(textSize);
            canvas.drawText("No weather data", getWidth() / 2, getHeight() / 2,
                    paint);
        } else {
            Log.d(TAG, "No weather info got");
        }
    }
}
