/*
 * Checks how s3eAndroidSystemUI's visibility codes change the window's fullscreen flags and the
 * decor view's system UI bits on a freshly started activity. The test idles the host after
 * SetVisibility before reading the flags, while SetVisibilityOnOSThread calls are read at once.
 * Each test compares only the bits it is about.
 */
import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.Window;

import com.amazoninapp.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class s3eAndroidSystemUITest {

    /**
     * These are the six bits that code 2 sets when turned on.
     */
    private static final int IMMERSIVE = SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private final s3eAndroidSystemUI ui = new s3eAndroidSystemUI();
    private Window window;
    private View decor;

    @Before
    public void start() {
        window = Host.start().get().getWindow();
        decor = window.getDecorView();
    }

    /**
     * Only the two fullscreen flags are kept, so other window flags the activity carries don't
     * break the comparisons.
     */
    private int flags() {
        return window.getAttributes().flags & (FLAG_FULLSCREEN | FLAG_FORCE_NOT_FULLSCREEN);
    }

    @Test
    public void fullscreenAndStatusBarSwapTheWindowFlags() {
        ui.s3eAndroidSystemUISetVisibility(0, true);
        Host.idle();
        assertEquals(FLAG_FULLSCREEN, flags());
        // Code 4 with false clears FLAG_FULLSCREEN and sets FLAG_FORCE_NOT_FULLSCREEN in its
        // place.
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(4, false);
        assertEquals(FLAG_FORCE_NOT_FULLSCREEN, flags());
    }

    @Test
    public void hideNavigationKeepsTheBitsSetBefore() {
        // A bit set beforehand must survive, showing that code 1 adds to the current visibility
        // rather than replacing it.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(1, false);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
    }

    @Test
    public void immersiveOnSetsSixBitsAndOffKeepsOnlyFullscreen() {
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(2, true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        // Turning code 2 off clears five of the six bits and leaves FULLSCREEN set.
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(2, false);
        assertEquals(SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void immersiveStickyAddsNoLayoutBits() {
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(3, true);
        assertEquals(SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_IMMERSIVE_STICKY, decor.getSystemUiVisibility());
    }

    @Test
    public void unknownCodeChangesNothing() {
        int before = window.getAttributes().flags;
        ui.s3eAndroidSystemUISetVisibilityOnOSThread(5, true);
        assertEquals(before, window.getAttributes().flags);
        // A fresh decor view starts with visibility 0, and code 5 leaves it there.
        assertEquals(0, decor.getSystemUiVisibility());
    }
}
