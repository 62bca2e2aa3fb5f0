/*
 * Lets the user pick a wallpaper from a horizontal strip of thumbnails listed in a string array
 * resource, then applies the full image as the system wallpaper. onCreate sizes the strip, shows a
 * blocking progress dialog and builds the adapter. The adapter's constructor starts one decoding
 * thread per wallpaper, each writing into a shared synchronized cache, and when the last thread
 * finishes, mLoaderHandler dismisses the dialog. Selecting or tapping a thumbnail fetches or
 * decodes the full bitmap on a new thread and posts it to mHandler, which crossfades it into the
 * preview flipper. The button applies the item at currentPosition and finishes with RESULT_OK.
 */
package com.miterix.launcher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WallpaperChooser extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	
	private ViewFlipper mFlipper;
	private WallpaperManager mWallpaperManager;
	private Button mButton;
	private ProgressDialog progressDialog;
	
	private AlphaAnimation alpha_in, alpha_out;
	private Gallery mContainer;
	private ImageView mPreview1, mPreview2, mPreviewCurrent;
	private ImageAdapter mAdapter;
	private int imageSize;
	/**
	 * imagesNum is shared by every instance of this activity and set in onCreate; each instance
	 * counts its own finished preload threads.
	 */
	private static int imagesNum = 0;
	/**
	 * Incremented from worker threads, hence atomic; the thread whose increment reaches imagesNum
	 * triggers the dialog dismissal.
	 */
	private final AtomicInteger imagesLoaded = new AtomicInteger();
	/**
	 * Gallery position whose preview was last requested; -1 until the first selection, and while
	 * it is -1 the set-wallpaper button does nothing.
	 */
	private int currentPosition = -1;
	
	private Resources res;
	
	/**
	 * Full-size bitmaps keyed by drawable resource id, written by both preload and preview
	 * threads.
	 */
	private Map<Integer, Bitmap> imageCache;
	
	/**
	 * Runs on the looper of the thread that created the activity and alternates each incoming
	 * bitmap between the two preview views, so the flipper always animates from the shown child to
	 * the other one; the first bitmap goes to preview1 and child 0.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if(mPreviewCurrent == null) {
        		mPreview1.setImageBitmap((Bitmap) msg.obj);
        		mPreviewCurrent = mPreview1;
        		mFlipper.setDisplayedChild(0);
        	}
        	else if(mPreviewCurrent == mPreview2) {
        		mPreview1.setImageBitmap((Bitmap) msg.obj);
        		mPreviewCurrent = mPreview1;
        		mFlipper.setDisplayedChild(0);
        	}
        	else {
        		mPreview2.setImageBitmap((Bitmap) msg.obj);
        		mPreviewCurrent = mPreview2;
        		mFlipper.setDisplayedChild(1);
        	}
        	System.gc();
        }
    };
    
    /**
     * Only the preload thread that completes the count posts here, so the dialog is dismissed on
     * the handler's thread rather than the worker thread.
     */
    private Handler mLoaderHandler = new Handler() {
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
        }
    };
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.wallpaper_chooser);

		DisplayMetrics dm;
		res = getResources();
		dm = res.getDisplayMetrics();
		
		// One third of the screen width, e.g. 160 pixels on a 480-pixel-wide screen, so three
		// square thumbnails span the strip.
		imageSize = dm.widthPixels / 3;
		
		// Must be set before the adapter is built at the end of onCreate, because its constructor
		// starts the threads that compare their count with this value.
		imagesNum = res.getStringArray(R.array.wallpapers).length;
		
		mContainer = (Gallery)findViewById(R.id.container);
		mPreview1 = (ImageView) findViewById(R.id.preview1);
		mPreview2 = (ImageView) findViewById(R.id.preview2);
		mFlipper = (ViewFlipper) findViewById(R.id.flipper);
		mButton = (Button) findViewById(R.id.setwallpaper);
		mButton.setOnClickListener(this);
		
		mWallpaperManager = WallpaperManager.getInstance(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(null);
		progressDialog.setMessage("Loading images...");
		// The dialog cannot be cancelled, so the screen stays blocked until mLoaderHandler
		// dismisses it after the preloads.
		progressDialog.show();
				
		// The strip is one row tall, its height equal to the thumbnail size.
		FrameLayout.LayoutParams ll = (FrameLayout.LayoutParams)mContainer.getLayoutParams();
		ll.height = imageSize;
		mContainer.setLayoutParams(ll);
		mContainer.setFadingEdgeLength(0);
		mContainer.setSpacing(0);
		// Selection callbacks are suppressed while flinging, so previews are requested only where
		// the gallery comes to rest.
		mContainer.setCallbackDuringFling(false);
	
		mContainer.setOnItemSelectedListener(this);
		mContainer.setOnItemClickListener(this);
		
		// 150 ms fades used by the flipper to crossfade between the two previews.
		alpha_in = new AlphaAnimation(0, 1);
        alpha_in.setRepeatCount(0);
        alpha_in.setDuration(150);
        
        alpha_out = new AlphaAnimation(1, 0);
        alpha_out.setRepeatCount(0);
        alpha_out.setDuration(150);
    
        mFlipper.setInAnimation(alpha_in);
		mFlipper.setOutAnimation(alpha_out);
		
		mFlipper.setClickable(false);
		mFlipper.setAutoStart(false);
		mFlipper.setDisplayedChild(0);

		// Created before the adapter, whose constructor already starts threads that use it.
		imageCache = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
		
		mAdapter = new ImageAdapter(this, 0, null);
		mContainer.setAdapter(mAdapter);
	}
	
	/**
	 * Builds its own list from R.array.wallpapers: for an entry named x, the thumbnail is drawable
	 * x_small and the full image is drawable x, both looked up by name in the array's package.
	 * getCount, getItem and getView read that list, not the one passed to the superclass.
	 */
	private class ImageAdapter extends ArrayAdapter<WallpaperItem> {
	    private Context mContext;
	    private ArrayList<WallpaperItem> mWallpapers;

	    public ImageAdapter(Context c, int textViewResourceId, ArrayList<WallpaperItem> objects) {
	       super(c, textViewResourceId, objects);
	       mContext = c;
	       String packageName;
	       Resources r;
	       mWallpapers = new ArrayList<WallpaperItem>();
	       r = getResources();
	       packageName = r.getResourcePackageName(R.array.wallpapers);
	       String[] data = r.getStringArray(R.array.wallpapers);
	       for(String wp : data) {
	    	   
	    	   // getIdentifier yields 0 when no drawable has that name.
	    	   int thumb = r.getIdentifier(wp+"_small", "drawable", packageName);
	    	   int org = r.getIdentifier(wp, "drawable", packageName);
	    	   
	    	   WallpaperItem item = new WallpaperItem();
	    	   item.resourceIdThumbnail = thumb;
	    	   item.resourceIdOriginal = org;
	    	   item.name = wp;
	    	   // Starts a background decode of the full image for each entry as the list is built.
	    	   preloadImage(org);
	    	   mWallpapers.add(item);
	       }
	    }

	    @Override
		public int getCount() {
			return mWallpapers.size();
		}

		@Override
		public WallpaperItem getItem(int position) {
			return mWallpapers.get(position);
		}
	    
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			WallpaperItem item = mWallpapers.get(position);
	        // A fresh square, center-cropped view per call; the tag carries the item so the
	        // listeners can recover it from the view they receive.
	        ImageView imageView = new ImageView(mContext);
	        Gallery.LayoutParams ll = new Gallery.LayoutParams(imageSize, imageSize);
	        imageView.setLayoutParams(ll);
	        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	        imageView.setImageResource(item.resourceIdThumbnail);
	        imageView.setTag(item);
	        return imageView;
	    }
	}
	
	/**
	 * One new thread per call. The cache check skips decoding when a preview thread stored the
	 * bitmap first, but the thread still counts toward imagesLoaded, so the dialog still closes.
	 */
	private void preloadImage(final int resId) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if(imageCache.get(resId) == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = true;
					options.inPurgeable = true;
					Bitmap bm = BitmapFactory.decodeResource(res, resId, options);
		    		imageCache.put(resId, bm);
		    		System.gc();
				}
				// the loading dialog goes away once the last preload thread is done
				if(imagesLoaded.incrementAndGet() == imagesNum)
					mLoaderHandler.sendEmptyMessage(0);
			}
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Takes the full bitmap from the cache, or decodes and caches it on this worker thread if
	 * absent, then hands it to mHandler as message 1 so the views change on the handler's thread.
	 * A preview requested before its preload finishes decodes the image itself.
	 */
	private void showPreview(final WallpaperItem item) {
		Runnable r = new Runnable() {
			public void run() {
				Bitmap cacheBitmap = imageCache.get(item.resourceIdOriginal);
	    		if(cacheBitmap == null) {
		    		BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = true;
					options.inPurgeable = true;
					Bitmap bm = BitmapFactory.decodeResource(res, item.resourceIdOriginal, options);
		    		imageCache.put(item.resourceIdOriginal, bm);
		    		Message m = mHandler.obtainMessage(1, bm);
		    		mHandler.sendMessage(m);
	    		}
	    		else {
	    			Message m = mHandler.obtainMessage(1, cacheBitmap);
	        		mHandler.sendMessage(m);
	    		}
			}
		};
		Thread t = new Thread(r);
		t.start();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The position check means a tap that both selects and clicks the same item starts only
		// one preview.
		if(currentPosition != position) {
			currentPosition = position;
			WallpaperItem item = (WallpaperItem)view.getTag();
			showPreview(item);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Mirrors onItemSelected, so tapping an item that is not yet selected also previews it.
		if(currentPosition != position) {
			currentPosition = position;
			WallpaperItem item = (WallpaperItem)view.getTag();
			showPreview(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Nothing has been selected yet.
		if(currentPosition == -1) {
			return;
		}
		WallpaperItem item = mAdapter.getItem(currentPosition);
		try {
			// Applies the full drawable, not the thumbnail; if setResource throws IOException, the
			// activity stays open with no result set.
			mWallpaperManager.setResource(item.resourceIdOriginal);
			setResult(RESULT_OK);
			finish();
		} catch (IOException e) {
		}
	}

}
