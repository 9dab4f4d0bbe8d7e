/*
 * Holds one process-wide client object, built from the first activity passed to instance(), that
 * keeps the application context, the files folder, a Session, five asset typefaces, a tablet flag
 * and the current server address. The constructor creates the Session before calling
 * restoreDefaultServer, because setServerHost pushes the root folder and environment into that
 * Session. setServerHost derives the host, scheme, URL, API URL and users cache folder in one
 * pass, so they change together. The static helpers read and write text and JSON with the default
 * charset and report any failure as null or false. The timestamp helpers share two static
 * formatters that the constructor switches to UTC.
 */
package com.zalreza.android.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalreza.android.BuildConfig;
import com.zalreza.android.core.models.Angle;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.ui.elements.Gfx;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ZalreZa used as client wrapper, used to manage the global instance, the session and file paths for
 * caching data.
 */
public class ZalreZa
{
	/**
	 * Copied from the build config; when false the constructor never obtains a FirebaseAnalytics
	 * instance and enteredScreen only logs.
	 */
	public static final Boolean VS_ANALYTICS = BuildConfig.STORE_BUILD;
	/**
	 * Rate multipliers: slow is half speed (0.5), normal is 1, fast is 2 and paused is 0.
	 */
	public static final float SLOW_RATE = (float) 0.5;
	public static final float PLAY_RATE = 1;
	public static final float FAST_RATE = 2;
	public static final float PAUSED_RATE = 0;
	/**
	 * Shared by every instance and by the static timestamp helpers; their zone is set to UTC only
	 * inside the constructor, so a helper called before the first instance() call works in the
	 * device's default zone.
	 */
	private static final SimpleDateFormat dfTimeStampAM = new SimpleDateFormat("MM-dd-y hh:mm:ss a");
	private static final SimpleDateFormat dfTimeStamp24 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Each icon string is a single character followed by a NUL character.
	 */
	public static final String VIDEO_ICON = "\uf03d\0";
	public static final String MAP_MARKER_ICON = "\uf041\0";

	public static final String STAR_ICON = "\uf005\0";
	public static final String CHECKMARK_ICON = "\uf05d\0";
	public static final String CHECKMARK_EMPTY_ICON = "\uf096\0";
	public static final String CLOUD_ICON = "\uf0c2\0";
	public static final String CLOUD_DOWNLOAD_ICON = "\uf0ed\0";
	public static final String CLOUD_UPLOAD_ICON = "\uf0ee\0";
	public static final String PLAY_ICON = "\uf04b\0";
	public static final String PAUSE_ICON = "\uf04c\0";
	public static final String CANCEL_ICON = "\uf00d\0";
	/**
	 * Same value as CANCEL_ICON, so the two cannot be told apart by comparing strings.
	 */
	public static final String DELETE_ICON = "\uf00d\0";
	public static final String REFRESH_ICON = "\uf021\0";
	public static final String STOP_RECORD_ICON = "\uf0c8\0";

	public static final String FF_ICON = "\uf050\0";
	public static final String FR_ICON = "\uf049\0";
	public static final String STEP_FORWARD_ICON = "\uf04e\0";
	public static final String STEP_BACKWARD_ICON = "\uf04a\0";

	public static final String SKIP_NEXT_ICON = "\uf051\0";
	public static final String SKIP_PREV_ICON = "\uf048\0";

	public static final String CHEVRON_LEFT_ICON = "\uf053\0";
	public static final String CHEVRON_RIGHT_ICON = "\uf054\0";

	public static final String CHEVRON_DOWN_ICON = "\uf078\0";
	public static final String CARET_DOWN_ICON = "\uf107\0";
    public static final String QUESTION_ICON = "\uf128\0";

	/**
	 * Same value as CLOUD_DOWNLOAD_ICON.
	 */
	public static final String DOWNLOADABLE_ICON = "\uf0ed\0";

	public static final String ASCENDING_ICON = "\uf176\0";
	public static final String DESCENDING_ICON = "\uf175\0";

	public static final String PENCIL_ICON = "\uf040\0";
	public static final String ERASE_ICON = "\uf014\0";
	public static final String PAN_LEFT_ICON = "\uf060\0";
	public static final String PAN_RIGHT_ICON = "\uf061\0";
	public static final String TILT_UP_ICON = "\uf062\0";
	public static final String TILT_DOWN_ICON = "\uf063\0";
	public static final String ZOOM_IN_ICON = "\uf00e\0";
	public static final String ZOOM_OUT_ICON = "\uf010\0";

	public static final String FOLDER_ICON = "\uf07b\0";
	public static final String FILE_ICON = "\uf016\0";
	public static final String TABLET_ICON = "\uf10a\0";
	public static final String MOBILE_ICON = "\uf10b\0";
	public static final String RESIZE_FULL_ICON = "\uf065\0";
	public static final String RESIZE_SMALL_ICON = "\uf066\0";

	public static final String REPEAT_ICON = "\uf01e\0";
	public static final String SHUFFLE_ICON = "\uf074\0";

	public static final String FILTER_ICON = "\uf0b0\0";
	public static final String INFO_ICON = "\uf129\0";
	public static final String WARNING_ICON = "\uf071\0";

	public static final String TAGS_ICON = "\uf02c\0";
	public static final String TIME_ICON = "\uf017\0";
	public static final String COMMENT_ICON = "\uf075\0";
	public static final String COMMENTS_ICON = "\uf086\0";
	/**
	 * Same value as SHUFFLE_ICON.
	 */
	public static final String SWITCH_ANGLE_ICON = "\uf074\0";
	public static final String EYE_OPEN_ICON = "\uf06e\0";
	public static final String LIST_ICON = "\uf0c9\0";
	public static final String COG_ICON = "\uf013\0";
	public static final String RECORD_ICON = "\uf111\0";

	public static final String EL_RECORD_ICON = "\uf153\0";
	public static final String EL_ACCOUNT_ICON = "\uf192\0";
	public static final String EL_SHARE_ICON = "\uf1e8\0";
	public static final String EL_SKIP_PREV_ICON = "\uf1ff\0";
	public static final String EL_SKIP_NEXT_ICON = "\uf200\0";
	public static final String EL_FR_ICON = "\uf154\0";
	public static final String EL_FF_ICON = "\uf155\0";
	public static final String EL_TRACK_ICON = "\uf1a6\0";
	public static final String EL_PAUSE_ICON = "\uf1b9\0";
	public static final String EL_PLAY_ICON = "\uf1c7\0";
	public static final String EL_HIGHLIGHT_ICON = "\uf1fe\0";
	public static final String EL_STEP_FORWARD_ICON = "\uf16b\0";
	public static final String EL_STEP_BACKWARD_ICON = "\uf110\0";
	public static final String EL_DOWNLOAD_ICON = "\uf145\0";
	public static final String EL_SCHEDULE_ICON = "\uf1da\0";
	public static final String EL_GAME_ICON = "\uf21f\0";
	/**
	 * Same value as EL_RECORD_ICON.
	 */
	public static final String EL_CAMERA_ICON = "\uf153\0";
	public static final String EL_REVIEW_ICON = "\uf1af\0";

	public static final String WIFI_ICON = "\uf1eb\0";

	public static final String ICO_DOWN_RIGHT_ICON = "\ueac1\0";
	public static final String ICO_DOWN_LEFT_ICON = "\ueac2\0";
	public static final String ICO_UP_RIGHT_ICON = "\ueac0\0";
	public static final String ICO_UP_LEFT_ICON = "\ueabf\0";

	/**
	 * Plain text with no trailing NUL, and the EL_ variants below carry the same text.
	 */
	public static final String FORWARD_5_ICON = "+5";
	public static final String BACKWARD_5_ICON = "-5";
	public static final String EL_FORWARD_5_ICON = "+5";
	public static final String EL_BACKWARD_5_ICON = "-5";

	/**
	 * Action codes, each a distinct int from 0 (NO_ACTION) to 12.
	 */
	public static final int NO_ACTION = 0;
	public static final int FASTFORWARD = 1;
	public static final int FASTREVERSE = 2;
	public static final int NEXT_CLIP = 3;
	public static final int PREV_CLIP = 4;
	public static final int FORWARD_5SECS = 5;
	public static final int BACK_5SECS = 6;
	public static final int SWITCH_ANGLE = 7;
	public static final int TOGGLE_CONTROLS = 8;
	public static final int SLOWFORWARD = 9;
	public static final int SLOWREVERSE = 10;
	public static final int CLEAR_TELESTRATIONS = 11;
	public static final int PLAY_PAUSE = 12;

	/**
	 * Opaque colours (alpha 0xFF); they are instance fields, so reading them needs the instance.
	 */
	public final int redColor = Color.argb(0xFF, 0xD9, 0x53, 0x4F);
	public final int greenColor = Color.argb(0xFF, 0x00, 0xA0, 0x10);
	public final int blueColor = Color.argb(0xFF, 0x0C, 0x75, 0xA4);
	public final int darkBlueColor = Color.argb(0xFF, 0x06, 0x4D, 0x6D);
	public final int brightBlueColor = Color.argb(0xFF, 0x0C, 0x94, 0xD1);


	/**
	 * Set once in the constructor from the screen aspect ratio and never updated afterwards.
	 */
	public final boolean isPad;

	/**
	 * Until the constructor's restoreDefaultServer call, serverSecure is false and serverHost is
	 * empty.
	 */
	private boolean serverSecure;
	private String serverHost = "";

	public final Context appContext;

	/**
	 * Null until the first successful setServerHost; after that it is the value compared to detect
	 * an unchanged server.
	 */
	private String serverURL;
	/**
	 * Set to the same string as serverURL in setServerHost.
	 */
	private String apiURL;
	/**
	 * Points to a "users" folder under the current root folder, which is either filesRoot or
	 * filesRoot/<host>.
	 */
	private File usersCacheFolder;
	public final File filesRoot;
	public final Session session;
	public final Typeface helveticaTypeface;
	public final Typeface elusiveTypeface;
	public final Typeface awesomeTypeface;
	public final Typeface gothicTypeface;
	public final Typeface icoMoonTypeface;
	/**
	 * Stays null when VS_ANALYTICS is false, which is why enteredScreen checks it.
	 */
	private FirebaseAnalytics mAnalytics;


	private static class SingletonHolder
	{
		/**
		 * Filled lazily by instance(); it is not final, so it remains null until the first call.
		 */
		private static ZalreZa INSTANCE;
	}

	private ZalreZa(FragmentActivity activity)
	{
		this.appContext = activity.getApplicationContext();
		this.filesRoot = activity.getFilesDir();
		// Must exist before restoreDefaultServer below, which calls setRootFolder and
		// setEnvironment on it.
		this.session = new Session(this, activity);


		// Read once from Gfx's static screen size. A 1920x1200 screen gives 1.6, which is below
		// 1.7 and marks a tablet, while 1920x1080 gives about 1.78 and marks a phone.
		float ratio = (float) Gfx.screenWidth / (float) Gfx.screenHeight;
		this.isPad = ratio < 1.7;

		Log.v("ZalreZa", String.format(Locale.US, "Device is %s", isPad ? "Tablet" : "phone"));

		this.helveticaTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/HelveticaNeue-CondensedBold.otf");
		this.elusiveTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/elusiveicons-webfont.ttf");
		this.awesomeTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/fontawesome-webfont.ttf");
		this.gothicTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/League_Gothic-webfont.ttf");
		this.icoMoonTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/IcoMoon-Ultimate.ttf");

		if (VS_ANALYTICS)
		{
			// Obtain the FirebaseAnalytics instance.
			mAnalytics = FirebaseAnalytics.getInstance(activity.getApplication());
		}

		// Set the timezone to UTC for both timestamp formats
		dfTimeStampAM.setTimeZone(UTC);
		dfTimeStamp24.setTimeZone(UTC);

		// Sets the initial host, URL and folders; on this first call serverURL is still null, so
		// the unchanged-URL shortcut cannot apply.
		restoreDefaultServer();
	}

	public String serverHost()
	{
		return serverHost;
	}

	public String apiURL()
	{
		return apiURL;
	}

	public File usersCacheFolder()
	{
		return usersCacheFolder;
	}


	public boolean serverSecure()
	{
		return serverSecure;
	}

	/**
	 * setServerHost to change the server this client connects to.
	 *
	 * @param Host      server path (no /api, no http, just the domain)
	 * @param Secure    bool, whether to connect with https or not
	 * @param api       whether to append /api and use a per-host cache folder (ignored for prod)
	 * @param serverEnv server environment name, "prod" when null or empty
	 */
	public void setServerHost(String Host, boolean Secure, boolean api, String serverEnv)
	{
		// A null or empty host is ignored and leaves the current server untouched.
		if (Host == null || Host.isEmpty())
			return;

		// Lowercasing keeps the URL comparison and the per-host folder name case-insensitive, so
		// "Host" and "host" resolve to the same cache folder.
		Host = Host.toLowerCase();

		// A missing environment counts as "prod", and production never gets the /api suffix or a
		// per-host folder, whatever the api flag says.
		if (serverEnv == null || serverEnv.isEmpty())
			serverEnv = "prod";
		serverEnv = serverEnv.toLowerCase();

		// calculate serverURL
		String pathSuffix = "";
		if (api && !serverEnv.equals("prod"))
			pathSuffix = "/api";
		String SchemeHostSuffixString = String.format(Locale.US, "%s//%s%s",
				Secure ? "https:" : "http:",
				Host,
				pathSuffix);


		// Don't do anything if the host hasn't changed
		if (this.serverURL != null && this.serverURL.equals(SchemeHostSuffixString))
			return;

		// Only reached when scheme, host or suffix differ, so a call that changes just the
		// environment but yields the same URL is not passed on to the session.
		this.serverHost = Host;
		this.serverSecure = Secure;
		this.serverURL = SchemeHostSuffixString;
		Log.v("zalreza", String.format(Locale.US, "setting server path: %s", this.serverURL));

		this.apiURL = this.serverURL;

		// Non-production API servers get their own subfolder named after the host, so their cached
		// data stays apart from production data kept directly under filesRoot.
		File rootFolder = filesRoot;
		if (api && !serverEnv.equals("prod"))
			rootFolder = new File(rootFolder, this.serverHost);

		this.usersCacheFolder = new File(rootFolder, "users");
		// The session is told about the new root and environment only after the fields above are
		// set, so it sees the new server consistently.
		this.session.setRootFolder(rootFolder);
		this.session.setEnvironment(serverEnv);
	}

	public int getColor(int res)
	{
		return this.appContext.getResources().getColor(res);
	}

	public long getFreeSpace()
	{
		// Bytes free on the partition holding the app's files folder.
		return filesRoot.getFreeSpace();
	}

	public long getTotalSpace()
	{
		return filesRoot.getTotalSpace();
	}

	public void enteredScreen(Activity activity, String name)
	{
		Log.v("ZalreZa", String.format(Locale.US, "Entered: %s", name));
		// The screen name is logged in every build, but it reaches Firebase only when analytics is
		// enabled and an instance was obtained.
		if (VS_ANALYTICS && mAnalytics != null)
			mAnalytics.setCurrentScreen(activity, name, null /* class override */);
	}

	public static String loadStringFromFile(File file)
	{
		try
		{
			// Any failure, such as a missing or unreadable file, is swallowed and returned as
			// null.
			return FileUtils.readFileToString(file, Charset.defaultCharset());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static JSONObject loadJSONObjectFromFile(File file)
	{
		try
		{
			// Returns null both when the file cannot be read and when its text is not a JSON
			// object, so callers cannot tell the two apart.
			return new JSONObject(FileUtils.readFileToString(file, Charset.defaultCharset()));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean writeStringToFile(String string, File file)
	{
		try
		{
			// FileUtils creates missing parent folders before writing, and any exception becomes
			// false.
			FileUtils.writeStringToFile(file, string, Charset.defaultCharset());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean writeJSONObjectToFile(JSONObject object, File file)
	{
		try
		{
			FileUtils.writeStringToFile(file, object.toString(), Charset.defaultCharset());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static JSONArray loadJSONArrayFromFile(File file)
	{
		try
		{
			return new JSONArray(FileUtils.readFileToString(file, Charset.defaultCharset()));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean writeJSONArrayToFile(JSONArray array, File file)
	{
		try
		{
			FileUtils.writeStringToFile(file, array.toString(), Charset.defaultCharset());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Writes whatever toString() produces; a null object throws inside the try and yields false.
	 */
	public static boolean writeJSONToFile(Object object, File file)
	{
		try
		{
			FileUtils.writeStringToFile(file, object.toString(), Charset.defaultCharset());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Parses a string of the following format:
	 * MM-dd-y hh:mm:ss a
	 *
	 * @param sDatestamp the string to parse
	 * @return the parsed date, or null for a null or empty string
	 */
	public static Date getTimeStampAMFromString(String sDatestamp)
	{
		if (sDatestamp == null || sDatestamp.equals(""))
		{
			return null;
		}
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match, and ignores any text after a valid match.
		return dfTimeStampAM.parse(sDatestamp, new ParsePosition(0));
	}

	/**
	 * Formats a dateStamp in this format: MM-dd-y hh:mm:ss a
	 *
	 * @param dateStamp the date to format
	 * @return the formatted string, or null for a null date
	 */
	public static String getStringFromTimeStampAM(Date dateStamp)
	{
		if (dateStamp == null)
		{
			return null;
		}
		return dfTimeStampAM.format(dateStamp);
	}

	/**
	 * Parses a string of the following format:
	 * yyyy-MM-dd HH:mm:ss
	 *
	 * @param sDatestamp the string to parse
	 * @return the parsed date, or null for a null or empty string
	 */
	public static Date getTimeStamp24FromString(String sDatestamp)
	{
		if (sDatestamp == null || sDatestamp.equals(""))
		{
			return null;
		}
		return dfTimeStamp24.parse(sDatestamp, new ParsePosition(0));
	}

	/**
	 * Formats a dateStamp in this format: yyyy-MM-dd HH:mm:ss
	 *
	 * @param dateStamp the date to format
	 * @return the formatted string, or null for a null date
	 */
	public static String getStringFromTimeStamp24(Date dateStamp)
	{
		if (dateStamp == null)
		{
			return null;
		}
		return dfTimeStamp24.format(dateStamp);
	}

	public String angleNameForUID(long uid)
	{
		String angleName = null;
		// Looks the uid up in the session's current sport; the result is null when no angle has
		// that uid.
		Angle angle = session.sport.getAngleByUID(uid);
		if (angle != null)
			angleName = angle.name;
		return angleName;
	}

	public void restoreDefaultServer()
	{
		// Secure, no /api suffix and "prod", so the URL becomes the https form of this host and
		// the cache sits directly under filesRoot.
		setServerHost("api.server.example", true, false, "prod");
	}

	/**
	 * Only the first caller's activity is used; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static ZalreZa instance(FragmentActivity activity)
	{
		if (SingletonHolder.INSTANCE == null)
			SingletonHolder.INSTANCE = new ZalreZa(activity);
		return SingletonHolder.INSTANCE;
	}
	public String getStringByName(String res) {
		String packageName = this.appContext.getPackageName();
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException instead of returning null.
		int resId = this.appContext.getResources().getIdentifier(res, "string", packageName);
		return this.appContext.getString(resId);
	}
}
