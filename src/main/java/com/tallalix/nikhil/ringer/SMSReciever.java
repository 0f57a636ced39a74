/*
 * Handles incoming SMS broadcasts: it decodes each PDU from the "pdus" extra and lowercases the
 * body. When the body contains the hotword that Home stored, it raises the music stream to maximum
 * and starts Ring.
 */
package com.tallalix.nikhil.ringer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

public class SMSReciever extends BroadcastReceiver {
    String sharedP = "sharedPreferences";
    String hotwordSharedPreference = "hotword";
    String hotword;

    final SmsManager sms = SmsManager.getDefault();

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        final AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences settings = context.getSharedPreferences(sharedP, Context.MODE_PRIVATE);
        // Read on every broadcast so a hotword changed in Home applies to the next SMS.
        hotword = settings.getString(hotwordSharedPreference,"");
        if (bundle != null) {
            try {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    String message = currentMessage.getDisplayMessageBody().toLowerCase();
                    // The length check matters because any string contains the empty string, so
                    // without it every SMS would start Ring.
                    if (message.contains(hotword)&& hotword.length()!=0) {
                        audio.getRingerMode();
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC,
                                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                                AudioManager.FLAG_SHOW_UI);
                        Intent in = new Intent(context, Ring.class);
                        // Required to start an activity from a receiver's context, which has no
                        // task of its own.
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(in);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a missing pdus extra, is shown as a toast instead of ending
                // the receiver with an exception.
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
