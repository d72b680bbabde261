package com.belrivio.implayer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import implayer.apphosts1.highway.R;

/**
 * The exit question of the VOD and series screens.
 */
public class ExitDialogHelper {

    /**
     * Asks whether to leave the app: "yes" finishes every activity of the task, "cancel" only
     * closes the dialog.
     */
    public static void showExitDialog(Activity activity, Context context) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View layout = LayoutInflater.from(context).inflate(R.layout.general_dialog, null);
        ((TextView) layout.findViewById(R.id.title)).setText("Exit");
        ((TextView) layout.findViewById(R.id.descTextView)).setText("Do you want to leave the app?");
        layout.findViewById(R.id.yes).setOnClickListener(view -> {
            dialog.cancel();
            activity.finishAffinity();
        });
        layout.findViewById(R.id.cancel).setOnClickListener(view -> dialog.cancel());
        dialog.setContentView(layout);
        dialog.show();
    }
}
