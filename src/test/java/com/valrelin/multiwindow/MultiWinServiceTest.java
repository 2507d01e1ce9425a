/*
 * Runs MultiWinService under Robolectric with a fake notes app installed and checks the overlay
 * bar: the app grid, favourites, showing and hiding, edit mode, launching and restarting.
 * Favourites live in appInfo.dat in the files dir as a serialized ArrayList of FavoriteApp. The
 * service reads that file on create and writes it when leaving edit mode and on destroy, and the
 * helpers here read and write the same format. The service keeps its views, favourites, animations
 * and running flag in static fields, so tests read them through MultiWinService, and tearDown
 * destroys the controller whenever isRunning is still set.
 */
package com.valrelin.multiwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiWinServiceTest {
    /**
     * Package of the fake app that installNotesApp adds before every test.
     */
    private static final String NOTES = "com.example.notes";

    private Application app;
    private ServiceController<MultiWinService> controller;

    /** Installs another app with a launcher entry, as the bar's grid expects to find. */
    private static void installNotesApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NOTES;
        // A non-localized label gives the app a name without any resources of its own.
        info.applicationInfo.nonLocalizedLabel = "Notes";
        ComponentName main = new ComponentName(NOTES, NOTES + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        // Both the activity and its MAIN/LAUNCHER filter are registered, because the package alone
        // has no launchable entry for the grid to list.
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, launcher);
    }

    /** A window manager that refuses the overlay, as Android does without the overlay permission. */
    @Implements(value = WindowManagerImpl.class, isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type 2002");
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With this, the grid always holds two entries: this app and NOTES.
        installNotesApp();
    }

    @After
    public void tearDown() {
        if (MultiWinService.isRunning) {
            controller.destroy();
        }
    }

    private MultiWinService start() {
        // create() runs onCreate, which loads favourites and adds the overlay; idling then runs
        // the work it posted.
        controller = Robolectric.buildService(MultiWinService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private File dataFile() {
        return new File(app.getFilesDir(), "appInfo.dat");
    }

    private void saveFavourites(FavoriteApp... favourites) throws Exception {
        // Must run before start(), because the service reads the file only when it is created.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile()));
        out.writeObject(new ArrayList<>(Arrays.asList(favourites)));
        out.close();
    }

    @SuppressWarnings("unchecked")
    private List<String> savedPackages() throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFile()));
        List<String> packages = new ArrayList<>();
        // The cast is unchecked; an object in the file that is not a List of FavoriteApp fails
        // only here, when an element is read.
        for (FavoriteApp favourite : (List<FavoriteApp>) in.readObject()) {
            packages.add(favourite.packageName);
        }
        in.close();
        return packages;
    }

    private static List<String> favouritePackages() {
        List<String> packages = new ArrayList<>();
        for (FavoriteApp favourite : MultiWinService.favorites) {
            packages.add(favourite.packageName);
        }
        return packages;
    }

    private static void tap(View view, int id) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the grid's entry for the package, through the grid's own adapter. */
    private static void tapGridApp(GridView grid, String packageName) {
        // Each entry is clicked on the view that the adapter returns. That view is not attached to
        // the grid, so the click only works if the adapter sets a listener on each item view; a
        // listener on the grid itself would never be reached.
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((ApplicationInfo) adapter.getItem(i)).packageName.equals(packageName)) {
                adapter.getView(i, null, grid).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test if the package is not listed, for example when its launcher filter is
        // missing.
        throw new AssertionError(packageName + " is not in the grid");
    }

    private static void waitForAnimations() {
        // Advances fake time by one second so the hide animations end and their end callbacks set
        // the final visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int backgroundResource(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static void touch(View view, int action, float x) {
        // The arguments are downTime, eventTime, action, x, y and metaState, so only the
        // horizontal position varies; the y position is always 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 0, 0));
    }

    @Test
    public void overlayListsLaunchableAppsAndSavedFavourites() throws Exception {
        saveFavourites(new FavoriteApp(NOTES, "Notes"));
        MultiWinService service = start();

        // The overlay is the only view added to the window manager.
        assertEquals(Arrays.asList(service.overlayView),
                ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews());
        GridView grid = service.overlayView.findViewById(R.id.app_grid);
        List<String> gridPackages = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            gridPackages.add(((ApplicationInfo) grid.getAdapter().getItem(i)).packageName);
        }
        // The grid lists this app first, then NOTES.
        assertEquals(Arrays.asList(app.getPackageName(), NOTES), gridPackages);
        assertEquals(Arrays.asList(NOTES), favouritePackages());
        // The bar starts hidden, and with no theme stored its container gets theme5.
        assertEquals(View.GONE, MultiWinService.windowContainer.getVisibility());
        assertEquals(R.drawable.theme5, backgroundResource(MultiWinService.windowContainer));
    }

    @Test
    public void unreadableFileGivesNoFavouritesAndTheBarStillOpens() throws Exception {
        // These bytes are not an object stream, so reading the file fails.
        Files.write(dataFile().toPath(), "not a list".getBytes());
        // favorites is static; clearing it shows that the empty list checked below comes from this
        // start and not from an earlier test.
        MultiWinService.favorites = null;
        MultiWinService service = start();
        // A load failure only shows a toast; the service still starts, and showing the bar works
        // with an empty favourites list.
        assertEquals("Failed to load data", ShadowToast.getTextOfLatestToast());

        tap(service.overlayView, R.id.show_hide_bt);
        assertEquals(View.VISIBLE, MultiWinService.windowContainer.getVisibility());
        assertTrue(MultiWinService.favorites.isEmpty());
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void refusedOverlayStillStopsAndSaves() throws Exception {
        // The refusing shadow throws from addView. The service must survive that, still clear
        // isRunning on destroy and save its favourites, here an empty list.
        start();
        controller.destroy();
        assertFalse(MultiWinService.isRunning);
        assertEquals(new ArrayList<String>(), savedPackages());
    }

    @Test
    public void barOpensOnButtonOrLongDragDroppingGoneAppsAndHidesOnOutsideTouch() throws Exception {
        // com.example.gone is not installed, so it is dropped from favourites by the time the bar
        // is shown, while NOTES is kept.
        saveFavourites(new FavoriteApp("com.example.gone", "Gone"), new FavoriteApp(NOTES, "Notes"));
        MultiWinService service = start();

        tap(service.overlayView, R.id.show_hide_bt);
        assertEquals(View.VISIBLE, MultiWinService.windowContainer.getVisibility());
        assertEquals(View.GONE, MultiWinService.restoreButton.getVisibility());
        assertEquals(Arrays.asList(NOTES), favouritePackages());

        // A touch outside the overlay hides the bar once the animation ends and brings back the
        // restore button.
        touch(service.overlayView, MotionEvent.ACTION_OUTSIDE, 300);
        waitForAnimations();
        assertEquals(View.GONE, MultiWinService.windowContainer.getVisibility());
        assertEquals(View.VISIBLE, MultiWinService.restoreButton.getVisibility());

        View handle = service.overlayView.findViewById(R.id.ll_bt);
        // The drag threshold lies between 35 and 36: a drag of 35 px on the handle leaves the bar
        // hidden, while one of 36 px opens it and hides the restore button.
        touch(handle, MotionEvent.ACTION_DOWN, 0);
        touch(handle, MotionEvent.ACTION_UP, 35);
        assertEquals(View.GONE, MultiWinService.windowContainer.getVisibility());
        touch(handle, MotionEvent.ACTION_DOWN, 0);
        touch(handle, MotionEvent.ACTION_UP, 36);
        assertEquals(View.VISIBLE, MultiWinService.windowContainer.getVisibility());
        assertEquals(View.GONE, MultiWinService.restoreButton.getVisibility());
    }

    @Test
    public void editModeAddsAtTheEndRefusesRepeatsRemovesAndSavesOnOk() throws Exception {
        MultiWinService service = start();
        // With no saved file, favourites start empty.
        assertTrue(MultiWinService.favorites.isEmpty());
        GridView grid = service.overlayView.findViewById(R.id.app_grid);

        tap(service.overlayView, R.id.show_hide_bt);
        // The apps button enters edit mode, showing the app grid with bgLayout set to bg1.
        tap(service.overlayView, R.id.apps_bt);
        assertEquals(View.VISIBLE, MultiWinService.appsContainer.getVisibility());
        assertEquals(R.drawable.bg1, backgroundResource(MultiWinService.bgLayout));
        // Grid taps append in tap order; a second tap on NOTES only raises the duplicate toast, so
        // the list stays as [own package, NOTES].
        tapGridApp(grid, app.getPackageName());
        tapGridApp(grid, NOTES);
        tapGridApp(grid, NOTES);
        assertEquals("App Already in your Favourite List", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(app.getPackageName(), NOTES), favouritePackages());

        View firstRow = MultiWinService.favoriteList.getChildAt(0);
        // In edit mode every row shows a close sign, and tapping a row removes that favourite.
        assertEquals(View.VISIBLE, firstRow.findViewById(R.id.close_sign).getVisibility());
        firstRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(NOTES), favouritePackages());

        // OK leaves edit mode, hides the grid, sets launchMode and writes the list to the file.
        tap(service.overlayView, R.id.ok_bt);
        assertEquals(View.GONE, MultiWinService.appsContainer.getVisibility());
        assertTrue(MultiWinService.launchMode);
        assertEquals(Arrays.asList(NOTES), savedPackages());
    }

    @Test
    public void tappedFavouriteLaunchesItsAppAndHidesTheBar() throws Exception {
        saveFavourites(new FavoriteApp(NOTES, "Notes"));
        MultiWinService service = start();
        tap(service.overlayView, R.id.show_hide_bt);

        View row = MultiWinService.favoriteList.getChildAt(0);
        // Outside edit mode the close sign is hidden, and tapping a row launches that app instead
        // of removing it.
        assertEquals(View.GONE, row.findViewById(R.id.close_sign).getVisibility());
        row.performClick();
        // The launch happens on the click itself, before any looper time passes; the bar hides
        // only after the animation.
        assertEquals(NOTES, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        waitForAnimations();
        assertEquals(View.GONE, MultiWinService.windowContainer.getVisibility());
        assertEquals(Arrays.asList(NOTES), favouritePackages());
    }

    @Test
    public void settingsLeavesEditModeSavingAndOpensMainScreen() throws Exception {
        MultiWinService service = start();
        tap(service.overlayView, R.id.show_hide_bt);
        tap(service.overlayView, R.id.apps_bt);
        tapGridApp((GridView) service.overlayView.findViewById(R.id.app_grid), NOTES);

        // Settings leaves edit mode just as OK does, saving the list, and then opens MainActivity.
        tap(service.overlayView, R.id.setting_bt);
        assertTrue(MultiWinService.launchMode);
        assertEquals(Arrays.asList(NOTES), savedPackages());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from a service, not from an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitForAnimations();
        assertEquals(View.GONE, MultiWinService.windowContainer.getVisibility());
    }

    @Test
    public void favouritesThemeAndSpeedSurviveARestart() throws Exception {
        WindowPreferences preferences = new WindowPreferences(app);
        // Stored before start, because the service applies theme and speed when it is created:
        // theme 3 gives theme3, and speed 0 gives 250 ms animations.
        preferences.setWindowTheme(3);
        preferences.setBarSpeed(0);
        MultiWinService service = start();
        tap(service.overlayView, R.id.show_hide_bt);
        tap(service.overlayView, R.id.apps_bt);
        tapGridApp((GridView) service.overlayView.findViewById(R.id.app_grid), NOTES);
        // NOTES was added without pressing OK, so it reaches the file only through the save on
        // destroy; destroy also removes the overlay from the window manager.
        controller.destroy();
        assertFalse(MultiWinService.isRunning);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews().isEmpty());

        start();
        assertEquals(Arrays.asList(NOTES), favouritePackages());
        assertEquals(R.drawable.theme3, backgroundResource(MultiWinService.windowContainer));
        assertEquals(250, MultiWinService.showAnim.getDuration());
        assertEquals(250, MultiWinService.hideAnim.getDuration());
    }
}
