/*
 * Drives a home-screen activity with a scaled wallpaper, an added weather view and clock view, and
 * a bottom row of five launcher buttons (photo mail, music, photo album, backlight, alarm).
 * onCreate reads the UbootEnv flag and saved preferences from the WEATHER_NODE store, sizes the
 * buttons from the display, then calls setBackgroundImg, which calls refreshIcons to pick a
 * matching skin for every button and both views. A broadcast receiver registered in onCreate and
 * released in onDestroy turns app broadcasts into toasts, progress-bar changes and weather
 * updates. The static screen wake lock is requested through mHandler a few seconds after onStart
 * or onResume and released in onPause.
 */
package com.gartalin.HomePage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.libs.Protect;
import com.gartalin.libs.UbootEnv;
import com.gartalin.libs.Util;

import java.io.File;

public class HomePage extends Activity implements  View.OnClickListener {
    /**
     * Content URI of the alarm clock provider; alarmSet queries it with the column names below, so
     * they must match that provider's table.
     */
    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.android.alarmclock/alarm");
    /**
     * Alarm columns from database
     */
    public static final String _ID = "_id";
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";

    public static final String DAYS_OF_WEEK = "daysofweek";
    public static final String ALARM_TIME = "alarmtime";

    public static final String ENABLED = "enabled";
    public static final String VIBRATE = "vibrate";

    public static final String MESSAGE = "message";
    public static final String ALERT = "alert";
    
    public static final String DEFAULT_SORT_ORDER =
            "_id ASC";

	/**
	 * The position of each name sets its cursor index: ENABLED is at index 5, which is what
	 * ALARM_ENABLED_INDEX relies on, so reordering this array means changing that constant as
	 * well.
	 */
	static final String[] ALARM_QUERY_COLUMNS = new String[] {
		_ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME,
		ENABLED, VIBRATE, MESSAGE, ALERT };

	/**
	 * Static, so one lock is shared by every instance; it is null whenever no lock is held, and
	 * acquireScreenWakeLock and release both test that.
	 */
	private static PowerManager.WakeLock sScreenWakeLock = null;

	/**
	 * The SharedPreferences keys below are all read from the WEATHER_NODE store; NEWCOMING is a
	 * boolean that getWeather reads to restore the new-mail button state.
	 */
	public static final String NEWCOMING = "NEW_PHOTO_COMING";		//判断邮件图片来了吗
	public static final String CITY = "CITY";						//选择城市
	public static final String ANALOG = "ANALOG_CLOCK";			//选择是否是模拟时钟
	public static final String TEMPERATURE = "TEMPERATURE";			//温度单位选择
	public static final String WEATHER_NODE = "WEATHER_NODE";		//天气的一些参数存放在这个节点
	public static final String BACKGROUND = "BACKGROUND_IMAGE";		//几个图片
	public static final String WEATHER_ICON = "WEATHER_ICON";		//Weather的图标
	/**
	 * The broadcast action strings below are the actions mBroadcastReceiver is registered for in
	 * onCreate; REFRESH_WEATHER is also sent by the refresh menu item.
	 */
	public static final String HIDEPROCESS = "com.gartalin.HIDEPROCESS";		//HomePage的等待不等待
	public static final String SHOWPROCESS = "com.gartalin.SHOWPROCESS";		//HomePage的等待不等待
	public static final String NETWORKERROR = "com.gartalin.NETWORKERROR";	//HomePage的网络出错对话框
	public static final String WEATHERICONS = "com.gartalin.WEATHERICONS";	//HomePage的天气图标广播
	public static final String ICONSINDEX = "com.gartalin.ICONSINDEX";	//HomePage的天气图标广播
    public static final String NEWPHOTO_COMING = "com.gartalin.NEWMAILPHOTO_COMING";	//本地Mail图片新到来
    public static final String DOWNPHOTO_ERROR = "com.gartalin.DOWNPHOTO_ERROR";		//本地Mail出错
    public static final String REFRESH_WEATHER = "com.gartalin.homepage.REFRESH_WEATHER";	//刷新天气

    /**
     * Cursor column index of ENABLED inside ALARM_QUERY_COLUMNS (0-based: _id 0, hour 1, minutes
     * 2, daysofweek 3, alarmtime 4, enabled 5).
     */
    public static final int ALARM_ENABLED_INDEX = 5;	//闹钟的enable标号
	
	private static final int DIALOG_ABOUT = 1;
	/**
	 * Passed as the "path" extra when opening photo mail and as the "ignore" extra when opening
	 * the photo album, so both launches point the same gallery at this folder from opposite sides.
	 */
	private final String MAIL_SAVE_FOLDER = "~wmtmail/";	//根据文件夹来

	/**
	 * U-Boot environment variable read in onCreate: "yes" sets bForGome, while null, "no" or any
	 * other value leaves it false.
	 */
	private final String UBOOT_ENABLE_GOME_THEME = "enable_gome_theme";	//判断是否启用gome主题
	private boolean bUsingAnalog = false;
	private boolean bForGome = false;
	public static int mDisplayWidth = 0;	//屏幕宽度
	public static int mDisplayHeight = 0;
	/**
	 * Five window brightness steps from 0.2 to 1.0; mBklIndex selects one, and BKL_BTN_IMAGE_ARRAY
	 * must keep the same length so the same index picks the button image.
	 */
	private static final float[] BKL_VALUE_ARRAY = {(float) 0.2,(float) 0.4,(float) 0.6,(float) 0.8,(float) 1.0};
	/**
	 * Instance array that refreshIcons rewrites with the current skin's light images; the index
	 * into it is always mBklIndex, in the range 0..4.
	 */
	private int[] BKL_BTN_IMAGE_ARRAY = {R.drawable.light_1,R.drawable.light_2,R.drawable.light_3,R.drawable.light_4,R.drawable.light_5};
	/**
	 * Current backlight step, set in onCreate from the system brightness and advanced cyclically
	 * by the light button.
	 */
	private int mBklIndex = 0;
	
	private WeatherView mWeatherView;
	private TimeView mTimeView;
	ProgressBar mProgressBar;
	ImageView mBackground;
	ImageButton mPhotoMail,mLight,mMusic;
	ImageButton mPhotoAlbum,mAlarm;
	private boolean bNewComing = false;
	/**
	 * Starts null so the first getWeather call loads the saved CITY preference, falling back to
	 * "Beijing".
	 */
	private String mCity = null;	//默认北京
	/**
	 * Starts true so the first onStart always loads the weather; setCity sets it again so the next
	 * onStart reloads.
	 */
	private boolean bCityChanged = true;	//判断城市是否改变,需要刷新Weather
	/**
	 * Background number as a string ("1".."10") after the adjustment in setBackgroundImg;
	 * refreshIcons chooses the skin from it, and the settings screen receives it.
	 */
	String mBgImg;
	EditTextPreference mCityEdit;
	/**
	 * Resource ids for the current skin, filled by refreshIcons; they are read later by
	 * setNewPhotoMailBtn and onStart, so refreshIcons must have run first.
	 */
	private int drawableNewComing,drawablePhotoMail,drawableMusic,drawablePhotoAlbum,drawableLight_1,drawableLight_2,drawableLight_3,drawableLight_4,drawableLight_5,drawableAlarm,drawableAlarmSet;
	public static final String TAG = "HomePage";
	/**
	 * Result of Protect.verify() in onCreate; onDestroy skips receiver and view cleanup when it is
	 * false, since onCreate returned before setting them up.
	 */
	private boolean bVerify = false;

	/**
	 * Returns true as soon as any alarm row has its enabled column equal to 1, closing the cursor
	 * on both exits; a null cursor or an empty table gives false.
	 */
	public boolean alarmSet() {
        ContentResolver cr = getContentResolver();
    	Cursor cursor = cr.query(CONTENT_URI, ALARM_QUERY_COLUMNS,
                null, null, DEFAULT_SORT_ORDER);
    	if(cursor == null)
    		return false;
    	
    	// moveToFirst returns false on an empty result, so the loop body never runs and the method
    	// falls through to false.
    	if(cursor.moveToFirst())	//遍历所有的闹钟
    	{
    		do{
            	if (cursor.getInt(ALARM_ENABLED_INDEX) == 1){
            		Log.d(TAG,"Alarm has been set");
            		cursor.close();
            		return true;
            	}
    		} while(cursor.moveToNext());
    	}
    	cursor.close();
    	
    	return false;
	}
	
	/**
	 * Records the flag and swaps the photo mail icon between the skin's new-mail and normal
	 * images; both ids come from refreshIcons, so this must not run before that.
	 */
	public void setNewPhotoMailBtn(boolean new_coming) {
		bNewComing = new_coming;
		if(bNewComing)
			mPhotoMail.setImageResource(drawableNewComing);
		else
			mPhotoMail.setImageResource(drawablePhotoMail);
	}
	
	public boolean getEnableGomeTheme()	{
		return bForGome;
	}
	
	/**
	 * Maps a background number to a drawable, scales it to the screen, then reskins every control
	 * to match. Without bForGome, numbers 1 to 5 are shifted to 6 to 10, so "3" becomes "8" and
	 * "6" stays "6"; those values all fall to the default skin in refreshIcons.
	 */
	public void setBackgroundImg(String mBackgroundImg) {
		String mBgImage = mBackgroundImg;
		//未启用gome主题时，编号不大于5的需要加5
		if(!bForGome){
			int index = Integer.valueOf(mBackgroundImg);
			if(index <= 5)
				mBgImage = String.format("%d", index + 5);
		}
				
		mBgImg = mBgImage;
		// Stays -1 when mBgImg is outside "1".."10".
		int drawableId = -1;
		if (mBgImg.equals("1")){
			drawableId = R.drawable.homepage_1;
		}
		else if (mBgImg.equals("2")){
			drawableId = R.drawable.homepage_2;
		}
		else if (mBgImg.equals("3")){
			drawableId = R.drawable.homepage_3;
		}
		else if (mBgImg.equals("4")){
			drawableId = R.drawable.homepage_4;
		}
		else if (mBgImg.equals("5")){
			drawableId = R.drawable.homepage_5;
		}
        else if (mBgImg.equals("6")){
            drawableId = R.drawable.homepage_6;
        }
        else if (mBgImg.equals("7")){
            drawableId = R.drawable.homepage_7;
        }
        else if (mBgImg.equals("8")){
            drawableId = R.drawable.homepage_8;
        }
        else if (mBgImg.equals("9")){
            drawableId = R.drawable.homepage_9;
        }
        else if (mBgImg.equals("10")){
            drawableId = R.drawable.homepage_10;
        }
		// mDisplayWidth and mDisplayHeight must already be set from the display, which is why
		// onCreate reads them before calling this.
		Bitmap mBg = BitmapFactory.decodeResource(getResources(),drawableId);
		
		// An image whose height already equals the screen height is used unscaled; any other is
		// stretched to exactly the display width and height, so its aspect ratio can change.
		if(mDisplayHeight == mBg.getHeight())
			mBackground.setImageBitmap(mBg);
		else{
			mBg = Bitmap.createScaledBitmap (mBg, mDisplayWidth, mDisplayHeight, true);
			mBackground.setImageBitmap(mBg);
		}
		// Reskinning here keeps the icons and text colours in step with every background change.
		refreshIcons();
		// Posted through runOnUiThread so the rotate animation is attached to all five buttons on
		// the UI thread.
		runOnUiThread(new Runnable(){
  		  	public void run()
  		  	{
  		  		mPhotoMail.setAnimation(AnimationUtils.loadAnimation(HomePage.this,R.xml.rotate));
  		  		mMusic.setAnimation(AnimationUtils.loadAnimation(HomePage.this,R.xml.rotate));
  		  		mPhotoAlbum.setAnimation(AnimationUtils.loadAnimation(HomePage.this,R.xml.rotate));
  		  		mLight.setAnimation(AnimationUtils.loadAnimation(HomePage.this,R.xml.rotate));
  		  		mAlarm.setAnimation(AnimationUtils.loadAnimation(HomePage.this,R.xml.rotate));
  		  	}
		});
	}
    /**
     * Handles the app's broadcasts; each branch either shows a toast, toggles the progress bar, or
     * forwards data to mWeatherView, which can be null before onCreate creates it.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refresh re-sends the current city to the weather view, and setCity on that view
            // starts the reload.
            if(intent.getAction().equals(REFRESH_WEATHER)) {
            	Toast.makeText(HomePage.this, HomePage.this.getResources().getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            	if(mWeatherView!=null)
            		mWeatherView.setCity(mCity);
            }
            else if(intent.getAction().equals(NEWPHOTO_COMING)) {
            	Toast.makeText(HomePage.this, HomePage.this.getResources().getString(R.string.newphoto), Toast.LENGTH_SHORT).show();
            	setNewPhotoMailBtn(true);
            }
            else if(intent.getAction().equals(DOWNPHOTO_ERROR)) {
            	Toast.makeText(HomePage.this, HomePage.this.getResources().getString(R.string.downphoto_error), Toast.LENGTH_SHORT).show();
            }
            else if(intent.getAction().equals(SHOWPROCESS)) {
            	HomePage.this.showProcess(true);
            }
            else if(intent.getAction().equals(HIDEPROCESS)) {
            	HomePage.this.showProcess(false);
            }
            else if(intent.getAction().equals(NETWORKERROR)) {
            	Toast.makeText(HomePage.this, HomePage.this.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
            }
            //天气图标已存在时，打开天气图标设置
            else if(intent.getAction().equals(WEATHERICONS)) {
            	// The settings screen opens only when "1d.png" already exists under
            	// WeatherIconsSet.ICONS_PATH; otherwise the broadcast is ignored.
            	File f = new File(WeatherIconsSet.ICONS_PATH + "1d.png");
            	if(f.exists()){
            		// An intent carrying any extras is treated as a failure report and only shows
            		// the network error toast; an intent with no extras opens the
            		// "WMT.WEATHERICONSET" activity.
            		if(intent.getExtras()==null)
                    {
                    	Intent i = new Intent();
                    	i.setAction("WMT.WEATHERICONSET");
                    	startActivity(i);
                    }else{
                    	Toast.makeText(HomePage.this, HomePage.this.getResources().getString(R.string.networkerror), Toast.LENGTH_SHORT).show();
                    }
            	}
            }
            else if(intent.getAction().equals(ICONSINDEX)) {
            	Bundle extras = intent.getExtras();
            	// Without extras, or before the weather view exists, the index cannot be applied;
            	// a missing key makes getInt return 0.
            	if (extras == null || mWeatherView == null)
            		return;
            	int index = extras.getInt(ICONSINDEX);
            	Log.d(TAG,"+++++++++++" + index);
            	mWeatherView.setIcons(index);

            }
        }
    };

	/**
	 * Creates and acquires a full wake lock that turns the screen on and keeps it on briefly after
	 * release; when a lock is already held it does nothing, so repeated handler messages never
	 * stack acquisitions.
	 */
	static void acquireScreenWakeLock(Context context) {
		Log.d(TAG,"Acquiring screen wake lock");
	    // The null test is the only guard, so the lock must be released through release(), which
	    // clears the field.
	    if (sScreenWakeLock == null) {
	        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sScreenWakeLock = pm.newWakeLock(
	        		PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
	        		PowerManager.ON_AFTER_RELEASE, TAG);
	        
	        sScreenWakeLock.acquire();	        
	    }
	}

	/**
	 * Releases the shared lock and nulls it so the next acquire creates a new one; calling it with
	 * no lock held does nothing.
	 */
	static void release() {
	    Log.d(TAG,"Releasing wake lock");
	    if(sScreenWakeLock != null) {
	        sScreenWakeLock.release();
	        sScreenWakeLock = null;
	    }
	}
	
	/**
	 * Setup order matters: views and display size must exist before setBackgroundImg, since it
	 * scales to the display and refreshIcons reskins the buttons and the weather and time views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// On a failed check the activity finishes before any receiver or view is set up, and
		// bVerify stays false so onDestroy skips that cleanup.
		bVerify = Protect.verify();		
		if(bVerify == false)
		{
			finish();
			return;
		}
		
		//判断一下uboot是否启用了gome主题
		String value = UbootEnv.getEnv(UBOOT_ENABLE_GOME_THEME);
		// Any value other than null, "no" or "yes" leaves bForGome at its default of false.
		if((value == null)||(value.equals("no")))  
			bForGome = false;   
		else if(value.equals("yes"))
			bForGome = true;  
				
		//去title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // requestWindowFeature must come before setContentView, otherwise the window feature
        // cannot be changed.
        setContentView(R.layout.main);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_WEATHER);
        intentFilter.addAction(NEWPHOTO_COMING);
        intentFilter.addAction(DOWNPHOTO_ERROR);
        intentFilter.addAction(HIDEPROCESS);
        intentFilter.addAction(SHOWPROCESS);
        intentFilter.addAction(NETWORKERROR);
        intentFilter.addAction(WEATHERICONS);
        intentFilter.addAction(ICONSINDEX);

        // The null permission and null handler mean any sender may deliver these actions, and
        // onReceive runs on the main thread.
        registerReceiver(mBroadcastReceiver, intentFilter,null,null);
        
        mBackground = (ImageView)findViewById(R.id.mBackground);
        
		//在取得mBackground之后再setBackgroundImg
        Display display = getWindowManager().getDefaultDisplay();
        // Stored in static fields so setBackgroundImg can scale the wallpaper to the screen size.
        mDisplayWidth = display.getWidth();
        mDisplayHeight = display.getHeight();
                
        // Each of the five buttons takes an eighth of the screen width, e.g. 800 px gives 100 px.
        int buttonWidth = display.getWidth() / 8;
        // Height grows with the screen: at 480 px it is 480/6 + 10 + 0 = 90; at 600 px it is 100 +
        // 10 + 10 = 120. Below 480 px the last term turns negative.
        int buttonHeight = (mDisplayHeight / 6) + 10 + ((mDisplayHeight - 480) / 12);
        
        // The alarm button is anchored at the bottom-right corner, and each following button is
        // placed LEFT_OF the previous one, so this chain fixes the right-to-left order alarm,
        // light, album, music, mail.
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mAlarm = (ImageButton)findViewById(R.id.mAlarm);
        mAlarm.setOnClickListener(this);
        mAlarm.setLayoutParams(relParams);
        
        RelativeLayout.LayoutParams relParams2 = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
        relParams2.addRule(RelativeLayout.LEFT_OF, R.id.mAlarm);
        relParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mLight = (ImageButton)findViewById(R.id.mLight);
        mLight.setOnClickListener(this);
        mLight.setLayoutParams(relParams2);
        
        RelativeLayout.LayoutParams relParams3 = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
        relParams3.addRule(RelativeLayout.LEFT_OF, R.id.mLight);
        relParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPhotoAlbum = (ImageButton)findViewById(R.id.mPhotoAlbum);
        mPhotoAlbum.setOnClickListener(this);
        mPhotoAlbum.setLayoutParams(relParams3);
        
        RelativeLayout.LayoutParams relParams4 = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
        relParams4.addRule(RelativeLayout.LEFT_OF, R.id.mPhotoAlbum);
        relParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mMusic = (ImageButton)findViewById(R.id.mMusic);
        mMusic.setOnClickListener(this);
        mMusic.setLayoutParams(relParams4);
                      
        RelativeLayout.LayoutParams relParams5 = new RelativeLayout.LayoutParams(buttonWidth,buttonHeight);
        relParams5.addRule(RelativeLayout.LEFT_OF, R.id.mMusic);
        relParams5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mPhotoMail = (ImageButton)findViewById(R.id.mPhotoMail);
        mPhotoMail.setOnClickListener(this);
        mPhotoMail.setLayoutParams(relParams5); 
        
        // The weather view fills the space left of the button row, and the time view sits above
        // the buttons starting at the photo mail button's left edge, so both depend on the button
        // ids declared just above.
        RelativeLayout mRelativeLayout = (RelativeLayout)findViewById(R.id.RelativeLayout);
        //set weather params
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        param.addRule(RelativeLayout.LEFT_OF, R.id.mPhotoMail);
        param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        //set time param
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        param2.addRule(RelativeLayout.ALIGN_LEFT, R.id.mPhotoMail);
        param2.addRule(RelativeLayout.ABOVE, R.id.mPhotoMail);
		mWeatherView = new WeatherView(this);
		mTimeView = new TimeView(this);
		mRelativeLayout.addView(mWeatherView,param);
		mRelativeLayout.addView(mTimeView, param2);

        //点击当然就得弹出滴嘎
		mWeatherView.setOnClickListener(this);
        mTimeView.setOnClickListener(this);
        
        // Reads the saved background number; with none saved the default is "1" when bForGome is
        // set and "6" otherwise, and that value then goes through setBackgroundImg like a saved
        // one.
        SharedPreferences mWeatherNode = getSharedPreferences(WEATHER_NODE, Context.MODE_PRIVATE);
        //set background image resId
        mBgImg = mWeatherNode.getString(BACKGROUND,null);
        if (mBgImg == null){
        	if(bForGome){
        		mBackground.setImageResource(R.drawable.homepage_1);
        		mBgImg = "1";
        	}
        	else{
        		mBackground.setImageResource(R.drawable.homepage_6);
        		mBgImg = "6";
        	}

        }
        	
        // No saved unit or "F" gives Fahrenheit, "C" gives Celsius, and any other value leaves the
        // weather view's own default.
        String tempUnit = mWeatherNode.getString(TEMPERATURE, null);
        if(tempUnit == null || tempUnit.equals("F"))
        	resetWeather(false);
        else if(tempUnit.equals("C"))
        	resetWeather(true);

        //设置显示图片       
        setBackgroundImg(mBgImg);
        // The padding centres the bar horizontally across three button widths and vertically
        // across the screen height, e.g. buttonWidth 100 and a 40 px bar give (300 - 40) / 2 = 130
        // px of left padding. The bar starts hidden.
        mProgressBar = (ProgressBar)findViewById(R.id.ProgressBar01);
        int  w=mProgressBar.getWidth(); 
        int  h=mProgressBar.getHeight(); 
        int buttonw = (buttonWidth * 3) - w;
        int buttonh = (display.getHeight()) - h;
        buttonw /= 2;
        buttonh /= 2;
        mProgressBar.setPadding(buttonw, buttonh, 0, 0);
        mProgressBar.setVisibility(View.GONE);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();

		// Fallback used when SCREEN_BRIGHTNESS is not in system settings; 30/255 ≈ 0.12 selects
		// step 0.
		int hwBrightness = 30;
		try {
            hwBrightness = Settings.System.getInt(getContentResolver(), 
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException snfe) {
            ;
        }

        // Maps the 0 to 255 system value onto the steps: below 0.2 gives index 0; otherwise the
        // loop finds i with BKL_VALUE_ARRAY[i] <= b < BKL_VALUE_ARRAY[i+1], e.g. 128 → 0.50 →
        // index 1. A value of 1.0 matches no interval and keeps the preset index 4.
        float brightness = hwBrightness / 255.0f;        
        if (brightness < BKL_VALUE_ARRAY[0])
        	mBklIndex = 0;
        else {
        	mBklIndex = BKL_VALUE_ARRAY.length - 1;
        	for (int i = 0; i < BKL_VALUE_ARRAY.length - 1; i++) {
        		if (brightness < BKL_VALUE_ARRAY[i]) continue;
        		if (brightness >= BKL_VALUE_ARRAY[i + 1]) continue;
        		mBklIndex = i;
        		break;
        	}
        }
        // Only the button image is set here; the window's own brightness is untouched until the
        // light button is pressed.
        mLight.setImageResource(BKL_BTN_IMAGE_ARRAY[mBklIndex]);
	}
	
	/**
	 * Chooses text colours, clock images and button images from mBgImg: "1" to "5" each have their
	 * own skin, and every other value, including "6" to "10", uses the default skin. It then
	 * applies the images to all five buttons, so mWeatherView, mTimeView and the buttons must
	 * already exist.
	 */
	public void refreshIcons() {
        // Update the icons according to the current skin
        if (mBgImg.equals("3")) {
        	mWeatherView.setCityColor(0,0,0);
        	mWeatherView.setCurColor(0,0,0);
        	mWeatherView.setWeekColor(255,255,255);
        	mWeatherView.setForColor(255,255,255);
        	mTimeView.setBmpResId(R.drawable.s_plate,
                    R.drawable.s_hour,
                    R.drawable.s_minute,
                    11,17);
        	mTimeView.setTimeColor(242,160,78);
        	drawablePhotoMail = R.drawable.s_photomail;
        	drawableNewComing = R.drawable.s_newcoming;
        	drawableMusic = R.drawable.s_music;
        	drawablePhotoAlbum = R.drawable.s_photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.s_light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.s_light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.s_light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.s_light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.s_light_5;
        	drawableAlarm = R.drawable.s_alarm;
        	drawableAlarmSet =  R.drawable.s_alarmset;
        }
        else if (mBgImg.equals("1")) {
        	mWeatherView.setCityColor(255,255,0);
        	mWeatherView.setCurColor(255,255,0);
        	mWeatherView.setWeekColor(0,0,0);
        	mWeatherView.setForColor(255,255,255);
        	mTimeView.setBmpResId(R.drawable.l_plate,
                    R.drawable.l_hour,
                    R.drawable.l_minute,
                    14,16);
        	mTimeView.setTimeColor(255,255,255);
        	drawablePhotoMail = R.drawable.l_photomail;
        	drawableNewComing = R.drawable.l_newcoming;
        	drawableMusic = R.drawable.l_music;
        	drawablePhotoAlbum = R.drawable.l_photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.l_light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.l_light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.l_light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.l_light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.l_light_5;
        	drawableAlarm = R.drawable.l_alarm;
        	drawableAlarmSet =  R.drawable.l_alarmset;
        }      
        else if (mBgImg.equals("2")) {
        	mWeatherView.setCityColor(0,0,0);
        	mWeatherView.setCurColor(255,255,255);
        	mWeatherView.setWeekColor(0,0,0);
        	mWeatherView.setForColor(255,255,255);
        	mTimeView.setBmpResId(R.drawable.t_plate,
                    R.drawable.t_hour,
                    R.drawable.t_minute,
                    7,8);
        	mTimeView.setTimeColor(0,0,0);
        	drawablePhotoMail = R.drawable.t_photomail;
        	drawableNewComing = R.drawable.t_newcoming;
        	drawableMusic = R.drawable.t_music;
        	drawablePhotoAlbum = R.drawable.t_photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.t_light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.t_light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.t_light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.t_light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.t_light_5;
        	drawableAlarm = R.drawable.t_alarm;
        	drawableAlarmSet =  R.drawable.t_alarmset;
        }
        else if (mBgImg.equals("5")) {
        	mWeatherView.setCityColor(255,255,255);
        	mWeatherView.setCurColor(255,255,255);
        	mWeatherView.setWeekColor(255,255,255);
        	mWeatherView.setForColor(255,255,255);
        	// This skin passes the clock only a plate and one combined hand image, using the
        	// two-argument setBmpResId instead of separate hour and minute hands with two numbers.
        	mTimeView.setBmpResId(R.drawable.c_plate,R.drawable.c_hourmin);
        	mTimeView.setTimeColor(255,255,255);
        	drawablePhotoMail = R.drawable.c_photomail;
        	drawableNewComing = R.drawable.c_newcoming;
        	drawableMusic = R.drawable.c_music;
        	drawablePhotoAlbum = R.drawable.c_photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.c_light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.c_light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.c_light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.c_light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.c_light_5;
        	drawableAlarm = R.drawable.c_alarm;
        	drawableAlarmSet =  R.drawable.c_alarmset;
        }   
        else if (mBgImg.equals("4")) {
        	mWeatherView.setCityColor(0,0,0);
        	mWeatherView.setCurColor(0,0,0);
        	mWeatherView.setWeekColor(255,255,255);
        	mWeatherView.setForColor(255,255,255);
        	mTimeView.setBmpResId(R.drawable.p_plate,
                    R.drawable.p_hour,
                    R.drawable.p_minute,
                    12,12);
        	mTimeView.setTimeColor(0,255,100);
        	drawablePhotoMail = R.drawable.p_photomail;
        	drawableNewComing = R.drawable.p_newcoming;
        	drawableMusic = R.drawable.p_music;
        	drawablePhotoAlbum = R.drawable.p_photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.p_light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.p_light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.p_light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.p_light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.p_light_5;
        	drawableAlarm = R.drawable.p_alarm;
        	drawableAlarmSet =  R.drawable.p_alarmset;
        }   
        else
        {
        	// Default skin for any number not matched above, including every value that
        	// setBackgroundImg produces when bForGome is false.
        	mWeatherView.setCityColor(255,255,255);
        	mWeatherView.setCurColor(255,255,255);
        	mWeatherView.setWeekColor(255,255,255);
        	mWeatherView.setForColor(255,255,255);
        	mTimeView.setBmpResId(R.drawable.plate,
                    R.drawable.hour,
                    R.drawable.minute,
                    0,0);
        	mTimeView.setTimeColor(255,255,255);
        	drawablePhotoMail = R.drawable.photomail;
        	drawableNewComing = R.drawable.newcoming;
        	drawableMusic = R.drawable.music;
        	drawablePhotoAlbum = R.drawable.photoalbum;
        	BKL_BTN_IMAGE_ARRAY[0] = R.drawable.light_1;
        	BKL_BTN_IMAGE_ARRAY[1] = R.drawable.light_2;
        	BKL_BTN_IMAGE_ARRAY[2] = R.drawable.light_3;
        	BKL_BTN_IMAGE_ARRAY[3] = R.drawable.light_4;
        	BKL_BTN_IMAGE_ARRAY[4] = R.drawable.light_5;
        	drawableAlarm = R.drawable.alarm;
        	drawableAlarmSet =  R.drawable.alarmset;
        }
        // The mail button always shows the normal icon after a reskin, even if bNewComing is true.
        mPhotoMail.setImageResource(drawablePhotoMail);
        mMusic.setImageResource(drawableMusic);
        mPhotoAlbum.setImageResource(drawablePhotoAlbum);
        mLight.setImageResource(BKL_BTN_IMAGE_ARRAY[mBklIndex]);
 		mAlarm.setImageResource(drawableAlarm);
	}

	/**
	 * Reads the ANALOG preference each time the activity starts, so a change made elsewhere shows
	 * on return; null or "false" selects digital and "true" analog.
	 */
	public void resetClock(){
        SharedPreferences mWeatherNode = getSharedPreferences(WEATHER_NODE, Context.MODE_PRIVATE);
        String analog = mWeatherNode.getString(ANALOG, null);
        if(analog == null || analog.equals("false"))
        	bUsingAnalog = false;
        else if(analog.equals("true"))
        	bUsingAnalog = true;
        mTimeView.setAnalog(bUsingAnalog);	//模拟时钟
	}
	/**
	 * true selects Celsius and false Fahrenheit, matching the "C" and "F" preference values read
	 * in onCreate.
	 */
	public void resetWeather(boolean bUsingCentigrade) {
		mWeatherView.setTempUnit(bUsingCentigrade);
		mWeatherView.invalidate();
	}
	
	/**
	 * Driven by the SHOWPROCESS and HIDEPROCESS broadcasts; GONE also frees the bar's layout
	 * space.
	 */
	public void showProcess(boolean bShow){

		if(bShow)
  		  		mProgressBar.setVisibility(View.VISIBLE);
  		  	else
  		  		mProgressBar.setVisibility(View.GONE);
	}

    /**
     * Any pending acquire message is removed before a new one is queued, so only one request is
     * pending at a time and the wake lock is taken 3 s after the start.
     */
    protected void onStart() {
		super.onStart();
		Log.i("-----onStart", "------");
		mHandler.removeMessages(ACQUIRE_CMD);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(ACQUIRE_CMD), 3000);
		
		resetClock();
		// The alarm icon is recomputed on every start, so enabling or disabling an alarm in the
		// clock app shows on return.
		if(alarmSet() == true){
			mAlarm.setImageResource(drawableAlarmSet);
		}
		else{
			mAlarm.setImageResource(drawableAlarm);
		}
		if(mTimeView!=null)
			mTimeView.getTimeFormat();
		
		//判断是否切换了城市，和城市切换有关系的在这里改
		if(bCityChanged){
			getWeather(mCity);
			bCityChanged = false;
		}
	}
	
	/**
	 * onStart has already queued a 3 s request; removing it here and queuing a 1 s one means the
	 * lock is taken 1 s after resume instead.
	 */
	protected void onResume(){
		super.onResume();

		//延迟一段时间后获取屏幕唤醒锁
		mHandler.removeMessages(ACQUIRE_CMD);
		mHandler.sendMessageDelayed(mHandler.obtainMessage(ACQUIRE_CMD), 1000);


		Log.i("-----onResume", "------");
			
	}
	
	/**
	 * Restores the new-mail flag, resolves the city (argument, then saved CITY, then "Beijing"),
	 * and hands it to the weather view to load data.
	 */
	private void getWeather(String city) {
        SharedPreferences mWeatherNode = getSharedPreferences(WEATHER_NODE, Context.MODE_PRIVATE);
        	
        // The new-mail state comes from preferences, so it survives restarts.
        bNewComing = mWeatherNode.getBoolean(NEWCOMING,false);
        setNewPhotoMailBtn(bNewComing);			//判断本地MAIL接受有没有图片过来，提醒显示
        //直接读出城市
        if (city == null){
        	mCity = mWeatherNode.getString(CITY, null);
        	if(mCity == null)
        		mCity = "Beijing";
        	
        }
        else
        	mCity = city;
        if (mWeatherView != null)	//默认北京,读出城市之后告诉下载天气数据以及天气信息刷新
        	mWeatherView.setCity(mCity);
	}
	
	/**
	 * Only stores the city and sets the flag; the weather view is not updated until the next
	 * onStart calls getWeather.
	 */
	public void setCity(String city) {
		//城市变了，需要刷新
		bCityChanged = true;
		mCity = city;
	}
	
	/**
	 * Cancels any pending acquire before releasing, so a queued message cannot retake the lock
	 * after the activity leaves the foreground.
	 */
	protected void onPause(){
		super.onPause();
		mHandler.removeMessages(ACQUIRE_CMD);
		release();
	}
	
	/**
	 * Receiver, timer and weather state are cleaned up only when bVerify is true, because
	 * otherwise onCreate never created them.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		if(bVerify == true){
			if(mTimeView!=null)
				mTimeView.cancelTimer(true);
			unregisterReceiver(mBroadcastReceiver);
			mWeatherView.saveInfo();	//保存天气预报在关闭应用的时候
		}
		
		// Clears the handler and the static wake lock on every path, including a failed check.
		mHandler.removeMessages(ACQUIRE_CMD);
		HomePage.release();
		
		Log.i("-----onDestroy", "------");
	}
	
    /**
     * Every branch runs inside one try, so a failure such as a missing target activity is only
     * printed and the home screen stays up.
     */
    public void onClick(View v) {
        try {
        	// The weather and time views have no layout id, so they are matched by reference
        	// before the id switch.
        	if((mTimeView == v)||(mWeatherView == v)){
        		Log.d(TAG,"Click time to display setting");
        		openOptionsMenu();
        	}else
            switch (v.getId()) {
                case R.id.mPhotoMail:
            	{
           	  		Log.d(TAG,"Start photo mail activity");
            		// Opening photo mail clears the new-mail icon; the NEWCOMING preference is not
            		// written here.
            		if(bNewComing)
            		{
            			setNewPhotoMailBtn(!bNewComing);
            		}
            		
            		Intent i = new Intent(Intent.ACTION_MAIN);
            		// The gallery gets "path" to show only the mail folder; the album launch below
            		// passes the same folder as "ignore".
            		i.putExtra("path", MAIL_SAVE_FOLDER);    
            	  	ComponentName className = new ComponentName("com.gartalin.peacock.photo.gallery",
        	              "com.gartalin.peacock.photo.gallery.MainGallery");
            	  	i.addCategory(Intent.CATEGORY_LAUNCHER);
        	  		i.setComponent(className);
        	  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        	  		// Launched from the application context, which is why FLAG_ACTIVITY_NEW_TASK
        	  		// is set on each of these intents.
        	  		getApplication().startActivity(i);   		
            		break;
            	}
                case R.id.mMusic:
                {
           	  		Log.d(TAG,"Start music activity");
        
            		Intent i = new Intent(Intent.ACTION_MAIN);
           	  		ComponentName className = new ComponentName("com.gartalin.peacock.music",
           	              "com.gartalin.peacock.music.MainGallery");
            	  	i.addCategory(Intent.CATEGORY_LAUNCHER);
        	  		i.setComponent(className);
        	  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);            	  		
        	  		getApplication().startActivity(i);
        	  		
            		break;
            	}	
                case R.id.mPhotoAlbum:
                {
           	  		Log.d(TAG,"Start photo album activity");
            		Intent i = new Intent(Intent.ACTION_MAIN);
            	  	ComponentName className = new ComponentName("com.gartalin.peacock.photo.gallery",
            			              "com.gartalin.peacock.photo.gallery.MainGallery");
                    i.putExtra("ignore", MAIL_SAVE_FOLDER);            		  	
             	  	i.addCategory(Intent.CATEGORY_LAUNCHER);
        	  		i.setComponent(className);
        	  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        	  		getApplication().startActivity(i);
            		break;
            	}    
                case R.id.mLight:
                {
                	WindowManager.LayoutParams lp = getWindow().getAttributes();

                	// Steps through 0,1,2,3,4 and wraps back to 0, e.g. from 1.0 back down to 0.2.
                	mBklIndex ++;
					if (mBklIndex > BKL_VALUE_ARRAY.length - 1)
						mBklIndex = 0;
					// Sets only this window's brightness override, not the system brightness
					// setting.
					lp.screenBrightness = BKL_VALUE_ARRAY[mBklIndex];

					mLight.setImageResource(BKL_BTN_IMAGE_ARRAY[mBklIndex]);
                	Log.d(TAG,"After adjust backlight " + lp.screenBrightness);	
                	// The changed attributes take effect only once written back to the window.
                	this.getWindow().setAttributes(lp);
                	
                	break;
            	}
                case R.id.mAlarm:	//跳到闹钟应用
                {
                	Log.d(TAG,"Start alarm activity");
            		Intent i = new Intent(Intent.ACTION_MAIN);
            	  	ComponentName className = new ComponentName("com.android.alarmclock",
        	              "com.android.alarmclock.AlarmClock");        	  		
            	  	i.addCategory(Intent.CATEGORY_LAUNCHER);
        	  		i.setComponent(className);
        	  		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        	  		getApplication().startActivity(i);  
            		break;
            	}
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }    		
	}
    
    ///////////////////////
    //  Option Menu      //
    /////////////////////
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Refresh broadcasts REFRESH_WEATHER, which this activity's own receiver handles by toasting
     * and re-sending the city to the weather view.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                Intent intent = new Intent(REFRESH_WEATHER);
                sendBroadcast(intent);
                break;
            }
            
            case R.id.menu_setup:
                // The settings screen receives the current city and background number so it can
                // show and change them.
                Setting.actionSetting(this, mCity, mBgImg);
                break;
            
            case R.id.menu_about:
                aboutDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Fills the about text with the app name and package version, shows it in a custom layout, and
     * the OK button just closes the dialog.
     */
    private void aboutDialog() {
    	String message = String.format(getString(R.string.about_content),
    			getString(R.string.app_name), Util.getPackageVersion(this));
        
        View aboutView =
            LayoutInflater.from(this).inflate(R.layout.about_alert,
                    null);
        TextView messageText = (TextView)aboutView.findViewById(R.id.message);
        messageText.setText(message);

        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setView(aboutView)
                .setPositiveButton(R.string.ok,
                	new DialogInterface.OnClickListener() {
                    	@Override
                    	public void onClick(DialogInterface dialog, int which) {
                    	}
                }).show();
    }
    
    
    /**
     * Message code used for delayed wake-lock requests; onStart, onResume, onPause and onDestroy
     * all remove it by this value.
     */
    private final int ACQUIRE_CMD = 1000;	//消息常量

    /**
     * Handles the delayed acquire message on the main thread; it creates the lock only when none
     * is held.
     */
    private Handler mHandler = new Handler() {
        @Override
            public void handleMessage(Message msg) {
            switch (msg.what) {

               case ACQUIRE_CMD: {

            if(sScreenWakeLock == null)
            {
                    acquireScreenWakeLock(HomePage.this);

            }
            break;

                }
            }
        }
    };

}
