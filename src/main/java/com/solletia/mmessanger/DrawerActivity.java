/*
 * Builds the navigation drawer from R.array.drawer_items and drops the dialer entry when no SIP
 * user name is stored. A tap is mapped back to its place in the full array, and selectItem either
 * starts another activity or swaps a fresh screen into content_frame after emptying the back
 * stack. The activity also keeps a static reference to itself for other code, closes on a matching
 * local broadcast, and marks the app idle after 30 seconds without touches by setting
 * AppContext.IS_IDLE and broadcasting USER_IDLE.
 */
package com.solletia.mmessanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletia.mmessanger.sip.NumpadFragment;
import com.solletia.util.DbUtil;
import com.solletia.util.WorkflowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen of the Crew flavour: a navigation drawer over {@code R.id.content_frame}, which
 * hosts the app's screens.
 */
public class DrawerActivity extends AppCompatActivity {

    private static final String TAG = "DrawerActivity";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance being destroyed never clears a newer one.
     */
    private static DrawerActivity drawerActivity;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    /** The dialer's place in R.array.drawer_items; the drawer shows it only with a SIP account. */
    private static final int DIALER = 14;
    /**
     * Fixed once in onCreate; both position mappings depend on it, so the list and the array stay
     * in step for the activity's life.
     */
    private boolean withDialer;

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver listens on the class name as its action, and only intents whose
            // "FINISH" extra is exactly "FINISH" close the screen.
            if ("FINISH".equals(intent.getStringExtra("FINISH"))) {
                Log.d(TAG, "finish broadcast");
                finish();
            }
        }
    };

    private static final long IDLE_AFTER_MILLIS = 30000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper IDLE_AFTER_MILLIS after the last touch, unless another touch removes
     * it first.
     */
    private final Runnable becomeIdle = () -> {
        AppContext.IS_IDLE = true;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.solletia.USER_IDLE"));
    };

    public static DrawerActivity getDrawerActivity() {
        return drawerActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppContext.SECURE_FLAG_ENABLED)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_drawer);
        drawerActivity = this;

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        withDialer = !DbUtil.getDbUtil().getStringConfig("sipUsername").isEmpty();
        List<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drawer_items)));
        if (!withDialer) {
            // This is List.remove(int), so it removes the entry at index 14 rather than a matching
            // string; every later entry moves up one place in the list.
            items.remove(DIALER);
        }
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        // List positions below 14 equal array positions; without the dialer, later ones skip it.
        // For example, list position 14 becomes array position 15, which selectItem sends to the
        // default branch and TabActivity.
        drawerList.setOnItemClickListener((parent, view, position, id) ->
                selectItem(withDialer || position < DIALER ? position : position + 1));

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();

        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
                new IntentFilter(DrawerActivity.class.getName()));

        // Only on first creation; after recreation the fragment manager restores the screen that
        // was shown.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    /** While the user touches the screen the alert on it stays; after a quiet spell the top alert shows. */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AppContext.IS_IDLE = false;
        // Removing the callback before posting makes each touch restart the full 30 seconds
        // instead of queueing several idle callbacks.
        handler.removeCallbacks(becomeIdle);
        handler.postDelayed(becomeIdle, IDLE_AFTER_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Without this, a pending idle callback could set IS_IDLE and broadcast after the activity
        // is gone.
        handler.removeCallbacks(becomeIdle);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        if (drawerActivity == this) {
            drawerActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_logout, Menu.NONE, R.string.action_logout);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            showLogoutDialog();
            return true;
        }
        // The toggle handles the home button, which opens and closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Opens the screen of the item at that position of R.array.drawer_items. */
    public void selectItem(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        Fragment fragment;
        switch (position) {
            case 0: fragment = new AlertFragmentSupport(); break;
            // The flag is set before the fragment is committed, so it is already false when the
            // fragment starts.
            case 1: fragment = new InboxMessagesFragment(); ((InboxMessagesFragment) fragment).firstRun = false; break;
            case 2: fragment = new OutboxMessagesFragment(); break;
            case 3: fragment = new ExpandableMessagesFragment(); break;
            case 4: fragment = new ConversationMessagesFragment(); break;
            case 5: fragment = new CloudMessagesFragment(); break;
            case 6: fragment = new ContactsFragment(); break;
            case 7: fragment = new TemplatesFragment(); break;
            case 8: fragment = new StatusFragment(); break;
            // Returns before the back stack, checked item and title are touched, so the current
            // screen stays as it was behind the shops activity.
            case 9:
                startActivity(new Intent(this, ShopsActivity.class));
                return;
            case 10: fragment = new BarcodeFragment(); break;
            case 11: fragment = WorkflowUtils.usingSamsTargetSystem() ? new AssetRegistrationSamsFragment()
                    : new AssetRegistrationStoreListFragment(); break;
            case 12: fragment = new RetrieveAssetFragment(); ((RetrieveAssetFragment) fragment).setFirstTimeShowed(true); break;
            case 13: fragment = WorkflowUtils.usingSamsTargetSystem() ? new AssetRegistrationSamsFragment()
                    : new RegisterAssetFragment(); break;     // the store-style form goes out only outside SAMS
            case 14: fragment = new NumpadFragment(); break;
            // Array positions beyond the dialer, and any unknown position, open TabActivity
            // without changing this screen.
            default:
                startActivity(new Intent(this, TabActivity.class));
                return;
        }
        // Only the alert screen and the asset screens below get a tag; every other screen is added
        // untagged.
        String tag = position == 0 ? String.valueOf(R.id.alertFragment) : null;
        // the scanner, the pick lists and the flow's own swaps find these screens by tag
        if (position == 11 || fragment instanceof AssetRegistrationSamsFragment)
            tag = String.valueOf(fragment instanceof AssetRegistrationSamsFragment ? R.id.registerAssetSamsFragment
                    : R.id.registerAssetStoreFragment);
        else if (position == 12)
            tag = String.valueOf(R.id.retrieveAssetFragment);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);    // a picked screen starts clean
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
        // Reverses the mapping in the click listener, so the checked row is the one showing this
        // array entry.
        drawerList.setItemChecked(withDialer || position < DIALER ? position : position - 1, true);
        // The title comes from the full array, because the position here is an array position and
        // the list may lack the dialer.
        setTitle(getResources().getStringArray(R.array.drawer_items)[position]);
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Screens that must not be left half-way lock the drawer. */
    public void setDrawerEnabled(boolean enabled) {
        // Locking the drawer closed and hiding the indicator together stops it opening both by
        // swipe and by the home button.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    private void showLogoutDialog() {
        // Not cancelable, so only Yes or No closes the dialog; Yes calls logout(false) on the
        // MainActivity instance.
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout_dialog_title)
                .setMessage(R.string.logout_dialog_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> MainActivity.getInstance().logout(false))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel())
                .show();
    }
}
