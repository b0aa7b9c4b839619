/*
 * Static helpers shared across the app. They start activities and fragments, decode resource
 * bitmaps and drawables through soft-reference caches keyed by resource id, and scale view sizes
 * and margins by the shared screenScale. They also classify and log the active network, format and
 * parse dates, schedule alarms and notifications, and localize resources by language code. The
 * space, locker and reservation handlers read and flip boolean flags kept by PreferencesDao, then
 * start PopUpActivity with clear-top, single-top and new-task flags. Most actions are written both
 * to Logcat and to a file through one static FileLogger. The scaled setters need screenScale
 * assigned before their first call.
 */
package com.valbevel.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valbevel.broadcast.BroadcastAction.AppAction;
import com.valbevel.broadcast.BroadcastAction.DataAction;
import com.valbevel.broadcast.BroadcastAction.WifiAction;
import com.valbevel.module.R;
import com.valbevel.module.activity.popUp.MsgActivity;
import com.valbevel.module.activity.popUp.PopUpActivity;
import com.valbevel.network.WifiStatusChecker;
import com.valbevel.pcore.enums.LanguageEnum;
import com.valbevel.services.NetworkStateService;
import com.valbevel.utils.AppConfig;
import com.valbevel.utils.database.PreferencesDao;
import com.valbevel.utils.enums.FloorLevel;
import com.valbevel.utils.enums.LogLevel;
import com.valbevel.utils.enums.NetworkType;
import com.valbevel.utils.enums.TelecomOperator;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ToolUtils {

	/**
	 * One logger instance shared by every method here; each file entry carries a level value taken
	 * from LogLevel.
	 */
	private static FileLogger logger = new FileLogger();

	/**
	 * Public and never assigned in this class; every scaled setter below dereferences it, so it
	 * must be set before any of them runs or they throw NullPointerException.
	 */
	public static ScreenScale screenScale;

	/**
	 * Formats the current time in the default locale and time zone; an invalid pattern makes the
	 * SimpleDateFormat constructor throw IllegalArgumentException.
	 */
	public static String formatDate(String format) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
		return simpleDateFormat.format(new Date());
	}

	/**
	 * 啟動畫面
	 * 
	 * @param context
	 * @param targetActivity
	 * @param isFinish
	 */
	public static void startActivityMaybeForResult(Context context,
			Class<?> targetActivity, Bundle bundle, boolean isFinish) {
		Intent intent = new Intent();
		intent.setClass(context, targetActivity);
		// Clear-top plus single-top: if the target is already in the task, the activities above it
		// are removed and the existing instance receives the intent instead of a new instance
		// being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (bundle != null) {
			intent.putExtras(bundle);
		}
		Log.i("blue", "addActivity1 activity:" + targetActivity.getName());
		logger.writeLogFile(LogLevel.I.getVal(), "addActivity1 activity:"
				+ targetActivity.getName());

		// With isFinish true the context is cast to Activity and request code 1000 is used, so
		// only an Activity context may be passed then; with false any context works, subject to
		// the platform's new-task rule for non-activity contexts.
		if (isFinish) {
			((Activity) context).startActivityForResult(intent, 1000);
		} else {
			context.startActivity(intent);
		}
	}

	public static void startActivityNewTask(Context context,
			Class<?> targetActivity, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(context, targetActivity);
		// FLAG_ACTIVITY_NEW_TASK lets this be called from a service or the application context,
		// which cannot start an activity without it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		if (bundle != null) {
			intent.putExtras(bundle);
		}

		Log.i("blue", "addActivity2 activity:" + targetActivity.getName());
		logger.writeLogFile(LogLevel.I.getVal(), "Tool addActivity2 activity:"
				+ targetActivity.getName());
		context.startActivity(intent);
	}

	/**
	 * 嵌入Fragment
	 * 
	 * @param ft
	 * @param fragment
	 * @param tag
	 * @param contentId
	 * @param enterAnim
	 * @param exitAnim
	 */
	public static void addFragmentWithAnimation(FragmentTransaction ft,
			Fragment fragment, String tag, int contentId, int enterAnim,
			int exitAnim) {
		// Animations are set before add so they apply to this add; commitAllowingStateLoss commits
		// even after the host has saved its state, and the transaction may then be lost on
		// restore.
		ft.setCustomAnimations(enterAnim, exitAnim);
		ft.add(contentId, fragment, tag);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Entries are SoftReferences, so the collector may clear them under memory pressure; a cleared
	 * entry still has its key, but get() then yields null and the caller decodes again.
	 */
	private static Map<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();
	private static Map<Integer, SoftReference<Drawable>> drawableCache = new HashMap<Integer, SoftReference<Drawable>>();

	/**
	 * Returns a fresh options object on each call, so callers can change it without affecting
	 * others; a sample size of 1 decodes at full resolution.
	 */
	public static BitmapFactory.Options createBitmapOptions() {
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inPurgeable = true;
		ops.inInputShareable = true;
		ops.inSampleSize = 1;
		return ops;
	}

	public static Bitmap getBitmap(Context context, int id) {
		// Shares the bitmap cache with direct calls to getBitmapFromResources, since both key on
		// the resource id alone.
		return getBitmapFromResources(context.getResources(), id);
	}

	// 去開啟並建立Bitmap,若有重複讀取則取Map上的物件
	public static Bitmap getBitmapFromResources(Resources resources, int id) {
		Bitmap bitmap = null;

		// containsKey alone does not mean a usable bitmap: a key whose reference was cleared also
		// passes and leaves bitmap null.
		if (bitmapCache.containsKey(id)) {
			bitmap = bitmapCache.get(id).get();
		}

		// A bitmap recycled elsewhere cannot be drawn, so a recycled cache hit is decoded again
		// and its entry replaced.
		if (bitmap == null || (bitmap != null && bitmap.isRecycled())) {
			InputStream is = resources.openRawResource(id);
			Bitmap b = BitmapFactory.decodeStream(is, null,
					createBitmapOptions());
			// The raw stream is closed right after decoding, and any close error is ignored.
			try {
				is.close();
			} catch (Exception e) {
			}

			// Images with at least 7680 pixels are shrunk to 70% per side with filtering. For
			// example, 120x80 is 9600 pixels and becomes 84x56, 96x80 is exactly 7680 and is
			// scaled too, and 95x80 is 7600 and is kept as decoded.
			if (b.getHeight() * b.getWidth() >= 7680) {// 若長寬相乘 >= 7680
														// 則 * 0.7縮圖
				Bitmap b2 = Bitmap.createScaledBitmap(b,
						(int) (b.getWidth() * 0.7),
						(int) (b.getHeight() * 0.7), true);
				// The full-size bitmap is recycled once the scaled copy exists, so only the scaled
				// one is cached and returned.
				b.recycle();

				SoftReference<Bitmap> soft_b = new SoftReference<Bitmap>(b2);
				bitmapCache.put(id, soft_b);
				bitmap = b2;
			} else {
				SoftReference<Bitmap> soft_b = new SoftReference<Bitmap>(b);
				bitmapCache.put(id, soft_b);
				bitmap = b;
			}
		}

		return bitmap;
	}

	/**
	 * 清除Bitmap Cache
	 */
	public static void clearBitmapCache() {
		// Drops every bitmap entry without recycling the bitmaps; the drawable cache is left as it
		// is.
		bitmapCache.clear();
	}

	/**
	 * Uses the same soft-reference pattern as the bitmap cache, without a recycled check. Callers
	 * receive the same cached Drawable instance, so any state set on it is seen by every holder.
	 */
	public static Drawable getDrawable(Context context, int id) {
		Drawable drawable = null;
		if (drawableCache.containsKey(id)) {
			drawable = drawableCache.get(id).get();
		}
		if (drawable == null) {
			Drawable bmpDraw = context.getDrawable(id);
			SoftReference<Drawable> soft = new SoftReference<Drawable>(bmpDraw);
			drawableCache.put(id, soft);
			return bmpDraw;
		}
		return drawable;
	}

	public static void setTextSizeScaled(int base, View view) {
		TextView tv = (TextView) view;
		// setTextSize(float) reads the value as sp; the base is multiplied by the density scale,
		// so base 14 at scale 1.5 gives 21.
		tv.setTextSize(base * screenScale.getDensityScale());
	}

	public static void setMarginLeftScaled(int base, View view) {
		// The view's layout params must be LinearLayout.LayoutParams or the cast throws; the top,
		// right and bottom margins are reset to 0, and the change shows on the next layout pass.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		layoutParams.setMargins((int) (base * screenScale.getWidthScale()), 0,
				0, 0);
	}

	public static void setSizeScaled(int base, View view) {
		// Both sides come from the width scale, so the view stays square whatever the height scale
		// is; base 40 at width scale 1.5 gives 60x60, and the cast truncates toward zero.
		int size = (int) (base * screenScale.getWidthScale());
		view.getLayoutParams().width = size;
		view.getLayoutParams().height = size;
	}

	public static void setHeightScaled(int base, View view) {
		// Only the height changes, using the vertical scale; the width keeps whatever the params
		// already held.
		int size = (int) (base * screenScale.getHeightScale());
		view.getLayoutParams().height = size;
	}

	public static void setWidthScaled(int base, View view) {
		// Only the width changes, using the horizontal scale.
		int size = (int) (base * screenScale.getWidthScale());
		view.getLayoutParams().width = size;
	}

	public static int measureSize(View v, int type) {
		// Both specs are UNSPECIFIED, so the result is the size the view asks for with no parent
		// limit; type 0 returns the width, and any other value returns the height.
		v.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));// 量測寬與高
		if (type == 0) {
			return v.getMeasuredWidth();
		}
		return v.getMeasuredHeight();
	}

	public static void setMarginTopScaled(int base, View view) {
		// Same cast rule as setMarginLeftScaled; the top margin uses the height scale, and the
		// other three margins are set to 0.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		layoutParams.setMargins(0, (int) (base * screenScale.getHeightScale()),
				0, 0);
	}

	/**
	 * 取得某物件的File
	 * 
	 * @param context
	 * @param dirName
	 * @param fileName
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static File getFileInDir(Context context, String dirName,
			String fileName) {
		File file = null;
		try {
			// Builds a path under the app's private directory for dirName. Each segment of
			// fileName before the last slash becomes a subdirectory and the last becomes the file,
			// so "a/b/c.png" gives dir/a/b/c.png. Only File objects are built and nothing is
			// created on disk; an exception leaves the result null.
			File dir = context.getDir(dirName, Context.MODE_PRIVATE);
			String[] split_names = fileName.split("/");
			for (int i = 0; i < split_names.length; i++) {
				if (i < split_names.length - 1) {
					dir = new File(dir, split_names[i]);
				} else {
					file = new File(dir, split_names[i]);
				}
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			logger.writeLogFile(LogLevel.E.getVal(), e.getMessage());
		}
		return file;
	}

	public static Integer parseInteger(String string) {
		int b = 0;
		try {
			// Null, empty or non-numeric input returns 0 instead of throwing, so it cannot be told
			// apart from a real "0"; "12.5" also gives 0.
			b = Integer.valueOf(string);
		} catch (Exception ex2) {
		}
		return b;
	}

	public static Float parseFloatOrZero(String string) {
		float b = 0;
		try {
			// Same zero fallback for floats; Float.valueOf also accepts forms such as "1e3", which
			// gives 1000.0.
			b = Float.valueOf(string);
		} catch (Exception ex2) {
		}
		return b;
	}

	public static void setMarginsScaled(int left, int top, int right,
			int bottom, View view) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		// Horizontal margins use the width scale and vertical ones the height scale; (10, 20, 10,
		// 20) with width scale 1.5 and height scale 2 becomes (15, 40, 15, 40).
		layoutParams.setMargins(
				(int) (left * screenScale.getWidthScale()),
				(int) (top * screenScale.getHeightScale()),
				(int) (right * screenScale.getWidthScale()),
				(int) (bottom * screenScale.getHeightScale()));
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		// Euclidean distance; (0,0) to (3,4) gives 5.
		return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
	}

	public static float distanceFloat(float x1, float y1, float x2, float y2) {
		// Float version that multiplies the differences directly instead of calling Math.pow; the
		// square root is still taken in double and narrowed.
		float diffX = x1 - x2;
		float diffY = y1 - y2;
		return (float) Math.sqrt(diffX * diffX + diffY * diffY);
	}

	/**
	 * 連線Wifi廣播
	 */
	public static void sendConnectWifiBroadcast() {
		// An implicit broadcast with the CONNECT_TO_LOCAL_WIFI action and "enable" set to true;
		// any receiver registered for that action gets it.
		Intent disconnectIntent = new Intent(
				WifiAction.CONNECT_TO_LOCAL_WIFI.getVal());
		Bundle bundle = new Bundle();
		bundle.putBoolean("enable", true);
		disconnectIntent.putExtras(bundle);
		AppContext.getAppContext().sendBroadcast(disconnectIntent);
	}

	public static String intToIpAddress(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	/**
	 * System-service handles created lazily on first use and reused by later calls.
	 */
	private static WifiManager wifiManager = null;
	private static TelephonyManager tem = null;

	public static void logNetworkInfo() {
		try {
			// One log line is built: a prefix chosen through getNetworkType, followed by the
			// NetworkInfo details when an active network exists.
			String msg = "";
			ConnectivityManager mConnectivityManager = (ConnectivityManager) AppContext
					.getAppContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();

			switch (getNetworkType(AppContext.getAppContext())) {
			case _NULL:
				msg = "没有網路" + ", ";
				break;
			case _WIFI:
				// 如果連線的類型為wifi則獲取該wifi的ip
				if (wifiManager == null) {
					// The WifiManager comes from the application context, so the cached handle
					// does not hold an activity.
					wifiManager = (WifiManager) AppContext.getAppContext()
							.getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
				}

				WifiInfo info = wifiManager.getConnectionInfo();
				msg = "WIFI網路" + ", ";
				// A null BSSID means no access point is associated, so only the Wi-Fi prefix is
				// logged.
				if (info != null && info.getBSSID() != null) {
					msg += "" + "bssid: " + info.getBSSID() + " , "
							+ "Name: " + info.getSSID() + " , " + "ip: "
							+ intToIpAddress(info.getIpAddress()) + " , ";
				}
				break;
			case _2G:
				msg = "2G網路" + ", " + ToolUtils.getNetworkOperator() + " , ";
				break;
			case _3G:
				msg = "3G網路" + ", " + ToolUtils.getNetworkOperator() + " , ";
				break;
			case _4G:
				msg = "4G網路" + ", " + ToolUtils.getNetworkOperator() + " , ";
				break;
			default:
				break;
			}
			if (netInfo != null) {
				msg += "-isAvailable:" + netInfo.isAvailable() + " ," // 網路是否可用
						+ "-getTypeName:" + netInfo.getTypeName() + " " + ","
						+ "-isRoaming-:" + netInfo.isRoaming() + " ," // 是否為漫遊狀態
						+ "-isConnected-:" + netInfo.isConnected() + " ,"
						+ "-isConnectedOrConnecting:"
						+ netInfo.isConnectedOrConnecting() + " "
						+ ",-isFailover:" + netInfo.isFailover() + " ," // 是否容錯移轉
						+ "-getState:" + netInfo.getState(); // 狀態
			}

			Log.i("Tool", msg);
			logger.writeLogFile(LogLevel.I.getVal(), msg);
		} catch (Exception ex) {
			logger.writeLogFile(LogLevel.E.getVal(), ex.getMessage());
			Log.i("Tool", ex.getMessage());
		}
	}

	/**
	 * 獲取網絡狀態，wifi,2G,3G,4G.
	 * 
	 * @param context
	 * @return 網絡狀態
	 */
	public static NetworkType getNetworkType(Context context) {
		// Returns _NULL when there is no active network and _WIFI for Wi-Fi. Mobile gets a
		// generation from the subtype, and any other connection type also stays _NULL.
		NetworkType netType = NetworkType._NULL;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NetworkType._WIFI;
		} else if (nType == ConnectivityManager.TYPE_MOBILE) {
			int subType = networkInfo.getSubtype();
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// LTE counts as _4G only when not roaming; roaming LTE falls through to the final else
			// as _2G.
			if (subType == TelephonyManager.NETWORK_TYPE_LTE
					&& !telephonyManager.isNetworkRoaming()) {
				netType = NetworkType._4G;
			} else if (subType == TelephonyManager.NETWORK_TYPE_UMTS
					|| subType == TelephonyManager.NETWORK_TYPE_HSDPA
					|| subType == TelephonyManager.NETWORK_TYPE_EVDO_0
					&& !telephonyManager.isNetworkRoaming()) {
				netType = NetworkType._3G;
			} else if (subType == TelephonyManager.NETWORK_TYPE_GPRS
					|| subType == TelephonyManager.NETWORK_TYPE_EDGE
					|| subType == TelephonyManager.NETWORK_TYPE_CDMA
					&& !telephonyManager.isNetworkRoaming()) {
				netType = NetworkType._2G;
			} else {
				// Any other mobile subtype, including roaming LTE, is reported as _2G, so the last
				// two branches give the same result.
				netType = NetworkType._2G;
			}
		}
		return netType;
	}

	/**
	 * Returns the TelecomOperator text when the network's MCC+MNC code matches a known entry, the
	 * raw code when it does not, and "" when no code is available.
	 */
	public static String getNetworkOperator() {
		if (tem == null) {
			tem = (TelephonyManager) AppContext.getAppContext().getSystemService(
					Context.TELEPHONY_SERVICE);
		}

		String operator = "";
		if (tem != null) {
			operator = tem.getNetworkOperator();
		}
		if (operator != null) {
			for (TelecomOperator t : TelecomOperator.values()) {
				if (t.getCode().equals(operator)) {
					return TelecomOperator.getMsg(operator);
				}
			}
		} else {
			operator = "";
		}
		return operator;
	}

	/**
	 * Formats now with the pattern and parses the result back, so fields missing from the pattern
	 * are dropped. With "yyyy-MM-dd" the result is midnight today in the default time zone, in
	 * milliseconds; a parse failure returns 0.
	 */
	public static long getTodayMillis(String format) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String timeStr = "";
		try {
			timeStr = sdf.format(date);
		} catch (Exception ex1) {
			logger.writeLogFile(LogLevel.E.getVal(),
					"getToday2Long(String format)：" + ex1.getMessage());
		}
		try {
			return sdf.parse(timeStr).getTime();
		} catch (Exception ex2) {
			logger.writeLogFile(LogLevel.E.getVal(),
					"getToday2Long(String format)：" + ex2.getMessage());
			return 0;
		}
	}

	public static long getTodaySeconds(String format) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String timeStr = "";
		try {
			timeStr = sdf.format(date);
		} catch (Exception ex1) {
			logger.writeLogFile(LogLevel.E.getVal(),
					"getToday2LongSec(String format)：" + ex1.getMessage());
		}
		try {
			// The same round-trip as getTodayMillis, with integer division truncating to whole
			// seconds.
			return sdf.parse(timeStr).getTime() / 1000;
		} catch (Exception ex2) {
			logger.writeLogFile(LogLevel.E.getVal(),
					"getToday2LongSec(String format)：" + ex2.getMessage());
			return 0;
		}
	}

	/**
	 * Get Domain URL
	 * 
	 * @return
	 */
	public static String getServerUrl() {		
		PreferencesDao mpd = new PreferencesDao(AppContext.getAppContext());

		if (NetworkStateService.isWifiAvailable()) {
			if (NetworkStateService.getNetworkType().equals(
					AppConfig.getWifiNetworkType())) {
				WifiStatusChecker wifiStatusChecker = new WifiStatusChecker(AppContext.getAppContext());
				boolean isConnected = wifiStatusChecker.isWifiEnabled()
						&& wifiStatusChecker.isConnectedToTargetWifi();
				if (isConnected) {
					return AppConfig.getLocalGateLockerApi();
				}
			} else if (NetworkStateService.getNetworkType().equals(
					AppConfig.getMobileNetworkType())) {
				return AppConfig.getInternetGateLockerApi(mpd
						.getGarageId());
			}
		}
		return AppConfig.getInternetGateLockerApi(mpd.getGarageId()).replace(
				"http://", "");
	}

	public static boolean pingHost(String host) {
		boolean reachable = false;
		try {

			// Returns false at once without Wi-Fi; otherwise it blocks until ping finishes its
			// four probes, so it must stay off the main thread.
			if (!NetworkStateService.isWifiAvailable()) {
				return false;
			}
			ProcessBuilder processBuilder = new ProcessBuilder();
			Process process = processBuilder
					.command(
							new String[] { "/system/bin/ping", "-c 4", host })
					.redirectErrorStream(true).start();
			InputStream in = null;
			OutputStream out = null;
			InputStreamReader inr = null;
			try {
				String strPing = "";
				in = process.getInputStream();
				out = process.getOutputStream();
				inr = new InputStreamReader(in, "utf-8");

				int a;
				// Reads bytes until end of stream, which comes when ping exits; each byte is cast
				// to one char.
				while ((a = in.read()) != -1) {
					strPing += (char) a;
				}

				Log.i("Tool", "StrPing ---- " + strPing);
				logger.writeLogFile(LogLevel.I.getVal(), "StrPing ---- "
						+ strPing);

				// ping prints "ttl" on each reply line, so one reply is enough to report the host
				// as reachable.
				if (strPing.indexOf("ttl") >= 0) {
					Log.i("Tool", "strPing 字串中有 ttl");
					reachable = true;
				} else {
					Log.i("Tool", "Ping 沒回應");
					reachable = false;
				}

			} catch (Exception ex) {
				logger.writeLogFile(LogLevel.E.getVal(),
						"isConnected err:" + ex.getMessage());
			} finally {
				// Streams are closed and the process destroyed whether reading succeeded or not;
				// if a close throws, the outer handler sets the result back to false.
				if (out != null)
					out.close();
				if (in != null)
					in.close();
				if (inr != null)
					inr.close();
				if (process != null)
					process.destroy();
			}

		} catch (Exception e) {
			logger.writeLogFile(LogLevel.E.getVal(),
					"isConnected err:" + e.getMessage());
			reachable = false;
		}

		return reachable;
	}

	/**
	 * 取得指定相對目前日期的日期
	 * 
	 * @param format
	 * @param days
	 * @return
	 */
	public static String getDateOffset(String format, int days) {
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		final Date functionDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(functionDate);
		// Calendar.add with DATE rolls months and years as needed, so -1 on the first of a month
		// gives the last day of the month before.
		calendar.add(Calendar.DATE, days);
		String returnDate = sdf.format(calendar.getTime());// 返回獲取的date
		return returnDate;
	}

	/**
	 * dateTime轉成UNC timestamp （秒）
	 * 
	 * @param format
	 * @return
	 */
	public static long dateTimeToUnixSeconds(String time, String format) {

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			// Parses in the default time zone; a parse failure or null input returns 0, the same
			// value as the epoch.
			return sdf.parse(time).getTime() / 1000;
		} catch (Exception ex2) {
			logger.writeLogFile(
					LogLevel.E.getVal(),
					"dateTime2UnixTimeSec(String time, String format)："
							+ ex2.getMessage());
			return 0;
		}
	}

	public static void handleSpaceEnter(Context context, boolean isClose) {
		PreferencesDao mpd = new PreferencesDao(context);
		Log.i("Tool", "---spaceEnter---isClose:" + isClose + " ,getParkedOpen:"
				+ mpd.getParkedOpen());
		logger.writeLogFile(LogLevel.I.getVal(),
				"---spaceEnter---isClose:" + isClose + " ,getParkedOpen:"
						+ mpd.getParkedOpen());
		// Opening and closing both start PopUpActivity with the same flags and no extras; only the
		// parked flag written just before the start differs.
		if (isClose) {
			// Closing happens only when the parked flag is set; otherwise the call does nothing.
			if (mpd.getParkedOpen()) {
				mpd.setParkedOpen(false);
				Log.i("Tool", "---mpd.setParkedOpen(false)---");
				logger.writeLogFile(LogLevel.I.getVal(),
						"---mpd.setParkedOpen(false)---");
				// 告知PopUpActivity關上
				Intent intent = new Intent(context, PopUpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		} else {
			// The popup opens only when getIsScanP is set, getTrackingInsert is unset and none
			// of the three popup flags is set. Otherwise setRestartWalkTime(true) is recorded and
			// nothing starts.
			if (mpd.getIsScanP() && mpd.getTrackingInsert() == false) {
				if ((mpd.getIsAssignedReserveOpen() == false
						&& mpd.getParkedOpen() == false
						&& mpd.getLockerOpen() == false)) {
					mpd.setParkedOpen(true);
					Log.i("Tool", "---mpd.setParkedOpen(true)---");
					logger.writeLogFile(LogLevel.I.getVal(),
							"---mpd.setParkedOpen(true)---");
					// 告知PopUpActivity開啟
					Intent intent = new Intent(context, PopUpActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				} else {
					// Records that walking time should restart, then logs all three popup flags to
					// show which one blocked the popup.
					mpd.setRestartWalkTime(true);
					String msg = "---spaceEnter Open fail---"
							+ "AssignedReserveOpen:"
							+ mpd.getIsAssignedReserveOpen() + " ,"
							+ "ParkedOpen:" + mpd.getParkedOpen() + " ,"
							+ "LockerOpen:" + mpd.getLockerOpen()
							+ " ,mpd.setRestartWalkTime(true)";
					logger.writeLogFile(LogLevel.I.getVal(), msg);
					Log.i("Tool", msg);
				}
			}
		}
	}

	public static boolean isTopActivity(Context context, String cmdName) {
		ActivityManager actMgr = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// 1表示获取几个任务，一般为栈顶的任务信息
		List<ActivityManager.RunningTaskInfo> runningTasks = ((ActivityManager) actMgr)
				.getRunningTasks(1);
		if (runningTasks != null && !runningTasks.isEmpty()) {
			// cmdName对应的Activity在栈顶，返回true
			if (runningTasks.get(0).topActivity.getClassName().contains(cmdName)) {
				return true;
			}
		}
		return false;
	}

	public static void handleLockerDown(Context context, boolean isClose,
			String abct) {
		Log.i("Tool", "---lockerDown---" + "isClose:" + isClose + " ,"
				+ "direction:" + abct);
		logger.writeLogFile(
				LogLevel.I.getVal(),
				"---lockerDown--- " + "isClose:" + isClose + " ,"
						+ "direction:" + abct);

		PreferencesDao mpd = new PreferencesDao(context);

		if (isClose == true) {

			// Closing happens only when the locker flag is set and no assigned-reserve popup is
			// open; otherwise nothing changes.
			if (mpd.getIsAssignedReserveOpen() == false
					&& mpd.getLockerOpen() == true) {

				mpd.setLockerOpen(false);
				Log.i("Tool", "---setLockerOpen false---");
				logger.writeLogFile(LogLevel.I.getVal(), "setLockerOpen false");
				// 告知PopUpActivity關上
				Intent intent = new Intent(context, PopUpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(intent);
			}
		} else {
			Log.i("Tool", "---getIsAssignedReserveOpen---:"
					+ mpd.getIsAssignedReserveOpen() + " "
					+ ",mpd.getLockerOpen():" + mpd.getLockerOpen()
					+ " ,isTopActivity:" + isTopActivity(context, PopUpActivity.TAG));
			// Opens when neither flag is set, or when the locker flag is set but PopUpActivity is
			// not on top, which shows the popup again. Otherwise the locker flag is cleared with
			// no activity start, for example when the popup is already on top.
			if ((mpd.getIsAssignedReserveOpen() == false && mpd
					.getLockerOpen() == false)
					|| (mpd.getLockerOpen() && ToolUtils.isTopActivity(context,
							PopUpActivity.TAG) == false)) {

				mpd.setLockerOpen(true);
				Log.i("Tool", "---setLockerOpen true---");
				logger.writeLogFile(LogLevel.I.getVal(), "ssetLockerOpen true");
				// 告知PopUpActivity開啟
				Intent intent = new Intent(context, PopUpActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Bundle bundle = new Bundle();
				// The caller's direction string reaches the popup under the "direction" key.
				bundle.putString("direction", abct);
				intent.putExtras(bundle);
				context.startActivity(intent);
			} else {
				mpd.setLockerOpen(false);
				Log.i("Tool", "---setLockerOpen false---");
				logger.writeLogFile(LogLevel.I.getVal(), "setLockerOpen false");
			}
		}
	}

	public static void openAssignedReserve(String floor, boolean isInSpace) {

		Log.i("Tool", "---assignedReserveOpen---");
		logger.writeLogFile(LogLevel.I.getVal(), "---assignedReserveOpen---");

		PreferencesDao mpd = new PreferencesDao(AppContext.getAppContext());
		// Opens only once: the flag is set before the start and is never cleared here, so repeat
		// calls do nothing until other code resets it.
		if (!mpd.getIsAssignedReserveOpen()) {

			mpd.setIsAssignedReserveOpen(true);
			// 告知PopUpActivity開啟
			Intent intent = new Intent(AppContext.getAppContext(),
					PopUpActivity.class);
			Bundle bundle = new Bundle();
			// The floor travels under the key "spaceName", and isInSpace under "isLockerDown".
			bundle.putString("spaceName", floor);
			bundle.putBoolean("isLockerDown", isInSpace);
			intent.putExtras(bundle);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppContext.getAppContext().startActivity(intent);
		}
	}

	public static void openReserveRelease() {

		Log.i("Tool", "---reserveReleaseOpen---");
		logger.writeLogFile(LogLevel.I.getVal(), "---reserveReleaseOpen---");

		PreferencesDao mpd = new PreferencesDao(AppContext.getAppContext());
		// Same once-only guard, through getIsReserveRelease.
		if (!mpd.getIsReserveRelease()) {

			// This popup start carries no extras, unlike openAssignedReserve.
			mpd.setIsReserveRelease(true);
			// 告知PopUpActivity開啟
			Intent intent = new Intent(AppContext.getAppContext(),
					PopUpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppContext.getAppContext().startActivity(intent);
		}
	}

	public static void openReserveWarning() {

		Log.i("Tool", "---reserveWarningOpen---");
		logger.writeLogFile(LogLevel.I.getVal(), "---reserveWarningOpen---");

		PreferencesDao mpd = new PreferencesDao(AppContext.getAppContext());
		// Same once-only guard, through getIsReserveWarning.
		if (!mpd.getIsReserveWarning()) {

			// As with openReserveRelease, the start has no extras, so the stored flags are the
			// only change before it.
			mpd.setIsReserveWarning(true);
			// 告知PopUpActivity開啟
			Intent intent = new Intent(AppContext.getAppContext(),
					PopUpActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			AppContext.getAppContext().startActivity(intent);
		}
	}

	/**
	 * 取消Wifi廣播
	 */
	public static void sendDisconnectWifiBroadcast() {
		// An implicit broadcast with no extras; any receiver registered for DISCONNECT_WIFI gets
		// it.
		Intent disconnectIntent = new Intent(
				WifiAction.DISCONNECT_WIFI.getVal());
		AppContext.getAppContext().sendBroadcast(disconnectIntent);
	}

	/**
	 * 排程定時器
	 * 
	 * @param mContext
	 * @param action
	 *            需特別指定廣播在哪裡註冊
	 * @param milliSeconds
	 * @param floor
	 * @param spaceName
	 */
	public static void scheduleAlarm(Context mContext, String action,
			long milliSeconds, String floor, String spaceName) {
		// 建立意圖
		Intent intent = new Intent();
		// 指定廣播
		intent.setAction(action);
		// 也可以指定包名廣播
		intent.setPackage(mContext.getPackageName());
		// 增加額外傳遞值 這樣廣播收到這個 intent 同時可以獲得其中的值
		if (spaceName == null) {
			// Null names become "", so both extras are always present as strings.
			spaceName = "";
		}
		if (floor == null) {
			floor = "";
		}

		String fCode = floor;
		String sName = spaceName;

		intent.putExtra("floor", fCode);
		intent.putExtra("spaceName", sName);
		// Extras do not take part in PendingIntent matching, so a later call with the same action
		// reuses this PendingIntent, replaces its extras and resets the alarm. milliSeconds is an
		// absolute wall-clock time for RTC_WAKEUP, not a delay, and a window of 0 asks for
		// delivery at that time.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// 得到AlarmManager實例
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		// windowMillis 触发时间不确定范围，正数
		am.setWindow(AlarmManager.RTC_WAKEUP, milliSeconds, 0, pi);
	}

	/**
	 * 取消定時器
	 * 
	 * @param mContext
	 * @param action
	 *            需特別指定廣播在哪裡註冊
	 */
	public static void cancelAlarm(Context mContext, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(mContext.getPackageName());
		// Rebuilding the same action, package and request code 0 finds the PendingIntent set by
		// scheduleAlarm, since extras are not compared; cancelling with no alarm set has no
		// effect.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * 顯示通知
	 * 
	 * @param context
	 * @param title
	 * @param content
	 * @param id  
	 */
	public static void showNotification(Context context, String title,
			String content, int id) {

		Uri alarmSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Posting twice with the same id replaces the earlier notification; auto-cancel removes it
		// when tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.mira_icon).setContentTitle(title)
				.setContentText(content).setAutoCancel(true)
				.setSound(alarmSound);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		/*
		 * Android 8.0之後強制需要設定顯示Channel
		 */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// From Android 8.0 every notification goes to one channel whose id and name are the
			// reserve-warning action string. From then on, the channel's settings rather than the
			// builder's sound decide the alert, and recreating an existing channel leaves its
			// importance unchanged.
			mBuilder.setChannelId(AppAction.ACTION_RESERVE_WARNING.getVal());
			NotificationChannel mChannel = new NotificationChannel(
					AppAction.ACTION_RESERVE_WARNING.getVal(),
					AppAction.ACTION_RESERVE_WARNING.getVal(),
					NotificationManager.IMPORTANCE_HIGH);
			mNotificationManager.createNotificationChannel(mChannel);
		}

		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * 樓層轉換多國語系
	 * 
	 * @param floor
	 * @param lang
	 * @return
	 */
	public static String translateFloor(String floor, String lang) {
		// Traditional Chinese keeps the floor text unchanged. Simplified Chinese removes the floor
		// marker and appends 樓, and any other language gives "Level " plus the remainder.
		if (floor.contains(FloorLevel.FLOOR.getVal())) {
			if (!LanguageEnum.CHT.getCode().equals(lang)) {
				if (LanguageEnum.CHS.getCode().equals(lang)) {
					floor = floor.replace(FloorLevel.FLOOR.getVal(), "") + "樓";
				} else {
					floor = "Level " + floor.replace(FloorLevel.FLOOR.getVal(), "");
				}
			}
		} else if (floor.contains(FloorLevel.BASEMENT.getVal())) {
			// Basements are rewritten only for Simplified Chinese and only for numbers 2 and 3;
			// any other basement number or language returns the input unchanged.
			if (!LanguageEnum.CHT.getCode().equals(lang)
					&& LanguageEnum.CHS.getCode().equals(lang)) {
				String floorTmp = floor.replace(FloorLevel.BASEMENT.getVal(),
						"");
				if (floorTmp.equals("2")) {
					floor = "B二樓層";
				} else if (floorTmp.equals("3")) {
					floor = "B三樓層";
				}
			}
		}
		return floor;
	}

	/**
	 * 刪除開頭的0,並在每個字元之間加上空白
	 * 
	 * @param digits
	 * @return
	 */
	public static String formatDigitsWithSpaces(String digits) {
		// Leading zeros are stripped only while the string is longer than 4 characters, so
		// "000123" becomes "0123" and stops there.
		while (digits != null && digits.length() > 4 && digits.indexOf("0") == 0) {
			int a = digits.length();
			digits = digits.substring(1, a);
		}
		String result = "";
		// Joins the characters with single spaces and no trailing space, so "0123" gives "0 1 2 3"
		// and "" stays "".
		for (int i = 0; i < digits.length(); i++) {
			if (i == digits.length() - 1) {
				result += digits.substring(i, i + 1);
			} else {
				result += (digits.substring(i, i + 1) + " ");
			}
		}
		return result;
	}

	public static Context createLocalizedContext(Context context, String lang) {

		Locale locale = LanguageEnum.getLocale(lang);
		Resources res = context.getResources();
		res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		conf.setLocale(locale);

		LocaleList localeList = new LocaleList(locale);
		// Also changes the process-wide default locale list, which later default-locale formatting
		// anywhere in the app follows.
		LocaleList.setDefault(localeList);
		conf.setLocales(localeList);

		context = context.createConfigurationContext(conf);

		return context;
	}

	public static String getLocalizedString(Context context, String lang,
			int strId) {
		// Passes no format arguments, so the string resource is returned as written.
		return getLocalizedStringFormat(context, lang, strId, null);
	}

	public static String getLocalizedStringFormat(Context context, String lang,
			int strId, Object... formatArgs) {
		// Builds a new configuration context on every call; nothing is cached between calls.
		return getLocalizedResources(context, lang).getString(strId, formatArgs);
	}

	public static Resources getLocalizedResources(Context context, String lang) {

		Locale locale = LanguageEnum.getLocale(lang);
		Resources res = context.getResources();
		res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		conf.setLocale(locale);

		LocaleList localeList = new LocaleList(locale);
		LocaleList.setDefault(localeList);
		conf.setLocales(localeList);

		context = context.createConfigurationContext(conf);
		return context.getResources();
	}

	public static String getDeviceInfo() {
		// One bracketed device tag with the OS release, maker and model, for log lines.
		return "【Android OS–" + android.os.Build.VERSION.RELEASE + "】【"
				+ android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
				+ "】";
	}
	
	public static boolean toBoolean(int num) {
		// Any nonzero value, negative ones included, is true.
		if (num == 0) {
			return false;
		}
		return true;
	}

	public static <T extends Comparable<T>> T median(final T a, final T b, final T c) {
		// a > b 時取三數的中位值
		T median = a;
		// When a equals b neither branch runs and a is returned, which is correct because two of
		// the values are equal. For example, (5, 2, 3) takes the first branch and returns c = 3,
		// and (2, 5, 7) returns b = 5.
		if (a.compareTo(b) > 0) {
			if (c.compareTo(a) > 0) {
				median = a;
			} else if (c.compareTo(b) < 0) {
				median = b;
			} else {
				median = c;
			}
			// b > a 時取三數的中位值
		} else if (b.compareTo(a) > 0) {
			if (c.compareTo(b) > 0) {
				median = b;
			} else if (c.compareTo(a) < 0) {
				median = a;
			} else {
				median = c;
			}
		}
		return median;

	}

	/**
	 * 取得秒差
	 * 
	 * @param startTime
	 * @return
	 */
	public static double secondsSince(long startTime) {
		// Elapsed time as fractional seconds, so a start 1500 ms ago gives 1.5; a start in the
		// future gives a negative value.
		return (System.currentTimeMillis() - startTime) / 1000.0;
	}
	
	public static void pushLog(Context context,String msg) {

		// The file log records only that a push is being prepared, not the message itself.
		logger.writeLogFile(LogLevel.I.getVal(),"準備推送Log");
		
		Intent intent = new Intent(DataAction.PUSH_LOG.getVal());
		Bundle bundle = new Bundle();
		bundle.putString("msg",msg);
		intent.putExtras(bundle);
		// An implicit broadcast of the PUSH_LOG action carrying the message under the key "msg".
		context.sendBroadcast(intent);
	}
	
	public static void showMessageActivity(Context mContext,String title,String content,String btn_txt) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putString("btn_txt", btn_txt);
		// Goes through startActivityNewTask, so a non-activity context works and an existing
		// MsgActivity receives the new bundle.
		ToolUtils.startActivityNewTask(mContext,
				MsgActivity.class, bundle);
	}

}
