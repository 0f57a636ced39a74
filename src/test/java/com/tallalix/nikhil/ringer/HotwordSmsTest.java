/*
 * Robolectric tests for the incoming-SMS path and the Ring activity. receive turns hex PDU strings
 * into the "pdus" extra of an SMS_RECEIVED broadcast. The tests check that a stored hotword raises
 * the music volume to its maximum and starts Ring in a new task, while a missing or non-matching
 * hotword starts nothing. Ring is then built directly to check screen locking through MyAdmin,
 * looping sound, vibration that returns on screen-off until Stop, cleanup when Ring is left, and
 * the ad shown after Stop. setUp registers the ring sound and captures each created MediaPlayer in
 * player for those checks.
 */
package com.tallalix.nikhil.ringer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HotwordSmsTest {
    // GSM SMS-DELIVER PDUs from +15551234567.
    private static final String PLEASE_RING_NOW = "00040B915155214365F70000421020304050000F5076393C2F83A449E711E47C5E01";
    private static final String WHERE_ARE_YOU = "00040B915155214365F70000421020304050000D5774595E0685E56550FE5D07";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    private MediaPlayer player;

    @Before
    public void setUp() {
        // The host's media setup: Robolectric plays no sound, it only needs to know the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.tallalix.nikhil.ringer/" + R.raw.ring),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Keeps the last created player; it stays null if Ring creates none, and the player
        // asserts then fail with an exception.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // Starting at zero lets the tests see whether the broadcast raised the volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    private Intent receive(String... pdus) {
        Object[] parts = new Object[pdus.length];
        for (int i = 0; i < pdus.length; i++) {
            // Each byte takes two hex digits, so a string of 2n characters yields n bytes and an
            // odd trailing digit is dropped.
            byte[] pdu = new byte[pdus[i].length() / 2];
            for (int j = 0; j < pdu.length; j++) {
                // Each pair is parsed as 0 to 255 and then narrowed, so "0A" gives 10 and "FF"
                // gives -1 in the signed byte.
                pdu[j] = (byte) Integer.parseInt(pdus[i].substring(2 * j, 2 * j + 2), 16);
            }
            parts[i] = pdu;
        }
        // Each byte array is one element of the Object[] pdus extra. Idling the looper lets the
        // receiver run before the next started activity is read, and that read is null when
        // nothing started.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", parts));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hotwordInAnyPartAndCaseRaisesVolumeAndStartsRing() {
        prefs.edit().putString("hotword", "ring now").apply();
        // WHERE_ARE_YOU alone starts nothing, as the next test shows, so here the match must come
        // from the second part.
        Intent ring = receive(WHERE_ARE_YOU, PLEASE_RING_NOW);
        assertEquals(Ring.class.getName(), ring.getComponent().getClassName());
        // The receiver starts Ring from outside an activity, which needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((ring.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void noStoredOrMatchingHotwordDoesNothing() {
        assertNull(receive(PLEASE_RING_NOW));
        prefs.edit().putString("hotword", "ring now").apply();
        assertNull(receive(WHERE_ARE_YOU));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void ringLocksRingsAndVibratesUntilStop() {
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyAdmin.class));
        prefs.edit().putString("hotword", "ring").apply();
        // Ring is built from the intent that receive returns, so it is launched as the receiver
        // would launch it.
        Ring ring = Robolectric.buildActivity(Ring.class, receive(PLEASE_RING_NOW)).setup().get();
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern is a 0 ms delay, 500 ms on and 200 ms off; repeat index 0 loops the whole
        // pattern until it is cancelled.
        assertArrayEquals(new long[] {0, 500, 200}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        // Cancelling by hand and then turning the screen off shows that a screen-off while ringing
        // starts the vibration again.
        vibrator.cancel();
        screenOff();
        assertTrue(shadowOf(vibrator).isVibrating());

        ring.findViewById(R.id.stop_playing).performClick();
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
        screenOff();
        assertFalse(shadowOf(vibrator).isVibrating());

        // Stop shows the interstitial, and its show call cleared isLoaded. Dismissing it runs the
        // close listener once the looper is idled, and Ring then loads the next ad.
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertFalse(ring.interstitialAd.isLoaded());
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ring.interstitialAd.isLoaded());
    }

    @Test
    public void ringWithoutAdminDoesNotLock() {
        // Built without an intent and with no active admin, Ring leaves the screen unlocked but
        // still plays the sound.
        Robolectric.buildActivity(Ring.class).setup();
        assertFalse(keyguard.isKeyguardLocked());
        assertTrue(player.isPlaying());
    }

    @Test
    public void leavingRingWithoutStopEndsSoundAndVibration() {
        ActivityController<Ring> ring = Robolectric.buildActivity(Ring.class).setup();
        // Keeps the player Ring created so that the END check targets that instance.
        MediaPlayer played = player;
        ring.get().onBackPressed();
        ring.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void myAdminIsTheManifestsForceLockAdmin() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        DeviceAdminInfo info = new DeviceAdminInfo(app,
                app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0));
        assertEquals(new ComponentName(app, MyAdmin.class), info.getComponent());
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
