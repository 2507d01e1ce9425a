/*
 * Walks the app's screens from the launcher intent. Each screen is built and its name printed, and
 * any permission request it makes is granted in full. The first activity that screen starts is
 * then followed, and the walk stops when a screen starts none.
 */
package com.valrelin.multiwindow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The host's part, run by the README's start command (not by the tests): starts the app as a
 * launcher does, allows what it asks for as a user would, and follows each screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(activity).getNextStartedActivity(); // the permission dialog, answered here
                // Granting on the application first makes later permission checks agree with the
                // all-granted result passed to the callback.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] allowed = new int[request.requestedPermissions.length];
                Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);
            }
            // The splash opens the next screen after 2 s.
            Thread.sleep(2500);
            // Only the first activity a screen started is followed; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
