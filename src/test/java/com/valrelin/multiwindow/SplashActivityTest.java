/*
 * Launches SplashActivity the way a launcher would and checks its permission flow. The splash
 * asks, with request code 1, for whichever of write storage, read storage and phone state are not
 * yet granted. Once all are granted it opens MainActivity two seconds later and finishes; after a
 * denial it opens nothing and stays.
 */
package com.valrelin.multiwindow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private SplashActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void grantedRequestOpensMainAfterTwoSeconds() throws Exception {
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        // Robolectric records the permission request as a started activity, so it is drained
        // before checking what the splash itself opens.
        shadowOf(splash).getNextStartedActivity(); // the permission dialog

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ, PHONE);
        int[] granted = new int[3]; // PERMISSION_GRANTED is 0
        splash.onRequestPermissionsResult(1, request.requestedPermissions, granted);
        // Nothing opens at once after the grant; MainActivity comes only after the delay.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The delay is waited out with a real sleep and no looper idling, so the splash's timer is
        // expected to run on real time.
        Thread.sleep(2500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void denialLeavesSplashOpenAndOnlyMissingOnesAreAsked() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, PHONE);
        SplashActivity splash = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Permissions already granted are left out, so only the one still missing, read storage,
        // is asked for.
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);
        shadowOf(splash).getNextStartedActivity(); // the permission dialog

        splash.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
