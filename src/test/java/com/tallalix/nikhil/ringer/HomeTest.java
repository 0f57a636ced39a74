package com.tallalix.nikhil.ringer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Starts the app as the launcher does: the manifest's launch intent, then the setup screen. */
    static Home start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        return Robolectric.buildActivity(Home.class, launch).setup().get();
    }

    @Test
    public void firstStartShowsTheSetupSteps() {
        Home home = start();
        assertNotNull(home.getSupportActionBar());
        assertEquals(View.VISIBLE, home.findViewById(R.id.set_hotword_button).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.permission_button).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.set_device_admin).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.save_button).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.all_set_text).getVisibility());
    }
}
