/*
 * A static helper set for the app. It shows alert dialogs and fills the shared Configure fields
 * with screen, device, app and GL texture limit data at startup. It also parses and formats dates,
 * turns link strings into launch Intents, checks input with regular expressions, and converts JSON
 * into plain maps and lists. It includes a few view and system helpers: an opaque-pixel touch test
 * on an ImageView, screen brightness, hiding the keyboard and a location permission check. None of
 * the methods keep state of their own; results go back to the caller or into Configure and
 * Preferences.
 */
package com.dradavex.miraplace.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.dradavex.miraplace.Configure;
import com.dradavex.miraplace.MiraApplication;
import com.dradavex.miraplace.Preferences;
import com.dradavex.miraplace.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	/**
	 * Used with matches(), so the whole password must be 6 to 20 ASCII letters or digits; for
	 * example "abc123" passes, while "abc12" and "abc 123" fail.
	 */
	private static final String PASSWORD_PATTERN =
			"([a-zA-Z0-9]{6,20})";

	public static void Log(String message){
		Log(Configure.SYSTEM_APP_NAME, message);
	}
	public static void Log(String tag, String message){
	}
	public static void Error(String message){
		Error(Configure.SYSTEM_APP_NAME,message);
	}
	public static void Error(String tag, String message){
	}

	public static void showAlert(final Context context,
								 final int titleID, final int messageID, final int positiveButtonID, final int nagativeButtonID,
								 final DialogInterface.OnClickListener posL, final DialogInterface.OnClickListener negL, boolean cancelable){
		// Resource ids are resolved to strings here. A negative id of zero or less means no
		// negative button and no negative listener; the other three ids must be valid resources,
		// or getString throws.
		if (nagativeButtonID > 0)
			showAlert(context, context.getResources().getString(titleID), context.getResources().getString(messageID), context.getResources().getString(positiveButtonID), context.getResources().getString(nagativeButtonID),
					posL, negL, cancelable);
		else
			showAlert(context, context.getResources().getString(titleID), context.getResources().getString(messageID), context.getResources().getString(positiveButtonID), null,
					posL, null, cancelable);
	}

	public static void showAlert(final Context context,
								 final String title, final String message, final String positiveButtonTitle,
								 final String negativeButtonTitle, final DialogInterface.OnClickListener posL,
								 final DialogInterface.OnClickListener negL, boolean cancelable){
		// Buttons are added only for non-null titles. The title and message are set on the built
		// dialog and skipped when null.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (positiveButtonTitle != null)
			builder.setPositiveButton(positiveButtonTitle, posL);
		if (negativeButtonTitle != null)
			builder.setNegativeButton(negativeButtonTitle, negL);

		AlertDialog dialog = builder.create();

		if (title != null)
			dialog.setTitle(title);
		if (message != null)
			dialog.setMessage(message);

		dialog.setCancelable(cancelable);
		dialog.show();
	}

	/**
	 * Fills the Configure fields from the display metrics, Build info and package info, and saves
	 * the UDID. Any failure in that block is caught and logged. The GL texture probe runs
	 * afterwards in its own Throwable guard, even when the context is null.
	 */
	public static void initialConfiguration(Context context){

		if(context!=null){
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
				Configure.SCREEN_DPI = metrics.densityDpi;
				Configure.SCREEN_WIDTH = metrics.widthPixels;
				Configure.SCREEN_HEIGHT = metrics.heightPixels;
				Configure.SCREEN_DENSITY = metrics.density;

				Configure.SYSTEM_API_LEVEL = Build.VERSION.SDK_INT;
				Configure.SYSTEM_SDK_VERSION = Build.VERSION.RELEASE;
				Configure.SYSTEM_DEVICE_NAME = getDeviceName();
				Configure.SYSTEM_APP_NAME = context.getResources().getString(R.string.app_name);
				Configure.SYSTEM_PACKAGE_NAME = context.getPackageName();
				Configure.SYSTEM_APP_VERSION = context.getPackageManager().getPackageInfo(Configure.SYSTEM_PACKAGE_NAME, 0).versionName;

				// getUDID already caches the value in Preferences when it has to read it, and this
				// writes the returned value again.
				Preferences.setUDID(context, getUDID(context));

			} catch (Exception e) {
				e.printStackTrace();
				Error("Utility initial Configuration fail!\n"+e.getMessage());
			}
		}

		try {
			initGLMaxSize();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	//====
	static void initGLMaxSize() {
		// Only the EGL-based probe is called here.
		getGLESTextureLimitEqualAboveLollipop();
	}
	static void getGLESTextureLimitBelowLollipop(){
		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
		Configure.glMaxSize = maxTextureSize[0]-100;
	}
	static void getGLESTextureLimitEqualAboveLollipop() {
		// glGetIntegerv needs a current GL context, so a throwaway display, pbuffer surface and
		// context are created, the limit is read, and everything is released again.
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		// RGB color buffer, level 0, pbuffer surface
		int[] configAttributes =  {
				EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RGB_BUFFER,
				EGL10.EGL_LEVEL, 0,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		// At most one matching config is requested, and the first slot is used.
		egl.eglChooseConfig(display, configAttributes, configs, configs.length, numConfig);
		int numConfigs = numConfig[0];

		EGLConfig eglConfig = configs[0];

		int[] surfaceAttributes = {
				EGL10.EGL_WIDTH, 64,
				EGL10.EGL_HEIGHT, 64,
				EGL10.EGL_NONE
		};
		// The 64x64 pbuffer exists only so that the context can be made current.
		EGLSurface eglSurface = egl.eglCreatePbufferSurface(display, eglConfig, surfaceAttributes);

		int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		// The attribute list asks for a client version 1 context, matching the GLES10 query that
		// follows.
		int[] contextAttributes = { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };

		EGLContext eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);

		egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);

		int[] maxTextureSize = new int[1];
		GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);

		// The context and surface are unbound before they are destroyed and the display is
		// terminated.
		egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

		egl.eglDestroySurface(display, eglSurface);
		egl.eglDestroyContext(display, eglContext);
		egl.eglTerminate(display);

		// Stored 100 below the reported limit; for example, a limit of 4096 gives 3996.
		Configure.glMaxSize = maxTextureSize[0]-100;
	}
	//====

	@SuppressWarnings("unused")
	public final static String getDeviceName(){
		String manu = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// A model that already starts with the manufacturer is returned alone. For example,
		// manufacturer "Maker" and model "Maker Z" give "Maker Z", while model "Z9" gives
		// "Maker_Z9".
		if(model.startsWith(manu))
			return model;
		else
			return manu+"_"+model;
	}
	/**
	 * Parses with the default locale and returns null when the text does not match the format.
	 */
	public static Date convertStringToDate(String date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Date convertedDate = null;
		try {
			convertedDate = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertedDate;
	}
	/**
	 * Returns 0 on a parse failure, the same as a parsed epoch instant.
	 */
	public static long getDateMillis(String date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		long convertedDate = 0;
		try {
			convertedDate = sdf.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertedDate;
	}
	/**
	 * Parses in the default locale but formats in English; returns null when parsing fails.
	 */
	public static String convertDateFormat1To2(String date, String formatFrom, String formatTo){
		SimpleDateFormat sdf = new SimpleDateFormat(formatFrom);
		try {
			Date convertedDate = sdf.parse(date);
			return convertDateToStringENG(convertedDate, formatTo);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	public static String convertDateToString(Date date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(date);
	}
	public static String convertDateToStringENG(Date date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		return sdf.format(date);
	}
	/**
	 * The Calendar only turns the millis into a Date, which is then formatted in the default time
	 * zone and locale.
	 */
	public static String convertMillisToDate(long date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		return sdf.format(calendar.getTime());
	}
	public static String convertMillisToDateEN(long date, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		return sdf.format(calendar.getTime());
	}
	/**
	 * Returns end minus start in milliseconds, which is negative when the end is earlier. For
	 * example, "10:00" to "11:30" with "HH:mm" gives 5400000. Any failure returns 0, the same as
	 * equal times.
	 */
	public static long getTimeDifferent(String startTime, String endTime, String format){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		//Parsing the given String to Date object
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(startTime);
			date2 = sdf.parse(endTime);
			long millis = date2.getTime()-date1.getTime();
			return millis;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	/**
	 * The cached value in Preferences is used first. Only when it is null or empty is ANDROID_ID
	 * read and stored. An exception leaves the result null.
	 */
	public static String getUDID(Context context){
		String udid = null;
		try{
			udid = Preferences.getUDID(context);
			if(udid==null || udid.isEmpty()){
				udid = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
				Preferences.setUDID(context, udid);
			}
			
			Log("GetUDID", "UDID: "+udid);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return udid;
	}
	/**
	 * Maps special link prefixes to launch Intents. Prefix checks are case-sensitive except for
	 * "video:" and "activity:". Returns null when no prefix matches, and for Play or YouTube links
	 * whose id cannot be extracted.
	 */
	public static Intent getUrlIntentAction(Context context, String forward_url) {
		//checking the return URL is using a different app

		Intent returnIntent = null;
		if (forward_url.startsWith("market:")) {
			returnIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(forward_url));
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (forward_url.startsWith("sms:")) {
			// Splitting on ":" turns "sms:12345678:Hello" into address "12345678" and body
			// "Hello". A body that contains a colon is cut at that colon.
			String[] parts = forward_url.split("\\:");
			returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (parts.length > 2)
			{
				returnIntent.putExtra("address",
						parts[1]);
				returnIntent.putExtra("sms_body",
						parts[2]);
			}
			else if (parts.length > 1)
				returnIntent.putExtra("address",
						parts[1]);

			returnIntent.setType("vnd.android-dir/mms-sms");
		} else if (forward_url.startsWith("tel:")) {
			returnIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(forward_url));
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (forward_url.startsWith("mailto:")) {
			returnIntent = new Intent(Intent.ACTION_SEND);
			returnIntent.setType("text/html");
			String to = forward_url.substring(forward_url.indexOf(":") + 1);
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			returnIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[]{to});
		} else if (forward_url.toLowerCase().startsWith("video:")) {
			String fileName = forward_url.substring(forward_url.indexOf(":") + 1);
			returnIntent = new Intent(Intent.ACTION_VIEW);
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			returnIntent.setDataAndType(Uri.parse(fileName), "video/*");
		} else if (forward_url.toLowerCase().startsWith("activity:")) {
			String fileName = forward_url.substring(forward_url.indexOf(":") + 1);
			returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fileName));
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if(forward_url.startsWith("https://play.google.com") || forward_url.startsWith("http://play.google.com")){
			String appId = getGooglePlayAppId(forward_url);
			if(appId!=null){
				// A Play Store web link is rewritten to a market URI carrying the extracted app
				// id.
				returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appId));              
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else if(forward_url.startsWith("fb:")){
			returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forward_url));
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if(forward_url.startsWith("vnd.youtube:")){
			returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forward_url));
		    returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if(forward_url.contains("youtube.com")){
			String youtubeId = getYoutubeVideoId(forward_url);
			if(youtubeId!=null){
				returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+youtubeId));
				returnIntent.putExtra("VIDEO_ID", youtubeId);
				returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		
		// If no activity can resolve the built Intent, it is replaced with a plain ACTION_VIEW of
		// the original string.
		if(returnIntent!=null && !isIntentCanHandle(context, returnIntent)){
			returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forward_url));              
			returnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return returnIntent;
	}
	public static String getYoutubeVideoId(String youtubeUrl){
		String video_id = null;
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            // The last group captures the characters after the final marker, up to "#", "&" or
            // "?", and the match is kept only when it is exactly 11 characters. For example,
            // ".../watch?v=abcdefghijk" gives "abcdefghijk".
            String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String groupIndex1 = matcher.group(matcher.groupCount());
                if(groupIndex1!=null && groupIndex1.length() == 11)
                	video_id = groupIndex1;
            }
        }
        return video_id;
	}
	//http://play.google.com/store/apps/details?id=com.example.android
	public static String getGooglePlayAppId(String url){
		String appId = null;
        if (url != null && url.trim().length() > 0 && url.startsWith("http")) {

            // The last group captures what follows the final marker and an optional "id=". For
            // example, "...details?id=com.example.android" gives "com.example.android". No length
            // check is applied here.
            String expression = "^.*((play.google.com\\/)|(details\\?))\\??id?=?([^#\\&\\?]*).*";
            CharSequence input = url;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
            	appId = matcher.group(matcher.groupCount());
            }
        }
        return appId;
	}
	/**
	 * Returns false when no activity matches, and also when the lookup throws.
	 */
	static boolean isIntentCanHandle(Context context, Intent intent){
    	boolean canHandle = false;
    	try{
    		PackageManager packageManager = context.getPackageManager();
    	    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
    	    if (activities.size() > 0) canHandle = true;
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return canHandle;
    }
	/**
	 * Returns 0 without a context; for example, 16 dip at density 2.0 gives 32 px.
	 */
	public static float convertDipToPx(Context context, float dip){  
	      return context != null ?
				  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics())
	              : 0;
	}
	public static boolean isValidMobile(String phone) 
	{
		// The whole string must be exactly eight digits.
		String expression = "^\\d{8}$";
	    if(phone.matches(expression))
	        return true;
	    return false;
	}
	public static boolean isValidMobileHK(String phone) {
		String expression = "^([456789]\\d{7})||(852[456789]\\d{7})$";
		if(phone.matches(expression))
			return true;
		return false;
	}
	public static boolean isValidMobileMacau(String phone) {
		String expression = "^([6]\\d{7})||(853[6]\\d{7})$";
		if(phone.matches(expression))
			return true;
		return false;
	}
	public static boolean isValidMobileChina(String phone) {
		String expression = "^(\\d{11})||(86\\d{11})$";
		if(phone.matches(expression))
			return true;
		return false;
	}
	public static boolean isValidName(String name){
        // One or more ASCII letters, hyphens, dots or spaces are allowed, and no digits.
        String expression = "^[a-zA-Z-. ]+$";
        if(name.matches(expression))
            return true;
        return false;
    }
	public static boolean validateEmailAddressPattern(String email){
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	public static boolean validatePWDFormat(String pwd){
		Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
		Matcher matcher = pattern.matcher(pwd);
		return matcher.matches();
	}

	/**
	 * Nested JSONObjects become Maps and JSONArrays become Lists, recursively. Other values,
	 * including JSONObject.NULL entries, are kept as they are. A null or NULL object gives an
	 * empty map.
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();

		if(object!=null && object!=JSONObject.NULL){
			Iterator<String> keysItr = object.keys();
			while(keysItr.hasNext()) {
				String key = keysItr.next();
				Object value = object.get(key);

				if(value instanceof JSONArray) {
					value = toList((JSONArray) value);
				}

				else if(value instanceof JSONObject) {
					value = toMap((JSONObject) value);
				}
				map.put(key, value);
			}
		}
		return map;
	}
	/**
	 * Keeps the array order and converts nested arrays and objects the same way toMap does.
	 */
	public static List<Object> toList(JSONArray array) throws JSONException {
		List<Object> list = new ArrayList<Object>();
		for(int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if(value instanceof JSONArray) {
				value = toList((JSONArray) value);
			}

			else if(value instanceof JSONObject) {
				value = toMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	/**
	 * Maps the touch point into bitmap pixel coordinates through the inverted image matrix and
	 * clamps it to the bitmap. Returns true only when that pixel is fully opaque. The view must be
	 * an ImageView holding a BitmapDrawable; with no drawable it returns false.
	 */
	public static boolean isViewContentTouched(View view, MotionEvent event){
		float[] eventXY = new float[] {event.getX(), event.getY()};

		Matrix invertMatrix = new Matrix();

		((ImageView) view).getImageMatrix().invert(invertMatrix);

		invertMatrix.mapPoints(eventXY);
		// The int cast truncates toward zero, so -0.5 becomes 0 before the clamping below.
		Integer x = (int) eventXY[0];
		Integer y = (int) eventXY[1];

		Drawable imgDrawable = ((ImageView)view).getDrawable();
		if(imgDrawable==null)
			return false;
		Bitmap bitmap = ((BitmapDrawable)imgDrawable).getBitmap();

		//Limit x, y range within bitmap
		if(x > bitmap.getWidth()-1){
			x = bitmap.getWidth()-1;
		}
		if(y > bitmap.getHeight()-1){
			y = bitmap.getHeight()-1;
		}

		if(x < 0){
			x = 0;
		}
		if(y < 0){
			y = 0;
		}

		// Clamping means a touch outside the image tests the nearest edge pixel instead.
		int touchedRGB = bitmap.getPixel(x, y);
		int alpha = Color.alpha(touchedRGB);

		return alpha == 255;
	}

	public static void setBrightness(int value, int mode) {
		// The value is clamped to 0..255, so 300 becomes 255 and -5 becomes 0. The mode is written
		// before the brightness.
		if(value < 0)
			value = 0;
		else if(value > 255)
			value = 255;

		ContentResolver cResolver = MiraApplication.getInstance().getContentResolver();
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE ,mode);
		Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, value);
	}
	public static void hideSoftKeyboard(Activity activity){
		try {

			// Any exception, such as having no focused view, is swallowed, and the keyboard is
			// then left as it is.
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}catch (Exception e){

		}

	}

	public static boolean isFineLocationPermissionGranted(Context context){
		// True only when ACCESS_FINE_LOCATION is currently granted to the app.
		return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
