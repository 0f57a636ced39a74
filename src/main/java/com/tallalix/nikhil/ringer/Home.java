/*
 * Drives the setup screen for the three steps the ring-on-SMS feature needs: a hotword stored in
 * the private "sharedPreferences" file, the READ_SMS permission, and device admin for MyAdmin,
 * whose grant is also recorded under the "provision" key. onResume is where the state is
 * recomputed: it reads the preferences, the permission and isAdminActive, counts the finished
 * steps, shows a button for each step still missing, and shows the all-set text once all three are
 * done. The hotword dialog, the permission dialog and onActivityResult each call onResume after
 * they act, so the buttons update at once. SMSReciever reads the same file and hotword key that
 * setHotword writes.
 */
package com.tallalix.nikhil.ringer;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import info.hoang8f.widget.FButton;

public class Home extends AppCompatActivity {
    /**
     * Preference file name and key names; SMSReciever uses the same file name and hotword key, so
     * both classes must change together.
     */
    String sharedP = "sharedPreferences";
    String hotwordSharedPreference = "hotword";
    String provisionPreference = "provision";
    String first_time_preference = "first";
    boolean first_time;
    DevicePolicyManager devicePolicyManager;
    ComponentName componentName;
    static final int RESULT_ENABLE = 1; //This integer is sent as request code for the device admin permission

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FButton permission_button = (FButton) findViewById(R.id.permission_button);
        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        TextView tv = (TextView) findViewById(R.id.all_set_text);
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(sharedP, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        //Ad setup
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //End ad Setup


        // Initiate DevicePolicyManager.
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // componentName must be set before setAdmin runs, since it is put into the admin request
        // intent.
        componentName = new ComponentName(this, MyAdmin.class);
        // Runs the step check now so the buttons and all-set text match stored state as soon as
        // the layout is shown.
        onResume();
        // The permission button is wired only when READ_SMS is denied and only on Lollipop or
        // later; otherwise it is hidden.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request SMS permission
            permission_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDialog();
                }
            });
            tv.setVisibility(View.GONE);
        } else {
            permission_button.setVisibility(View.GONE);
        }
    }


    @Override
    public void onBackPressed() {
        // Ends the activity directly instead of using the default back handling.
        finish();
    }

    @Override
    protected void onRestart() {
        // Refreshes the step display when the activity returns from being stopped.
        onResume();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // Counts finished steps, from 0 to 3: a stored hotword, the SMS permission, and an admin
        // that is both recorded and active. For example, a saved hotword with the permission
        // granted but no admin gives 2, so the admin button shows and the all-set text stays
        // hidden.
        int completedSteps = 0;
        TextView tv = (TextView) findViewById(R.id.all_set_text);
        FButton set_hotword_button = (FButton) findViewById(R.id.set_hotword_button);
        FButton permission_button = (FButton) findViewById(R.id.permission_button);
        FButton provision_button = (FButton) findViewById(R.id.set_device_admin);
        FButton save_button = (FButton) findViewById(R.id.save_button);

        SharedPreferences settings = getApplicationContext().getSharedPreferences(sharedP, MODE_PRIVATE);
        String hotword = settings.getString(hotwordSharedPreference, "");
        boolean hasProvision = settings.getBoolean(provisionPreference,false);
        // An empty string means no hotword has been saved; the save button is shown only when
        // there is one to send.
        if (!hotword.equals("")) {
            set_hotword_button.setText("Change Hotword");
            completedSteps++;
            save_button.setVisibility(View.VISIBLE);
        } else {
            // Each missing step hides the all-set text; only the check at the end shows it again.
            tv.setVisibility(View.GONE);
            save_button.setVisibility(View.GONE);
        }
        // Below Lollipop, or when READ_SMS is granted, this step counts as done.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Request SMS permission

            permission_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createDialog();
                }
            });
            tv.setVisibility(View.GONE);
            permission_button.setVisibility(View.VISIBLE);
        } else {
            permission_button.setVisibility(View.GONE);
            completedSteps++;
        }
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        componentName = new ComponentName(this, MyAdmin.class);
        // Both checks are needed: the stored flag alone would stay true after admin is turned off
        // in system settings, and in that case the provision button shows again.
        if (hasProvision && devicePolicyManager.isAdminActive(componentName)) {
            completedSteps++;
            provision_button.setVisibility(View.GONE);
        } else {
            provision_button.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }
        // Only when every step passed is the text made visible.
        if (completedSteps == 3) {
            tv.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    /**
     * Shows a non-cancelable explanation whose OK opens this app's details page in system
     * settings, where the permission can be granted.
     */
    public void createDialog(){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // This refresh runs as settings opens; the change is picked up again when the user
                // comes back and onResume runs.
                onResume();
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows the about layout; since it is not cancelable, only OK closes it.
     */
    public void createAboutDialog(){

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.about_dialog, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(promptView);
        alertBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens a dialog pre-filled with the current hotword. On OK, text of at least three characters
     * is stored lowercased; shorter text shows a toast and reopens this dialog. For example, "ab"
     * has length 2 and is rejected, while "Help" is saved as "help".
     */
    public void setHotword(final View v) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Declared final because the OK listener below uses them.
        final SharedPreferences settings = getApplicationContext().getSharedPreferences(sharedP, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        View promptView = layoutInflater.inflate(R.layout.hotword_dialog, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setView(promptView);
        alertBuilder.setMessage("Enter Hotword");
        final String hotword = settings.getString(hotwordSharedPreference,"");
        final EditText input = (EditText) promptView.findViewById(R.id.hotword_edit_text);
        input.setText(hotword);

        alertBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newHotword = input.getText().toString();
                if (newHotword.length()>2) {
                    // Stored in lower case because the receiver lowercases each SMS body before
                    // matching, which makes the match case-insensitive.
                    editor.putString(hotwordSharedPreference, newHotword.toLowerCase());
                    editor.apply();
                } else {
                    makeToast("Please enter a longer Hotword (greater than 3 characters)");
                    setHotword(v);
                }
                // Refreshes the screen so the button reads Change Hotword and the save button
                // appears once a hotword is stored.
                onResume();

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

    }

    /**
     * Asks the user to activate MyAdmin; the answer returns to onActivityResult with request code
     * RESULT_ENABLE.
     */
    public void setAdmin(View v) {
        // Create an intent with the device admin extra on which we pass device admin
        //component.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "Please select Activate to enable screen locking");
        // Request the device admin permission from the user interface.
        startActivityForResult(intent, RESULT_ENABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        FButton button = (FButton) findViewById(R.id.set_device_admin);
        SharedPreferences settings = getApplicationContext().getSharedPreferences(sharedP, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only an accepted admin request sets the provision flag; a cancelled one leaves the
        // stored value as it was.
        switch (requestCode) {
            case(RESULT_ENABLE):
                if(resultCode == RESULT_OK) {
                    editor.putBoolean(provisionPreference, true);
                    editor.apply();
                    // Refreshes so the provision button hides at once.
                    onResume();
                }
            break;
            default:
            break;
        }
    }

    /**
     * Shows a long toast on the application context.
     */
    public void makeToast(String s){
        CharSequence text = s;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        toast.show();
    }

    /**
     * Shares the stored hotword as plain text through a chooser; for example, hotword "help" gives
     * the text "Your hotword is 'help'". With no hotword it only shows a toast.
     */
    public void save_hotword(View v){
        SharedPreferences settings = getApplicationContext().getSharedPreferences(sharedP, MODE_PRIVATE);
        String hotword = settings.getString(hotwordSharedPreference, "");
        if(hotword.length()==0) {
            makeToast("NO hotword defined");
        } else {
            Intent email_Intent = new Intent(Intent.ACTION_SEND);
            email_Intent.setType("text/plain");
            email_Intent.putExtra(Intent.EXTRA_SUBJECT, "Lock and Ring Hotword");
            email_Intent.putExtra(Intent.EXTRA_TEXT, "Your hotword is '" + hotword + "'");
            startActivity(Intent.createChooser(email_Intent, "Email:"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item is handled here; every other item goes to the default handling.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {
            createAboutDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
