/*
 * Shows an animated splash screen, then opens MainActivity and closes itself. From VERSION_CODES.M
 * on it first checks the storage-write, storage-read and phone-state permissions: if all are held
 * it continues at once, otherwise it asks for the missing ones with request code 1, and
 * onRequestPermissionsResult continues only once all three are held. Earlier platform levels grant
 * these at install, so they skip the check. MainActivity is started from a background thread after
 * a 2-second pause.
 */
package com.valrelin.multiwindow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {

    private Animation titleAnim, windowAnim;
    TextView multiAnimText, windowAnimText;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermissions() {

        int writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int readPhone = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (readPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!listPermissionsNeeded.isEmpty()) {

            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);

        } else {
            openMainActivity();
        }

    }


    public void openMainActivity() {

        // Sleeping on a separate thread keeps the splash animation running; finally starts
        // MainActivity even if the sleep is interrupted, and finish() drops the splash from the
        // back stack.
        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar
        setContentView(R.layout.activity_welcome_screen);

        multiAnimText = findViewById(R.id.multi_anim);
        windowAnimText = findViewById(R.id.window_anim);

        titleAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.multi_ani);
        windowAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.window_ani);

        // Both animations start before the permission check, so they play during the request
        // dialog or the 2-second delay.
        multiAnimText.startAnimation(titleAnim);
        windowAnimText.startAnimation(windowAnim);

        windowAnim.setAnimationListener(new Animation.AnimationListener() {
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

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            openMainActivity();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // MainActivity opens only when the last result is granted and, at that moment, all
                // three permissions are held. For a request of [WRITE, PHONE] with results
                // [granted, granted] and READ already held, i = 0 passes the check but is not
                // last, and i = 1 opens it. With [granted, denied] nothing opens; an empty result
                // array skips the loop.
                for (int i = 0, len = permissions.length; i < len; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permission);

                        if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                                (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                                ) {
                            if ((i == len - 1)) {
                                openMainActivity();
                            }
                        }
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permission Denied: " + permission);
                    }
                }
                break;
            // Other request codes get the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
