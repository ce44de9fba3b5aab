package com.telnedex.webguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Tells the user what the filter blocked or found, and on which host. */
public class NotifyActivity extends Activity {
    /** the application's Context, given by NetFilterService in its onCreate */
    public static Context context;

    public static void show(String message, String host) {
        context.startActivity(new Intent(context, NotifyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("message", message)
                .putExtra("host", host));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String message = getIntent().getStringExtra("message");
        String host = getIntent().getStringExtra("host");
        TextView text = new TextView(this);
        text.setText(host == null ? message : message + "\n" + host);
        setContentView(text);
    }
}
