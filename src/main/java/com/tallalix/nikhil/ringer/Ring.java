/*
 * flag ties the Stop button to lockReceiver: while it is 0, each screen-off broadcast restarts the
 * repeating vibration, and Stop sets it to 1 so later screen-offs stay silent. onCreate registers
 * lockReceiver and creates mediaPlayer, and onDestroy releases and unregisters both, so that order
 * has to hold. An interstitial ad is requested at start, shown after Stop if one has loaded, and
 * requested again each time one is closed.
 */
package com.tallalix.nikhil.ringer;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Alert screen started when a hotword SMS arrives. It locks the device if admin is active, then
 * loops the ring sound and vibration until Stop is pressed or the screen is left.
 */
public class Ring extends AppCompatActivity {
    InterstitialAd interstitialAd;

    ComponentName componentName;
    DevicePolicyManager devicePolicyManager;

    /**
     * Vibration pattern in milliseconds: no delay, 500 on, 200 off; with repeat index 0 the 700 ms
     * cycle loops until cancelled.
     */
    long pattern[] = {0, 500, 200};
    /**
     * 0 while ringing, 1 after Stop was pressed.
     */
    int flag = 0;
    MediaPlayer mediaPlayer;
    public BroadcastReceiver lockReceiver;
    {
        lockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Restarts the vibration when the screen turns off, unless Stop has already been
                // pressed.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Vibrator vibrator = (Vibrator) Ring.this.getSystemService(Context.VIBRATOR_SERVICE);
                    if(flag==0) {
                        vibrator.vibrate(pattern, 0);
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ring);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The device ID is passed to each ad request as a test device.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);


        //Ad Setup
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads a new ad after each close so one can be ready the next time Stop is
                // pressed.
                newInterstitial(id);
            }
        });
        newInterstitial(id);
        //End Ad Setup

        // Initiate DevicePolicyManager.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, MyAdmin.class);
        // Without active admin the screen is not locked, but the sound and vibration still start.
        if(devicePolicyManager.isAdminActive(componentName)) {
            devicePolicyManager.lockNow();
        }
        final Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        Button stop_button = (Button) findViewById(R.id.stop_playing);

        mediaPlayer = MediaPlayer.create(this, R.raw.ring);
        // Plays until Stop is pressed or the screen is left (see onDestroy).
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
        vibrator.vibrate(pattern, 0);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockReceiver, filter);

        stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.cancel();
                mediaPlayer.stop();
                // Keeps lockReceiver from restarting the vibration after this.
                flag = 1;
                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the sound and vibration even if Stop was never pressed, and removes the receiver
        // registered in onCreate.
        mediaPlayer.release();
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    public void newInterstitial(String id){
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(id)
                .build();
        interstitialAd.loadAd(adRequest);
    }

    public void makeToast(String s){
        CharSequence text = s;
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }
}
