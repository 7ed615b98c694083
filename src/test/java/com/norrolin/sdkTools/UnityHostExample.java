/*
 * Runs as a hand-driven harness rather than a check: it launches MyActivity with storage mounted
 * and install permission granted, then invokes the methods listed in the "call" system property by
 * reflection and prints their return values. After each call it idles the main looper for about
 * three seconds so that background work and callbacks can finish, and at the end it prints every
 * activity that was started.
 */
package com.norrolin.sdkTools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Plays the host: Android starts MyActivity, then the game calls the method named by -Dcall=Method,arg1,arg2,...;Method2,... */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // This echoes log output, including the stub's UnitySendMessage lines, to the console.
        ShadowLog.stream = System.out;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        // When no property is set, a single IsWechatInstalled call is made.
        for (String each : System.getProperty("call", "IsWechatInstalled").split(";")) {
            // The limit -1 keeps trailing empty arguments: "M,a," gives the name M with the
            // arguments "a" and "".
            String[] call = each.split(",", -1);
            String[] args = Arrays.copyOfRange(call, 1, call.length);
            for (Method method : MyActivity.class.getDeclaredMethods()) {
                // Methods are matched by name and argument count only, and every argument is
                // passed as a String. Every overload with that count is invoked.
                if (method.getName().equals(call[0]) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    System.out.println(call[0] + " returned " + method.invoke(activity, (Object[]) args));
                }
            }
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        }
        // The loop drains the queue of started activities until it is empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("next activity: " + next + " data " + next.getData() + " type " + next.getType());
        }
    }
}
