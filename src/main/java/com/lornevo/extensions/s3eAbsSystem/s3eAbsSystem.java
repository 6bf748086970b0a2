/*
 * Bridges a native game to Android for system queries, file checks, URL and mail intents, keeping
 * the screen on, accelerometer readings and error reporting. The first construction in a process
 * reads app_public.icf from the assets, builds device and version values from it, checks them for
 * the cloud crash service, posts a session start and installs s3eAbsSystemExceptionHandler as the
 * default uncaught exception handler. Named values collect in headerParams. s3eAbsSystemSendError
 * adds logcat lines, resolves native addresses through viewer.map, saves a copy on external
 * storage and posts the report on background threads. Lifecycle callbacks pause and resume the
 * accelerometer listener and pass focus changes to native code through s3eAbsSystemEventCallback.
 */
package com.lornevo.extensions.s3eAbsSystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.lornevo.viewer.ActivityListener;
import com.amazoninapp.MainActivity;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.ini4j.Config;
import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives activity lifecycle calls through ActivityListener and sensor events through
 * SensorEventListener. Most state is per object, but the config, the first-run flag and the
 * accelerometer-started flag are static, so they are shared by every object in the process.
 */
public class s3eAbsSystem extends ActivityListener implements SensorEventListener {

	private static final String		TAG		= "s3eAbsSystem";

	/**
	 * Each constructor call overwrites this, so it refers to the most recently built object.
	 */
	public static s3eAbsSystem		instance	= null;

	/**
	 * Set by s3eAbsSystemStartApp; setDynamicAppParams subtracts it from the current time, so
	 * before that call the run time equals the epoch milliseconds.
	 */
	private static long				appStartTime		= 0;
	/**
	 * Incremented on every s3eAbsSystemSendError call, including calls skipped because their
	 * subject was already reported.
	 */
	private static int 				sendErrCnt			= 0; 
	
    /**
     * Static and kept while paused, so onActivityResume knows to register the listener again; only
     * s3eAbsSystemStopAccelerometer clears it.
     */
    static boolean                  isAccelerometerStarted = false;
	
    /**
     * Stays null until s3eAbsConfigInit opens the asset; while null, both config getters return
     * their defaults.
     */
    private static Ini				iniFile				= null;
	/**
	 * Static, so the crash-report setup in the constructor runs once per process even if the class
	 * is built again.
	 */
	private static boolean			firstRun			= true;
	
	/**
	 * Subjects already sent; a later error with the same subject is only logged, and the list is
	 * never cleared for this object.
	 */
	private ArrayList<String>		sentMessageSubjects = new ArrayList<String>();	
	
	/**
	 * Created lazily by s3eAbsSystemStartAccelerometer; stays null until then, so pause and resume
	 * do nothing.
	 */
	SensorManager					mSensorManager 		= null;
	Sensor							mAccelerometerSensor= null;
    float                           mAccelerometerX     = 0;
    float                           mAccelerometerY     = 0;
    float                           mAccelerometerZ     = 0;
    /**
     * When true, onSensorChanged negates both the X and Y readings, not only Y.
     */
    boolean                         mRevertY            = false;
	
	/**
	 * One report line with a tagged value: paramType decides which of valueStr, valueF or valueI
	 * is read when the report is built, and the other two keep their Java defaults.
	 */
	private class HeaderParam {
		public String	name;
		public String	valueStr;
		public float	valueF;
		public int		valueI;
		
		public int		paramType;
		
		public HeaderParam(String nameV, String valueV) {
			paramType 	= PARAM_TYPE_STR;
			name		= nameV;
			valueStr	= valueV;
		}
		
		public HeaderParam(String nameV, float valueV) {
			paramType 	= PARAM_TYPE_FLOAT;
			name		= nameV;
			valueF		= valueV;
		}

		public HeaderParam(String nameV, int valueV) {
			paramType 	= PARAM_TYPE_INT;
			name		= nameV;
			valueI		= valueV;
		}
	}
	
	private static final int		PARAM_TYPE_STR		= 0;
	private static final int		PARAM_TYPE_FLOAT	= 1;
	private static final int		PARAM_TYPE_INT		= 2;
	
	/**
	 * Kept in insertion order, which is also the order of the lines in the HTML report; name
	 * lookups scan it linearly.
	 */
	private List<HeaderParam>		headerParams		= null;
	
	/**
	 * Event codes passed as eventType to the native callback; only the two window focus codes are
	 * sent in this class.
	 */
	private static final int     	ABS_SYSTEM_EVENT_PHONE_CALL_RING			= 0;	
	private static final int     	ABS_SYSTEM_EVENT_PHONE_CALL_IDLE			= 1;	
	private static final int     	ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE		= 2;	
	private static final int     	ABS_SYSTEM_EVENT_WINDOW_FOCUS_LOST			= 3;
	
	/**
	 * Set only by s3eAbsSystemReporterSetCrashReportSystemParams; when false, the session post and
	 * the cloud part of each error report are skipped.
	 */
	private boolean					cloudSendReady			= false;
	/**
	 * Each send creates a new client and post and stores them here; the worker threads use local
	 * copies.
	 */
	private DefaultHttpClient       cloudHttpClient			= null;
	private DefaultHttpClient       mailHttpClient			= null;
	
    private HttpPost                cloudHttpPost			= null;
    private HttpPost				mailHttpPost 			= null;
    
    private String sysParamDeviceID		= "";
    private String sysParamDeviceModel	= "";
    private String sysParamMarket 		= "";
    private int sysParamGameVersion		= 0;
    private String sysParamOsVersion	= "";
    private String sysParamCloudAppID	= "";
    private String sysParamCrashURL		= "";
    private String sysParamCrashAppID	= "";
    private String sysParamCrashAppKey	= "";

    /**
     * One line of viewer.map: a numeric address and the function name that starts there.
     */
    private class AbsSystemFunctionInfo {

		public long address		=  0;
		public String function	= "";
	}
    
    /**
     * s3eAbsSystemInsertFunctionNames fills this from viewer.map, appending the file's entries on
     * each call; getFuncName expects addresses in ascending order.
     */
    private ArrayList<AbsSystemFunctionInfo> functionMapList = new ArrayList<AbsSystemFunctionInfo>();
    /**
     * The map address of "main" and its runtime address (from the "Main address" param); their
     * difference shifts runtime addresses into map addresses.
     */
    private long mainVirtualAddress	= 0;
    private long mainRealAddress	= 0;
        
	// marmalade SDK defines
	private final int S3E_DEVICE_OS					= 0;
	/**
	 * Property codes shared with the native caller; s3eAbsSystemGetInt and s3eAbsSystemGetString
	 * switch on them.
	 */
	private final int S3E_DEVICE_ID					= 2;
	private final int S3E_DEVICE_LANGUAGE			= 4;
	private final int S3E_DEVICE_NAME				= 21;
	private final int S3E_DEVICE_MEM_FREE			= 30;
	private final int S3E_DEVICE_LOCALE				= 31;
	private final int S3E_DEVICE_OS_VERSION			= 32;
	private final int S3E_DEVICE_UNIQUE_ID			= 33;
	
	private final int S3E_OS_ID_ANDROID				= 18;

	private final int S3E_DEVICE_LANGUAGE_ENGLISH	= 1;
	
	/**
	 * Publishes the object in instance and creates the param list before the crash-report setup,
	 * which writes BundleID into headerParams.
	 */
	public s3eAbsSystem() {
	    super();
		instance = this;
		headerParams = new ArrayList<HeaderParam>();
		s3eAbsSystemInitCrashReport();
	}

	/**
	 * Stubs: synchronization is always reported as unavailable and any synchronize call returns an
	 * empty string.
	 */
	public boolean 		 s3eAbsSystemLocalDeviceSynchronizationAvailable() { return false; };
	public String		s3eAbsSystemLocalDeviceSynchronize(String groupName, String paramName, String objParamValue, int saveVersion, int currentVersion) { return ""; };
	
	public String		s3eAbsSystemAppBundleID()
	{
		// Returns the package name, or "" when the activity or its application context is not
		// available yet.
		return LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null ? LoaderAPI.getActivity().getApplicationContext().getPackageName() : "";
	}
	
	// Returns the install referrer string, or an empty string on failure
	public String s3eAbsSystemAppInstallReferrer()
	{
		String referrer	= "";
		try {
			Context appcontext = LoaderAPI.getActivity().getApplicationContext(); 
			// Any exception from the helper is caught and logged, so the "" set above is returned.
			referrer = s3eAbsSystemUtils.getInstallReferrer(appcontext);
			Log.v(TAG, "s3eAbsSystemAppInstallReferrer referer: " + referrer);
	    } catch(Exception e) {
			Log.v(TAG, "s3eAbsSystemAppInstallReferrer exception caught: " + e.getMessage());
	    }
		
		return referrer;
	}
	
	/**
	 * Implemented in the native library; calling it before that library is loaded throws
	 * UnsatisfiedLinkError, which every caller here catches and logs.
	 */
	public static native void s3eAbsSystemEventCallback(int eventType, String eventData);
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
		try { 
			if (hasFocus) {
				// Gaining focus and losing focus map to the RECEIVE and LOST event codes, each
				// with empty event data.
				s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE, "");
			} else {			
				s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_LOST, "");
			}
			} catch (UnsatisfiedLinkError e) {
				Log.d(TAG, "UnsatisfiedLinkError s3eAbsSystemEventCallback ");
		}
	}

    /**
     * True between onActivityPause and onActivityResume; onTrimMemory ignores warnings while it is
     * set.
     */
    public boolean isPause = false;
    @SuppressLint("NewApi")
	@Override public void onActivityPause()
    {       
    	// disable accelerometer
    	isPause = true;
        // Unregisters the sensor listener but leaves isAccelerometerStarted set, so resume can
        // restart the sensor.
        if(mSensorManager != null)
        	mSensorManager.unregisterListener(this);
    }

    @SuppressLint("NewApi")
	@Override public void onActivityResume()
    {
    	isPause = false;
	    // reenable accelerometer
        if(isAccelerometerStarted && mSensorManager != null && mAccelerometerSensor != null)
            mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);;
    }
    
    /**
     * One-shot flag per object: at most one critical-memory report is sent.
     */
    public boolean memoryWarningSent	= false;
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override public void onTrimMemory (int 	level )
    {
    	Log.i(TAG, "onTrimMemory level " + level);
    	if (isPause)
    		return;
    	
    	// Only TRIM_MEMORY_COMPLETE triggers a report; the message's text before the first colon,
    	// "Memory", becomes the report subject.
    	if (!memoryWarningSent && level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
    		s3eAbsSystemSendError("Memory::level is critical", "");
    		memoryWarningSent = true;
    	}
    }
    
	/**
	 * Guarded by the static firstRun, so a second object in the same process skips config loading
	 * and session start.
	 */
	private void s3eAbsSystemInitCrashReport()
	{
		if (firstRun) {
			Log.d(TAG, "s3eAbsSystemInitCrashReport ");
			
			firstRun = false;
			// Must run before the getters below, which return their defaults while iniFile is
			// null.
			s3eAbsConfigInit();
			
		    String 		deviceID 			= s3eAbsSystemGetDeviceUniqueIDStr();
		    String 		deviceModel 		= Build.MODEL;
		    String 		deviceOS 			= "ANDROID " + Build.VERSION.SDK_INT;
		    String 		cloudAppID 			= s3eAbsConfigGetString("Cloud", "app", null);
		    // Crash server base URL; "functions/" and a class name are appended to it when
		    // sending.
		    String 		crashURL 			= s3eAbsConfigGetString("Crash", "server", "https://api.parse.com/1/");
		    String 		crashAppID 			= s3eAbsConfigGetString("Crash", "app", null);
		    String 		crashAppKey 		= s3eAbsConfigGetString("Crash", "key", null);
		    
		    String market 					= s3eAbsConfigGetString("Game", "Market", null);
		    int verMainI 					= s3eAbsConfigGetInt("Game", "VersionMain", 0);
		    int verGraphicI 				= s3eAbsConfigGetInt("Game", "VersionGraphic", 0);
		    int verLogicI 					= s3eAbsConfigGetInt("Game", "VersionLogic", 0);
		    // Packs three version parts into one int, for example main 1, graphic 2, logic 3 gives
		    // 1*1000000 + 2*1000 + 3 = 1002003; graphic or logic values of 1000 or more spill into
		    // the next part.
		    int appVersion 					= ((1000) * (verGraphicI)) + (verLogicI + (verMainI) * 1000 * 1000);
		   
		    Log.d(TAG,"Device ID: \t  " + deviceID);
		    Log.d(TAG,"Device model: " + deviceModel);
		    Log.d(TAG,"Device OS:    " + deviceOS);
		    Log.d(TAG,"Market:       " + market);
		    Log.d(TAG,"Version:      " + appVersion);
		    		    
	    	// deviceOS here matches s3eAbsSystemGetOSVersionStr, for example "ANDROID 19".
	    	s3eAbsSystemStartApp(deviceID, deviceModel, market, appVersion, deviceOS, 
	    			cloudAppID, crashURL, crashAppID, crashAppKey);
	    }
	}
	
	public static s3eAbsSystem instance() {
		return instance;
	}
	
	/**
	 * Loads app_public.icf from the APK assets into the static iniFile; a missing or unreadable
	 * asset is logged and leaves iniFile unchanged.
	 */
	public static void s3eAbsConfigInit()
	{
		DataInputStream input = null;
		try {						
			input = new DataInputStream(LoaderAPI.getActivity().getAssets().open("app_public.icf"));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException " + e);
		} catch (IOException e) {
			Log.e(TAG, "IOException " + e);			
		}

		if (input != null) {
			try {
				// iniFile is assigned before load, so after a format or read error it is non-null
				// and the getters search it rather than returning defaults at once.
				iniFile = new Ini();				
				Config cfg = new Config();
				// Section and key names are stored in lower case, which is why the getter retries
				// with lower-cased names.
				cfg.setLowerCaseOption(true);
				cfg.setLowerCaseSection(true);
				iniFile.setConfig(cfg);				
				iniFile.load(input);
				input.close();
			} catch (InvalidFileFormatException e) {	
				Log.e(TAG, "InvalidFileFormatException " + e);
			} catch (IOException e) {
				Log.e(TAG, "IOException " + e);
			}
		}	
	}
	
	/**
	 * Tries the names as given, then lower-cased, and removes every double quote from a found
	 * value; for example a stored value "\"abc\"" comes back as abc. The default is returned when
	 * the config is missing or the key is absent.
	 */
	public static String s3eAbsConfigGetString(String groupName, String paramName, String defaultVal)
	{
		if (iniFile != null) {
			String val = iniFile.get(groupName, paramName);
			if (val == null)
				val = iniFile.get(groupName.toLowerCase(), paramName.toLowerCase());
			if (val != null) {
				val = val.replaceAll("\"", "");
			}
			if (val != null) {
				defaultVal = val;
			}
		}
		return defaultVal;
	}	

	/**
	 * Reads the value through s3eAbsConfigGetString, so quotes are removed first; "12" gives 12,
	 * and a non-numeric value throws NumberFormatException to the caller.
	 */
	public static int s3eAbsConfigGetInt(String groupName, String paramName, int defaultVal)
	{
		if (iniFile != null) {
			String valStr = s3eAbsConfigGetString(groupName, paramName, null);
			if (valStr != null) {
				int val = Integer.parseInt(valStr);
				defaultVal = val;
			}
		}
		return defaultVal;
	}		
	
	/**
	 * Runs on the UI thread; the step is dropped when no MainActivity is available.
	 */
	public void	     s3eAbsSystemLoadStepCompleted(final int loadStep)
	{
		Log.d(TAG, "s3eAbsSystemLoadStepCompleted " + loadStep);
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
	    		public void run() {		
	    	    	MainActivity mainActivity = MainActivity.GetMainActivity();
	    	    	if (mainActivity != null) {
	    	    		mainActivity.loadStepCompleted(loadStep);
	    	    	}
    			}
			});
	}
	
    /**
     * BundleID is set once at start with replace on, so a repeated call updates the existing
     * entry.
     */
    private void setStaticAppParams()
    {
    	s3eAbsSystemSetAppStateParam("BundleID", 			s3eAbsSystemAppBundleID(), true);
    }

    /**
     * Refreshes the time and memory params just before a report is built.
     */
    private void setDynamicAppParams()
    {
		long lCurrentTime = (new Date()).getTime();
		long difference = lCurrentTime - appStartTime;

	    long diffSeconds = difference / 1000 % 60;
	    long diffMinutes = difference / (60 * 1000) % 60;
	    long diffHours = difference / (60 * 60 * 1000) % 24;
	    // Splits the elapsed milliseconds, for example 93784000 ms gives "1d 2h 3m 4s"; days are
	    // not wrapped.
	    long diffDays = difference / (24 * 60 * 60 * 1000);
	    String runTime = "" + diffDays + "d " +  diffHours + "h " +diffMinutes + "m " + diffSeconds +"s";
	    // Formats with the default locale and time zone.
	    SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");		
    	s3eAbsSystemSetAppStateParam("Current Time", 		formater.format(lCurrentTime), true);
    	s3eAbsSystemSetAppStateParam("Run Time", 			runTime, true);
    	// The int cast wraps once the run time exceeds 2^31 ms, about 24.8 days.
    	s3eAbsSystemSetAppStateParamI("time", 				(int)difference, true);

    	long totalSpace		= Environment.getExternalStorageDirectory().getTotalSpace();    	
    	long usableSpace 	= Environment.getExternalStorageDirectory().getUsableSpace();
    	// Integer division to whole megabytes, so 1572864 bytes gives 1.
    	long totalSpaceMB	= totalSpace  / (1024 * 1024);
    	long usableSpaceMB	= usableSpace / (1024 * 1024);

		s3eAbsSystemSetAppStateParam("SDCard memory total/available", "" + totalSpaceMB + "MB/" + usableSpaceMB + "MB", true);
		s3eAbsSystemSetAppStateParam("RAM memory total/available", s3eAbsSystemGetMemTotal() + "MB/" + s3eAbsSystemGetMemFree() + "MB", true);
	}
	
	private void registerJavaExceptionHandler() {
		// Replaces the process-wide default handler for every thread that has no handler of its
		// own.
		Thread.setDefaultUncaughtExceptionHandler(new s3eAbsSystemExceptionHandler(LoaderAPI.getActivity(), this));
	}
	
	/**
	 * Accepts the values only when all eight string arguments are non-null and non-empty;
	 * otherwise cloud sending is turned off and the stored values are left unchanged.
	 */
	private void s3eAbsSystemReporterSetCrashReportSystemParams(String deviceID, String deviceModel, 
			String market, int gameVersion, String osVersion, 
			String cloudAppID, String crashURL, String crashAppID, String crashAppKey)
	{
        if (deviceID == null || deviceModel == null || market == null || osVersion == null || cloudAppID == null || 
        		crashURL == null || crashAppID == null || crashAppKey == null || 
        		deviceID.isEmpty() || deviceModel.isEmpty() || market.isEmpty() || osVersion.isEmpty() || cloudAppID.isEmpty() || 
        		crashURL.isEmpty() || crashAppID.isEmpty() || crashAppKey.isEmpty()) {
        	Log.d(TAG, "s3eAbsSystemReporterSetCrashReportSystemParams not enough parameters for send data to cloud crash server");
        	cloudSendReady = false;
        	return;
        }
  
        // init info about system
        sysParamDeviceID 		= deviceID;	
        sysParamDeviceModel 	= deviceModel;
        
        sysParamMarket 			= market;
        sysParamGameVersion 	= gameVersion;
        sysParamOsVersion 		= osVersion;
        
        sysParamCloudAppID 		= cloudAppID;
        sysParamCrashURL 		= crashURL;
        sysParamCrashAppID 		= crashAppID;
        sysParamCrashAppKey 	= crashAppKey;

        cloudSendReady 			= true;
	}

	private void s3eAbsSystemReporterSendDataToCloudCrashService(String classname, String jsonData, boolean async)
	{
        if (!cloudSendReady) 
        	return;
        
        String url = sysParamCrashURL + "functions/" + classname;

        HttpParams params = new BasicHttpParams();
        // Connect and read timeouts of 5 seconds each bound how long a synchronous call can block.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params, 5000);

        cloudHttpClient = new DefaultHttpClient(params);
        
        StringEntity dataEntity;
        try {
            dataEntity = new StringEntity(jsonData, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.d(TAG, "s3eAbsSystemReporterSendDataToCloudCrashService UnsupportedEncodingException");
			return;
		}
        
        cloudHttpPost = new HttpPost(url);        
		cloudHttpPost.setEntity(dataEntity);
		cloudHttpPost.setHeader("X-Parse-Application-Id", sysParamCrashAppID);
		cloudHttpPost.setHeader("X-Parse-REST-API-Key", sysParamCrashAppKey);
		cloudHttpPost.setHeader("Content-Type", "application/json");

		Log.d(TAG, "s3eAbsSystemReporterSendDataToCloudCrashService Trying to send " + classname + " data to cloud crash server");		
		// The thread keeps its own client and post; a later send replaces the fields.
		final DefaultHttpClient client = cloudHttpClient;
		final HttpPost post = cloudHttpPost;
		// The request runs on a new thread, and the finally block shuts down this client's
		// connection manager whether or not the request worked.
		Thread thread = new Thread() {
			@Override public void run() {
				try {
					HttpResponse httpResponse = client.execute(post);
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						String result = EntityUtils.toString(httpEntity);
						Log.i(TAG, "Async result: " + result);
					}
				} catch (ClientProtocolException e) {
					Log.e(TAG, "ClientProtocolException: " + e);
				} catch (IOException e) {
					Log.e(TAG, "IOException: " + e);			
				} finally {
					client.getConnectionManager().shutdown();
				}							
			}
		};
		thread.start();
		// When async is false the caller waits for the post; an interrupt only ends the wait, and
		// the thread keeps running.
		if (!async)
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "InterruptedException: " + e);			
			}
	}
	
	/**
	 * Builds {"user":{"udid":...},"details":{"appId","market","version","os","device"}} and posts
	 * it without waiting.
	 */
	private void s3eAbsSystemReporterSendStartSession()
	{
		if (!cloudSendReady) 
        	return;
		
		Log.d(TAG, "s3eAbsSystemReporterSendStartSession");		
		
		JSONObject userJson 	= new JSONObject();
		JSONObject detailsJson 	= new JSONObject();
		JSONObject resultJson 	= new JSONObject();
		
		try {
    		userJson.put	("udid", 		    sysParamDeviceID);
    		
    		detailsJson.put	("appId", 			sysParamCloudAppID);
    		detailsJson.put	("market", 			sysParamMarket);
    		detailsJson.put	("version", 		sysParamGameVersion);
    		detailsJson.put	("os", 			    sysParamOsVersion);
    		detailsJson.put	("device", 		    sysParamDeviceModel);
    		
    		resultJson.put("user", 		        userJson);
    		resultJson.put("details", 	        detailsJson);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}     		
        
		String jsonString = resultJson.toString();
		s3eAbsSystemReporterSendDataToCloudCrashService("session", jsonString, true);
	}
	
	/**
	 * Stores the crash params before the session post, which checks cloudSendReady, and sets
	 * appStartTime before any report can compute the run time.
	 */
	@SuppressWarnings("deprecation")
	public void s3eAbsSystemStartApp(String deviceID, String deviceModel, String market, int gameVersion, String osVersion, 
			String cloudAppID, String crashURL, String crashAppID, String crashAppKey)
	{
		s3eAbsSystemReporterSetCrashReportSystemParams(deviceID, deviceModel, market, gameVersion, osVersion, 
				cloudAppID, crashURL, crashAppID, crashAppKey);
		
		setStaticAppParams();

		appStartTime = (new Date()).getTime();

		s3eAbsSystemReporterSendStartSession();
				
		registerJavaExceptionHandler();
		
		// The listener is only set on KitKat and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			LoaderAPI.getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
					(new View.OnSystemUiVisibilityChangeListener() {
			
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								Log.d(TAG, "onSystemUiVisibilityChange " + visibility);
								// SYSTEM_UI_FLAG_VISIBLE is 0, so this fires only when no system
								// UI flag is set, and reports it to native code as a focus gain.
								if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
									try {
										s3eAbsSystemEventCallback(ABS_SYSTEM_EVENT_WINDOW_FOCUS_RECEIVE, "");
										} catch (UnsatisfiedLinkError e) {
											Log.d(TAG, "UnsatisfiedLinkError s3eAbsSystemEventCallback ");
									}
				        		} 				
							}
			
					});
		}
	}

	/**
	 * With repl on, every entry with this name gets the new valueStr and keeps its paramType; with
	 * repl off, or when no entry matches, a new string entry is appended, so duplicate names are
	 * allowed.
	 */
	public void s3eAbsSystemSetAppStateParam(String paramName, String paramValue, boolean repl)
	{
		// The "Main address" value is also parsed as the runtime address of main, used by
		// getFuncName to rebase addresses.
		if(paramName.equals("Main address")) {
			mainRealAddress = convertAddressHexToLong(paramValue);
		}

		boolean needAdd = true;
		
		if (repl)
		for (int i = 0; i < headerParams.size(); ++i) {
			if(headerParams.get(i).name.equals(paramName)) {
				headerParams.get(i).valueStr = paramValue;
				needAdd = false;
			}
		}	
		if (needAdd) headerParams.add(new HeaderParam(paramName, paramValue));
	}

	/**
	 * Float version of the setter: it changes only valueF on matching entries, or appends a float
	 * entry.
	 */
	public void s3eAbsSystemSetAppStateParamF(String paramName, float paramValue, boolean repl)
	{
		boolean needAdd = true;
		
		if (repl)
		for (int i = 0; i < headerParams.size(); ++i) {
			if(headerParams.get(i).name.equals(paramName)) {
				headerParams.get(i).valueF = paramValue;
				needAdd = false;
			}
		}
		if (needAdd) headerParams.add(new HeaderParam(paramName, paramValue));
	}

	/**
	 * Int version of the setter: it changes only valueI on matching entries, or appends an int
	 * entry.
	 */
	public void s3eAbsSystemSetAppStateParamI(String paramName, int paramValue, boolean repl)
	{
		boolean needAdd = true;
		
		if (repl) 
		for (int i = 0; i < headerParams.size(); ++i) {
			if(headerParams.get(i).name.equals(paramName))	{
				headerParams.get(i).valueI = paramValue;
				needAdd = false;
			}
		}
		if (needAdd) headerParams.add(new HeaderParam(paramName, paramValue));
	}
	
	/**
	 * Window flags must be changed on the UI thread; nothing happens when the activity or its
	 * window is missing.
	 */
	public void s3eAbsSystemPreventSleep(final boolean val)
	{
		Log.d(TAG, "s3eAbsSystemPreventSleep val: " + val);
		LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
	    		public void run() {		
	    			if(LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getWindow() != null)
	    			{
	    				if(val)
	    				{
	    					LoaderAPI.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    				}
	    				else
	    				{
	    					LoaderAPI.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    				}
	    			}
			}
		});
	}
	
	public void s3eAbsSystemExit()
	{	
		// Ends the process at once, without any activity lifecycle callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
    
	/**
	 * Returns the 32-character lower-case hex MD5 of the string's bytes in the platform default
	 * charset, or "abcd" if MD5 is unavailable.
	 */
	public String md5Hash(String inpStr)
	{
	    String s = "abcd";
	    try {
	    	MessageDigest md = MessageDigest.getInstance("MD5");
	        md.update(inpStr.getBytes());
	
	        byte byteData[] = md.digest();
	        
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < byteData.length; i++) {
	         // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so the
	         // byte 0x0a becomes "10a" and then "0a".
	         sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
	        }
	
	        s = sb.toString();
	    } catch (NoSuchAlgorithmException e) {}
	
	    return s;
	}    
	
	/**
	 * Returns true when the directory already exists or mkdirs creates it with any missing
	 * parents.
	 */
	public boolean s3eAbsSystemMakeDirectory(String dirName)
	{
		File folder = new File(dirName);
		boolean result = true;
		if(!folder.exists()) {
			result = folder.mkdirs();
		}
		return result;
	}
	
	/**
	 * Returns bare names without paths, or null when the path is not a directory or cannot be
	 * listed.
	 */
	public ArrayList<String> s3eAbsSystemGetFileListDirectory(String dirName)
	{
		File directory = new File(dirName);
		// get all the files found in directory
		File[] files = directory.listFiles();
		ArrayList<String> fileNames;
		if(files == null)
		{
			fileNames = null;
		}
		else
		{
			fileNames = new ArrayList<String>(files.length);
			for (int i = 0; i < files.length; i++)
			{
				fileNames.add(files[i].getName());
			}
		}
		return fileNames;
	}
	
	public boolean s3eAbsSystemFileIsDir(String fileName)
	{
		String path;
		// A relative name is resolved against the external storage root, for example "game/save"
		// becomes that root plus "/game/save".
		if(fileName.startsWith("/"))
		{
			path = fileName;
		}
		else
		{
			path = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
		}
		File file = new File(path);
		return file.isDirectory();
	}
	
	/**
	 * Same path rule as s3eAbsSystemFileIsDir, but true only for regular files.
	 */
	public boolean s3eAbsSystemFileIsFile(String fileName)
	{
		String path;
		if(fileName.startsWith("/"))
		{
			path = fileName;
		}
		else
		{
			path = Environment.getExternalStorageDirectory().toString() + "/" + fileName;
		}
		File file = new File(path);
		return file.isFile();
	}
	
	/**
	 * Builds an error report once per subject: an HTML text posted as multipart form data to a
	 * report URL, and, when cloud sending is ready, a JSON object posted to the crash service.
	 * Both are also saved as files.
	 */
	public void s3eAbsSystemSendError(String message, String stack)
	{
		String splitter				= "<br>";
		
		String logcat				= "";
		String cloudSubject			= "";
		String subject				= "";
		String text					= "";
		String messageWithSplit		= "";
		String messageShort			= "";
		
		Boolean wasCrash			= false;
		
        JSONObject paramsJson 		= new JSONObject();
		
		// Get the 20 most recent log lines
		try {
			// Runs logcat for the last 20 lines with timestamps; each line is followed by "<br>",
			// and a failure to run it leaves the log empty.
			Process 		process 		= Runtime.getRuntime().exec("logcat -t " + "20" + " -v time");
			BufferedReader 	bufferedReader	= new BufferedReader(	new InputStreamReader(process.getInputStream()));
			
			String 			line;
			while ((line = bufferedReader.readLine()) != null) {
				logcat			+= line;
				logcat 			+= splitter;
			}
			bufferedReader.close();
			process.destroy();

		} catch (IOException e1) {
		}
		
		// Adds function names to native addresses before the subject and hashes are taken from the
		// message.
		message = s3eAbsSystemInsertFunctionNames(message);
		Log.d(TAG, "s3eAbsSystemSendError message: " + message);
		
		// Increment number of sent error reports
		sendErrCnt ++;
		
		cloudSubject = "viewer_java";
		// The subject is the text before the first colon, for example "Memory::level is critical"
		// gives "Memory"; a message without a colon uses "viewer_java".
		int subjectEndIndex = message.indexOf(":", 0);
		if(subjectEndIndex > -1)
			cloudSubject = message.substring(0, subjectEndIndex);
		
		messageShort = message;
		// Any message containing "signal" is treated as a crash: only "signal" goes into the JSON
		// message field, and the cloud post below waits for completion.
		int javaExceptionIndex = message.indexOf("signal");
		if(javaExceptionIndex > -1)
		{
			messageShort = "signal";
			wasCrash = true;
		}
		
		// Only the first report of each subject is sent by this object; later ones are logged and
		// dropped.
		if(sentMessageSubjects != null && !sentMessageSubjects.isEmpty() && sentMessageSubjects.contains(cloudSubject))
		{
			Log.d(TAG, "s3eAbsSystemSendError message with subject: " + cloudSubject + "already sent");
		}
		else
		{
			sentMessageSubjects.add(cloudSubject);		

			messageWithSplit = message;
			messageWithSplit += stack;
			
			try {
				paramsJson.put	("log", 			logcat);
				paramsJson.put	("message", 		messageShort);
				paramsJson.put	("subject", 		cloudSubject);
				// A null stack gives code 0; any non-null stack, even "", gives code 11 and a
				// "stack" field.
				if(stack != null)
				{
		    		paramsJson.put	("stack", 		stack);		
		    		paramsJson.put	("code", 		11);	
				}
				else
				{
					paramsJson.put	("code", 		0);						
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			} 
			
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
	
			// add some special info in subject
			String url = s3eAbsConfigGetString("Crash", "report", "http://crash-reports.example/social/service/crashReport/");
			subject = "viewer_java";
	        
	        text = "-x-x-x-START-x-x-x-" + splitter + "-x-x-x-Params:-x-x-x-" + splitter;
			
			// add header informations
			setDynamicAppParams();			
			try {
				for (int i = 0; i < headerParams.size(); ++i) {				
					text += "<b>" + headerParams.get(i).name + ":</b> ";
					
					// Each param goes into both the HTML text and the JSON object under its own
					// name, using the value field chosen by paramType.
					switch (headerParams.get(i).paramType) {
						case PARAM_TYPE_STR:
							text += headerParams.get(i).valueStr;
				    		paramsJson.put	(headerParams.get(i).name, 		headerParams.get(i).valueStr);		
							break;
						case PARAM_TYPE_FLOAT:
							text += headerParams.get(i).valueF;
				    		paramsJson.put	(headerParams.get(i).name, 		headerParams.get(i).valueF);		
							break;
						case PARAM_TYPE_INT:
							text += headerParams.get(i).valueI;
				    		paramsJson.put	(headerParams.get(i).name, 		headerParams.get(i).valueI);		
							break;
					}
					
					text += splitter;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			} 
	        
	        text += "-x-x-x-Message:-x-x-x-" + splitter + messageWithSplit + splitter;
	        text += "-x-x-x-Logs:-x-x-x-" + splitter + logcat + splitter + "-x-x-x-END-x-x-x-";
	        
	        // The query value is the MD5 of a fixed prefix followed by the decimal length of text,
	        // so text must be final before this line.
	        url += "?secret=" + md5Hash("<SECRET_SALT>" + text.length());
	        // The mail subject becomes "viewer_java: " followed by the MD5 of the message plus
	        // stack.
	        subject += ": " + md5Hash(messageWithSplit);                

	        MultipartEntity multiPartEntity = new MultipartEntity();
	        try {
	        	multiPartEntity.addPart("text", 		new StringBody(text));
				multiPartEntity.addPart("subject", 		new StringBody(subject));
			} catch (UnsupportedEncodingException e1) {
				Log.d(TAG, "s3eAbsSystemSendAppState UnsupportedEncodingException");
				return;
			}        
	        
	        // Written to external storage before any post, so a copy exists even if sending fails.
	        saveLastCrashReport(text, "lastCrashReport.html");
	        
        	// Adds the device fields to the same params object and wraps it as "details", next to
        	// "user" with the device ID.
        	if (cloudSendReady) {
        		JSONObject userJson 	= new JSONObject();
        		JSONObject resultJson 	= new JSONObject();
        		try {
            		userJson.put	("udid", 		    	sysParamDeviceID);
            		
            		paramsJson.put	("appId", 			sysParamCloudAppID);
            		paramsJson.put	("market", 			sysParamMarket);
            		paramsJson.put	("version", 		sysParamGameVersion);
            		paramsJson.put	("os", 			    sysParamOsVersion);
            		paramsJson.put	("device", 		    sysParamDeviceModel);
            		
            		resultJson.put("user", 		        userJson);
            		resultJson.put("details", 	    	paramsJson);
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        			return;
        		} 	 
        		
        		String jsonString = resultJson.toString();
        		// A crash report waits for the cloud post to finish before returning; other
        		// reports do not wait.
        		if (wasCrash) {
        			s3eAbsSystemReporterSendDataToCloudCrashService("crash", jsonString, false);
        		} else {
        			s3eAbsSystemReporterSendDataToCloudCrashService("crash", jsonString, true);
        		}
        		
        		// The JSON copy is saved only when cloud sending is ready.
        		saveLastCrashReport(jsonString, "lastCrashReport.json");
        	}
	        
	        // The multipart report is always posted without waiting, with the same 5-second
	        // timeouts.
	        mailHttpClient 	= new DefaultHttpClient(params);                
	        mailHttpPost 	= new HttpPost(url);
	        mailHttpPost.setEntity(multiPartEntity);
	        // The thread keeps its own client and post; a later report replaces the fields.
	        final DefaultHttpClient client = mailHttpClient;
	        final HttpPost post = mailHttpPost;
	                
	        Thread thread = new Thread() {
				@Override public void run() {
					try {
						HttpResponse httpResponse = client.execute(post);
						HttpEntity httpEntity = httpResponse.getEntity();
						if (httpEntity != null) {
							String result = EntityUtils.toString(httpEntity);
							Log.i(TAG, "Result: " + result);
						}
					} catch (ClientProtocolException e) {
						Log.e(TAG, "ClientProtocolException: " + e);
					} catch (IOException e) {
						Log.e(TAG, "IOException: " + e);			
					} finally {
						client.getConnectionManager().shutdown();
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Overwrites fileName under Android/data/<bundle id>/files on external storage, writing text
	 * in the default charset; an I/O error is only logged.
	 */
	private void saveLastCrashReport(String text, String fileName) {
		File sdCard = Environment.getExternalStorageDirectory();
		File folder = new File(sdCard.getAbsolutePath() + "/Android/data/" + s3eAbsSystemAppBundleID() + "/files");
		folder.mkdirs();
		File file = new File(folder, fileName);
		try {
			FileOutputStream f = new FileOutputStream(file);
			try {
				// Write the string to the file
				byte[] bytes = text.getBytes();
				f.write(bytes);
			} finally {
				f.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "saveLastCrashReport IOException: " + e);
		}
	}
	
	/**
	 * Loads viewer.map and adds "(function+offset name)" after the address following "pc:" and
	 * after each "vaddr:" address in the message. A missing or unreadable map returns the message
	 * unchanged.
	 */
	private String s3eAbsSystemInsertFunctionNames(String message)
	{
	    String viewerMapFile = "viewer.map";
	    
	    try {
			DataInputStream dinput = new DataInputStream(LoaderAPI.getActivity().getAssets().open(viewerMapFile));
	        BufferedReader br = new BufferedReader(new InputStreamReader(dinput));
	        String line;
	        while ((line = br.readLine()) != null) {
	        	AbsSystemFunctionInfo functionInfo = new AbsSystemFunctionInfo();
		        // Each map line is read as a 10-character hex address, a separator and the
		        // function name from index 11; a line shorter than 11 characters throws
		        // StringIndexOutOfBoundsException.
		        functionInfo.address	= convertAddressHexToLong(line.substring(0, 10));
		        functionInfo.function 	= line.substring(11, line.length());
		        if(functionInfo.function.equals("main"))
		        	mainVirtualAddress 	= functionInfo.address;
	        	functionMapList.add(functionInfo);
	        }	        
	        dinput.close();
	    } catch (FileNotFoundException e) {
	        Log.d(TAG, "readActiveNotifications FileNotFoundException " + viewerMapFile);
	        return message;
	    } catch (IOException ioe) {
	        Log.d(TAG, "readActiveNotifications IOException " + ioe.getMessage());
	        return message;
	    } 
	    
	    long baseAddress = 0;
	    
	    // Addresses in the message are 10 characters long after their label, for example
	    // "pc:0x00012345"; with a map holding foo at 0x00012300 and bar at 0x00012400 and no
	    // rebasing offset, this becomes "pc:0x00012345(0x12300+0x45 foo)".
	    int index = message.indexOf("pc:", 0);
	    if(index > -1)
	    {
	    	String addr = message.substring(index + 3, index + 13);
	    	long pcAddress = convertAddressHexToLong(addr);
	    	String funcName = getFuncName(pcAddress);
	        if(funcName.length() > 0)
	        {
	        	message = message.substring(0, index + 13) + "(" + funcName + ")" + message.substring(index + 13, message.length());
	        }
	    	// The first vaddr value sets the base: the pc address minus that value, added to every
	    	// vaddr value in the loop below.
	    	index = message.indexOf("vaddr:", 0);
	    	if(index > -1)
	    	{
	    		addr = message.substring(index + 6, index + 16);
		    	baseAddress = pcAddress - convertAddressHexToLong(addr);
	    	}
	    	
	    	int fromIndex = 0;
	    	// Scans each "vaddr:" in turn; fromIndex moves past any inserted name so the same
	    	// address is not resolved twice.
	    	while(true)
	    	{
		    	index = message.indexOf("vaddr:", fromIndex);
		    	if(index > -1)
		    	{
		        	int soIndex = message.indexOf(".so", fromIndex);
		        	// An occurrence is skipped without resolving it when ".so" appears between
		        	// fromIndex and that occurrence.
		        	if(soIndex > -1 && soIndex < index)
		        	{
		        		fromIndex = index + 1;
		        		continue;
		        	}
		    		String addr1 = message.substring(index + 6, index + 16);
			    	long realAddress  = baseAddress + convertAddressHexToLong(addr1);
			    	
					String funcName1 = getFuncName(realAddress);
			        if(funcName1.length() > 0)
			        {
			        	message = message.substring(0, index + 16) + "(" + funcName1 + ")" + message.substring(index + 16, message.length());
			        	fromIndex = index + 16 + funcName1.length();
			        } 
			        else 
			        {
			        	fromIndex = index + 1;
			        }
		    	}
		    	else
		    	{
		    		break;
		    	}
	    	}
	    }
	    
	    return message;
	}
	
	/**
	 * Skips the first two characters and parses the rest as hex, for example "0x0001a2b0" gives
	 * 107184; strings shorter than 10 characters and non-hex text give 0.
	 */
	private long convertAddressHexToLong(String hexAddr) {
		long res = 0;
    	if(hexAddr.length() < 10)
    		return 0;
    	try {
    		 res = Long.parseLong(hexAddr.substring(2, hexAddr.length()), 16);	
    	} catch (NumberFormatException nfe) {
    		Log.d(TAG, "NumberFormatException " + hexAddr);
    		return 0;		    		
    	}

		return res;
	}
	
	// returns an empty string if no function matches the address
	private String getFuncName(long realAddr) {
    	String funcName	= "";
    	long virtualAddess = mainVirtualAddress + realAddr - mainRealAddress;
    	if (virtualAddess < 0)
    		return funcName;
    	
    	if (functionMapList.size() > 0) {
	    	AbsSystemFunctionInfo firstFunction 	= functionMapList.get(0);
	    	AbsSystemFunctionInfo lastFunction 		= functionMapList.get(functionMapList.size() - 1);
	    	if (virtualAddess < firstFunction.address || virtualAddess > lastFunction.address)
	    		return funcName;
    	}
    	
    	// Linear search in sorted list.
    	for (int i = 0; i < functionMapList.size(); ++i) {
        	AbsSystemFunctionInfo function = functionMapList.get(i);
    		if (function.address <= virtualAddess)
    			continue;
    		
    		if (i > 0) {
    			AbsSystemFunctionInfo prevFunction = functionMapList.get(i-1);
    			funcName = "0x" + Long.toHexString(prevFunction.address) + "+0x" + Long.toHexString(virtualAddess - prevFunction.address) + " " + prevFunction.function;
    		}
    		break;
    	}
    	
    	return funcName;
	}

	/**
	 * Puts the SDK level in the high 16 bits with a zero low part, for example 19 gives 1245184.
	 */
	private int s3eAbsSystemGetOSVersionInt()
	{
		int version = 0;
	    int majorVersion = Build.VERSION.SDK_INT;
	    version = (majorVersion << 16) + 0;
		return version;
	}

	private String s3eAbsSystemGetOSVersionStr()
	{
		String version = "";
	    int majorVersion = Build.VERSION.SDK_INT;
	    version = "ANDROID " + majorVersion;
		return version;
	}

	/**
	 * Total RAM in whole megabytes from ActivityManager, or 0 when no activity or context is
	 * available.
	 */
	private int s3eAbsSystemGetMemTotal()
	{
		long totalMegs = 0;
		if(LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null)
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			totalMegs = mi.totalMem / 1048576L;
		}
		return (int)totalMegs;
	}

	/**
	 * Available RAM in whole megabytes, or 0 when no activity or context is available.
	 */
	private int s3eAbsSystemGetMemFree()
	{
		long availableMegs = 0;
		if(LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null)
		{
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager) LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);
			availableMegs = mi.availMem / 1048576L;
		}
		return (int)availableMegs;
	}

	/**
	 * Always reports the English language code, whatever the device locale is.
	 */
	private int s3eAbsSystemGetDeviceLanguageInt()
	{
		return S3E_DEVICE_LANGUAGE_ENGLISH;
	}

	private String s3eAbsSystemGetDeviceLanguageStr()
	{
		// Two-letter ISO language code of the default locale, such as "en".
		String deviceLanguage = Locale.getDefault().getLanguage();
   		return deviceLanguage;
	}

	private String s3eAbsSystemGetDeviceLocaleStr()
	{
		// Locale.toString form, for example "en_US".
		String deviceLocale = Locale.getDefault().toString();
   		return deviceLocale;
	}

	private String s3eAbsSystemGetDeviceNameStr()
	{
     	return "localhost";
	}

	/**
	 * The S3E_DEVICE_ID property returns the device model, not a per-device identifier.
	 */
	private String s3eAbsSystemGetDeviceIDStr()
	{
		String model = Build.MODEL;
		return model;
	}
	
	/**
	 * Returns the telephony device ID, or null when there is no activity or telephony service or
	 * the permission is missing.
	 */
	private String getTelephonyId()
	{
		if(LoaderAPI.getActivity() != null && LoaderAPI.getActivity().getApplicationContext() != null)
		{
			TelephonyManager telephonyManager = (TelephonyManager)LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null)
			{
				try
				{
					return telephonyManager.getDeviceId(); 
				}
				catch (SecurityException e)
				{
					// Missing permission
				}
			}
		}
		return null;
	}
	
	/**
	 * Tries the secure ANDROID_ID unless it is null or one of two excluded values, then
	 * Build.SERIAL, then the telephony ID, and returns "" if all of these are null.
	 */
	private String s3eAbsSystemGetDeviceUniqueIDStr()
	{
		String uniqueID; 
		if (LoaderAPI.getActivity() != null) {
			uniqueID = Settings.Secure.getString(LoaderAPI.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
			if (uniqueID!= null && !uniqueID.equals("9774d56d682e549c") && !uniqueID.equals("00000000"))
				return uniqueID;
		}
			
		try {
			uniqueID = android.os.Build.SERIAL;
			if (uniqueID != null) {
				return uniqueID;
			}
		} catch(Exception e) {
		}
		
		uniqueID = getTelephonyId();
		if (uniqueID == null || uniqueID == "")
			uniqueID = "";
		
		return uniqueID;
	}

	/**
	 * Property codes not handled here return 0.
	 */
	public int s3eAbsSystemGetInt(int property)
	{
		int result = 0;

		switch (property) {
        case S3E_DEVICE_OS:
            result = S3E_OS_ID_ANDROID; 
            break;
        case S3E_DEVICE_MEM_FREE:
            result = s3eAbsSystemGetMemFree();
            break;
        case S3E_DEVICE_OS_VERSION:
            result = s3eAbsSystemGetOSVersionInt();
            break;
        case S3E_DEVICE_LANGUAGE:
            result = s3eAbsSystemGetDeviceLanguageInt();
            break;
		}
		return result;
	}

	public String s3eAbsSystemGetString(int property)
	{
		String result = "TODO";
		
		switch (property) {
		case S3E_DEVICE_LANGUAGE:
	        result = s3eAbsSystemGetDeviceLanguageStr();
			break;
		case S3E_DEVICE_LOCALE:
	        result = s3eAbsSystemGetDeviceLocaleStr();
			break;
	    case S3E_DEVICE_OS_VERSION:
	        result = s3eAbsSystemGetOSVersionStr();
	        break;
	    case S3E_DEVICE_ID:
	        result = s3eAbsSystemGetDeviceIDStr();
	        break;
	    case S3E_DEVICE_NAME:
	        result = s3eAbsSystemGetDeviceNameStr();
	        break;
	    case S3E_DEVICE_OS:
	        result = "ANDROID";
	        break;
	    case S3E_DEVICE_UNIQUE_ID:
	        result = s3eAbsSystemGetDeviceUniqueIDStr();
	        break;
		}

		return result;
	}

	/**
	 * Treats the argument as a package name and returns true when that package is installed.
	 */
	public boolean s3eAbsSystemCanOpenURL(String url)
	{
		Log.d("canOpenURL", "search url = " + url);
		Context mContext	= LoaderAPI.getActivity().getApplicationContext();
		PackageManager pm 	= mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
			app_installed 		= true;
			Log.d("canOpenURL", "found activities");
		} catch (PackageManager.NameNotFoundException e) {
			app_installed		= false;
		}
		return app_installed;
	}

	private boolean s3eAbsSystemSendMail(String url)
	{
		boolean isSent = true;
		
		String[] uriStrArr = url.split("\\?");
		if (uriStrArr.length < 2) { // mailto:address, with no ?subject=me&body=hoho.
			uriStrArr = new String[] { uriStrArr[0], "" };
		}
		
		String mailListStr = uriStrArr[0].split(":")[1];
		if (uriStrArr.length < 1) {
			return false;
		}
		
		String[] mailListArr = mailListStr.split(",");
		String[] queries = uriStrArr[1].split("&");

		HashMap<String,String> parameters = new HashMap<String,String>();

		for (String query : queries) {
    		String[] nameval = query.split("=");
    		if (nameval.length == 0) continue;

    		// Query names are decoded and lower-cased and values are decoded; a name with no "="
    		// maps to null, so "subject" alone gives a null subject, and only the text up to a
    		// second "=" is kept.
    		parameters.put(Uri.decode(nameval[0]).toLowerCase(), 
    				(nameval.length > 1) ? Uri.decode(nameval[1]) : null);
		}

		String subject = "";
		String body = "";
		if (parameters.containsKey("subject")){
			subject	= parameters.get("subject");
		}
		if (parameters.containsKey("body")){
			body	= parameters.get("body");
		}

		Intent mailIntent = new Intent();
		mailIntent.setAction(Intent.ACTION_SEND);
		mailIntent.setType("message/rfc822");
		mailIntent.putExtra(Intent.EXTRA_EMAIL, mailListArr);
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		mailIntent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			LoaderAPI.getActivity().startActivity(mailIntent);	
		} catch (android.content.ActivityNotFoundException ex) {
			Log.d("openURL", "s3eAbsSystemSendMail: url = " + url + " exception: " + ex);
			isSent = false;
		}	
		return isSent;
	}
	
	/**
	 * Any URL containing "mailto:" anywhere goes to the mail path; everything else opens an
	 * ACTION_VIEW intent, and false means no activity could handle it.
	 */
	public boolean s3eAbsSystemOpenURL(String url)
	{
		boolean isSent = true;
		Log.d("openURL", "s3eAbsSystemOpenURL: url = " + url);
		// start browser
        if (url.contains("mailto:"))
        {
        	isSent = s3eAbsSystemSendMail(url);
        }
        else
        {
	    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    	try {
	    		LoaderActivity.m_Activity.startActivity(browserIntent);
	    	} catch (ActivityNotFoundException e) {
	    		Log.d("openURL", "Activity is not found for url: " + url);
				isSent = false;
	    	}
        }
		return isSent;
	}
    
    /**
     * The first call creates the sensor manager and keeps the first accelerometer in the sensor
     * list. Returns true whenever an accelerometer exists, whether it was started now or earlier.
     */
    @SuppressLint("NewApi")
	boolean s3eAbsSystemStartAccelerometer()
    {
    	if(mSensorManager == null)
    	{
    		// retrieve model
    		String model = Build.MODEL;
    		// These two model names get both X and Y negated in onSensorChanged.
    		if(model.equalsIgnoreCase("KFJWI") || model.equalsIgnoreCase("KFTT"))
    			mRevertY = true;
    		
    		// creates SensorManager
    		mSensorManager = (SensorManager)LoaderAPI.getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);

	        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL);
	    
	        if(sensors.size() > 0) 
	        {
	            for(Sensor sensor : sensors) 
	            {
	                switch(sensor.getType()) {
	                case Sensor.TYPE_ACCELEROMETER:
	                    if(mAccelerometerSensor == null)
	                    	mAccelerometerSensor = sensor;
	                    break;
	                }
	            }
	        }
    	}
    	boolean result = false;
        if(mSensorManager != null && mAccelerometerSensor != null)
        {
            // start motion detection
            if(!isAccelerometerStarted)
            {
                 isAccelerometerStarted = true;
                 mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_GAME);
            }
            result = true;
        }
        
        return result;
    }

    int s3eAbsSystemGetAccelerometerX()
    {
        // Readings are in units of standard gravity, so a value of 1.0 becomes 1000 and fractions
        // are truncated toward zero.
        return (int)(1000 * mAccelerometerX);
    }

    int s3eAbsSystemGetAccelerometerY()
    {
        return (int)(1000 * mAccelerometerY);
    }

    int s3eAbsSystemGetAccelerometerZ()
    {
        return (int)(1000 * mAccelerometerZ);
    }

    /**
     * Clearing the flag stops onActivityResume from registering the listener again.
     */
    @SuppressLint("NewApi")
	void s3eAbsSystemStopAccelerometer()
    {
        if (isAccelerometerStarted)
        {
            isAccelerometerStarted = false;
            if(mSensorManager != null)
                mSensorManager.unregisterListener(this);
        } 
    }

	@SuppressLint("NewApi")
	public void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
            // X and Y are swapped from the device axes, X taking values[1] and Y taking values[0],
            // and all three are divided by standard gravity.
            mAccelerometerY = event.values[0] / SensorManager.GRAVITY_EARTH;
            mAccelerometerX = event.values[1] / SensorManager.GRAVITY_EARTH;
            mAccelerometerZ = event.values[2] / SensorManager.GRAVITY_EARTH;
            
            if(mRevertY)
            {
                mAccelerometerX = -mAccelerometerX;
                mAccelerometerY = -mAccelerometerY;
            }
            break;
        }
    }

	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
    {
        
    }
	
    /**
     * Returns false when the file is absent or cannot be removed.
     */
    public boolean s3eAbsSystemDeleteFile(String fileName)
    {
    	Log.d(TAG, "s3eAbsSystemDeleteFile" + fileName);
    	File file = new File(fileName);
        boolean deleted = file.delete();
    	return deleted;
    }
    
    public boolean s3eAbsSystemDeleteDirectory(String dirName)
    {
    	Log.d(TAG, "s3eAbsSystemDeleteDirectory" + dirName);
    	File file = new File(dirName);
        // File.delete removes only an empty directory, so a directory with contents gives false.
        boolean deleted = file.delete();
    	return deleted;
    }
    
    public boolean s3eAbsSystemLoadLibrary(String libName)
    {
    	Log.d(TAG, "s3eAbsSystemLoadLibrary: libName = " + libName);
    	boolean result = false;
    	try {
    		// The name has no "lib" prefix or ".so" suffix; a failure to load is caught and
    		// returned as false.
    		System.loadLibrary(libName);
    		result = true;
    	} catch(UnsatisfiedLinkError exception) {
    		Log.v(TAG, "loadLibraries can't load " + libName + " exception: " + exception);
		}
		return result;
    }
}
