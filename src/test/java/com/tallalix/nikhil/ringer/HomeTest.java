/*
 * Robolectric tests drive Home from the app's launch intent and check which setup controls it
 * shows as three conditions change: a hotword stored in the "sharedPreferences" file, the READ_SMS
 * permission, and whether MyAdmin is an active device admin. Each test seeds that state before
 * launch, because Home reads it when it starts. When a test changes the state later, it calls
 * pause().resume() so Home evaluates it again. Dialog buttons are clicked through press, which
 * idles the main looper so that work posted by a click, such as a toast, a new dialog or a started
 * activity, exists before the asserts run.
 */
package com.tallalix.nikhil.ringer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the file name and mode the tests expect Home to read, so values put here before
     * launch are the ones Home sees.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
    private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * One component serves two uses: it marks MyAdmin active in the shadowed DevicePolicyManager,
     * and it is compared against the admin extra that Home puts in its add-admin request.
     */
    private final ComponentName admin = new ComponentName(app, MyAdmin.class);

    /** Starts the app as the launcher does: the manifest's launch intent, then its activity. */
    private ActivityController<Home> launch() {
        // Resolving the launcher intent and checking its class makes every test fail here if the
        // manifest stops naming Home as the launch activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(Home.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to a visible state, so the
        // views already reflect the seeded preferences, permission and admin.
        return Robolectric.buildActivity(Home.class, launch).setup();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static AlertDialog latestDialog() {
        // The cast assumes Home shows support-library AlertDialogs, and the assert rejects a
        // dialog that was already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Clicks can post their effects to the main looper, so idling it makes a toast, a
        // replacement dialog or a started activity visible to the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartShowsTheSetupSteps() {
        Home home = launch().get();
        assertNotNull(home.getSupportActionBar());
        assertEquals(View.VISIBLE, visibility(home, R.id.set_hotword_button));
        assertEquals(View.VISIBLE, visibility(home, R.id.permission_button));
        assertEquals(View.VISIBLE, visibility(home, R.id.set_device_admin));
        assertEquals(View.GONE, visibility(home, R.id.save_button));
        assertEquals(View.GONE, visibility(home, R.id.all_set_text));
    }

    @Test
    public void allSetTextNeedsHotwordPermissionAndAdmin() {
        // All three conditions hold before launch; provision is the flag that the admin-result
        // path stores when the user accepts.
        prefs.edit().putString("hotword", "abcd").putBoolean("provision", true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        shadowOf(dpm).setActiveAdmin(admin);
        ActivityController<Home> controller = launch();
        Home home = controller.get();
        assertEquals(View.VISIBLE, visibility(home, R.id.all_set_text));
        assertEquals(View.GONE, visibility(home, R.id.permission_button));
        assertEquals(View.GONE, visibility(home, R.id.set_device_admin));

        // Admin turned off in the system settings while the stored flag stays true.
        dpm.removeActiveAdmin(admin);
        // pause().resume() makes Home recheck its state. The all-set text now hides although
        // provision is still true, so the admin check asks DevicePolicyManager rather than relying
        // on the stored flag alone.
        controller.pause().resume();
        assertEquals(View.GONE, visibility(home, R.id.all_set_text));
        assertEquals(View.VISIBLE, visibility(home, R.id.set_device_admin));

        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);
        controller.pause().resume();
        assertEquals(View.GONE, visibility(home, R.id.all_set_text));
        assertEquals(View.VISIBLE, visibility(home, R.id.permission_button));

        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        // Losing only the hotword also hides the all-set text and the save button, so the save
        // button depends on a stored hotword.
        prefs.edit().remove("hotword").apply();
        controller.pause().resume();
        assertEquals(View.GONE, visibility(home, R.id.all_set_text));
        assertEquals(View.GONE, visibility(home, R.id.save_button));
    }

    @Test
    public void setHotwordStoresThreeOrMoreCharactersInLowerCase() {
        Home home = launch().get();
        home.findViewById(R.id.set_hotword_button).performClick();
        AlertDialog first = latestDialog();
        EditText input = first.findViewById(R.id.hotword_edit_text);
        assertEquals("", input.getText().toString());

        // Two characters are too short: the result is a toast, nothing is stored, and a fresh
        // dialog replaces the first one.
        input.setText("ab");
        press(first, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a longer Hotword (greater than 3 characters)", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("hotword"));
        AlertDialog again = latestDialog();
        assertNotSame(first, again);

        ((EditText) again.findViewById(R.id.hotword_edit_text)).setText("AbC");
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals("abc", prefs.getString("hotword", null));
        assertEquals("Change Hotword", ((TextView) home.findViewById(R.id.set_hotword_button)).getText().toString());
        assertEquals(View.VISIBLE, visibility(home, R.id.save_button));

        home.findViewById(R.id.set_hotword_button).performClick();
        AlertDialog change = latestDialog();
        input = change.findViewById(R.id.hotword_edit_text);
        // Reopening the dialog prefills the stored hotword, and the negative button closes it
        // without writing the edited text.
        assertEquals("abc", input.getText().toString());
        input.setText("other");
        press(change, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(change.isShowing());
        assertEquals("abc", prefs.getString("hotword", null));
    }

    @Test
    public void permissionButtonExplainsThenOpensAppDetails() {
        Home home = launch().get();
        home.findViewById(R.id.permission_button).performClick();
        // The permission button first shows an explanation; only that dialog's positive button
        // opens the app's details page in Settings.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.tallalix.nikhil.ringer"), settings.getData());
    }

    @Test
    public void adminButtonAsksForMyAdminAndStoresOnlyAnAcceptance() {
        Home home = launch().get();
        home.findViewById(R.id.set_device_admin).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals("Please select Activate to enable screen locking",
                request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));

        // A cancelled result leaves provision unset and keeps the admin button visible.
        shadowOf(home).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("provision", false));
        assertEquals(View.VISIBLE, visibility(home, R.id.set_device_admin));

        // The admin is made active before the OK result because button visibility is read from
        // DevicePolicyManager, as allSetTextNeedsHotwordPermissionAndAdmin shows.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("provision", false));
        assertEquals(View.GONE, visibility(home, R.id.set_device_admin));
    }

    @Test
    public void saveButtonSendsTheHotwordOrSaysThereIsNone() {
        Home home = launch().get();
        // performClick fires the listener even though the save button is GONE at this point, which
        // reaches the no-hotword branch: a toast and no started activity.
        home.findViewById(R.id.save_button).performClick();
        assertEquals("NO hotword defined", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putString("hotword", "abcd").apply();
        home.findViewById(R.id.save_button).performClick();
        // With a hotword stored, the click starts a chooser whose EXTRA_INTENT holds the
        // plain-text ACTION_SEND message.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Your hotword is 'abcd'", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutMenuItemShowsTheAboutDialog() {
        Home home = launch().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_about));
        AlertDialog about = latestDialog();
        // The support AlertDialog puts a custom view into the frame with id custom, so its first
        // child is the text view holding the about text.
        ViewGroup custom = about.findViewById(android.support.v7.appcompat.R.id.custom);
        assertEquals(home.getString(R.string.about_text), ((TextView) custom.getChildAt(0)).getText().toString());
        press(about, DialogInterface.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
    }

    @Test
    public void backClosesHome() {
        Home home = launch().get();
        // Both halves of the key press are sent because the back action is taken on key up, after
        // a tracked key down.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}
