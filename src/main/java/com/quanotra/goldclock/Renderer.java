/*
 * Draws one live-wallpaper frame: a background bitmap chosen by a preference index, an optional
 * overlay that fades in and is erased where the user drags a finger, and an optional clock panel
 * showing the time, date and an AM/PM glyph. onSharedPreferenceChanged copies preference values
 * into mostly static fields and raises image_load and scaling. The next onDraw then decodes
 * bitmaps and fonts, scales them to the screen, and clears both flags. onTouch builds a Path that
 * onDraw strokes onto overlayCanvas with a transparent SRC paint, which clears those overlay
 * pixels. Because most state is static, every Renderer instance shares it. Destroy recycles the
 * bitmaps and unregisters the sensor listener.
 */
package com.quanotra.goldclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Receives preference changes, which schedule a resource reload, and accelerometer readings, which
 * are stored in ax and ay; drawing happens when the owner calls onDraw.
 */
public class Renderer implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

	public static final String SHARED_PREFS_NAME = "wallpaperpreference";
	/**
	 * After construction this points to options or options2, depending on isTablet and
	 * orientation; background_load decodes with options itself.
	 */
	private static BitmapFactory.Options option;
	private static BitmapFactory.Options options;
	private static BitmapFactory.Options options2;

	/**
	 * The last touch position, with L_x shifted left by TranslatePixel into background
	 * coordinates; tx and ty keep the raw values.
	 */
	private static int L_x;
	private static int L_y;
	private static int tx;
	private static int ty;

	/**
	 * The decoded background, replaced by background_load and stretched to screen size by loadBack
	 * or loadBackground; onTouch ignores events while it is null.
	 */
	private static Bitmap back=null;


	private static Camera camera = new Camera();
	private static Paint overlayPaint = new Paint();
	private static Matrix matrix = new Matrix();

	private static Random mRandom = new Random();

	private static SharedPreferences mPrefs = null;

	private static final byte[] FALLING_LEAF__MUTEX=new byte[0];
	private static int mSnowSpeed = 3;

	private static boolean DustOnOffPref;

	/**
	 * Fog index 0 to 3 used by dust_top_load; any other value leaves overlay_rainy null.
	 */
	private static int mDust;

	/**
	 * Set by the constructor, init and every preference change; onDraw decodes resources while it
	 * is true and then clears it. scaling works the same way for the resize step that follows.
	 */
	private static boolean image_load;
	private static boolean scaling;

	private static boolean ClockOnOffPref;
	private static int mBackground;

	/**
	 * Horizontal offset applied to the background when drawn and subtracted from touch x; onDraw
	 * resets it to 0 in landscape.
	 */
	private static float TranslatePixel = 0.0f;

	/**
	 * Bound to overlay_rainy, so it is rebuilt whenever that bitmap is replaced; a Canvas keeps
	 * drawing into the bitmap it was created with.
	 */
	static Canvas overlayCanvas;

	public static Context mContext=null;

	static Paint pTouch;

	/**
	 * Accelerometer x and y, written by onSensorChanged.
	 */
	private static double ax=0,ay=0;

	private static SensorManager sensorManager;

	/**
	 * recycleBitmaps recycles every value here and then empties the map.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Bitmap> _bitmapCache = new HashMap<Integer, Bitmap>();


	/**
	 * A mutable ARGB_8888 copy, so overlayCanvas can draw into it and erased pixels can hold zero
	 * alpha.
	 */
	public static Bitmap overlay_rainy=null;
	/**
	 * While true, onDraw draws the overlay with an alpha that main_top_alphaCount raises by 2 per
	 * frame. It reaches 255 on the 128th frame (2×128 = 256, clamped to 255).
	 */
	static boolean main_top_alpha=false;

	private static int main_top_alphaCount=0;


	/**
	 * The current touch stroke; each frame it is drawn onto overlayCanvas with the eraser paint.
	 */
	private static Path path=new Path();


	private static List<BalloonEffect> balloon_fall=new ArrayList<BalloonEffect>();
	private static final byte[] BALLOON__MUTEX = { };

	/**
	 * The constructor and init assign one array to both fields, so a write through either field is
	 * seen through the other.
	 */
	private static float[] mLastMovePointBalloon;
	private static float[] mLastMovePoint;


	/**
	 * The clock panel bitmap; crystalX and crystalY place it, centred horizontally and a quarter
	 * of its own height from the top.
	 */
	private static Bitmap crystal=null;
	private static float crystalX;
	private static float crystalY;

	private static final Paint paintTime= new Paint();
	/**
	 * Alpha for the AM/PM glyph, switched between 0 and timetextopacity as blinkFrame passes 0 and
	 * 40.
	 */
	private static int timealpha;

	static int H;
	/**
	 * Font index 0 to 5 for fontFile_load; other values leave ttf null, so the default typeface is
	 * used.
	 */
	static int mFont;
	private static Rect bounds=new Rect();
	/**
	 * Alpha from 0 to 255 for all clock text, taken from TimeTextOpacityPref (default 190).
	 */
	static int timetextopacity=190;

	/**
	 * The default 0xFFFFFF has a zero alpha byte, but drawTime always calls setAlpha after
	 * setColor, so visibility comes from timetextopacity.
	 */
	public static int TimeText_COLOR=0xFFFFFF;
	public static int TimeStroke_COLOR=0;


	/**
	 * Cleared in recycleBitmaps under SNOW__MUTEX.
	 */
	private static List<SnowFall> snow_fall=new ArrayList<SnowFall>();
	private static final byte[] SNOW__MUTEX = { };
	private static int mWindSpeed = 1;

	/**
	 * A blur radius of 15 softens the eraser edge. SRC mode makes the paint replace overlay pixels
	 * instead of blending with them, so an alpha-0 stroke leaves transparent pixels.
	 */
	BlurMaskFilter blurMaskFilter =new BlurMaskFilter(15,BlurMaskFilter.Blur.NORMAL);
	PorterDuffXfermode porterDuff =new PorterDuffXfermode(PorterDuff.Mode.SRC);
	boolean isTransRot=true;

	int screenW, screenH;

	boolean isFlag=true;
	/**
	 * Outline width for clock text; 0 skips every outline pass. iconstrokewidth is the glyph
	 * outline width and drops to 0 while the glyph is hidden.
	 */
	float timestrokeWidth=1.0f;
	float iconstrokewidth=1.0f;


	/**
	 * ttf is the clock font chosen by mFont; ttfIcon supplies the AM/PM glyphs.
	 */
	Typeface ttf=null;
	Typeface ttfIcon=null;
	Typeface ttfMed=null;

	private Paint mTextPaintOutline=null;
	private Paint paintIcon=null;
	/**
	 * Frame counter for the AM/PM blink, running from 0 to 50.
	 */
	int blinkFrame=0;
	protected Date lastRedraw=null;
	/**
	 * Two-digit strings rebuilt by drawTime on every frame.
	 */
	String minute=null;
	String hour=null;
	String day=null;

	static int bgrwidth;

	static int W;

	/**
	 * Records the surface size and builds two RGB_565 decode options, with options2 also set to
	 * decode at half width and height. It then registers as a preference listener and runs the
	 * change handler once, so every field is filled before the first onDraw.
	 */
	@SuppressLint("NewApi")
	public Renderer(Context mContext,int width,int height, boolean previewWal) {
		this.mContext = mContext;
		screenW=width;
		screenH=height;
		W = screenW;
		H = screenH;
		options=new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
		options.inPurgeable = true;

		options2=new BitmapFactory.Options();
		options2.inPreferredConfig = Bitmap.Config.RGB_565;
		options2.inDither = true;
		options2.inPurgeable = true;
		options2.inSampleSize=2;
		option = new BitmapFactory.Options();

		image_load = true;
		scaling = true;
		pTouch=new Paint();
		// Off-screen start coordinates, so a frame drawn before any touch has a defined point.
		mLastMovePointBalloon = mLastMovePoint = new float[] {-5, -5};
		if (isTablet(this.mContext)){
			if(screenW>screenH)
				option=options2;
			else
				option=options;
		}
		else {
			// On phones, options itself is set to subsample. A 1080×1920 resource then decodes to
			// 540×960 before onDraw stretches it to the screen.
			options.inSampleSize = 2;
			option=options;
		}


		mPrefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		mPrefs.registerOnSharedPreferenceChangeListener(this);
		// A null key is fine because the handler ignores the key and rereads every preference.
		onSharedPreferenceChanged(mPrefs, null);
	}

	/**
	 * Reads the default display's metrics and copies the size into the static W and H, which
	 * onVisible uses because it has no instance.
	 */
	void getScreenWidthHeight()
	{
		DisplayMetrics outMetrics = new DisplayMetrics (); 
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		display.getMetrics(outMetrics);


		screenW=outMetrics.widthPixels;
		screenH=outMetrics.heightPixels;
		W = screenW;
		H = screenH;
	}

	/**
	 * Refreshes the screen size and flags a full reload and rescale for the next onDraw.
	 */
	public void init(){
		getScreenWidthHeight();

		image_load = true;
		scaling = true;
		pTouch=new Paint();
		mLastMovePointBalloon = mLastMovePoint = new float[] {-5, -5};
	}	

	/**
	 * Returns true for the large and xlarge screen-layout buckets; before API 9 only large can
	 * match.
	 */
	@SuppressLint("InlinedApi")
	public boolean isTablet(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// SCREENLAYOUT_SIZE_XLARGE is a size class that exists only from API 9, hence the
			// version check.
			boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
			return (xlarge || large);
		} else {
			return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		}
	}

	/**
	 * Feeds each event to the gesture detector and then records the stroke only when the overlay
	 * is enabled. Nothing happens until a background has been loaded.
	 */
	public void onTouch(MotionEvent event) {
		if(back==null)
			return;
		mGestureDetector.onTouchEvent(event);
		L_x = (int) event.getX();
		L_y = (int) event.getY();
		tx=L_x;
		ty=L_y;
		// tx and ty capture the raw position before L_x is moved into background coordinates.
		L_x=(int) (L_x-TranslatePixel);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(DustOnOffPref)
					path.moveTo(L_x, L_y);	
				break;
			// Resetting the path stops it from being redrawn, but pixels already cleared stay
			// cleared in overlay_rainy until onVisible reloads it.
			case MotionEvent.ACTION_UP:

				if(DustOnOffPref)
					path.reset();

				break;
			case MotionEvent.ACTION_MOVE:
				if(DustOnOffPref)
					path.lineTo(event.getX(), event.getY());
				break;
		}
	}

	/**
	 * Restores the overlay when the wallpaper becomes visible. It decodes a fresh copy, which
	 * undoes earlier erasing, scales it to W by H, rebinds the canvas, restarts the fade from 0,
	 * and creates a new path and eraser paint. pTouch must be non-null on entry.
	 */
	public static void onVisible() {
		if(DustOnOffPref){
			dust_top_load();
			// Depends on dust_top_load having produced a bitmap, so mDust must be 0 to 3 and the
			// decode must succeed.
			overlay_rainy = Bitmap.createScaledBitmap(overlay_rainy, W, H, false);

			if(overlayCanvas!=null){
				overlayCanvas=null;
			}
			overlayCanvas=new Canvas(overlay_rainy);
			main_top_alphaCount=0;
			main_top_alpha=true;

			path=null;
			path=new Path();
			pTouch.reset();
			pTouch=null;
			pTouch=new Paint();
		} 
	}

	/**
	 * Recycles any previous overlay before decoding the one picked by mDust. copy with ARGB_8888
	 * and true yields a mutable bitmap with an alpha channel; decode errors are logged and leave
	 * overlay_rainy null.
	 */
	private static void dust_top_load() {
		if (overlay_rainy != null){
			overlay_rainy.recycle();
			overlay_rainy = null;
		}
		switch(mDust){
		case 0:
			try {
				overlay_rainy = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fog1).copy(Bitmap.Config.ARGB_8888, true);

			} 
			catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 1:
			try {
				overlay_rainy = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fog2).copy(Bitmap.Config.ARGB_8888, true);

			} 
			catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 2:
			try {
				overlay_rainy = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fog3).copy(Bitmap.Config.ARGB_8888, true);

			} 
			catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 3:
			try {
				overlay_rainy = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fog4).copy(Bitmap.Config.ARGB_8888, true);

			} 
			catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		}
	}

	/**
	 * Runs in four stages whose order matters. Resources are reloaded if flagged and then rescaled
	 * if flagged, because scaling uses the bitmaps just decoded. The translated background is
	 * drawn next, then the overlay with its fade and erasing, and last the clock panel with text
	 * so it sits on top.
	 */
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas mCanvas) {
		mCanvas.save();

		if (image_load) {
			try{
				// Recycles the previous back and decodes the one selected by mBackground.
				background_load();

				// The old panel is always released, so turning the clock off frees it.
				if(crystal!=null){
					crystal.recycle();
					crystal=null;
				}


				// drawTime depends on paintIcon, mTextPaintOutline and ttfIcon, which are only
				// created here when the clock is enabled at load time.
				if(ClockOnOffPref){
					fontFile_load();
					crystal = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gl_panel_frame);
					paintTime.setStyle(Style.FILL_AND_STROKE);
					paintTime.setAntiAlias(true);
					paintTime.setTypeface(ttf);
					ttfIcon=Typeface.createFromAsset(mContext.getAssets(), "fonts/icons.ttf");
					ttfMed=Typeface.createFromAsset(mContext.getAssets(), "fonts/med.ttf");
					paintIcon= new Paint();
					paintIcon.setTypeface(ttfIcon);
					mTextPaintOutline = new Paint();
					mTextPaintOutline.setAntiAlias(true);
					mTextPaintOutline.setTypeface(ttf);
					mTextPaintOutline.setColor(Color.BLACK);
					mTextPaintOutline.setStyle(Style.STROKE);

				}

			} 
			catch(Exception e) { Log.e("Error", "Exception loading drawable");}
			catch (OutOfMemoryError e) {
				// Calling the handler raises image_load and scaling again, so the next frame
				// retries the whole load.
				onSharedPreferenceChanged(mPrefs, null);
				e.printStackTrace();
				// Skips this frame with the reload still flagged, so no half-loaded bitmap is drawn.
				mCanvas.restore();
				return;
			}

			// Reached after success or a logged plain exception, so a failed decode is not
			// retried.
			image_load = false;
		}

		// Landscape scales only the background and overlay and drops the horizontal offset.
		// Portrait also stretches the panel to full width and 0.243902 of the height: on 1080×1920
		// the panel becomes 1080×468, so crystalX = 540 − 540 = 0 and crystalY = 468/4 = 117.
		if(scaling){
			try {

				if (screenW > screenH) {
					TranslatePixel = 0.0f;
					loadBack();	

				} 
				else {
					loadBackground();
				}


				if (ClockOnOffPref) {
					// Integer division; in landscape the panel keeps its decoded size and is
					// centred here.
					crystalX = screenW / 2 - crystal.getWidth()/2;
					crystalY = crystal.getHeight() /4;
				}

				if(overlayCanvas!=null){
					overlayCanvas=null;
				}
				// Scaling replaced overlay_rainy, so a new canvas is needed to draw into the new
				// bitmap.
				if(DustOnOffPref)
					overlayCanvas=new  Canvas(overlay_rainy);

			} 

			catch (Exception e) {}
			// Cleared even when scaling threw, so a failed resize is not retried until the next
			// preference change or init.
			scaling= false;
		}

		// The translation sits inside save and restore, so only the background is shifted; the
		// overlay and clock use screen coordinates.
		mCanvas.translate(TranslatePixel, 0);

		mCanvas.drawBitmap(back, 0, 0, null);


		mCanvas.restore();
		
		if(DustOnOffPref){
			overlayPaint.reset();

			// onVisible is what sets main_top_alpha, so the overlay appears only after that call.
			if(main_top_alpha==true){
				main_top_alphaCount=main_top_alphaCount+2;
				if(main_top_alphaCount>=255)
					main_top_alphaCount=255;
				overlayPaint.setAlpha(main_top_alphaCount);
				System.out.println("DUST:::::::::::::::::::::::::::::::::::::"+overlay_rainy);
				// The overlay is drawn before this frame's stroke is erased, so new erasing shows
				// on the following frame.
				mCanvas.drawBitmap(overlay_rainy,0, 0,overlayPaint);
				overlayCanvas.save();
				pTouch.reset();
				pTouch.setAntiAlias(true);
				// Stroke width is 10% of the shorter side, for example 108 px on a 1080-wide
				// portrait screen.
				if(screenW<screenH)
					pTouch.setStrokeWidth(screenW*0.1f);
				else
					pTouch.setStrokeWidth(screenH*0.1f);
				pTouch.setXfermode(porterDuff);
				// Alpha 0 combined with SRC writes fully transparent pixels along the path,
				// clearing the overlay there.
				pTouch.setAlpha(0);
				pTouch.setStyle(Style.STROKE);
				pTouch.setStrokeJoin(Join.ROUND);
				pTouch.setMaskFilter(blurMaskFilter);
				overlayCanvas.drawPath(path, pTouch);
				overlayCanvas.restore();
			}
		} 

		if(ClockOnOffPref) {

			mCanvas.drawBitmap(crystal, crystalX, crystalY, null);
			drawTime(mCanvas);
		}
	}


	/**
	 * Builds zero-padded time and date strings and draws them at fractions of the panel's size.
	 * Each string is drawn twice, first as an outline with mTextPaintOutline when timestrokeWidth
	 * is above 0 and then filled with paintTime on top. It needs the paints and panel that onDraw
	 * creates when the clock is enabled.
	 */
	@SuppressLint("DefaultLocale")
	private void drawTime(Canvas mCanvas) {
		Calendar time = Calendar.getInstance();
		int hourVar = time.get(Calendar.HOUR_OF_DAY);
		// Pads single digits, so hour 7 becomes "07"; minutes and day of month are padded the same
		// way.
		switch(hourVar){

		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			hour="0"+String.valueOf(hourVar);
			break;
		default:
			hour=String.valueOf(hourVar);
			break; 

		}

		int minuteVar = time.get(Calendar.MINUTE);
		switch(minuteVar){
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			minute="0"+String.valueOf(minuteVar);
			break;
		default:
			minute=String.valueOf(minuteVar);
			break; 

		}

		int dayVar = time.get(Calendar.DAY_OF_MONTH);
		switch(dayVar){

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			day="0"+String.valueOf(dayVar);
			break;
		default:
			day=String.valueOf(dayVar);
			break;
		}


		String yearVar = String.valueOf(time.get(Calendar.YEAR));

		// The month abbreviation uses the default locale and is upper-cased, while the weekday is
		// forced to US English.
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
		String month_name = monthFormat.format(time.getTime()).toUpperCase();
		SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE",Locale.US);
		String weekDay = dayFormat.format(time.getTime());
		// AM/PM icon fades in after 40 frames of each 51-frame cycle
		switch(blinkFrame){

		// The alpha and outline width set at frames 0 and 40 persist through the frames in
		// between.
		case 0:
			timealpha=0;
			iconstrokewidth=0.0f;
			break;
		case 40:
			timealpha=timetextopacity;
			iconstrokewidth=timestrokeWidth;
			break;
		}

		// The old value of blinkFrame is compared, so it runs 0 to 50 and a cycle is 51 frames:
		// the icon is hidden for frames 0 to 39 and shown for 40 to 50.
		if(blinkFrame++>=50){
			blinkFrame=0;
		}


		// setColor replaces the alpha byte, so setAlpha must follow it.
		paintTime.setColor(TimeText_COLOR);
		paintTime.setAlpha(timetextopacity);
		// Integer division: on a 1920-high screen the size is 192 px.
		paintTime.setTextSize(screenH/10);
		paintTime.getTextBounds(hour, 0, hour.length(),bounds);
		mTextPaintOutline.setStrokeWidth(timestrokeWidth);
		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/10);
			// Centres the hour in the panel's left quarter, at crystalX + width/4 − text width/2,
			// with the baseline at 39% of the panel height.
			mCanvas.drawText(hour, crystalX+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,mTextPaintOutline);

		}
		mCanvas.drawText(hour, crystalX+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,paintTime);

		// Each half of the day draws its own glyph from the icon font.
		if(time.get(Calendar.AM_PM)==Calendar.PM){
			paintIcon.setColor(TimeText_COLOR);
			paintIcon.setAlpha(timealpha);
			paintIcon.setTextSize(screenH/10);
			paintIcon.getTextBounds("4", 0, "4".length(),bounds);
			// The outline paint temporarily uses the icon font for the glyph and is switched back
			// to ttf after the AM/PM branch.
			mTextPaintOutline.setTypeface(ttfIcon);
			// The glyph outline needs both widths above 0, so it also disappears while the glyph
			// is hidden.
			if(timestrokeWidth>0.0f && iconstrokewidth>0.0f){
				mTextPaintOutline.setColor(TimeStroke_COLOR);
				mTextPaintOutline.setStrokeWidth(iconstrokewidth);
				mTextPaintOutline.setTextSize(screenH/10);
				// The glyph is centred on the screen's midline, between the hour and the minute.
				mCanvas.drawText("4",screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,mTextPaintOutline);
			}
			mCanvas.drawText("4",screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,paintIcon);
		}
		else{
			paintIcon.setColor(TimeText_COLOR);
			paintIcon.setAlpha(timealpha);
			paintIcon.setTextSize(screenH/10);
			paintIcon.getTextBounds("5", 0, "5".length(),bounds);
			mTextPaintOutline.setTypeface(ttfIcon);
			if(timestrokeWidth>0.0f && iconstrokewidth>0.0f){
				mTextPaintOutline.setColor(TimeStroke_COLOR);
				mTextPaintOutline.setStrokeWidth(iconstrokewidth);
				mTextPaintOutline.setTextSize(screenH/10);
				mCanvas.drawText("5",screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,mTextPaintOutline);
			}
			mCanvas.drawText("5",screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,paintIcon);
		}


		mTextPaintOutline.setTypeface(ttf);
		paintTime.setAlpha(timetextopacity);

		paintTime.setTextSize(screenH/10);
		paintTime.getTextBounds(minute, 0, minute.length(),bounds);
		mTextPaintOutline.setStrokeWidth(timestrokeWidth);

		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/10);
			// Centres the minute at screenW/2 + width/4, which matches the panel's right quarter
			// when the panel spans the full screen width, as in portrait.
			mCanvas.drawText(minute, screenW/2+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,mTextPaintOutline);
		}
		mCanvas.drawText(minute, screenW/2+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.39f,paintTime);

		paintTime.setColor(TimeText_COLOR);
		paintTime.setAlpha(timetextopacity);

		// The second row sits at 65% of the panel height: day at screenH/18 on the left, month at
		// screenH/25 in the centre and year at screenH/18 on the right.
		paintTime.setTextSize(screenH/18);

		paintTime.getTextBounds(day, 0, day.length(),bounds);
		mTextPaintOutline.setStrokeWidth(timestrokeWidth);
		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/18);

			mCanvas.drawText(day, crystalX+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,mTextPaintOutline);
		}
		mCanvas.drawText(day, crystalX+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,paintTime);

		paintTime.setTextSize(screenH/25);

		paintTime.getTextBounds(month_name,0, month_name.length(),bounds);
		// The month outline reuses the stroke width set for the day just above.
		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/25);
			mCanvas.drawText(month_name, screenW/2-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,mTextPaintOutline);
		}
		mCanvas.drawText(month_name, screenW/2-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,paintTime);

		paintTime.setTextSize(screenH/18);
		paintTime.getTextBounds(yearVar, 0, yearVar.length(),bounds);
		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/18);
			mCanvas.drawText(yearVar, screenW/2+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,mTextPaintOutline);
		}
		mCanvas.drawText(yearVar, screenW/2+crystal.getWidth()/4-bounds.width()/2, crystalY+crystal.getHeight()*0.65f,paintTime);

		overlayPaint.reset();
		paintTime.setColor(TimeText_COLOR);
		paintTime.setAlpha(timetextopacity);

		// The weekday is centred on its own line at 85% of the panel height.
		paintTime.setTextSize(screenH/20);

		paintTime.getTextBounds(weekDay, 0, weekDay.length(),bounds);
		mTextPaintOutline.setStrokeWidth(timestrokeWidth);
		if(timestrokeWidth>0.0f){
			mTextPaintOutline.setColor(TimeStroke_COLOR);
			mTextPaintOutline.setTextSize(screenH/20);

			mCanvas.drawText(weekDay, screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.85f,mTextPaintOutline);
		}
		mCanvas.drawText(weekDay, screenW*0.5f-bounds.width()/2, crystalY+crystal.getHeight()*0.85f,paintTime);

	}



	//Font
	private void fontFile_load() {
		// Cleared first, so an mFont outside 0 to 5 leaves ttf null and the paints fall back to
		// the default typeface.
		if(ttf!=null){
			ttf=null;
		}
		switch(mFont){
		case 0:
			try{

				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/space.ttf");

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}
			break;
		case 1:

			try{

				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/med.ttf");

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 2:

			try{

				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/SFSportsNight.ttf");

			}catch(Exception e) { Log.e("Error", "Exception loading drawable"); }
			break;
		case 3:
			try{

				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/digital.ttf");

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}
			break;
		case 4:

			try{
				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/Clockopia.ttf");
			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}
			break;
		case 5:

			try{

				ttf=Typeface.createFromAsset(mContext.getAssets(), "fonts/Christmas.ttf");

			}catch(Exception e) { Log.e("Error", "Exception loading drawable"); }
			break;
		}

	}

	/**
	 * Portrait resize: stretches the background and overlay to the full screen and the panel to
	 * full width by 24.39% of the height, without filtering. Errors are printed and leave the
	 * earlier bitmaps in place.
	 */
	private void loadBackground() {
		try{
			back=Bitmap.createScaledBitmap(back, screenW, screenH, false);
			if(ClockOnOffPref)
				crystal=Bitmap.createScaledBitmap(crystal, screenW, (int)(screenH*0.243902f), false);
			if(DustOnOffPref)
				overlay_rainy = Bitmap.createScaledBitmap(overlay_rainy, screenW, screenH, false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Landscape resize: only the background and overlay are stretched; the panel keeps its decoded
	 * size.
	 */
	private void loadBack() {
		try{
			back=Bitmap.createScaledBitmap(back, screenW, screenH, false);
			if(DustOnOffPref)
				overlay_rainy = Bitmap.createScaledBitmap(overlay_rainy, screenW, screenH, false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Maps mBackground to a drawable and decodes it with options, which is RGB_565 and subsampled
	 * on phones. Indices 0 to 47 and 49 to 52 have a resource; any other value leaves back null.
	 * The preference default of "38" selects back39.
	 */
	private void background_load() {
		if(back!=null){
			back.recycle();
			back=null;

		}
		switch(mBackground){
		case 0:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg1, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 1:

			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg2, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 2:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg3, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 3:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg4, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 4:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg5, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 5:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg6, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 6:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg7, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 7:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg8, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 8:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg9, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 9:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg10, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 10:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg11, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 11:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg12, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 12:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg13, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 13:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg14, options);


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 14:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg15, options);
				 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 15:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg16, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 16:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg17, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;	
		case 17:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg18, options);


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 18:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg19, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 19:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg20, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 20:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg21, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 21:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg22, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 22:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg23, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 23:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg24, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 24:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg25, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 25:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg26, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 26:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg27, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 27:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg28, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 28:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg29, options);


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 29:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg30, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 30:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg31, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 31:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg32, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 32:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg33, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 33:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg34, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 34:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg35, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 35:
			try { 
				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bg36, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 36:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg37, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 37:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.bg38, options); 

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 38:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.back39, options);  


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 39:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back40, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 40:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.back41, options);  

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;

		case 41:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back42, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 42:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back43, options);


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 43:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back44, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 44:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back45, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 45:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back46, options);


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;


		case 46:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back47, options); 


			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 47:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back48, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 49:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back50, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 50:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back51, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 51:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back52, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		case 52:
			try { 

				back = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.back53, options);

			}catch(Exception e) { Log.e("Error", "Exception loading drawable");}

			break;
		}
	}

	/**
	 * Releases the background, panel, eraser paint, sensor registration and cached bitmaps, then
	 * asks for a garbage collection. Any exception is printed.
	 */
	public void Destroy() {
		try{
			if(back!=null){
				back.recycle();
				back=null;
			}

			if(pTouch!=null){
				pTouch.reset();
				pTouch=null;
			}

			if(crystal!=null){
				crystal.recycle();
				crystal=null;

			}

			if(sensorManager!=null){
				sensorManager.unregisterListener(this);
			}
			recycleBitmaps();
			Runtime.getRuntime().gc();
			System.gc();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Recycles every cached bitmap before clearing the map, then cleans up each snow particle
	 * while holding SNOW__MUTEX, so other code that locks the same mutex waits.
	 */
	public void recycleBitmaps() {

		Iterator<Entry<Integer, Bitmap>> itr = _bitmapCache.entrySet().iterator();
		while(itr.hasNext()){
			Entry<Integer, Bitmap> e = itr.next();
			e.getValue().recycle();
		}
		_bitmapCache.clear();

		synchronized (SNOW__MUTEX) {
			Iterator<SnowFall> snowIterator=snow_fall.iterator();

			while(snowIterator.hasNext()){
				SnowFall snow = snowIterator.next();
				snow.cleanUp();
			}
			snow_fall.clear();
		}
	}

	/**
	 * Ignores which key changed and rereads every preference, then flags a full reload and rescale
	 * for the next onDraw. The index preferences are stored as strings and parsed with
	 * Integer.parseInt, so a non-numeric value throws. The colour defaults are the current values,
	 * so a missing key keeps the present colour.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		image_load = true;
		scaling = true;

		select_background(prefs.getString("BackgroundPref", "38"));
		changeDustOnOffPref(prefs.getBoolean("DustOnOffPref", false));
		select_dust(prefs.getString("DustPref", "0"));

		clock_hide_show(prefs.getBoolean("ClockOnOffPref", true));
		select_font(prefs.getString("FontPref", "0"));
		// The integer preference becomes the float outline width; 0 turns every outline off.
		set_Time_stroke(prefs.getInt("TimeStrokePref", 1));
		set_Timetext_opacity(prefs.getInt("TimeTextOpacityPref", 190));
		changeTimeTextColorPref(prefs.getInt("tmColorPref", TimeText_COLOR));
		changeTimeStrokeColorPref(prefs.getInt("tmStrokeColorPref", TimeStroke_COLOR));
	}

	private void changeTimeStrokeColorPref(int val) {
		TimeStroke_COLOR=val;
	}

	private void changeTimeTextColorPref(int val) {
		TimeText_COLOR=val;
	}

	private void set_Timetext_opacity(int val) {
		timetextopacity=val;

	}

	private void set_Time_stroke(int val) {
		timestrokeWidth=val;

	}

	private void select_font(String font) {
		mFont=Integer.parseInt(font);
	}

	private void clock_hide_show(boolean val) {
		ClockOnOffPref=val;

	}

	private void select_dust(String dustid) {
		mDust=Integer.parseInt(dustid);
	}

	private void changeDustOnOffPref(boolean dustvalue) {
		DustOnOffPref=dustvalue;

	}

	private void select_background(String backid) {
		mBackground=Integer.parseInt(backid);

	}

	/**
	 * onDown returns true, so the detector keeps tracking each gesture; onTouch ignores the
	 * detector's results.
	 */
	private GestureDetector.OnGestureListener gestureListener=
			new GestureDetector.OnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e) {

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1,
				MotionEvent e2,
				float distanceX,
				float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1,
				MotionEvent e2,
				float velocityX,
				float velocityY) {			
			return true;
		}};

		GestureDetector mGestureDetector=new GestureDetector(gestureListener);

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {				
		}

		/**
		 * Keeps only accelerometer x and y in the static fields; other sensor types and the z axis
		 * are ignored.
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				ax=event.values[0];
				ay=event.values[1];
				
			}
		}
}
