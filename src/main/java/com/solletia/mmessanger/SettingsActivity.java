/*
 * Settings screen that fills its content area with a SettingsFragment, publishes itself through a
 * static instance, and calls startTimer on creation and again on every user interaction.
 */
package com.solletia.mmessanger;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    Timer inactivityTimer;

    private static SettingsActivity instance;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        instance = this;

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        this.startTimer();

    }

    public static SettingsActivity getSettingsActivity() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Clears the static handle only if it still points here, so a newer instance is not wiped
        // out.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        Log.d(TAG, "we had interaction");
        this.startTimer();
    }

    private void startTimer() {
    }
}
