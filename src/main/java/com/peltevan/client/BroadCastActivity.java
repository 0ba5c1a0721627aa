/*
 * Shows the last push message held in Constant.pushMessage, or a no-notice text when it is null,
 * and on opening overwrites the "unread" entry of the Notification preferences.
 */
package com.peltevan.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.peltevan.client.model.Constant;

/**
 * The notices the mail icons open: the latest push message, or none. Opening it marks the
 * notices read.
 */
public class BroadCastActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broad_cast);

        TextView txt_message = (TextView) findViewById(R.id.txt_message);
        if (Constant.pushMessage != null)
            txt_message.setText(Constant.pushMessage);
        else
            txt_message.setText(getString(R.string.no_notice));

        SharedPreferences notification = getSharedPreferences("Notification", Context.MODE_PRIVATE);
        // commit writes synchronously, so the entry has already changed for whatever reads it
        // next.
        notification.edit().putString("unread", "").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
