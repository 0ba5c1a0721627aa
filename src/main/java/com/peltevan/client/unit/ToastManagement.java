/*
 * Shows short toasts through a single reused Toast, so a new message replaces the visible one
 * instead of queuing behind it.
 */
package com.peltevan.client.unit;

import android.content.Context;
import android.widget.Toast;

/**
 * Define Toast Management.
 */
public class ToastManagement {
    private Context context;
    private Toast toast;

    public ToastManagement(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the toast; later calls change its text and show it again.
     */
    public void ShowToast(String Message) {
        if (toast == null) {
            // If creation fails, nothing is shown and toast stays null, so the next call tries
            // again.
            try {
                toast = Toast.makeText(context, Message, Toast.LENGTH_SHORT);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        } else
            toast.setText(Message);
        if (toast != null)
            toast.show();
    }
}
