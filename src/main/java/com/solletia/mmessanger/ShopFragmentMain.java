/*
 * Shows the lowest button page supplied by ServiceSMAP as a screen of message buttons, and reacts
 * to presses, message acknowledgements and connection changes. onCreateView binds the views and
 * calls setPage. setPage reads the page and lays out its buttons, either in header, middle and
 * bottom flow layouts or in a row-and-column grid, then loads the logo on a background task. A
 * long press sends a button's message, after an optional confirmation or free-text input, or opens
 * a ButtonsFragment for a linked page. Acknowledged message IDs are matched against this page's
 * buttons and handed to that fragment when nothing matches. A lost-connection overlay is shown
 * while not logged in and can schedule a device reboot.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solletia.model.ButtonsPage;
import com.solletia.model.MessageButton;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;

/**
 * Acts as the click and long-click listener for each non-space button on the page, and as the
 * ServiceSMAPCallback through updatePage.
 */
public class ShopFragmentMain extends Fragment implements View.OnLongClickListener,View.OnClickListener, ServiceSMAP.ServiceSMAPCallback {

    private View rootView;
    /**
     * Replaced by setPage and by both acknowledgement handlers with the service's current lowest
     * page, so it can change while the fragment is shown.
     */
    private ButtonsPage buttonsPage ;
    private FlowLayout headerButtonsLayout;
    private FlowLayout middleButtonsLayout;
    private FlowLayout bottomButtonsLayout;
    private LinearLayout nonGridLayout;
    private LinearLayout outerLinearLayout;
    private RelativeLayout extraInputLayout;
    private FrameLayout lostConnectionLayout;
    private Button userGuideButton;
    private ImageView imgForLogo;
    private EditText editText;

    /**
     * Most recent fragment opened for a linked page; acknowledgements and page updates that this
     * screen does not consume are forwarded to it.
     */
    private ButtonsFragment secondFragment;
    /**
     * Button whose free-text input panel is open; sendMessageWithExtraInput reads it when the
     * keyboard's send action fires.
     */
    private MessageButton openedIssueBtn;
    /**
     * Pending timer that sends the status change; kept so a newer send or acknowledgement can
     * cancel it.
     */
    private Timer clearStatusTimer;
    private ProgressBar bar;
    /**
     * Reboot scheduling state shared with hideLostConnectionLayout: the handler and runnable let a
     * pending reboot be cancelled, and the flag ensures only one reboot is scheduled per outage.
     */
    Handler handlerReboot = null;
    Boolean alreadyCalledHandler = false;
    Runnable rebootRunnable ;

    private final static String TAG = "ShopFrag";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"AB ON 1");
        rootView = inflater.inflate(R.layout.shops_fragment_main, container,false);
        headerButtonsLayout = rootView.findViewById(R.id.headerButtonsLayout);
        middleButtonsLayout = rootView.findViewById(R.id.bigButtonsLayout);
        bottomButtonsLayout = rootView.findViewById(R.id.smallButtonsLayout);
        nonGridLayout = rootView.findViewById(R.id.flowLayoutsOld);
        outerLinearLayout = rootView.findViewById(R.id.outerLinearLayout);
        extraInputLayout = rootView.findViewById(R.id.layout_extra_input);
        lostConnectionLayout = rootView.findViewById(R.id.lost_connection_layout);
        userGuideButton = rootView.findViewById(R.id.userGuideButton);

        // A configured color string that Color.parseColor rejects throws, so the overlay falls
        // back to red, just as it does when no color is configured.
        String backColor = DbUtil.getDbUtil().getStringConfig("viewBackColor");
        if(backColor != null){
            try {
                lostConnectionLayout.setBackgroundColor(Color.parseColor(backColor));
            }catch(Exception e){
                lostConnectionLayout.setBackgroundColor(getResources().getColor(R.color.red));
            }
        } else {
            lostConnectionLayout.setBackgroundColor(getResources().getColor(R.color.red));
        }

        bar = rootView.findViewById(R.id.progressBar);

        editText = rootView.findViewById(R.id.edit_text_extra_inputMain);
        // Only the IME send action is consumed. It sends the typed text and hides the keyboard;
        // any other action returns false so the system handles it.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessageWithExtraInput((EditText)v);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        TextView title = rootView.findViewById(R.id.tvInstruction);
        // The font is loaded through the service's assets, so ServiceSMAP.getService() must
        // already be available when the view is created.
        Typeface mainFont = Typeface.createFromAsset(ServiceSMAP.getService().getAssets(),
                "fonts/Gotham-Light.otf"  );
        title.setTypeface(mainFont, Typeface.NORMAL);
        editText.setTypeface(mainFont, Typeface.NORMAL);

        imgForLogo = rootView.findViewById(R.id.imgForLogo);

        TextView editTextMessage = rootView.findViewById(R.id.editTextMessage);
        String message =  DbUtil.getDbUtil().getStringConfig("offlineMessageConfig");
        DbUtil.getDbUtil().getIntConfig("numOfReboot");
        editTextMessage.setText(message);
        Button rebootButton = rootView.findViewById(R.id.rebootButton);
        rebootButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Util.reboot();
            }
        });



        // Builds the buttons after every view field above is bound, because setPage and setButtons
        // use them directly.
        setPage();

        // Registers this fragment with the activity when the activity instance exists; otherwise
        // registration is skipped.
        if(ShopsActivity.getShopsActivity() != null)
        ShopsActivity.getShopsActivity().setShopFragMain(this);

        return rootView;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Fills the screen from the service's lowest page. It runs on view creation and again on every
     * updatePage callback.
     */
    private void setPage(){
        Log.d(TAG, "Setting page");

        Boolean showUseGuide = DbUtil.getDbUtil().getBoolConfig("showUserGuide");
        Log.d(TAG, "Userguide flag is : " + showUseGuide);
        // The guide button's visibility follows the showUserGuide config flag.
        if(userGuideButton != null){
            if(showUseGuide)
                userGuideButton.setVisibility(View.VISIBLE);
            else
                userGuideButton.setVisibility(View.GONE);
        }


        buttonsPage = ServiceSMAP.getService().getLowestPage();
        // With no page, the method returns before touching any layout, so whatever was drawn
        // before stays on screen.
        if(buttonsPage == null) {
            Log.d(TAG, "skipping setup as buttonsPage is null");
            return;
        }else {
            rootView.setBackgroundColor(buttonsPage.getBackgroundColor());
            setButtons();

            // the logo may have to be read from a file, so it is loaded off the UI thread
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    setLogo();
                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    Log.d(TAG, "ATEST finished setting logo and buttons in background");
                }
            };
            task.execute();
        }
    }

    /**
     * Runs on the AsyncTask's background thread, so every change to imgForLogo is posted through
     * runOnUiThread. The lookup falls through three sources: a drawable resource bundled with the
     * app, an image path stored in the database, and finally a fetch request over TCP.
     */
    private void setLogo(){
        Log.d(TAG, "in set logo");
        int resourceId;
        final Resources resource = getResources();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the previous logo first, so a page without a logo, or one whose image has
                // not been fetched yet, shows nothing rather than a stale image.
                imgForLogo.setImageDrawable(null);
            }
        });
        if(buttonsPage.getLogo() != null)
            resourceId = resource.getIdentifier(buttonsPage.getLogo(), "drawable", getActivity().getPackageName());
        else
            return;

        // getIdentifier returns 0 when no drawable of that name exists in the package, which sends
        // the lookup on to the database.
        if(resourceId != 0){
            final Drawable drawable;
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = getActivity().getDrawable(resourceId);
            } else {
                drawable = ContextCompat.getDrawable(getActivity(), resourceId);
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgForLogo.setImageDrawable(drawable);
                }
            });
        }else{
            Log.e(TAG, "ATEST we didn't find logo on the device - checking in database");
            String imagePath = DbUtil.getDbUtil().getImagePath(buttonsPage.getLogo());
            // An empty path means the database has no file for this logo, so the image is
            // requested from the server instead of being decoded here.
            if(imagePath.isEmpty()){
                Log.e(TAG, "ATEST we didn't find logo in the DB - going to fetch");
                ServiceSMAP.getService().getTcp().sendMsg_fetchImage(buttonsPage.getLogo());
            } else {
                Log.d(TAG, "ATEST found path in database " + imagePath);

                // A one-element array gives the UI-thread Runnable a captured holder for the bytes
                // that were read from the file.
                byte[][] imageBytes = new byte[][]{null};
                imageBytes[0] = Util.getBytesFromFile(imagePath, AppContext.getInstance());
                try{

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imgForLogo.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes[0], 0, imageBytes[0].length));
                        }
                    });
                }catch (Exception e){
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }
    @Override
    public void onResume()
    {

        // When the overlay exists, it is hidden if the user is logged in. Otherwise it is shown,
        // and isRebooted=true allows a reboot to be scheduled.
        super.onResume();
        Log.d(TAG," On Resume A");
        Log.d(TAG,"BoomBoomBoomDDDDDDDD");
        if(lostConnectionLayout != null)
            hideLostConnectionLayout(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN,true);

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Splits the page's buttons into header, middle and bottom groups for the flow layout, or
     * delegates to setGridButtons when the page uses rows and columns. The three layouts are
     * emptied first so repeated calls from updatePage don't stack buttons.
     */
    private void setButtons(){
        middleButtonsLayout.removeAllViews();
        bottomButtonsLayout.removeAllViews();
        headerButtonsLayout.removeAllViews();

        if(buttonsPage.getButtons() == null){
            Log.e(TAG, "No buttons. can happens when no targets are set for at least one button");
            return;
        }
        // A misconfigured page shows an error dialog and leaves the three layouts empty; no
        // buttons are placed.
        if(buttonsPage.isWrongConfiguration()){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(R.string.wrong_config)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return;
        }

        // Only one of the two layout families is visible at a time, chosen by the page's
        // row-and-column flag.
        if(buttonsPage.isUsingRowsAndColumns()){
            nonGridLayout.setVisibility(View.GONE);
            outerLinearLayout.setVisibility(View.VISIBLE);
        } else {
            outerLinearLayout.setVisibility(View.GONE);
            nonGridLayout.setVisibility(View.VISIBLE);
        }

        boolean calledForHeaderButton = false;
        boolean calledForBigButton = false;
        int buttonSize = -1;


        ArrayList<MessageButton> headerButtonArrayList = new ArrayList<>();
        ArrayList<MessageButton> middleButtonArrayList = new ArrayList<>();
        ArrayList<MessageButton> smallButtonArrayList = new ArrayList<>();


        for (MessageButton btn : buttonsPage.getButtons()) {
            // Space buttons get no listeners, so onClick and onLongClick only ever receive real
            // MessageButtons.
            if(!btn.isSpace()) {
                btn.setOnClickListener(this);
                btn.setOnLongClickListener(this);
            }
            // leading buttons that link to a page go to the header
            if(!calledForHeaderButton && btn.getLinkedToPage() > 0){
                // Removing before adding means that if the same button object appears twice in the
                // page list, it ends up in the header once, at its later position.
                headerButtonArrayList.remove(btn);
                headerButtonArrayList.add(btn);
            } else {
                calledForHeaderButton = true;
            }

            // Example with header already ended and sizes 2, 2, 1, 2: the first two go to middle.
            // The size-1 button sets calledForBigButton, and the check below adds it to bottom in
            // the same pass, along with every later button whatever its size.
            if (!buttonsPage.isUsingRowsAndColumns()) {
                // buttons of the first size go to the middle, everything after the size changes goes to the bottom
                if (calledForHeaderButton && !calledForBigButton) {
                    if (buttonSize == -1) {
                        buttonSize = btn.getButtonSize();
                        middleButtonArrayList.add(btn);
                    } else if (buttonSize == btn.getButtonSize()) {
                        middleButtonArrayList.add(btn);
                    } else {
                        calledForBigButton = true;
                    }
                }
                if(calledForHeaderButton && calledForBigButton){
                    smallButtonArrayList.add(btn);
                }
            }
        }

        // Header, middle and bottom lists are built in both modes, but they are only placed in the
        // flow-layout branch.
        if(buttonsPage.isUsingRowsAndColumns()){
            setGridButtons();
        } else {
            for (MessageButton btn : headerButtonArrayList) {
                // A View can have only one parent, and addView throws if the button is still
                // attached to an earlier layout, so each button is detached first. The same
                // applies in the middle, bottom and grid loops.
                if(btn.getParent() != null)
                    ((ViewGroup) btn.getParent()).removeView(btn);

                headerButtonsLayout.addView(btn);
                // drawButton(-1) is used for every flow-layout button; the grid path instead
                // passes the row's button count.
                btn.drawButton(-1);
            }//headerButtonArrayList
            Log.d(TAG,"AZAZAAAAA");

            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            for (MessageButton btn : middleButtonArrayList) {
                if(btn.getParent() != null)
                    ((ViewGroup) btn.getParent()).removeView(btn);

                middleButtonsLayout.addView(btn);
                btn.drawButton(-1);
            }//middleButtonArrayList

            for (MessageButton btn : smallButtonArrayList) {
                if(btn.getParent() != null)
                    ((ViewGroup) btn.getParent()).removeView(btn);

                bottomButtonsLayout.addView(btn);
                btn.drawButton(-1);
            }//smallButtonArrayList
        }

   }



    /**
     * Replaces the shops_main_fragment container with a ButtonsFragment for the linked page,
     * titled with this page's title. Adding it to the back stack lets Back return to this screen.
     */
    private void startFragmentForPage(int pageId){
        secondFragment = ButtonsFragment.newInstance(pageId, buttonsPage.getTitle());

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.shops_main_fragment, secondFragment, "fragment_main");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Starts the button's image animation after a successful send and cancels any pending
     * status-clear timer, so a clear scheduled by an earlier acknowledgement does not fire after
     * this new message.
     */
    private void flashButton(Button btn){

        ((MessageButton)btn).startImageAnimation();
        if(clearStatusTimer != null) {
            clearStatusTimer.cancel();
            clearStatusTimer = null;
        }

    }

    /**
     * Called when a read acknowledgement arrives. It reloads the lowest page and stops at the
     * first button whose message ID set holds the ID. Flashing stops only when removeIdFromSet
     * returns true. The acknowledgement reaches secondFragment only when no button on this page
     * matched.
     */
    public void receivedReadAceForMessageID(long msgID){
        Log.d(TAG, "receivedReadAckForMessageID " + msgID);
        buttonsPage = ServiceSMAP.getService().getLowestPage();
        if(buttonsPage != null && buttonsPage.getButtons() != null)
        for (MessageButton btn : buttonsPage.getButtons()) {
            if (btn.getMessageIdSet().contains(msgID)) {
                Log.d(TAG, "receivedReadAckForMessageID Match ID for button 1 so going to remove Id from list");
                if(btn.removeIdFromSet(msgID))
                    stopFlashingAndChangeColorForButton(btn);

                return;
            }
        }
        if(secondFragment != null) {
            Log.d(TAG, "receivedReadAckForMessageID didn't find match in first screen.  passing to second screen");
            secondFragment.recivedReadAckForMessageID(msgID);
        }


    }

    /**
     * After a read acknowledgement, shows the button green for 30 seconds. The Handler is bound to
     * the calling thread's looper, and the Timer thread posts back through it, so the background
     * reset and the status-clear timer run on that thread.
     */
    private void stopFlashingAndChangeColorForButton(final MessageButton button){
        Log.d(TAG, "receivedReadAckForMessageID stop flashing ...");
        button.stopAnimations();
        button.setBackgroundResource(R.drawable.square_green);
        button.drawButton(-1);

        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the one-shot task ends the Timer's thread once this run
                // completes.
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {

                        Log.i(TAG, "running timer change color" );
                        button.setBackground();
                        startTimerToClearStatus();

                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, TimeUnit.SECONDS.toMillis(30));


    }



    /**
     * Schedules sendMsg_changeStatus(2) for 30 seconds later. Any previous clear timer is
     * cancelled first, so only the most recently scheduled clear can fire.
     */
    private void startTimerToClearStatus(){
        final Handler handler = new Handler();
        if(clearStatusTimer != null)
            clearStatusTimer.cancel();
        clearStatusTimer= new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.i(TAG, "running timer to clear status in liveboard" );
                            ServiceSMAP.getService().getTcp().sendMsg_changeStatus(2);
                    }
                });
            }
        };
        clearStatusTimer.schedule(doAsynchronousTask, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * A short tap never sends a message. Offline, it only shows a toast; for a page link, it opens
     * the linked page; otherwise it tells the user to press and hold.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick");
        final MessageButton btn = (MessageButton)view;
        // A button with neither a valid target nor a page link shows the no-users error, whatever
        // the login state.
        if(btn.isValidTargetAvilable() || btn.getLinkedToPage() != 0){
            if(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                Toast toast = Toast.makeText(ServiceSMAP.getService(), "No connection! Please try again later ...", Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            if(btn.getLinkedToPage() > 0){
                startFragmentForPage(btn.getLinkedToPage());
            } else {
                Toast toast = Toast.makeText(getActivity(), getString(R.string.pressAndHold), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        } else {
            Toast.makeText(ServiceSMAP.getService(), "Error! no users to send message", Toast.LENGTH_LONG).show();
            Log.e(TAG, "error no users attached to button");
        }
    }

    /**
     * Second stage of a free-text message, reached from sendMessageWithExtraInput. It repeats the
     * target and offline checks, because the connection may have dropped while the user was
     * typing, then sends with an optional confirmation dialog.
     */
    private void extraInputButtonClicked(final View v){
        Log.d(TAG, "button  clicked");
        final MessageButton btn = (MessageButton)v;
        if(btn.isValidTargetAvilable() || btn.getLinkedToPage() != 0){
            if(ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
                Toast.makeText(getActivity(), "No connection! Please try again later ...", Toast.LENGTH_LONG).show();
                return;
            }
            if(btn.getLinkedToPage() > 0){
                startFragmentForPage(btn.getLinkedToPage());
            } else {
                Log.d(TAG, "sending message bb");
                if(btn.isConfirmationRequired()){
                    Context context = null;
                    // getContext is only tried on API 23 and above. When it yields null, the tab
                    // activity is used as the dialog's context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        context = getContext();
                    }
                    if(context == null)
                        context = TabActivity.getTabActivity();

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.send_title)
                            .setMessage(R.string.send_message)

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    sendAndFlash((MessageButton) v);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else
                    sendAndFlash(btn);
            }
        } else {
            Toast.makeText(getActivity(), "Error! no users to send message", Toast.LENGTH_LONG).show();
            Log.e(TAG, "error no users attached to button");
        }
    }

    /**
     * sendMessage returning 0 is treated as a failed send, and the activity shows an error built
     * from the message text and the button's offline message; any other value starts the flashing.
     */
    private void sendAndFlash(MessageButton btn){
        if (btn.sendMessage() != 0) {
            flashButton(btn);
        }else {
            ShopsActivity.getShopsActivity().showErrorMessage(btn.messageText, btn.getOfflineMessage());
        }
    }

    /**
     * Reached from a long press on a button without a page link. Buttons that need input open the
     * text panel instead of sending; the rest send immediately or after confirmation.
     */
    private void buttonClicked(View v){

        MessageButton btn = (MessageButton)v;
        Log.d(TAG, "Txt on b : " + btn.messageText);
        if(btn.isInputRequired()){
            MessageButton titleBtn = (MessageButton)rootView.findViewById(R.id.title_btn);
            titleBtn.setText(btn.getText());
            MessageButton backBtn = (MessageButton)rootView.findViewById(R.id.close_btn);
            // The back button hides the panel and discards the typed text without sending, leaving
            // openedIssueBtn set until the next input button replaces it.
            backBtn.setText("Back to " + buttonsPage.getTitle() + " Screen");
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    extraInputLayout.setVisibility(View.GONE);
                    editText.setText("");
                }
            });
            extraInputLayout.setVisibility(View.VISIBLE);
            this.openedIssueBtn = btn;
        } else {
            Log.d(TAG, "sending message aa");
            if(btn.isConfirmationRequired()){
                Context context = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    context = getContext();
                }
                if(context == null)
                    context = TabActivity.getTabActivity();

                new AlertDialog.Builder(context)
                        .setTitle(R.string.send_title)
                        .setMessage(R.string.send_message)

                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendAndFlash((MessageButton)v);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else
                sendAndFlash(btn);
        }
    }

    /**
     * Needs a prior buttonClicked on an input-required button to have set openedIssueBtn. The
     * panel is hidden and the text stored on the button before the send checks run.
     */
    private void sendMessageWithExtraInput(EditText editText) {
        Log.d(TAG, "AZAZ sendMessageWithExtraInput");
        extraInputLayout.setVisibility(View.GONE);
        openedIssueBtn.setExtraInput(editText.getText().toString());
        editText.setText("");
        extraInputButtonClicked(openedIssueBtn);
    }

    /**
     * Empties the three flow layouts when the view is destroyed. setButtons and setGridButtons
     * detach a button from any parent before adding it, so the same button objects can be placed
     * again in a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        middleButtonsLayout.removeAllViews();
        bottomButtonsLayout.removeAllViews();
        headerButtonsLayout.removeAllViews();
    }

    /**
     * ServiceSMAP callback. It redraws this page and then the opened linked page. Exceptions are
     * logged and swallowed, so a failing redraw does not propagate back to the caller.
     */
    @Override
    public void updatePage() {
        Log.d(TAG, "in update page");
        try {
            setPage();
            if(secondFragment != null)
                secondFragment.updatePage();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returning true consumes the long press, so the short-click handler does not also run.
     * Page-linked buttons navigate here without the offline check that onClick applies.
     */
    @Override
    public boolean onLongClick(View v) {
        MessageButton btn = (MessageButton)v;
        if(btn.getLinkedToPage() > 0){
            startFragmentForPage(btn.getLinkedToPage());
        } else
         buttonClicked(v);
        return true;
    }

    public ProgressBar getBar() {
        return bar;
    }

    /**
     * hide=true hides the overlay, cancels any pending reboot and re-arms scheduling. Otherwise,
     * while not logged in, it shows the overlay and, if isRebooted is set and nothing is scheduled
     * yet, schedules one reboot.
     */
    public void hideLostConnectionLayout(boolean hide, boolean isRebooted) {
        Log.d(TAG, "in hide - top " + (lostConnectionLayout != null));
        if (lostConnectionLayout != null) {
            if (hide) {
                lostConnectionLayout.setVisibility(View.INVISIBLE);
                if(handlerReboot != null && rebootRunnable != null) {
                    handlerReboot.removeCallbacks(rebootRunnable);
                    handlerReboot = null;
                }
                alreadyCalledHandler = false;
            } else if(ServiceSMAP.getLoginState() != ServiceSMAP.LoginState.LOGGED_IN) {
                lostConnectionLayout.setVisibility(View.VISIBLE);

                if (!alreadyCalledHandler && isRebooted) {
                    alreadyCalledHandler = true;
                    handlerReboot = new Handler();
                    // numOfReboot values 0 to 3 give delays of 1, 3, 9 and 27 minutes. For
                    // example, 2 gives 3^2 = 9 minutes, or 540000 ms. At 4 or more no reboot is
                    // scheduled, but the flag stays set until the overlay is hidden.
                    int numOfReboot = DbUtil.getDbUtil().getIntConfig("numOfReboot");
                    // the reboot delay in minutes grows as 3^numOfReboot
                    Long milis = (long) Math.pow(3, numOfReboot);
                    Log.d(TAG, "starting timer to reboot device - num of reboot = " + numOfReboot);
                    Log.d(TAG, "number of minutes = " + milis);
                    if (numOfReboot < 4) {
                        rebootRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Util.reboot();
                                if (handlerReboot != null && rebootRunnable != null) {
                                    handlerReboot.removeCallbacks(rebootRunnable);
                                    handlerReboot = null;
                                }

                            }
                        };
                        handlerReboot.postDelayed(rebootRunnable, TimeUnit.MINUTES.toMillis(milis));
                    }

                } else {
                    Log.d(TAG, "starting timer to reboot device - NOT NULL");
                }
            }
        }
    }

    /**
     * Handles the device's automatic acknowledgement. It stops the error-message timer of the
     * first button on this page that holds the ID, otherwise it forwards the ID to the opened
     * linked page.
     */
    public void receivedAutoDeviceACKForMessageID(long msgID) {
        Log.d(TAG, "receivedAutoDeviceACKForMessageID " + msgID);
        buttonsPage = ServiceSMAP.getService().getLowestPage();
        if(buttonsPage != null && buttonsPage.getButtons() != null)
        for (MessageButton btn : buttonsPage.getButtons()) {
            if (btn.getMessageIdSet().contains(msgID)) {
                Log.d(TAG, "Match ID for button 1 so going to stop the error timer");
                btn.stopTimerForErrorMessage();
                return;
            }
        }
        if(secondFragment != null) {
            Log.d(TAG, "receivedReadAckForMessageID didn't find match in first screen.  passing to second screen");
            secondFragment.receivedAutoDeviceACKForMessageID(msgID);
        }

    }


    /**
     * Lays out one centered FlowLayout per row. It relies on the page's buttons being ordered by
     * row, because a new row starts whenever the row number changes. currentColumn is the next
     * expected column, starting at 1.
     */
    private void setGridButtons(){
        ArrayList<MessageButton> buttonArrayList = buttonsPage.getButtons();
        if(buttonArrayList.size() > 0){
            outerLinearLayout.removeAllViews();
            FlowLayout flowLayout = new FlowLayout(getActivity());
            flowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            flowLayout.setPadding(0,12,0,0);
            int currentRow = buttonArrayList.get(0).getRow();
            int currentColumn = 1;
            int numberOfButtons = buttonsPage.getNumberOfButtonsInRow(currentRow);
            for(MessageButton button: buttonArrayList){
                // The finished row is added to the outer layout before a fresh one is started. The
                // last row is added after the loop.
                if(button.getRow() != currentRow){
                    currentRow = button.getRow();
                    numberOfButtons = buttonsPage.getNumberOfButtonsInRow(currentRow);
                    outerLinearLayout.addView(flowLayout);
                    flowLayout = new FlowLayout(getActivity());
                    flowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    flowLayout.setPadding(0,12,0,0);
                    currentColumn = 1;
                }
                // A gap before a button's column is filled with a Space. Example: screen width
                // 1080, 4 buttons in the row, and a button at column 3 when column 1 is expected
                // give (3-1)*(1080/4) = 540. That is treated as dip and scaled by the display
                // density, so density 2 gives 1080 px.
                if(button.getColumn() > currentColumn){
                    // fill skipped columns with an empty space
                    int spaceBetweenButtons = (button.getColumn() - currentColumn) * (Util.getScreenWidth() / numberOfButtons);
                    int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceBetweenButtons, getResources().getDisplayMetrics());
                    Log.d(TAG, "space is " + widthInPixels);
                    Space mSpace = new Space(getActivity());
                    mSpace.setMinimumWidth(widthInPixels);
                    flowLayout.addView(mSpace);
                    currentColumn = button.getColumn() + 1;
                } else {
                    currentColumn++;
                }
                if(button.getParent() != null)
                    ((FlowLayout) button.getParent()).removeView(button);

                flowLayout.addView(button);
                // Space buttons are still added and sized with the row's button count, but made
                // invisible, so they keep their slot in the row.
                button.drawButton(numberOfButtons);
                if(button.isSpace())
                    button.setVisibility(View.INVISIBLE);
            }
            outerLinearLayout.addView(flowLayout);

        } else
            Log.d(TAG, "oh oh, no buttons to put on grid");
    }
}
