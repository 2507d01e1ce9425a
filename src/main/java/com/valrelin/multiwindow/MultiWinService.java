/*
 * Runs a floating side bar drawn over other apps: a handle that, when tapped or dragged right,
 * slides out a window of favorite apps, plus a grid of launchable installed apps for adding
 * favorites. The favorites list, launchMode and the list view are static state shared with
 * FavoriteAppAdapter and InstalledAppAdapter, which edit favorites directly and re-set
 * favoriteList's adapter to refresh it. onCreate must set dataFilePath and load favorites before
 * the favorites adapter is built, because the adapter holds that very list. Favorites are written
 * to a serialized file whenever edit mode ends and on destroy.
 */
package com.valrelin.multiwindow;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiWinService extends Service {
    public static Button toggleButton, restoreButton;
    public static LinearLayout bgLayout, appsContainer;
    static LinearLayout windowContainer;
    /**
     * The same list object backs favoritesAdapter, so both adapters and this class edit it in
     * place; assigning a new list after onCreate would leave the adapter showing the old one.
     */
    static ArrayList<FavoriteApp> favorites;
    static ListView favoriteList;
    static FavoriteAppAdapter favoritesAdapter;
    static Animation showAnim, bounceAnim, hideAnim;
    /**
     * True from onCreate until onDestroy.
     */
    static boolean isRunning;
    /**
     * True while tapping a favorite launches it; false in edit mode, when the installed-app grid
     * is open and tapping a favorite removes it.
     */
    static boolean launchMode;
    /**
     * Set in onCreate before any load or save; both read this path.
     */
    static String dataFilePath;
    View overlayView;
    public Button appsButton;
    /**
     * Raw screen coordinates of the last ACTION_DOWN on the handle.
     */
    float touchStartX, touchStartY;
    /**
     * Offset from that touch to the ACTION_UP point; only dragDeltaX is tested.
     */
    float dragDeltaX, dragDeltaY;
    WindowManager windowManager;
    WindowManager.LayoutParams layoutParams;
    WindowPreferences preferences;
    /**
     * Indexed by the stored window theme, which must stay in 0 to 5; the default 5 selects theme5.
     */
    int[] themeDrawables = new int[]{
            R.drawable.theme0,
            R.drawable.theme1,
            R.drawable.theme2,
            R.drawable.theme3,
            R.drawable.theme4,
            R.drawable.theme5
    };

    /**
     * A missing file or a null stored list both give an empty list. On any read error only a toast
     * is shown, and favorites keeps whatever value it had, or starts empty when it had none.
     */
    private void loadFavorites() {
        try {
            File myFile = new File(dataFilePath);
            if (myFile.exists()) {
                FileInputStream fileIn = new FileInputStream(dataFilePath);
                try {
                    ObjectInputStream readData = new ObjectInputStream(fileIn);
                    // The file holds exactly what saveFavorites wrote, one serialized ArrayList of
                    // FavoriteApp, hence the unchecked cast.
                    favorites = (ArrayList<FavoriteApp>) readData.readObject();
                    readData.close();
                } finally {
                    fileIn.close();
                }
            } else {
                favorites = new ArrayList<>();
            }
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Failed to load data", Toast.LENGTH_SHORT).show();
        }
        if (favorites == null)
            favorites = new ArrayList<>();
    }

    /**
     * Writes the whole list as one object, replacing the file's earlier contents because
     * FileOutputStream truncates on open. Called when edit mode ends and in onDestroy; a failure
     * only shows a toast.
     */
    private void saveFavorites() {
        try {
            FileOutputStream fileOut = new FileOutputStream(dataFilePath);
            try {
                ObjectOutputStream saveData = new ObjectOutputStream(fileOut);
                saveData.writeObject(favorites);
                saveData.close();
            } finally {
                fileOut.close();
            }
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), "Failed to save data", Toast.LENGTH_SHORT).show();
        }
    }

    public static void scrollToLatest() {
        // Posting defers the selection until the list has handled the setAdapter call made just
        // before, so the new row exists; with 4 favorites it selects index 3.
        favoriteList.post(new Runnable() {
                              @Override
                              public void run() {
                                  favoriteList.setSelection(favoritesAdapter.getCount() - 1);
                              }
                          }
        );
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    @Override
    public void onCreate() {
        super.onCreate();
        preferences = new WindowPreferences(getApplicationContext());
        // Every start begins in launch mode with the app grid closed.
        launchMode = true;
        // A file in the app's private files directory; loadFavorites needs it set first.
        dataFilePath = getFilesDir() + "/appInfo.dat";
        System.out.println("sam i don't know " + dataFilePath);
        loadFavorites();
        isRunning = true;
        // Full height and content width over other apps; not focusable, so key input stays with
        // the app below. FLAG_WATCH_OUTSIDE_TOUCH also delivers touches outside the overlay as
        // ACTION_OUTSIDE to overlayView's touch listener, which hides the window.
        layoutParams = new WindowManager.LayoutParams(   // set layout params
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                /* WRAP_CONTENT : in X-axis wrap the view, MATCH_PARENT: Match the view with Y-axis */
                WindowManager.LayoutParams.TYPE_PHONE, // draw above other apps
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, // touches outside the view go to other windows
                PixelFormat.RGBA_8888);

        // Pins the bar to the left screen edge.
        layoutParams.gravity = Gravity.LEFT;
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // set animation starts
        showAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.show_anim);
        // Length grows with the stored bar speed: the default speed 2 gives 250 + 2 × 250 = 750
        // ms, speed 0 gives 250 ms.
        showAnim.setDuration(250 + preferences.getBarSpeed() * 250);

        hideAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hide_anim);
        hideAnim.setDuration(250 + preferences.getBarSpeed() * 250);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);  // get service
        overlayView = layoutInflater.inflate(R.layout.overlay_layout, null);    // get xml file

        toggleButton = overlayView.findViewById(R.id.show_hide_bt);
        windowContainer = overlayView.findViewById(R.id.ll_multi_window_container);
        windowContainer.setBackgroundResource(themeDrawables[preferences.getWindowTheme()]);
        final LinearLayout llTouch = overlayView.findViewById(R.id.ll_bt);

        bounceAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce_anim);

        bgLayout = overlayView.findViewById(R.id.ll_bg);
        GridView appList = overlayView.findViewById(R.id.app_grid);
        appsContainer = overlayView.findViewById(R.id.app_container);
        favoriteList = overlayView.findViewById(R.id.favrt_app_container);
        appsButton = overlayView.findViewById(R.id.apps_bt);
        Button settingButton = overlayView.findViewById(R.id.setting_bt);
        Button okButton = overlayView.findViewById(R.id.ok_bt);

        // Get a list of installed apps that can be launched.
        PackageManager packageManager = this.getPackageManager();

        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        ArrayList<ApplicationInfo> apps = new ArrayList<>();

        // Only packages with a launch intent are kept, in the order getInstalledPackages returns
        // them; nothing is sorted.
        for (PackageInfo info : packageInfos) {
            Intent launchIntent = packageManager.getLaunchIntentForPackage(info.packageName);

            if (launchIntent != null) {
                try {
                    apps.add(info.applicationInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        InstalledAppAdapter appAdapter = new InstalledAppAdapter(this.getApplicationContext(), R.layout.grid_app_layout, apps);
        // Built after loadFavorites so it wraps the loaded list.
        favoritesAdapter = new FavoriteAppAdapter(this.getApplicationContext(), R.layout.fav_list_layout, favorites);

        appList.setAdapter(appAdapter);
        favoriteList.setAdapter(favoritesAdapter);

        // Both names refer to one Button, the bar's handle: a tap opens the window, and hideAnim's
        // end listener shows the handle again.
        restoreButton = toggleButton;

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windowContainer.setVisibility(View.VISIBLE);
                // drop favorites that can no longer be launched
                for (int i = 0; i < favorites.size(); i++) {
                    if (favoritesAdapter.getLaunchIntent(i) == null) {
                        favorites.remove(i);
                        i--;
                        favoriteList.setAdapter(favoritesAdapter);
                    }
                }
                windowContainer.startAnimation(showAnim);
                // The handle stays hidden while the window is open.
                restoreButton.setVisibility(View.GONE);
            }
        });

        // A long press only makes the handle visible and, by returning true, consumes the event so
        // no click follows.
        toggleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                restoreButton.setVisibility(View.VISIBLE);
                return true;
            }
        });
        //set touch option
        llTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only DOWN and UP are handled, so the bar does not follow the finger. Returning
                // true for every event keeps ACTION_UP coming, since a view that ignores
                // ACTION_DOWN gets no later events of that gesture.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = motionEvent.getRawX();
                        touchStartY = motionEvent.getRawY();

                        break;
                    case MotionEvent.ACTION_UP:
                        dragDeltaX = motionEvent.getRawX() - touchStartX;
                        dragDeltaY = motionEvent.getRawY() - touchStartY;

                        // open the window if dragged right by more than 35px
                        if (dragDeltaX > 35) {
                            try {
                                windowContainer.setVisibility(View.VISIBLE);

                                // Same pruning as the handle tap, including the i-- step.
                                for (int i = 0; i < favorites.size(); i++) {
                                    if (favoritesAdapter.getLaunchIntent(i) == null) {
                                        try {
                                            favorites.remove(i);
                                            i--;
                                            favoriteList.setAdapter(favoritesAdapter);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                windowContainer.startAnimation(showAnim);
                                restoreButton.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
                return true;
            }
        });
        // Enters edit mode: the installed-app grid opens over a dimmed background, and re-setting
        // the adapter redraws the favorites with their close signs.
        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appsContainer.setVisibility(View.VISIBLE);
                bgLayout.setBackgroundResource(R.drawable.bg1);
                appsContainer.startAnimation(bounceAnim);
                launchMode = false;
                favoriteList.setAdapter(favoritesAdapter);
            }
        });
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        // Leaves edit mode, writes the edited favorites to disk, clears the dimmed background and
        // redraws rows without close signs.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appsContainer.setVisibility(View.GONE);
                launchMode = true;
                saveFavorites();
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                favoriteList.setAdapter(favoritesAdapter);
            }
        });

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends and saves edit mode first, so the edits are on disk before the settings
                // screen opens.
                if (!launchMode) {
                    try {
                        appsContainer.setVisibility(View.GONE);
                        launchMode = true;
                        saveFavorites();
                        bgLayout.setBackgroundColor(Color.TRANSPARENT);
                        favoriteList.setAdapter(favoritesAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                windowContainer.startAnimation(hideAnim);
                Intent intent = new Intent(MultiWinService.this, MainActivity.class);
                // Needed to start an activity from a service context, which has no task of its
                // own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Receives touches that no child view consumes and, through FLAG_WATCH_OUTSIDE_TOUCH,
        // touches outside the overlay. While the window is shown it starts hiding it and, when
        // editing, ends edit mode and saves. Returning false lets the touch continue normally.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (windowContainer.getVisibility() == View.VISIBLE) {
                    try {
                        windowContainer.startAnimation(hideAnim);
                        if (!launchMode) {
                            try {
                                appsContainer.setVisibility(View.GONE);
                                launchMode = true;
                                saveFavorites();
                                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                                favoriteList.setAdapter(favoritesAdapter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Completes every hide, whether it came from launching a favorite, opening
                // settings or a touch elsewhere.
                windowContainer.setVisibility(View.GONE);
                restoreButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        try {
            // If the overlay cannot be added, the error is only logged and the service keeps
            // running with no bar shown; onDestroy then has no view to remove.
            windowManager.addView(overlayView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            overlayView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The view is absent when addView failed in onCreate.
        if (overlayView != null) {
            windowManager.removeView(overlayView);
            overlayView = null;
        }
        // Saved here too, so edits survive even when edit mode was never closed.
        saveFavorites();
        isRunning = false;
    }
}
