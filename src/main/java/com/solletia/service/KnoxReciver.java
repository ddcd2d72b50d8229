/*
 * Device admin receiver whose enable, disable and password callbacks each pass a fixed status text
 * to one toast helper. When the user asks to deactivate the admin, it instead returns a warning
 * text for the system to show. No state is kept between callbacks, and the intents are never read.
 */
package com.solletia.service;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Device admin receiver. Each callback shows a fixed status text as a toast.
 */
public class KnoxReciver extends DeviceAdminReceiver {

        /**
         * Uses the context handed to the callback and the short toast duration, so each status
         * line shows briefly and needs no cleanup.
         */
        void showToast(Context context, CharSequence msg) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onEnabled(Context context, Intent intent) {
            showToast(context, "KnoxCustomTest Device Admin: enabled");
        }

        @Override
        public void onDisabled(Context context, Intent intent) {
            showToast(context, "KnoxCustomTest Device Admin: disabled");
        }

        @Override
        public void onPasswordChanged(Context context, Intent intent) {
            showToast(context, "KnoxCustomTest Device Admin: password changed");
        }

        @Override
        public void onPasswordFailed(Context context, Intent intent) {
            showToast(context, "KnoxCustomTest Device Admin: password failed");
        }

        @Override
        public void onPasswordSucceeded(Context context, Intent intent) {
            showToast(context, "KnoxCustomTest Device Admin: password succeeded");
        }

        /**
         * The returned text is what the system shows the user when asking to confirm deactivation
         * of this admin; no toast is shown for this event.
         */
        @Override
        public CharSequence onDisableRequested(Context context, Intent intent) {
            return "Warning: KnoxCustomTest Device Admin is going to be disabled.";
        }

}
