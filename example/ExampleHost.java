// The example host, no test: MainActivity is created and resumed under Robolectric (Android's host
// here), then this plays the engine's native side. It reads commands from standard input, one a line:
// an extension's class name, a method and its arguments (a String[] written comma-separated),
// e.g. "s3eAndroidSystemUI s3eAndroidSystemUISetVisibilityOnOSThread 4 true". It calls the method on
// the extension's instance, prints what it returns, and runs the main looper until idle so that
// posted work and callbacks land. Native callbacks print as "native: ...". Start: bash example/run
import com.amazoninapp.Host;
import com.evrerio.s3eGoogleAPKDownloader.s3eGoogleAPKDownloader;
import com.lornevo.extensions.s3eAbsGoogleMobileAds.s3eAbsGoogleMobileAds;
import com.lornevo.extensions.s3eAbsSystem.s3eAbsSystem;
import com.lornevo.extensions.s3eNotifications.s3eNotifications;
import com.lornevo.extensions.s3eVungle.s3eVungle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Robolectric must host the run so MainActivity and the Android classes behind the extensions can
 * work off a device; main runs this class through JUnitCore instead of a test task.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        // Exits 0 only when the single test ran without failure, so a script can check the status.
        Result result = new JUnitCore().run(ExampleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.start();
        System.out.println("MainActivity resumed; commands: <extension> <method> <arguments>");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped, so a command file may carry
            // notes.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            try {
                // Words split on any whitespace, so no argument can hold a space; a String[]
                // argument is one word with commas.
                System.out.println("=> " + call(line.split("\\s+")));
            } catch (Exception e) {
                // Method.invoke wraps the method's own exception, so its cause is printed where
                // there is one.
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs after every line, failed or not, so posted work lands before the next command
            // is read.
            Host.idle();
        }
    }

    // the instance that the native side calls
    static Object instance(String extension) throws Exception {
        // Returns the static instance each extension keeps. s3eAndroidSystemUI is instead made
        // anew on every call, by name, through its no-argument constructor even when that is
        // private.
        switch (extension) {
            case "s3eAbsSystem": return s3eAbsSystem.instance;
            case "s3eNotifications": return s3eNotifications.sInstance;
            case "s3eAbsGoogleMobileAds": return s3eAbsGoogleMobileAds.m_Activity;
            case "s3eVungle": return s3eVungle.sInstance;
            case "s3eGoogleAPKDownloader": return s3eGoogleAPKDownloader.m_Activity;
            case "s3eAndroidSystemUI":
                Constructor<?> constructor = Class.forName("s3eAndroidSystemUI").getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            default: throw new IllegalArgumentException("no extension " + extension);
        }
    }

    /**
     * Only methods declared on the instance's own class are searched. Overloads are told apart by
     * argument count alone; with two of the same count, whichever getDeclaredMethods lists first
     * is called.
     */
    static Object call(String[] words) throws Exception {
        if (words.length < 2)
            throw new IllegalArgumentException("<extension> <method> <arguments>");
        Object target = instance(words[0]);
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(words[1]) && method.getParameterCount() == words.length - 2) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(types[i], words[i + 2]);
                }
                // Lets private methods be called too.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(words[0] + "." + words[1] + " with " + (words.length - 2) + " arguments");
    }

    /**
     * Every word is turned into the parameter's type. "true" in any case is true and any other
     * word false; bad numbers throw NumberFormatException; "a,b" becomes {"a","b"}. Other types
     * are refused.
     */
    static Object convert(Class<?> type, String word) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == short.class) return Short.parseShort(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == String[].class) return word.split(",");
        if (type == String.class) return word;
        throw new IllegalArgumentException("can't pass a " + type.getSimpleName());
    }
}
