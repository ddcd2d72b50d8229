/*
 * Hosts the app's main tabbed screen: a ViewPager of fragments kept in step with action-bar tabs,
 * where the number and order of pages depend on stored configuration. onCreate reads the SIP
 * username and config data to fix the page count and the index each page takes, then setup builds
 * the adapter and one custom tab view per page. Swiping the pager selects the matching tab, and
 * selecting a tab moves the pager, so the two stay in sync. Other classes reach the live instance
 * through a static reference to push page updates, read acknowledgements, template refreshes and
 * unread-message badge counts.
 */
package com.solletia.mmessanger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.solletia.mmessanger.sip.NumpadFragment;
import com.solletia.mmessanger.sip.SipCallActivity;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.model.User;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;
import com.solletia.util.XmlUtil;

import java.util.Locale;

public class TabActivity
    extends                     AppCompatActivity
    implements                  ActionBar.TabListener,
                                ServiceSMAP.ServiceSMAPCallback
{
    private static final String TAG = "TabActivity";
    /**
     * Set to the newest instance in onCreate and never cleared here; getTabActivity and
     * showAlertForAudio read it.
     */
    private static TabActivity tabActivity;
    private static final int REQUEST_CODE_ASK_WRITE_TO_LOG = 904;
    /**
     * Request code passed to requestPermissions when microphone access is asked for.
     */
    private static final int REQUEST_CODE_ASK_MIC_PERMISSIONS = 848;
    SectionsPagerAdapter                mSectionsPagerAdapter;
    ViewPager                           mViewPager;
    /**
     * Page count returned by the adapter: 4 base pages, plus one when a SIP username is stored and
     * one when the config data parses to a valid view, so between 4 and 6.
     */
    private int numberOfPages;
    /**
     * These indices are not final because onCreate shifts them when no SIP username is stored;
     * profile and messages keep positions 0 and 1 in every layout.
     */
    private int TAB_INDEX_CONTACTS = 3;
    private int TAB_INDEX_TEMPLATES = 4;
    private int TAB_INDEX_ICONSOLE = 5;
    /**
     * With no SIP username this becomes 9, beyond every page count set here (at most 6), so no
     * pager position resolves to the SIP page.
     */
    private int TAB_INDEX_SIP = 2;
    private final static int TAB_INDEX_PROFILE = 0;
    private final static int TAB_INDEX_MESSAGES = 1;


    /**
     * Hold the fragments the adapter most recently built, so callbacks can forward updates to
     * them; each stays null until its page is first created.
     */
    private ShopFragmentMain shopFrag;
    private TemplatesFragment templatesFragment;
    private NumpadFragment numpadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "tabActivity: onCreate");
        tabActivity = this;
        try {
            // When Util.screenSize() returns 2 or less the screen is locked to portrait; if the
            // call throws, the orientation is left as declared and only an error is logged.
            if (Util.screenSize() <= 2) {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            Log.e(TAG,"failed to get screen size");
        }


        setContentView(R.layout.activity_tab);

        // The page layout is settled here, before setup builds the adapter, because the adapter
        // reads numberOfPages and the index fields on every call.
        numberOfPages = 4;

        String configData = DbUtil.getDbUtil().getStringConfig("configData");
        String target = DbUtil.getDbUtil().getStringConfig("sipUsername");
        // If we have a target for sip, we have more pages
        if (!target.isEmpty()) {
            // Example with a SIP username and no valid config: 5 pages, positions 0 profile, 1
            // messages, 2 SIP, 3 contacts, 4 templates. On API 23 and later a missing microphone
            // grant first shows an explanation dialog whose OK button makes the real request.
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                int permissionTitle = R.string.audio_permission_title;
                int permissionsMsg = R.string.audio_permission_msg;
                showAlertForAudio(permissionTitle, permissionsMsg);
            }
            numberOfPages += 1;
        } else {
            // Without a SIP username the later pages move up one place: contacts 2, templates 3,
            // ICONSOLE 4.
            TAB_INDEX_CONTACTS = 2;
            TAB_INDEX_TEMPLATES = 3;
            TAB_INDEX_ICONSOLE = 4;
            TAB_INDEX_SIP = 9;
        }

        if (!configData.isEmpty()) {
            Log.d(TAG, "We have config data");
            boolean validIConsoleView;
            // Only a config that XmlUtil.parseConfig accepts adds the extra page at the last
            // index; a rejected config leaves the count unchanged.
            validIConsoleView = XmlUtil.parseConfig(configData);
            if (validIConsoleView) {
                numberOfPages += 1;
            }
        }

        if(AppContext.SECURE_FLAG_ENABLED) {
            // FLAG_SECURE makes the system treat the window as secure, blocking screenshots and
            // display on non-secure screens.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setup();

    }
    private void requestUseOfAudio() {
        // Re-checks the grant so a permission granted in the meantime is not requested again;
        // below API 23 nothing is requested.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_ASK_MIC_PERMISSIONS);
        }
    }
    /**
     * Maps pager positions to fragments, titles and icons by comparing against the activity's
     * index fields, so it has to be created after onCreate has settled them.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        @Override
        public Fragment getItem(int position)
        {
            Log.d(TAG, "AZAZAAAAA 3");
            if (position == TAB_INDEX_PROFILE) {
                return new StatusFragment();
            } else if (position == TAB_INDEX_MESSAGES) {
                return new MessagesFragment();
            } else if (position == TAB_INDEX_CONTACTS) {
                return new ContactsFragment();
            } else if (position == TAB_INDEX_TEMPLATES) {
                templatesFragment = new TemplatesFragment();
                return templatesFragment;
            } else if (position == TAB_INDEX_ICONSOLE) {
                shopFrag = new ShopFragmentMain();
                return shopFrag;
            } else if (position == TAB_INDEX_SIP) {
                if (numpadFragment == null) {
                    numpadFragment = new NumpadFragment();
                }
                return numpadFragment;
            } else {
                // Fallback for a position matching no index; it shows position + 1 as its label,
                // e.g. position 6 shows "7".
                return PlaceholderFragment.newInstance(position + 1);
            }
        }
        @Override
        public int getCount()
        {
            return numberOfPages;
        }
        @Override
        public CharSequence getPageTitle(int position)
        {
            Log.d(TAG, "AZAZAAAAA 2");
            Locale l = Locale.getDefault();
            if (position == TAB_INDEX_PROFILE) {
                return getString(R.string.title_profile_tab).toUpperCase(l);
            } else if (position == TAB_INDEX_MESSAGES) {
                return getString(R.string.title_message_tab).toUpperCase(l);
            } else if (position == TAB_INDEX_CONTACTS) {
                return getString(R.string.title_contacts_tab).toUpperCase(l);
            } else if (position == TAB_INDEX_TEMPLATES) {
                return getString(R.string.title_templates_tab).toUpperCase(l);
            } else if (position == TAB_INDEX_ICONSOLE) {
                return getString(R.string.title_iconsole_tab).toUpperCase(l);
            } else if (position == TAB_INDEX_SIP) {
                return getString(R.string.title_sip_tab).toUpperCase(l);
            }

            // Positions matching no index get no title, so their tab text is empty.
            return null;
        }

        public int getPageIcon(int position) {
            if (position == TAB_INDEX_PROFILE) {
                return R.drawable.multitonehome;
            } else if (position == TAB_INDEX_MESSAGES) {
                return R.drawable.inbox;
            } else if (position == TAB_INDEX_CONTACTS) {
                return R.drawable.contacts;
            } else if (position == TAB_INDEX_TEMPLATES) {
                return R.drawable.templates;
            } else if (position == TAB_INDEX_ICONSOLE) {
                return R.drawable.iconsole_phone_no_ic;
            } else if (position == TAB_INDEX_SIP) {
                return android.R.drawable.ic_menu_call;
            }


            // Unmatched positions fall back to the templates icon rather than having none.
            return R.drawable.templates;
        }
    }
    /**
     * Shows only the section number stored in its arguments; newInstance sets that argument before
     * onCreateView reads it.
     */
    public static class PlaceholderFragment extends Fragment
    {
        private static final String ARG_SECTION_NUMBER = "section_number";
        private FragmentTabHost mTabHost;
        public PlaceholderFragment()
        {
        }
        public static PlaceholderFragment newInstance(int sectionNumber)
        {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_tab, container, false);
            TextView textView = rootView.findViewById(R.id.section_label);
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return rootView;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refreshes the unread count every time the screen returns to the foreground, since
        // messages may arrive while it is paused.
        updateTabBadge();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Needs a support action bar and the mainTabs ViewPager from activity_tab, and must run after
     * onCreate has fixed the page layout.
     */
    public void setup()
    {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        User user;
        // In demo mode the demo user from MainActivity supplies the name, otherwise the logged-in
        // user does; with neither, the activity finishes before any adapter or tab is created.
        if (SettingsFragment.demoMode) {
            user = MainActivity.getInstance().getDemoUser();
        } else {
            user = CurrentUser.getCurrentInstance();
        }

        if (user == null) {
            finish();
            return;
        }
        actionBar.setTitle(user.getFirstName());

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.mainTabs);
        // mViewPager is assigned before any tab exists because onTabSelected moves it, so it must
        // be ready before a tab can be selected.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Swiping selects the matching tab; together with onTabSelected setting the pager item,
        // either control drives the other.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position)
            {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // For each of the sections in the app, add a tab to the action bar.
        TextView tabText;
        TextView tabBadge;
        ImageView tabIcon;
        // One custom tab per page, added in position order, so tab index i always matches pager
        // position i.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            View tabView = getLayoutInflater().inflate(R.layout.tab_layout, null);
            actionBar.addTab(actionBar.newTab().setTabListener(this).setCustomView(tabView));

            // Title and icon
            tabText = (TextView)tabView.findViewById(R.id.tabText);
            tabIcon = (ImageView)tabView.findViewById(R.id.tabIcon);
            tabBadge = (TextView)tabView.findViewById(R.id.tab_badge);
            tabText.setText(mSectionsPagerAdapter.getPageTitle(i));
            tabIcon.setImageResource(mSectionsPagerAdapter.getPageIcon(i));

            // The badge is filled only after the messages tab has been added, since updateTabBadge
            // looks that tab up by index 1; other tabs' badges are hidden but keep their space
            // (INVISIBLE).
            if (i == TAB_INDEX_MESSAGES) {
                updateTabBadge();
            } else {
                tabBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
        mViewPager.setCurrentItem(tab.getPosition());
        int selectedTabPosition = tab.getPosition();
        // Opening messages silences the service's playing audio and clears its notification;
        // nothing happens if the service is not running.
        if (selectedTabPosition == TAB_INDEX_MESSAGES) {
            if (ServiceSMAP.getService() != null) {
                ServiceSMAP.getService().stopPlayingAudio(true, true);
                ServiceSMAP.getService().removeNotification();
            }
        } else if (selectedTabPosition == TAB_INDEX_SIP) {
            // Opens the call screen only when a current session exists and either its session
            // state is true or the service reports the phone ringing.
            if (((AppContext) getApplicationContext()).getCurrentSession() != null
                    && (((AppContext) getApplicationContext()).getCurrentSession().getSessionState() || (ServiceSMAP.getService() != null && ServiceSMAP.getService().isPhoneRinging()))) {
                startActivity(new Intent(this, SipCallActivity.class));
            }

        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
    {
    }

    /**
     * Returns the latest created instance, or null before the first onCreate.
     */
    public static TabActivity getTabActivity() {
        return tabActivity;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed: moveTaskToBack is overridden below to return its argument
        // without calling super, so the activity neither finishes nor moves to the background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.tab, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void updatePage()
    {
        Log.d(TAG, "updatePage");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (shopFrag != null && shopFrag.isAdded()) {
                    shopFrag.updatePage();
                }
            }
        });
    }

    public void newMessageClicked(MenuItem item)
    {
        Intent intent = new Intent(this, NewMessageActivity.class);
        startActivity(intent);
    }
    /** The buttons tab's user guide button (its layout's onClick). */
    public void userGuideClicked(View view)
    {
        startActivity(new Intent(this, PdfFullScreen.class));
    }
    /**
     * Forwards directly on the caller's thread; does nothing until the templates page has been
     * built.
     */
    public void updateTemplates()
    {
        if (templatesFragment != null) {
            templatesFragment.updateTemplates();
        }
    }
    /**
     * Posted to the UI thread like updatePage; the ID passes unchanged to the shop fragment, and
     * nothing happens if that page is absent or detached.
     */
    public void recivedReadAckForMessageID(final long deviceMessageID)
    {
        Log.d(TAG, "recivedReadAckForMessageID");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (shopFrag != null && shopFrag.isAdded()) {
                    shopFrag.receivedReadAceForMessageID(deviceMessageID);
                }
            }
        });
    }
    public void setActionBarTitle(String newTitle)
    {
        // Leaves the title set in setup unchanged and only logs.
        Log.d(TAG, "overiding method setActionBarTitle. Not needed in @ppear");
    }

    /**
     * Reads the tab at index 1, the messages position in every layout here, so setup must already
     * have added at least two tabs; demo mode always shows no badge.
     */
    public void updateTabBadge() {
        View tabView;
        ActionBar actionBar = getSupportActionBar();
        TextView tabBadge;

        tabView = actionBar.getTabAt(1).getCustomView();
        tabBadge = (TextView)tabView.findViewById(R.id.tab_badge);
        if (!SettingsFragment.demoMode) {
            updateTabBadge(tabBadge, AppContext.getInstance().getNumberOfUnreadMessages());
        } else
        {
            updateTabBadge(tabBadge, 0);
        }

    }

    /**
     * Example: 3 unread shows "3"; 0 or a negative count removes the badge from the layout (GONE)
     * and tells the service, when running, to stop its unread-message alert.
     */
    private static void updateTabBadge(TextView tabBadge, int badgeNumber) {
        Log.d(TAG, "AZAppear badgeNumber is " + badgeNumber);
        if(badgeNumber > 0)
        {
            tabBadge.setVisibility(View.VISIBLE);
            tabBadge.setText(Integer.toString(badgeNumber));
        }
        else
        {
            tabBadge.setVisibility(View.GONE);
            if(ServiceSMAP.getService() != null) {
                ServiceSMAP.getService().stopUnreadMessagesAlert();
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
    public void reloadMessages()
    {
        // NOOP
    }
    public void setMessagesVisibility(boolean isVisible)
    {
        // NOOP
    }

    public void setActiveMessage(Message message, Boolean shouldScroll)
    {
        // NOOP
    }

    public void setIsMessageAudioPlaying(Message message, boolean isPlaying)
    {
        // NOOP
    }

    public NumpadFragment getNumpadFragment() {
        // Null until the SIP page is first built; after that the same instance is returned on
        // every call.
        return (numpadFragment != null ) ? numpadFragment : null;
    }

    /**
     * Builds the dialog on the static instance set in onCreate; it cannot be dismissed except
     * through OK, which then asks for the microphone permission. Any exception while building or
     * showing it is swallowed, leaving no prompt.
     */
    private void showAlertForAudio(final int title, final int permissionsMsg) {
        try {
            if (getTabActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getTabActivity());
                builder.setTitle(title);
                builder.setMessage(permissionsMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // User clicks OK button
                        requestUseOfAudio();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception e) {

        }
    }
    public void onScreenLockStateChanged()
    {
        // NOOP
    }

    public void stopKioskMode()
    {
        // NOOP
    }
    /**
     * Always reports false.
     */
    public boolean isActive() {
        return false;
    }

    /**
     * Asks for a password before opening settings; the dialog can only be closed through its
     * buttons, not by back or an outside touch.
     */
    public void settingsClicked(MenuItem item)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.dialog_enter_password, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = promptView.findViewById(R.id.password);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    String stringConfigData = userInput.getText().toString();
                    // Example: a stored "abc" opens settings only for the input "abc", matched
                    // case-sensitively; "ABC", or any input when the stored password is empty,
                    // shows the wrong-password toast.
                    String settingsPassword = DbUtil.getDbUtil().getStringConfig("settingsPassword");
                    // Without a password from the server no password opens the settings here.
                    if(!settingsPassword.isEmpty() && settingsPassword.equals(stringConfigData)) {
                        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                    } else {
                        Log.d(TAG, "wrong password");
                        Toast.makeText(this, R.string.wrongPassword, Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Cancel", (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        // These flags let the prompt turn the screen on and appear over the lock screen.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

    }
    @Override
    public boolean moveTaskToBack(boolean nonRoot){
        // Reports success exactly when nonRoot is true, without calling super, so the task is
        // never actually moved.
        return nonRoot;
    }

    public void logoutClicked(MenuItem item)
    {
        Log.d(TAG, "logout clicked");
        SharedPreferences sharedPreferences = AppContext.getInstance().getAppTypeSharedPreferences();
        String userName = sharedPreferences.getString("userName", "");
        String password = sharedPreferences.getString("password", "");
        // Example: saved "Bob"/"pw" against stored "bob"/"PW" match case-insensitively, so a toast
        // appears and no logout is offered; an empty saved value or any mismatch shows the
        // confirmation dialog instead.
        String userNameA = DbUtil.getDbUtil().getStringConfig("userNameA");
        String passwordA = DbUtil.getDbUtil().getStringConfig("passwordA");
        // If its same userName as important userName then skip
        if (!userName.isEmpty() && !password.isEmpty() && userName.equalsIgnoreCase(userNameA) && password.equalsIgnoreCase(passwordA)) {
            Toast.makeText(this, R.string.userNamePasswordSaved, Toast.LENGTH_LONG).show();
        } else {
            showLogoutDialog();
        }
    }
    private void showLogoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.logout_dialog_title);
        // Only "yes" logs out, through MainActivity's instance with false; "no" just closes the
        // dialog, and back cannot dismiss it.
        builder.setMessage(R.string.logout_dialog_message).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                MainActivity.getInstance().logout(false);
                dialog.cancel();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.i(TAG, "No clicked");
                dialog.cancel();
            }
        });
        AlertDialog log = builder.create();
        log.show();
    }
}
