/*
 * Splash screen that themes itself from stored flags and forwards a shared text or image straight
 * to MainActivity. Otherwise onStart posts navigateRunnable with a two second delay. That sends
 * navigateMessage to handler, which calls navigateToMain, and onStop removes both so leaving early
 * cancels it. checkPermissions asks only for the first missing permission. Each answer reaches
 * onRequestPermissionsResult, which calls checkPermissions again, so the chain repeats until all
 * seven are granted and MainActivity opens, or one is refused and the activity finishes.
 */
package com.evvira.rnf.avatxt.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evvira.rnf.avatxt.R;
import com.evvira.rnf.avatxt.fragments.SettingsFragment;
import com.evvira.rnf.avatxt.utils.AppSettings;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity implements SettingsFragment.OnThemeSelectedListener {
    /**
     * 2 s, that is 2000 ms.
     */
    private static long splashDelayMillis = TimeUnit.SECONDS.toMillis(2);
    private static int navigateMessage = 1;
    private ImageView splashView;
    /**
     * A Handler built with no Looper binds to the constructing thread's looper, here the main
     * thread, so handleMessage may start activities.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == navigateMessage){
                navigateToMain();
            }
        }
    };
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(navigateMessage);
        }
    };

    /**
     * On false a permission request is pending, and navigation resumes from
     * onRequestPermissionsResult instead.
     */
    private void navigateToMain() {
        boolean accessGranted = checkPermissions();
        if (accessGranted){
            launchActivity(MainActivity.class);
        }
    }

    // Requests the first missing permission; returns true once all are granted.
    private boolean checkPermissions(){
        boolean allowed = false;
        // Order and request codes: READ_SMS 200, WRITE_EXTERNAL_STORAGE 210, READ_EXTERNAL_STORAGE
        // 211, SEND_SMS 201, READ_CONTACTS 202, RECEIVE_SMS 203, RECORD_AUDIO 205. For example, if
        // only READ_SMS is granted, this requests 210 and returns false.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 200);
        } else {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 210);
            } else {
                if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 211);
                } else {
                    if (ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 201);
                    } else {
                        if (ActivityCompat.checkSelfPermission(this,
                                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 202);
                        } else {
                            if (ActivityCompat.checkSelfPermission(this,
                                    Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 203);
                            } else {
                                if (ActivityCompat.checkSelfPermission(this,
                                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 205);
                                } else {
                                    // Reached only when all seven checks pass.
                                    allowed = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return allowed;
    }

    @Override
    public void setDarkTheme(boolean darkTheme) {
        if (darkTheme) {
            // The flag and setStatusBarColor exist only from API 21. Older devices keep the
            // theme's status bar, and only the background changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                // let the window draw the status bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(Color.BLACK);
            }
            splashView.setBackground(getResources().getDrawable(R.drawable.splash_background_dark));

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                // let the window draw the status bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(Color.parseColor("#0f64d2"));
            }
            splashView.setBackground(getResources().getDrawable(R.drawable.splash_background));
        }
    }

    @Override
    public void setTheme(int resid) {
        // The resid passed in is ignored; the stored DARK_THEME flag picks one of the two splash
        // styles instead.
        boolean darkTheme = AppSettings.getInstance(this).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (darkTheme) {
            super.setTheme(R.style.SplashThemeDark);
        } else {
            super.setTheme(R.style.SplashTheme);
        }
    }

    public void applyTheme() {
        // DARK_THEME is first overwritten with the GOLD_EDITION value, so dark is on exactly when
        // that flag is true. commit applies the change before returning.
        boolean goldunlockedx = AppSettings.getInstance(this).getPreferences().getBoolean("com.evvira.rnf.avatxt.GOLD_EDITION", false);
        if (goldunlockedx) {
            AppSettings.getInstance(this).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", true).commit();
        } else {
            AppSettings.getInstance(this).getPreferences().edit().putBoolean("com.evvira.rnf.avatxt.DARK_THEME", false).commit();
        }

        // The value read back here always equals goldunlockedx.
        boolean darkTheme = AppSettings.getInstance(this).getPreferences().getBoolean("com.evvira.rnf.avatxt.DARK_THEME", false);
        if (darkTheme) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                // let the window draw the status bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(Color.BLACK);
            }
            splashView.setBackground(getResources().getDrawable(R.drawable.splash_background_dark_2));

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();

                // let the window draw the status bar background
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                // finally change the color
                window.setStatusBarColor(Color.parseColor("#0f64d2"));
            }
            splashView.setBackground(getResources().getDrawable(R.drawable.splash_background));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // This must come before applyTheme, which sets this view's background.
        splashView = (ImageView)findViewById(R.id.activity_splash);
        applyTheme();
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Any other intent, including a share of another type, falls through to the normal delayed
        // splash flow.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                Intent mainIntent = new Intent(this,MainActivity.class);
                // The text travels as the "copiedText" extra. An image travels as
                // "sharedImageUriAvatxt", the String.valueOf form of the stream Uri, which is
                // "null" when the extra is absent.
                mainIntent.putExtra("copiedText",sharedText);
                startActivity(mainIntent);
                // finish inside onCreate makes the system go straight to onDestroy, so onStart
                // never posts the delayed navigation.
                finish();
            }else if(type.startsWith("image/")){
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Intent mainIntent = new Intent(this,MainActivity.class);
                mainIntent.putExtra("sharedImageUriAvatxt", String.valueOf(imageUri));
                startActivity(mainIntent);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case covers one request code from checkPermissions. Only grantResults[0] is read
        // because each request carries one permission, and an empty array means the request was
        // cancelled.
        switch (requestCode) {
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // checkPermissions may issue the next request and return false. Its callback
                    // then continues the chain.
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    // A refusal ends the splash without opening MainActivity.
                    finish();
                }
                return;
            }
            case 201: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
            case 202: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){

                        launchActivity(MainActivity.class);

                    }
                } else {
                    finish();
                }
                return;
            }
            case 203: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
            case 204: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
            case 205: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){

                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
            case 210: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
            case 211: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkPermissions()){
                        launchActivity(MainActivity.class);
                    }
                } else {
                    finish();
                }
                return;
            }
        }
    }
    @Override
    protected void onStart() {
        // Posting here restarts the full 2 s wait on every return to the screen.
        handler.postDelayed(navigateRunnable,splashDelayMillis);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Both are removed because the runnable may already have run and queued the message.
        handler.removeCallbacks(navigateRunnable);
        handler.removeMessages(navigateMessage);
        super.onStop();
    }

}
