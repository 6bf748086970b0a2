/*
 * Changes how the host Android activity's window shows the status bar and navigation bar, on
 * request from native code, with one behaviour per integer flag code. A caller passes a flag code
 * and an on/off boolean to s3eAndroidSystemUISetVisibility, which posts the work to the activity's
 * UI thread. s3eAndroidSystemUISetVisibilityOnOSThread then switches on the code and either edits
 * window layout flags or rewrites the decor view's system UI visibility bits. Each branch checks
 * Build.VERSION.SDK_INT before using constants that exist only on newer API levels, and logs a
 * warning where a code cannot be applied.
 */
import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Keeps no instance state; the only state it reads and changes is the activity window's flags and
 * the decor view's visibility bits.
 */
class s3eAndroidSystemUI
{
    /**
     * Compile-time logging switches; with sDebugLog false, every success message and all
     * printUIFlags output is dropped, while warnings and errors still reach logcat.
     */
    private static final String LOG_TAG = "s3eAndroidSystemUI";
    private static final boolean sDebugLog = false;
    private static final boolean sWarningLog = true;
    private static final boolean sErrorLog = true;
    
    /**
     * Codes the caller passes as flag, numbered 0 to 4; a value outside this range matches no case
     * in the switch and changes nothing.
     */
    private static final int S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN = 0;
    private static final int S3E_ANDROID_SYSTEM_UI_FLAG_HIDE_NAVIGATION = S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN + 1;
    private static final int S3E_ANDROID_SYSTEM_UI_FLAG_IMMERSIVE = S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN + 2;
    private static final int S3E_ANDROID_SYSTEM_UI_FLAG_IMMERSIVE_STICKY = S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN +3;
    private static final int S3E_ANDROID_SYSTEM_UI_FLAG_STATUS_BAR = S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN +4;

    private static void logDebug(String msg) {
        if (sDebugLog) {
            Log.d(LOG_TAG, msg);
        }
    }
    
    private static void logWarning(String msg) {
        if (sWarningLog) {
            Log.w(LOG_TAG, msg);
        }
    }
    
    private static void logError(String msg) {
        if (sErrorLog) {
            Log.e(LOG_TAG, msg);
        }
    }
    
    /**
     * Reads the decor view's current visibility bits and logs each flag masked out of them, so
     * each line prints either 0 or that flag's bit value; each group runs only on API levels where
     * its constants exist.
     */
    private static void printUIFlags(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int uiOptions = LoaderAPI.getActivity().getWindow().getDecorView().getSystemUiVisibility();
            logDebug("Current UI flags:");
            logDebug("STATUS_BAR_HIDDEN                     "+ (uiOptions & View.STATUS_BAR_HIDDEN));
            logDebug("STATUS_BAR_VISIBLE                    "+ (uiOptions & View.STATUS_BAR_VISIBLE));
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
            
            logDebug("SYSTEM_UI_FLAG_HIDE_NAVIGATION        "+ (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
            logDebug("SYSTEM_UI_FLAG_LOW_PROFILE            "+ (uiOptions & View.SYSTEM_UI_FLAG_LOW_PROFILE));
            logDebug("SYSTEM_UI_FLAG_VISIBLE                "+ (uiOptions & View.SYSTEM_UI_FLAG_VISIBLE));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                logDebug("SYSTEM_UI_FLAG_FULLSCREEN             "+ (uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN));
                logDebug("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      "+ (uiOptions & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
                logDebug("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION "+ (uiOptions & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION));
                logDebug("SYSTEM_UI_FLAG_LAYOUT_STABLE          "+ (uiOptions & View.SYSTEM_UI_FLAG_LAYOUT_STABLE));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                logDebug("SYSTEM_UI_FLAG_IMMERSIVE              "+ (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE));
                logDebug("SYSTEM_UI_FLAG_IMMERSIVE_STICKY       "+ (uiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
            }
            
            
        }
    }
    
    /**
     * Returns at once, before the change is applied; the parameters are final so the anonymous
     * Runnable can capture them, and the UI thread later runs the switch.
     */
    public void s3eAndroidSystemUISetVisibility(final int flag, final boolean on) {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                s3eAndroidSystemUISetVisibilityOnOSThread(flag, on);
            }
        });
    }
    

    // activity has to be accessed through LoaderAPI.getActivity()

    public void s3eAndroidSystemUISetVisibilityOnOSThread(int flag, boolean on) {
        // Only the IMMERSIVE case reads on; every other code applies its change whatever on is, so
        // FULLSCREEN with on false still hides the status bar.
        switch (flag) {
        case S3E_ANDROID_SYSTEM_UI_FLAG_FULLSCREEN:
            {
                // Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN together keeps the
                // window from carrying both flags at once; the STATUS_BAR case below does the
                // mirror image.
                LoaderAPI.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                LoaderAPI.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                logDebug("Flag SYSTEM_UI_FLAG_FULLSCREEN successfully set");
            }
            break;
        case S3E_ANDROID_SYSTEM_UI_FLAG_STATUS_BAR:
            {
                
                LoaderAPI.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                LoaderAPI.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                logDebug("Flag SYSTEM_UI_FLAG_STATUS_BAR successfully set");
            }
            break;
        case S3E_ANDROID_SYSTEM_UI_FLAG_HIDE_NAVIGATION:
            {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    // Read, OR, write back keeps any bits already set, such as fullscreen, and
                    // adds only the hide-navigation bit.
                    int uiOptions = LoaderAPI.getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                    logDebug("Flag SYSTEM_UI_FLAG_HIDE_NAVIGATION successfully set");
                }
                else {
                    logWarning("Flag SYSTEM_UI_FLAG_HIDE_NAVIGATION can't be set due to SDK version ("+Build.VERSION.SDK_INT+")");
                }
            }
            break;
        case S3E_ANDROID_SYSTEM_UI_FLAG_IMMERSIVE:
            {
                logDebug("S3E_ANDROID_SYSTEM_UI_FLAG_IMMERSIVE "+on);
                logDebug("Android version = "+Build.VERSION.SDK_INT);
                // Logs the bits as they stand before this change, so they can be compared with the
                // state afterwards.
                printUIFlags();
                
                // Changes are applied directly rather than posted to the UI thread.

                if(on )
                {
                    // From KitKat on, ORs six flags into the current bits: the bars are hidden,
                    // sticky immersive mode is on, and the layout flags keep the content laid out
                    // behind the bars.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                        int uiOptions = LoaderAPI.getActivity().getWindow().getDecorView().getSystemUiVisibility();
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        final int vis = uiOptions;
                        
                        Runnable immersiveRunnable = new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(vis);          
                            }
                        };
                        
                        // Calling run directly executes the Runnable at once on the current
                        // thread, so the new visibility is set before this method returns.
                        immersiveRunnable.run();
                    }
                    else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                        // Sets the visibility to VISIBLE and then to LOW_PROFILE, replacing the
                        // whole value rather than OR-ing into it, so any other bits end up cleared
                        // and only low profile stays.
                        LoaderAPI.getActivity().getWindow().getDecorView().requestFocus();
                        LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }

                }
                else
                {
                    // Turning immersive off keeps SYSTEM_UI_FLAG_FULLSCREEN set and clears the
                    // other five flags the on branch added; for example, bits holding all six
                    // flags become FULLSCREEN plus any unrelated bits, so the navigation bar
                    // returns while the status bar stays hidden.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                        int uiOptions = LoaderAPI.getActivity().getWindow().getDecorView().getSystemUiVisibility();
                        uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                        uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        uiOptions = uiOptions & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        final int vis = uiOptions;
                        
                        Runnable immersiveRunnable = new Runnable() {
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(vis);          
                            }
                        };
                        
                        immersiveRunnable.run();
                    }
                    else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        // Writes LOW_PROFILE as the whole value, the same final state the on
                        // branch reaches for these API levels.
                        LoaderAPI.getActivity().getWindow().getDecorView().requestFocus();                  
                        LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            }
            break;
        case S3E_ANDROID_SYSTEM_UI_FLAG_IMMERSIVE_STICKY:
			{
                // ORs in only the hide and sticky flags, without the layout flags the IMMERSIVE
                // case adds, so the content keeps its current layout bounds; below KitKat nothing
                // changes and a warning is logged.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                    int uiOptions = LoaderAPI.getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    LoaderAPI.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
                    logDebug("Flag SYSTEM_UI_FLAG_IMMERSIVE successfully set");
                }
                else {
                    logWarning("Flag SYSTEM_UI_FLAG_IMMERSIVE_STICKY can't be set due to SDK version ("+Build.VERSION.SDK_INT+")");
                }
            }
            break;
        }
    }
}
