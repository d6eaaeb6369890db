/*
 * Draws a home-screen clock as a custom Android View: five app-name labels along the bottom, plus
 * either an analog dial or a digital readout, each with date and weekday text. The constructor
 * loads the locale's week names, the 12/24-hour setting, the digit and dial bitmaps and the
 * current time, then starts a Timer. Each second the timer's GetSysTime task re-reads the time on
 * its own thread and posts an invalidation of only the region that changed. onDraw picks
 * drawNumClock or drawAnalogClock from the analog and force flags, and both write
 * mOffsetX/mOffsetY, which GetSysTime later reads to size its partial redraw rectangles. The
 * setBmpResId overloads swap bitmaps and set the force flags, and cancelTimer stops the background
 * updates.
 */
package com.gartalin.HomePage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimeView extends View {
    private final String TAG = "TIMEVIEW";

    /**
     * Colour components from 0 to 255 passed to Color.rgb; the App set colours the bottom labels
     * and the Time set colours the date and clock text.
     */
    int rApp;
    int gApp;
    int bApp;
    int rTime;
    int gTime;
    int bTime;
    Calendar  mCalendar;
    /**
     * Indexed by Calendar.MONTH, which is 0-based, so January gives "Jan".
     */
    String[] MONTH = {
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    //to display the week of day in English, item 0 is a blank placeholder, the Chinese
    //week names are read from array R.array.week_values
    String[] WEEK = {
            " ", "Sunday", "Monday", "Tuesday", "Wednesday",
            "Thursday", "Friday", "Saturday"
    };
    
    CharSequence[] WEEK_CN;

    /**
     * Points at either WEEK or WEEK_CN and is indexed by Calendar.DAY_OF_WEEK, which runs from 1
     * (Sunday) to 7 (Saturday); this is why item 0 is never shown.
     */
    private CharSequence[] mWeek;
    private Context mContext;
    /**
     * Top-left of the clock as last drawn. Each draw method overwrites these, and GetSysTime
     * reuses them for its invalidation rectangles, so they are 0 until the first draw.
     */
    private int mOffsetX;
    private int mOffsetY;
    /**
     * Size of the clock9 digit bitmap, used as the cell size for every digit and the colon.
     */
    private int mWidth;
    private int mHeight;

    /**
     * mHour is 0-23, except in 12-hour format, where getSysTime folds it to 0-12.
     */
    private int mYear, mMonth, mDate, mDay, mHour, mMin, mSec;
    private String mTimeFormat = null;
    private String mAmPm = null;
    Timer mTimer;
    GetSysTime mGetSysTime;

    Bitmap mPlateBmp = null;
    Bitmap mHourBmp = null;
    Bitmap mMinBmp = null;
    /**
     * bForceDigit shows the plate-style digital clock whatever bUsingAnalog says; bForceAnalog
     * shows the dial even when bUsingAnalog is false.
     */
    boolean bForceAnalog = false;
    boolean bForceDigit = false;
    private boolean bChinese;

    /**
     * Digit bitmaps are keyed by their value 0-9 and the colon by 10; app names are keyed 0-4 in
     * left-to-right screen order.
     */
    HashMap<Integer, Bitmap> mNumBmps = new HashMap<Integer, Bitmap>();
    HashMap<Integer, String> mAppNames = new HashMap<Integer, String>();

    boolean bUsingAnalog = true; //using analog clock or digital clock
    /**
     * Pixel shifts added to the y of each hand bitmap; a positive hour shift also makes the plate
     * draw beneath the hands instead of over them.
     */
    int mYHourOffset = 0, mYMinOffset = 0;

    public TimeView(Context context) {
        super(context);
        mContext = context;
        setClickable(true);

        // getTimeFormat must run before getSysTime, or the first reading skips the 12-hour
        // conversion and leaves mAmPm null.
        refreshLocale();
        getTimeFormat();
        getAllNumBmps();
        getSysTime();

        setAppColor(255, 255, 255);
        setTimeColor(255, 255, 255);

        // The task first runs after 1 s and then every 1 s on the Timer's own thread, until
        // cancelTimer(true) is called.
        mTimer = new Timer();
        mGetSysTime = new GetSysTime();
        try {
            mTimer.schedule(mGetSysTime, 1000, 1000);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Snapshots the previous minute, hour, date and AM/PM, refreshes the fields, and then
     * invalidates only what changed. It uses postInvalidate because it runs off the UI thread.
     */
    public class GetSysTime extends TimerTask {
        @Override
        public void run()
        {
            int min, hour, date;
            String amPm = mAmPm;

            min  = mMin;
            hour = mHour;
            date = mDate;

            getSysTime();
            if (date != mDate || (mAmPm != null && !mAmPm.equals(amPm))) {//redraw everything when a new day or AM/PM comes
                postInvalidate();
            } else if (!((bUsingAnalog || bForceAnalog) && !bForceDigit)) {
                if (hour != mHour) {
                    // The row spans mWidth*4 + 90 px from mOffsetX, matching drawNumClock: four
                    // digits, the colon and the gaps between them.
                    if (!bForceDigit)
                        postInvalidate(mOffsetX, mOffsetY, mOffsetX + (mWidth*4 + 40 + 50), mOffsetY + mHeight);
                    else
                        postInvalidate(mOffsetX, mOffsetY, mOffsetX + mPlateBmp.getWidth(), mOffsetY + mPlateBmp.getHeight());
                } else if (min != mMin) {//only the minute part needs redrawing
                    // The minute digits begin mWidth*2 + 80 px into the row. For example, with
                    // mWidth 40 the rectangle runs from mOffsetX+160 to mOffsetX+250, covering
                    // only the two minute digits. In forced-digit mode the right half of the plate
                    // holds the minutes.
                    if (!bForceDigit)
                        postInvalidate(mOffsetX + (mWidth*2 + 30 + 50), mOffsetY, mOffsetX + (mWidth*4 + 40 + 50), mOffsetY + mHeight);
                    else
                        postInvalidate(mOffsetX + mPlateBmp.getWidth()/2, mOffsetY, mOffsetX + mPlateBmp.getWidth(), mOffsetY + mPlateBmp.getHeight());
                }
            } else {
                // On the dial, an hour change redraws the whole view, while a minute change
                // redraws only the plate's column at full view height.
                if (hour != mHour) {
                    postInvalidate();
                } else if (min != mMin) {
                    // The 200 px threshold and the x of 0 or 29 must follow the plate placement in
                    // drawAnalogClock, or hands are left half drawn.
                    if (mPlateBmp.getWidth() >= 200) {
                        postInvalidate(0 , 0 , 0 + mPlateBmp.getWidth(), getHeight());
                    } else {
                        postInvalidate(29 , 0 , 29 + mPlateBmp.getWidth(), getHeight());
                    }
                }
            }
        }
    }

    /**
     * No invalidation happens here, so the new colour appears at the next redraw; the constructor
     * starts both colour sets at white.
     */
    public void setAppColor(int r, int g, int b) {
        rApp = r;
        gApp = g;
        bApp = b;
    }
    
    public void setTimeColor(int r, int g, int b) {
        rTime = r;
        gTime = g;
        bTime = b;
    }

    /**
     * A positive hour offset forces the dial with the plate drawn under the hands. Zero or a
     * negative offset clears both force flags, so bUsingAnalog decides again.
     */
    public void setBmpResId(int plate, int hour, int min, int yhourOffset, int yminOffset) {
        mPlateBmp = BitmapFactory.decodeResource(this.getResources(), plate);
        mHourBmp = BitmapFactory.decodeResource(this.getResources(), hour);
        mMinBmp = BitmapFactory.decodeResource(this.getResources(), min);
        mYHourOffset = yhourOffset;
        mYMinOffset = yminOffset;

        if (mYHourOffset > 0) {
            bForceAnalog = true;
            bForceDigit = false;
        } else {
            bForceAnalog = false;
            bForceDigit = false;
        }

        postInvalidate();
    }

    /**
     * The same bitmap serves as the hour and minute backgrounds in forced-digit mode. Nothing is
     * invalidated here, so the change shows at the next redraw.
     */
    public void setBmpResId(int plate, int hour_min) {
        mPlateBmp = BitmapFactory.decodeResource(this.getResources(), plate);
        mHourBmp = BitmapFactory.decodeResource(this.getResources(), hour_min);
        mMinBmp = BitmapFactory.decodeResource(this.getResources(), hour_min);
        bForceDigit = true;
        bForceAnalog = false;
    }

    public void getTimeFormat() {
        // TIME_12_24 can be null when the setting was never stored, and that case falls back to
        // 12-hour. Any value other than "12" gives 24-hour display.
        mTimeFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
        if (mTimeFormat == null) {
            mTimeFormat = "12";
        }
    }

    public void setAnalog(boolean analog) {
        bUsingAnalog = analog;
        postInvalidate();
    }

    void refreshLocale() {
        WEEK_CN = mContext.getResources().getTextArray(R.array.week_values);
        Locale locale = mContext.getResources().getConfiguration().locale;
        Log.d(TAG, "-------------" + locale.toString());
        // Only locale strings exactly "zh_CN" or "zh_TW" choose Chinese text; "zh_HK" or "en_US",
        // for example, get the English arrays.
        if (locale.toString() == null || (!locale.toString().equals("zh_CN") && !locale.toString().equals("zh_TW"))) {
            mWeek = WEEK;
            bChinese = false;
        } else {
            mWeek = WEEK_CN;
            bChinese = true;
        }
    }

    /**
     * Loads the five labels, the digits 0-9 and the colon (key 10), and the default plate and
     * hands. All eleven keys are added even if a decode returns null.
     */
    void getAllNumBmps() {
        int i = 0;
        Bitmap bmp;
        String app_name;
        
        app_name = mContext.getResources().getString(R.string.mailphoto);
        mAppNames.put(i++, app_name);
        app_name = mContext.getResources().getString(R.string.music);
        mAppNames.put(i++, app_name);
        app_name = mContext.getResources().getString(R.string.photo);
        mAppNames.put(i++, app_name);
        app_name = mContext.getResources().getString(R.string.light);
        mAppNames.put(i++, app_name);
        app_name = mContext.getResources().getString(R.string.alarm);
        mAppNames.put(i++, app_name);
        
        i = 0;
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock0);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock1);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock2);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock3);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock4);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock5);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock6);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock7);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock8);
        mNumBmps.put(i++, bmp);
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock9);
        mNumBmps.put(i++, bmp);
        // If clock9 fails to decode, mWidth and mHeight stay 0 and the digit row collapses to its
        // fixed 90 px of gaps.
        if (bmp != null) {
            mWidth = bmp.getWidth();
            mHeight = bmp.getHeight();
        }
        bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.clock_colon);
        mNumBmps.put(i++, bmp);

        mPlateBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.plate);
        mHourBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.hour);
        mMinBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.minute);
    }

    /**
     * Synchronized with onDraw on this view, so a timer tick cannot change the fields while a
     * frame is being drawn.
     */
    synchronized void getSysTime() {
        mCalendar = Calendar.getInstance();
        mYear     = mCalendar.get(Calendar.YEAR);
        mMonth    = mCalendar.get(Calendar.MONTH);
        mDate     = mCalendar.get(Calendar.DAY_OF_MONTH);
        mDay      = mCalendar.get(Calendar.DAY_OF_WEEK);
        mHour     = mCalendar.get(Calendar.HOUR_OF_DAY);
        mMin      = mCalendar.get(Calendar.MINUTE);
        mSec      = mCalendar.get(Calendar.SECOND);

        // This fires only on a tick that lands in second 1 of minute 2 or 32, for example
        // 10:32:01.
        if ((mMin == 2 || mMin == 32) && mSec == 1) {// ask for a weather refresh every half hour
            Log.d(TAG, "Refresh the weather");
            Intent intent = new Intent(HomePage.REFRESH_WEATHER);
            mContext.sendBroadcast(intent);
        }

        // Hours 13-23 become 1-11 and 12 stays 12; hour 0 is left as 0. mAmPm keeps its last value
        // if the format changes later, so drawing also checks mTimeFormat.
        if (mTimeFormat != null && mTimeFormat.equals("12")) {
            if (mHour >= 12) {
                if (mHour > 12) {
                    mHour -= 12;
                }
                mAmPm = mContext.getResources().getString(R.string.pm);
            } else {
                mAmPm = mContext.getResources().getString(R.string.am);
            }
        }
    }

    public void drawAnalogClock(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();
        int px, py, ox, oy;

        // A plate at least 200 px wide sits flush left and centred vertically; a smaller one sits
        // at x 29 and 10 px lower. The hands pivot at the plate centre (px, py).
        if (mPlateBmp.getWidth() >= 200) {
            mOffsetX = 0;
            mOffsetY = (height-mPlateBmp.getHeight())/2;
            px = mPlateBmp.getWidth()/2 + mOffsetX;
            py = mPlateBmp.getHeight()/2 + mOffsetY;
        } else {
            mOffsetX = 29;
            mOffsetY = (height-mPlateBmp.getHeight())/2 +10;
            px = mPlateBmp.getWidth()/2 + mOffsetX;
            py = mPlateBmp.getHeight()/2 + mOffsetY;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
        
        //text
        paint.setColor(Color.rgb(rTime, gTime, bTime));
        paint.setTextSize(34);
        // The text column is centred in the space to the right of the plate. For example, with
        // width 800 and a 300 px plate, ox = (800-0-300)/2 + 300 = 550; a small plate moves it a
        // further 80 px right.
        ox = (width - mOffsetX - mPlateBmp.getWidth())/2 + mOffsetX + mPlateBmp.getWidth();
        if (mPlateBmp.getWidth() < 200) {
        	ox += 80;
        }
        oy = height/2 - 40;
        if (!bChinese) {
            canvas.drawText(Integer.toString(mYear), ox, oy, paint);
            canvas.drawText(MONTH[mMonth] + " " + mDate, ox, oy+40, paint);
            paint.setTextSize(24);
            if (mTimeFormat != null && mTimeFormat.equals("12") && mAmPm != null) {
                canvas.drawText(mWeek[mDay] + " " + mAmPm, ox, oy+80, paint);
            } else {
                canvas.drawText((String)mWeek[mDay], ox, oy+80, paint);
            }
        } else {
            // Calendar months are 0-based, so 1 is added for the numeric Chinese date.
            int m;
            
            m = mMonth + 1;
            canvas.drawText(mYear + mContext.getResources().getString(R.string.year), ox, oy, paint);
            canvas.drawText(m + mContext.getResources().getString(R.string.month) + mDate + mContext.getResources().getString(R.string.day), ox, oy+40, paint);
            paint.setTextSize(24);
            if (mTimeFormat != null && mTimeFormat.equals("12") && mAmPm != null) {
                canvas.drawText(mWeek[mDay] + " " + mAmPm, ox, oy+80, paint);
            } else {
                canvas.drawText((String)mWeek[mDay], ox, oy+80, paint);
            }
        }

        // Example: at 3:48, (3%12)*30 + (48/12)*6 = 90 + 24 = 114 degrees. The hour hand moves in
        // 6-degree steps every 12 minutes, and hour 12 maps to 0 degrees.
        int degrees = (mHour%12)*30 + (mMin/12)*6;//every hour is 30 degrees, every 12 minute is 6 degrees
        if (mYHourOffset > 0) {
            canvas.drawBitmap(mPlateBmp, mOffsetX, mOffsetY, paint);
        }
        // The canvas rotates about the pivot and is then rotated back, so each hand starts from an
        // unrotated canvas. Each hand's bottom edge sits at the pivot, so at 0 degrees it points
        // up, lowered by its y offset.
        canvas.rotate(degrees, px, py);
        canvas.drawBitmap(mHourBmp, px - mHourBmp.getWidth()/2, py - mHourBmp.getHeight() + mYHourOffset, paint);
        canvas.rotate(-degrees,px, py);	

        degrees = mMin * 6;//every minute is 6 degrees
        canvas.rotate(degrees, px, py);	
        canvas.drawBitmap(mMinBmp, px - mMinBmp.getWidth()/2, py - mMinBmp.getHeight() + mYMinOffset, paint);
        canvas.rotate(-degrees, px, py);	

        // With no hour offset the plate is drawn last, over the hands.
        if (mYHourOffset == 0) {
            canvas.drawBitmap(mPlateBmp, mOffsetX, mOffsetY, paint);
        }
    }

    public void drawNumClock(Canvas canvas) {
        int width  = getWidth();
        int height = getHeight();
        int t1, t2, t3, t4;
        int fontSize;

        // Centres a row of width mWidth*4 + 90. For example, with a 480 px view and mWidth 40,
        // mOffsetX = (480-250)/2 = 115.
        mOffsetX = (width - (mWidth*4 + 40 + 50))/2;
        mOffsetY = (height - mHeight)/2 + 50;

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);

        //text
        paint.setColor(Color.rgb(rTime, gTime, bTime));
        fontSize = 30;
        paint.setTextSize(fontSize);

        if (!bChinese) {
            canvas.drawText(MONTH[mMonth] + " " + mDate + ", " + mYear, getWidth()/2, 60, paint);
        } else {
            int m;
            
            m = mMonth + 1;
            canvas.drawText(mYear + mContext.getResources().getString(R.string.year) + m + mContext.getResources().getString(R.string.month) 
                + mDate + mContext.getResources().getString(R.string.day), getWidth()/2, 60, paint);
        }
        
        fontSize = 20;
        paint.setTextSize(fontSize);
        if (mTimeFormat != null && mTimeFormat.equals("12") && mAmPm != null) {
            canvas.drawText(mWeek[mDay] + " " + mAmPm, getWidth()/2, 80, paint);
        } else {
            canvas.drawText((String)mWeek[mDay], getWidth()/2, 80, paint);
        }

        if (!bForceDigit) {
            // In 12-hour format the tens digit is 0 or 1; in 24-hour format it can reach 2.
            t1 = mHour /10;
            t2 = mHour%10;
            canvas.drawBitmap(mNumBmps.get(t1), mOffsetX        ,          mOffsetY, null);
            canvas.drawBitmap(mNumBmps.get(t2), mOffsetX+mWidth +10,       mOffsetY, null);
            canvas.drawBitmap(mNumBmps.get(10), mOffsetX+(mWidth +10)*2,   mOffsetY, null);
            t3 = mMin /10;
            t4 = mMin %10;
            // Minute digits are placed from the right edge, mirroring mOffsetX. With the example
            // above they land at 480-115-80-10 = 275 and 480-115-40 = 325.
            canvas.drawBitmap(mNumBmps.get(t3), width -mOffsetX-mWidth*2-10, mOffsetY, null);
            canvas.drawBitmap(mNumBmps.get(t4), width -mOffsetX-mWidth, mOffsetY, null);
        } else {
            int ofx, ofy, hox, hoy;
            int cx1, cx2;

            // The plate is centred and 40 px lower, and mOffsetX/Y are set to its origin for
            // GetSysTime. The hour background is centred in the left half of the plate and the
            // minute background sits half a plate to the right, with a 100 px two-digit number
            // centred on each.
            ofx = (width - mPlateBmp.getWidth())/2;
            ofy = (height - mPlateBmp.getHeight())/2 + 40;
            mOffsetX = ofx;
            mOffsetY = ofy;
            canvas.drawBitmap(mPlateBmp, ofx, ofy, null);

            hox = (mPlateBmp.getWidth()/2 - mHourBmp.getWidth())/2;
            hoy = (mPlateBmp.getHeight() - mHourBmp.getHeight())/2;
            canvas.drawBitmap(mHourBmp, ofx + hox + 7, ofy + hoy, null);
            canvas.drawBitmap(mMinBmp, ofx + hox + mPlateBmp.getWidth()/2 - 8, ofy + hoy, null); 

            paint.setColor(Color.WHITE);
            paint.setTextSize(100);
            cx1 = ofx + hox + 7 + mHourBmp.getWidth()/2;
            cx2 = ofx + hox + mPlateBmp.getWidth()/2 - 8 + mHourBmp.getWidth()/2;
            canvas.drawText(String.format("%02d", mHour), cx1, ofy + hoy + mHourBmp.getHeight()/2+ 30, paint);
            canvas.drawText(String.format("%02d", mMin), cx2, ofy + hoy + mHourBmp.getHeight()/2+ 30, paint);
            paint.setTextSize(20);
            canvas.drawText(mContext.getResources().getString(R.string.hour), cx1, mPlateBmp.getHeight() + ofy - 30, paint);
            canvas.drawText(mContext.getResources().getString(R.string.minute), cx2, mPlateBmp.getHeight() + ofy - 30, paint);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int num;
        int width  = getWidth();
        int height = getHeight();
        // The labels sit in five equal columns of width/5, each centred; with width 500 they fall
        // at x 50, 150, ..., 450. Their baseline is lifted by 10 px per 480 px of
        // HomePage.mDisplayHeight.
        int td = width/5;
        Paint paint = new Paint();

        paint.setTextAlign(Paint.Align.CENTER);
        //app names text
        paint.setColor(Color.rgb(rApp, gApp, bApp));
        paint.setTextSize(20);
        
        for (num = 0; num < 5; num++) {
            canvas.drawText(mAppNames.get(num), td*num + td/2, height - HomePage.mDisplayHeight*10/480, paint);
        }

        // Since && binds tighter than ||, this reads (all 11 bitmaps, not analog, not forced
        // analog) or forced digit, so bForceDigit always wins.
        if (mNumBmps.size() == 11 && (!bUsingAnalog && !bForceAnalog) || bForceDigit) {
            drawNumClock(canvas);
        } else {
            drawAnalogClock(canvas);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the time stops updating for this
     * view's lifetime.
     */
    public void cancelTimer(boolean cancel) {
        if (cancel) {
            mTimer.cancel();
        }
    }
}
