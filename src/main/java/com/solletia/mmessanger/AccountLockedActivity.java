/*
 * Shows a fixed screen built from the account-locked layout when the activity is created.
 */
package com.solletia.mmessanger;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AccountLockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_locked);
    }




}
