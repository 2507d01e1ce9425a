/*
 * Drives MainActivity under Robolectric and checks what each of its controls does: the bar toggle,
 * the theme and speed dialogs, help, rating, sharing, adding apps and the back dialog. Tests that
 * need the floating bar call openWithBarRunning. It taps the toggle and builds MultiWinService
 * from the intent the activity asked to start, so the service's static views exist for later
 * checks. The service's static isRunning flag outlives a test, so tearDown destroys the controller
 * whenever the flag is still set. After every tap the main looper is idled, so that posted work
 * has run before anything is asserted.
 */
package com.valrelin.multiwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Assigned only in openWithBarRunning; tearDown uses it whenever MultiWinService.isRunning is
     * true, so the service must not be started any other way in this class.
     */
    private ServiceController<MultiWinService> bar;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (MultiWinService.isRunning) {
            bar.destroy();
        }
    }

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Switches the bar on with the toggle and, as Android would, starts the service asked for. */
    private MainActivity openWithBarRunning() {
        // Without this, a tap on the toggle opens the overlay-permission screen with request code
        // 1234 instead of starting the service, as toggleStartsAndStopsTheBar checks.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = open();
        tap(main.findViewById(R.id.service_activator));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MultiWinService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the recorded intent is handed to a
        // ServiceController and create() runs the service's onCreate.
        bar = Robolectric.buildService(MultiWinService.class, service).create();
        // Lets work the service posted during onCreate finish before the caller looks at its
        // static views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int backgroundResource(View view) {
        // Gives the resource id the background was inflated from, so tests compare against
        // R.drawable ids rather than drawable contents.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void assertViewOpened(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void mainScreenShowsContentWithOwnTitleAndToggleMirroringTheBar() {
        MainActivity main = open();
        TextView title = main.findViewById(R.id.toolbar_title);
        assertNotNull(AppConstants.typeface);
        assertSame(AppConstants.typeface, title.getTypeface());
        // The title is shown by the toolbar's own TextView in the app's typeface, so the action
        // bar's title is expected to be null.
        assertNull(main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.myAppLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_progressBar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
        assertFalse(((ToggleButton) main.findViewById(R.id.service_activator)).isChecked());

        // A second MainActivity, created while the service runs, must show the toggle checked, so
        // the toggle is expected to mirror MultiWinService.isRunning when the screen is created.
        openWithBarRunning();
        assertTrue(((ToggleButton) open().findViewById(R.id.service_activator)).isChecked());
    }

    @Test
    public void toggleStartsAndStopsTheBar() {
        MainActivity denied = open();
        // The overlay permission is not set here, so the tap opens a screen for result with code
        // 1234 and starts no service.
        tap(denied.findViewById(R.id.service_activator));
        assertEquals(1234, shadowOf(denied).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity main = openWithBarRunning();
        assertTrue(MultiWinService.isRunning);

        // A second tap on the toggle asks for the service to stop, and Robolectric records it as a
        // stopped service.
        tap(main.findViewById(R.id.service_activator));
        assertEquals(MultiWinService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void onApi23PermissionsAndOverlayAccessAreAskedFor() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten by reflection to take the API 23 branch; the finally block
        // restores it, because the static field would otherwise carry into later tests in the same
        // JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            MainActivity main = open();
            ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            // On creation four runtime permissions are asked for with request code 1, one more
            // than SplashActivity asks for.
            assertEquals(4, request.requestedPermissions.length);

            // With no overlay grant on API 23, the toggle opens ACTION_MANAGE_OVERLAY_PERMISSION
            // for result and starts no service.
            tap(main.findViewById(R.id.service_activator));
            ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(1234, settings.requestCode);
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void themeDialogPreviewsAppliesAndCancelRestores() {
        MainActivity main = openWithBarRunning();
        tap(main.findViewById(R.id.theme_selector));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A pick previews at once: the dialog's sample takes the theme colour and the bar's window
        // container takes the matching drawable. The stored theme stays 5, the default when
        // nothing is stored, until Apply.
        tap(dialog.findViewById(R.id.theme2));
        assertEquals(app.getColor(R.color.theme2), ((ColorDrawable) dialog.findViewById(R.id.main_theme).getBackground()).getColor());
        assertEquals(R.drawable.theme2, backgroundResource(MultiWinService.windowContainer));
        assertEquals(5, new WindowPreferences(app).getWindowTheme());
        // Apply stores the picked number, here theme2 giving 2, and closes the dialog.
        tap(dialog.findViewById(R.id.dialg_apply));
        assertEquals(2, new WindowPreferences(app).getWindowTheme());
        assertFalse(dialog.isShowing());

        tap(main.findViewById(R.id.theme_selector));
        dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.theme4));
        assertEquals(R.drawable.theme4, backgroundResource(MultiWinService.windowContainer));
        // Cancel puts the container back to the stored theme 2 and leaves the preference
        // unchanged, undoing the theme4 preview.
        tap(dialog.findViewById(R.id.dialg_cancel));
        assertEquals(2, new WindowPreferences(app).getWindowTheme());
        assertEquals(R.drawable.theme2, backgroundResource(MultiWinService.windowContainer));
    }

    @Test
    public void speedDialogStoresPickAndRetimesTheBar() {
        MainActivity main = openWithBarRunning();
        tap(main.findViewById(R.id.bar_speed));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no speed stored, the low-speed button starts checked.
        assertEquals(R.id.lowSpeed, ((RadioGroup) dialog.findViewById(R.id.speedGroup)).getCheckedRadioButtonId());

        // A pick takes effect without a confirm step: high speed stores 0, both static bar
        // animations become 250 ms long, and the dialog closes.
        tap(dialog.findViewById(R.id.highSpeed));
        assertEquals(0, new WindowPreferences(app).getBarSpeed());
        assertEquals(250, MultiWinService.showAnim.getDuration());
        assertEquals(250, MultiWinService.hideAnim.getDuration());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void helpOpensAndMainScreenFinishes() {
        MainActivity main = open();
        tap(main.findViewById(R.id.help));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Help.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes as Help opens.
        assertTrue(main.isFinishing());

        Help help = Robolectric.buildActivity(Help.class, next).setup().get();
        // The root of Help's layout is a single TextView that holds R.string.help_text.
        TextView text = (TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), text.getText().toString());
    }

    @Test
    public void rateShareAndMoreAppsOpenTheirPagesOrToast() {
        MainActivity main = open();
        // The toolbar's menu is filled by posted work, so the looper is idled before its three
        // items are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().size());
        tap(main.findViewById(R.id.rateapp));
        assertViewOpened(AppConstants.appUrl, shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.moreapp);
        assertViewOpened(AppConstants.developerUrl, shadowOf(main).getNextStartedActivity());
        shadowOf(main).clickMenuItem(R.id.share_app);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text is shareMessage with appUrl appended directly, with no separator.
        assertEquals(AppConstants.shareMessage + AppConstants.appUrl, share.getStringExtra(Intent.EXTRA_TEXT));

        // From here on, startActivity throws when no activity handles the intent, as on a device
        // with no market app, so both rating paths must fall back to the toast.
        shadowOf(app).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.rate_us);
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        // Cleared so that the next assertion sees the toast raised by the button, not the one from
        // the menu item.
        ShadowToast.reset();
        tap(main.findViewById(R.id.rateapp));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addAppAsksForTheToggleOrOpensEditMode() {
        // Without the bar running, Add App only shows a toast.
        tap(open().findViewById(R.id.addapp));
        assertEquals("Please On Toggle", ShadowToast.getTextOfLatestToast());

        MainActivity main = openWithBarRunning();
        // With the bar running, Add App puts the bar into edit mode: the apps and window
        // containers are shown, the restore button is hidden, bgLayout gets bg1, and launchMode is
        // false.
        tap(main.findViewById(R.id.addapp));
        assertEquals(View.VISIBLE, MultiWinService.appsContainer.getVisibility());
        assertEquals(View.VISIBLE, MultiWinService.windowContainer.getVisibility());
        assertEquals(View.GONE, MultiWinService.restoreButton.getVisibility());
        assertEquals(R.drawable.bg1, backgroundResource(MultiWinService.bgLayout));
        assertFalse(MultiWinService.launchMode);
    }

    @Test
    public void backOffersRatingOrQuit() {
        MainActivity main = open();
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // The negative button is the rating choice: it opens appUrl, thanks the user and keeps the
        // activity open.
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertViewOpened(AppConstants.appUrl, shadowOf(main).getNextStartedActivity());
        assertEquals("Thank you for your Rating", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // The positive button is the quit choice and finishes the activity.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }
}
