package com.amazoninapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import com.ideaworks3d.marmalade.NativeSide;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Starts the program as Android would, and reads what reached the engine's native side. */
public class Host {

    // the app's clock (Robolectric's) starts at this machine's time
    public static ActivityController<MainActivity> start() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Drops native calls left from an earlier start, so calls() shows only what follows this
        // one.
        NativeSide.CALLS.clear();
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the work queued on the main looper, so posted tasks and callbacks land.
        shadowOf(getMainLooper()).idle();
    }

    // the native callbacks since the last clear, and clears them
    public static List<String> calls() {
        // Runs posted work first, so callbacks it makes are in the list.
        idle();
        // Copy and clear happen under the list's lock, so no call added by another holder of the
        // lock falls between them.
        synchronized (NativeSide.CALLS) {
            List<String> calls = new ArrayList<>(NativeSide.CALLS);
            NativeSide.CALLS.clear();
            return calls;
        }
    }
}
