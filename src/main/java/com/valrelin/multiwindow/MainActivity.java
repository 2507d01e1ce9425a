/*
 * Runs the app's settings screen for an overlay service: a toggle starts or stops MultiWinService,
 * and rows open a theme dialog, a bar-speed dialog, a help screen and store pages. Choices persist
 * through WindowPreferences, while live changes are pushed straight into MultiWinService's static
 * fields, guarded by its static isRunning flag. onCreate must run first, since it builds the
 * preferences, wires the views and creates the interstitial that the theme dialog and add-app tap
 * later show. Ads run as a banner shown once loaded and an interstitial that reloads after each
 * close.
 */
package com.valrelin.multiwindow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("WrongConstant")
public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    private AdView adView;
    private InterstitialAd interstitialAd;
    private Button addAppButton;
    /**
     * Created in onCreate; both dialogs read and write the saved theme and speed through it.
     */
    WindowPreferences preferences;
    ToggleButton serviceToggle;
    LinearLayout themeSelectorLayout, barSpeedLayout, helpLayout, rateAppLayout, myAppLayout, progressBarLayout;
    AlertDialog.Builder exitDialogBuilder;
    /**
     * Indexed by the saved bar speed, so positions 0, 1, 2 must match the values 0, 1, 2 the speed
     * dialog stores; for example a saved 2 checks R.id.lowSpeed, and any other value would throw
     * ArrayIndexOutOfBoundsException.
     */
    int[] speedButtonIds = {R.id.highSpeed, R.id.normalSpeed, R.id.lowSpeed};
    /**
     * Shared by the theme dialog's listeners: selectedTheme follows the last tap, previousTheme
     * holds the value read when the dialog opened.
     */
    int selectedTheme, previousTheme;
    /**
     * Indexed by theme number 0 to 5, the same numbers saved in preferences; a saved value outside
     * that range would throw ArrayIndexOutOfBoundsException when applied.
     */
    int[] themeDrawables = {R.drawable.theme0, R.drawable.theme1, R.drawable.theme2, R.drawable.theme3, R.drawable.theme4, R.drawable.theme5};


    /**
     * Falls through to onAdFinished() when there is no interstitial or it has no loaded ad, so
     * callers get the same follow-up with or without an ad.
     */
    private void showInterstitialAd(){
        if(interstitialAd == null || !interstitialAd.isLoaded()){
            onAdFinished();
        } else{
            interstitialAd.show();
        }
    }

    /**
     * Requests an ad only while none is loading or loaded. interstitialAd must already exist,
     * as built in onCreate, or this throws NullPointerException.
     */
    private void loadInterstitialAd(){
        if(!interstitialAd.isLoading() && !interstitialAd.isLoaded()){
            AdRequest adRequest = new AdRequest.Builder().build();
             interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Called after an interstitial closes and in place of one when none is ready; with the empty
     * body, both paths end here.
     */
    private void onAdFinished(){

    }

    /**
     * Shows a radio list preset to the saved speed; one pick saves it, retimes the running
     * service's show and hide animations and closes the dialog. The stored speed maps as 0 to 250
     * ms, 1 to 500 ms and 2 to 750 ms.
     */
    private void showSpeedDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bar_speed_dialog);
        // Only a pick or Back closes it; touches outside are ignored.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);



        dialog.show();

        final RadioGroup speedGroup = dialog.findViewById(R.id.speedGroup);

        int speed = preferences.getBarSpeed();
        // The saved value is checked before the listener is attached, so this preset does not
        // count as a pick and neither saves nor dismisses.
        speedGroup.check(speedButtonIds[speed]);

        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.highSpeed:
                        preferences.setBarSpeed(0);
                        if(MultiWinService.isRunning) {
                            // Any exception from the service's shared animations is printed; the
                            // new speed is already saved by then.
                            try {
                                MultiWinService.hideAnim.setDuration(250);
                                MultiWinService.showAnim.setDuration(250);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.normalSpeed:
                        preferences.setBarSpeed(1);
                        if(MultiWinService.isRunning) {
                            try {
                                MultiWinService.hideAnim.setDuration(500);
                                MultiWinService.showAnim.setDuration(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.lowSpeed:
                        preferences.setBarSpeed(2);
                        if(MultiWinService.isRunning) {
                            try {
                                MultiWinService.hideAnim.setDuration(750);
                                MultiWinService.showAnim.setDuration(750);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    default:
                        // An unknown id returns before dismiss, leaving the dialog open.
                        return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Theme taps preview on the running service window, but only Apply saves. Cancel writes back
     * the theme read when the dialog opened and restores that background; Back restores it too.
     */
    private void showThemeDialog() {
        // Both start from the saved theme, so Cancel right after opening writes back the same
        // value.
        selectedTheme = preferences.getWindowTheme();
        previousTheme = preferences.getWindowTheme();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.theme_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        // Back closes the dialog unsaved, so it undoes the preview on the running window too.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[previousTheme]);
            }
        });
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dialog.show();

        final LinearLayout mainThemeLayout = dialog.findViewById(R.id.main_theme);

        // Each of the six theme views sets selectedTheme to its own index and previews it; nothing
        // is saved until Apply.
        dialog.findViewById(R.id.theme0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 0;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[0]);
                // The dialog's own background switches to the matching color, so the choice shows
                // even when the service is off.
                mainThemeLayout.setBackgroundResource(R.color.theme0);
            }
        });

        dialog.findViewById(R.id.theme1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 1;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[1]);
                mainThemeLayout.setBackgroundResource(R.color.theme1);
            }
        });

        dialog.findViewById(R.id.theme2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 2;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[2]);
                mainThemeLayout.setBackgroundResource(R.color.theme2);
            }
        });
        dialog.findViewById(R.id.theme3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 3;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[3]);
                mainThemeLayout.setBackgroundResource(R.color.theme3);
            }
        });
        dialog.findViewById(R.id.theme4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 4;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[4]);
                mainThemeLayout.setBackgroundResource(R.color.theme4);
            }
        });
        dialog.findViewById(R.id.theme5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTheme = 5;
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[5]);
                mainThemeLayout.setBackgroundResource(R.color.theme5);
            }
        });
        dialog.findViewById(R.id.dialg_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.setWindowTheme(selectedTheme);
                if (MultiWinService.isRunning) {
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[selectedTheme]);
                    // The interstitial appears only when a running window was changed; with the
                    // service off, Apply just saves.
                    showInterstitialAd();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rewrites the stored theme with previousTheme, so the saved value matches what
                // the window now shows.
                preferences.setWindowTheme(previousTheme);
                if (MultiWinService.isRunning)
                    MultiWinService.windowContainer.setBackgroundResource(themeDrawables[previousTheme]);
                dialog.dismiss();
            }
        });
    }

    /**
     * Looks up the main rows and routes all their clicks to this activity's onClick, which
     * switches on the view id.
     */
    private void initViews() {
        serviceToggle = findViewById(R.id.service_activator);
        themeSelectorLayout = findViewById(R.id.theme_selector);
        barSpeedLayout = findViewById(R.id.bar_speed);
        helpLayout = findViewById(R.id.help);
        rateAppLayout = findViewById(R.id.rateapp);
        addAppButton = findViewById(R.id.addapp);
        serviceToggle.setOnClickListener(this);
        themeSelectorLayout.setOnClickListener(this);
        barSpeedLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        rateAppLayout.setOnClickListener(this);
        addAppButton.setOnClickListener(this);


        // The toggle mirrors the service's static flag on each create, so it shows the real state
        // rather than the last tap.
        serviceToggle.setChecked(MultiWinService.isRunning);
    }

    /**
     * Asks in one batch for only those of the four permissions not yet granted, under request code
     * 1, which onRequestPermissionsResult handles. If all four are granted the list stays empty
     * and no prompt appears.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestRequiredPermissions() {
        int writeStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int readPhoneStatePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int systemAlertWindow = checkSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
        List<String> permissions = new ArrayList<>();
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            try {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            try {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (readPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            try {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (systemAlertWindow != PackageManager.PERMISSION_GRANTED) {
            try {
                permissions.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), 1);
        }
    }

    /**
     * Back never closes the screen directly: it builds a fresh dialog on each press, and only QUIT
     * finishes the activity. RATE US opens the store page and leaves this activity running.
     */
    @Override
    public void onBackPressed() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            exitDialogBuilder = new AlertDialog.Builder(this);

        } else {
            exitDialogBuilder = new AlertDialog.Builder(this, -3);

        }

        exitDialogBuilder.setTitle(R.string.app_name);

        exitDialogBuilder.setMessage("Thank You For Using Our Application Please Give Us Your Suggestions and Feedback ");
        exitDialogBuilder.setNegativeButton("RATE US", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.appUrl));
                try {
                    startActivity(in);
                    // The toast shows only if startActivity did not throw; with no app for the
                    // link, the catch shows an error toast instead.
                    Toast.makeText(MainActivity.this, "Thank you for your Rating", Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });

        exitDialogBuilder.setPositiveButton("QUIT", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        exitDialogBuilder.show();
    }

    /**
     * Dispatches by the clicked view's id, for the views wired in initViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.service_activator:
                // From API 23 on, overlay permission is checked here. Without it, the overlay
                // settings screen opens with request code 1234, the service is neither started nor
                // stopped on this tap, and the toggle goes back to the service's state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName()));
                        startActivityForResult(intent, 1234);
                        serviceToggle.setChecked(MultiWinService.isRunning);
                    } else {
                        if (serviceToggle.isChecked()) {
                            startService(new Intent(getApplicationContext(), MultiWinService.class));
                        } else {
                            stopService(new Intent(getApplicationContext(), MultiWinService.class));
                        }
                    }
                } else {
                    // Below API 23 no overlay check is made; the toggle's new checked state alone
                    // decides start or stop.
                    if (serviceToggle.isChecked()) {
                        startService(new Intent(getApplicationContext(), MultiWinService.class));
                    } else {
                        stopService(new Intent(getApplicationContext(), MultiWinService.class));
                    }
                }
                break;
            case R.id.theme_selector:
                showThemeDialog();
                break;
            case R.id.bar_speed:
                showSpeedDialog();
                break;
            case R.id.help:
                startActivity(new Intent(getApplicationContext(), Help.class));
                // Help replaces this screen: the activity finishes right after starting it.
                finish();
                break;
            case R.id.rateapp:
                Uri uri = Uri.parse(AppConstants.appUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.addapp:
                // Judged by the toggle's state, not by MultiWinService.isRunning.
                boolean serviceEnabled = serviceToggle.isChecked();
                try {
                    if (!serviceEnabled) {
                        Toast.makeText(this, "Please On Toggle", Toast.LENGTH_SHORT).show();
                        // Off: a toast plus the interstitial, or just onAdFinished when no ad is
                        // loaded.
                        showInterstitialAd();

                    } else {

                        // On: reveals the service's app picker with a bounce and its window, hides
                        // its restore button and sets launchMode false; these are static fields of
                        // the service, and any exception from them is printed and the tap ends.
                        MultiWinService.appsContainer.setVisibility(View.VISIBLE);
                        MultiWinService.bgLayout.setBackgroundResource(R.drawable.bg1);
                        MultiWinService.appsContainer.startAnimation(MultiWinService.bounceAnim);
                        MultiWinService.launchMode = false;
                        MultiWinService.favoriteList.setAdapter(MultiWinService.favoritesAdapter);
                        MultiWinService.windowContainer.setVisibility(View.VISIBLE);
                        MultiWinService.restoreButton.setVisibility(View.GONE);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Order matters: preferences exist before any dialog can open, the two layouts are found
     * before showContent uses them, and the interstitial is built before loadInterstitialAd, which
     * would otherwise throw NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = new WindowPreferences(getApplicationContext());
        initViews();
        preferences.isPolicyRead();


        progressBarLayout = findViewById(R.id.ll_progressBar);
        myAppLayout = findViewById(R.id.myAppLayout);
        // Permissions are requested only on exactly API 23, not on later versions.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)
            requestRequiredPermissions();


        showContent();
        myAppLayout.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);


        // The typeface is stored in AppConstants for other code to reuse; the asset is read again
        // on each create.
        AppConstants.typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), AppConstants.fontFile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setTypeface(AppConstants.typeface);

        setSupportActionBar(toolbar);
        // The built-in title is cleared so only the custom toolbar_title TextView shows text.
        getSupportActionBar().setTitle(null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);


        // The banner view is made visible from the listener's onAdLoaded().
        adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });


        // The ad unit id and listener are set before the first load. Each onAdClosed() runs
        // onAdFinished() and then requests the next ad.
        interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(getString(R.string.ad_id_interstitial));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                onAdFinished();
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Share sends AppConstants.shareMessage followed by appUrl as plain text; moreapp and rate_us
     * open their links, with a toast when no app can show them. Other ids go straight to super,
     * and handled items also return super's result rather than true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_app) {
            String msg = AppConstants.shareMessage + AppConstants.appUrl;
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(share);
        } else {
            // Starts null, but every branch that reaches startActivity assigns it.
            Intent intent = null;
            if (item.getItemId() == R.id.moreapp) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.developerUrl));
            } else if (item.getItemId() == R.id.rate_us) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.appUrl));
            } else {
                return super.onOptionsItemSelected(item);
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 1 is the batch from requestRequiredPermissions; each result is logged by pairing
     * permissions[i] with grantResults[i], and nothing else reacts to a denial. Other codes go to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Log.d("Permissions", "Permission Granted: " + permissions[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        try {
                            Log.d("Permissions", "Permission Denied: " + permissions[i]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Swaps the progress layout for the main content; both fields must already be assigned, as in
     * onCreate, or this throws NullPointerException.
     */
    public void showContent() {
        myAppLayout.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);

    }
}
