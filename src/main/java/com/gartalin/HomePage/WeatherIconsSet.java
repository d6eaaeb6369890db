/*
 * Icon picker screen that shows 19 weather icons in a gallery, loaded from files numbered 1 to 19
 * with a day or night suffix. Picking an item shows its cached 60x60 thumbnail at once, then
 * decodes the full-size file after a one-second pause. The Set button broadcasts the chosen icon's
 * 1-based number and closes the screen. The suffix and the thumbnail cache are static, so they are
 * shared with later instances.
 */
package com.gartalin.HomePage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.HashMap;

public class WeatherIconsSet extends Activity implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "WeatherIconSet";
    /**
     * Gallery positions 0 to 18 map to file numbers 1 to 19.
     */
    private static final int ICONS_SUM = 19;

    /**
     * File paths are this directory plus (position + 1) plus SUFFIX; for example, position 4 by
     * day gives ".../yahooicons/5d.png".
     */
    public static final String ICONS_PATH = "/system/wmtapp/HomePage/yahooicons/";

    /**
     * Static and rewritten by every constructor, so the adapter and the handler use whichever
     * suffix was set last.
     */
    public static String SUFFIX = "d.png";

    private Gallery mGallery;
    private ImageView mImageView;
    private Button mBtnSet;
    /**
     * Message code for the delayed full-size load.
     */
    private final int ITEM_CHANGE = 100;
    /**
     * Static and keyed only by position, so thumbnails persist across activity instances for the
     * life of the process; a change of suffix clears them.
     */
    private static HashMap<Integer, Bitmap> mDayBmpMap = new HashMap<Integer, Bitmap>();

    public WeatherIconsSet() {
        // Day icons between 6:00 and 18:59, night icons otherwise
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The old suffix is saved first so that the cache is cleared only when the suffix actually
        // changes; for example, at hour 18 it is "d.png" and at hour 19 it is "n.png".
        String suffix = SUFFIX;
        if (hour >= 6 && hour <= 18) {
            SUFFIX = "d.png";
        } else
            SUFFIX = "n.png";
        // The thumbnails of the other suffix are not reused
        if (!SUFFIX.equals(suffix))
            mDayBmpMap.clear();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_icons);
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(new ImageAdapter(this));
        mGallery.setOnItemSelectedListener(this);
        // Selection callbacks are held back during a fling and fire once it stops.
        mGallery.setCallbackDuringFling(false);
        mImageView = (ImageView) findViewById(R.id.icon);
        mImageView.setOnClickListener(this);
        mBtnSet = (Button) findViewById(R.id.set);
        mBtnSet.setOnClickListener(this);
    }

    public void onItemSelected(AdapterView parent, View view, int position,
            long id) {
        switch (parent.getId()) {
            case R.id.gallery:
                ImageView viewItem = (ImageView) view;
                if (viewItem != null) {
                    mImageView.setImageDrawable(viewItem.getDrawable());
                }
                // Load the full-size icon once the selection has settled
                mHandler.removeMessages(ITEM_CHANGE);
                // Removing pending messages first restarts the 1000 ms delay on every selection
                // change, so during quick scrolling only the last selection gets its full-size
                // decode.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(ITEM_CHANGE),
                        1000);
                break;
        }
    }

    public void onNothingSelected(AdapterView<?> arg0) {
    }

    public void onClick(View v) {
        if (v.getId() == R.id.set) {
            // The broadcast number is 1-based to match the file numbering; for example, gallery
            // position 0 is sent as 1. The action and the extra key are both HomePage.ICONSINDEX.
            int position = mGallery.getSelectedItemPosition() + 1;
            Intent i = new Intent(HomePage.ICONSINDEX);
            i.putExtra(HomePage.ICONSINDEX, position);
            getApplication().sendBroadcast(i);

            finish();
        }
    }

    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    }

    /**
     * Both the item and the id are just the position; the bitmap is looked up by position in
     * getView.
     */
    private class ImageAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        ImageAdapter(WeatherIconsSet context) {
            mLayoutInflater = context.getLayoutInflater();
        }

        public int getCount() {
            return ICONS_SUM;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image;

            // Reuses the recycled view when the gallery supplies one, and inflates only otherwise.
            if (convertView == null) {
                image = (ImageView) mLayoutInflater.inflate(
                        R.layout.icons_item, parent, false);
            } else {
                image = (ImageView) convertView;
            }
            // The cache is checked first; only a miss decodes the file and scales it to 60x60. A
            // file that fails to decode is not cached, so the decode is retried on every later
            // call.
            Bitmap bmp = mDayBmpMap.get(position);
            if (bmp == null) {
                Bitmap b = BitmapFactory.decodeFile(ICONS_PATH
                        + (position + 1) + SUFFIX);
                if (b != null) {
                    bmp = Bitmap
                            .createScaledBitmap(b, 60, 60, true);
                    mDayBmpMap.put(position, bmp);
                }
            }

            image.setImageBitmap(bmp);

            return image;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs on that thread and may touch views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case ITEM_CHANGE:
                    // Reads the selection when the message fires, not when it was posted. The
                    // full-size bitmap is neither scaled nor cached.
                    int position = mGallery.getSelectedItemPosition();
                    Bitmap b = BitmapFactory
                            .decodeFile(ICONS_PATH + (position + 1) + SUFFIX);
                    mImageView.setImageBitmap(b);
                    break;
                default:
                    break;
            }
        };
    };

}
