/*
 * Shows one stored message and offers the actions that fit it. onCreate reads the parcelled
 * message, picks the other party and a "from" or "to" prefix by inbox, outbox or cloud, loads
 * image bytes on a pool thread, and makes a SIP call-back phrase and short digit runs tappable so
 * they dial through AppContext and open SipCallActivity. An audio player, a full-size image and a
 * PDF page view share the screen with messageLayout, and home steps back out of whichever is
 * showing before finishing. The menu is inflated, then trimmed by box, message type and contact
 * membership.
 */
package com.solletia.mmessanger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.github.chrisbanes.photoview.PhotoView;
import com.solletia.mmessanger.sip.SipCallActivity;
import com.solletia.model.Message;
import com.solletia.model.MyMultiAutoCompleteTextView;
import com.solletia.model.PersonalGroup;
import com.solletia.model.Team;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public class InboxOutboxMessageActivity extends AppCompatActivity implements View.OnClickListener {



    private static final String TAG = "InboxOutbox";
    /**
     * Playback position and total length in milliseconds as MediaPlayer reports them, kept as
     * doubles and cast to int for the seek bar.
     */
    SeekBar seekbar;
    double startTime = 0;
    double finalTime = 0;
    /**
     * Created with the activity on the main thread, so UpdateSongTime posted to it runs there and
     * may touch the seek bar.
     */
    Handler myHandler = new Handler();
    private ActionBar actionBar;

    /**
     * Filled from the "message" extra in onCreate; nearly every method reads it without a null
     * check, so the screen expects that extra to be present.
     */
    Message message;

    private LinearLayout playerLayout;
    private ImageButton playButton;
    private MediaPlayer mediaPlayer1;
    /**
     * Read-only recipient line: disabled, given a "from" or "to" prefix and one person or team in
     * onCreate, then added to linear_layout_new_message.
     */
    private MyMultiAutoCompleteTextView mactv;
    /**
     * Shows the rendered PDF page; onOptionsItemSelected checks its visibility to decide whether
     * home leaves PDF paging or the whole screen.
     */
    private ImageView mImageView;


    /**
     * PdfRenderer
     */
    private PdfRenderer mPdfRenderer;

    /**
     * Page that is currently shown on the screen.
     */
    private PdfRenderer.Page mCurrentPage;

    /**
     * Button to move to the previous page of the PDF document.
     */
    private Button mButtonPrevious;

    /**
     * Button to move to the next page of the PDF document.
     */
    private Button mButtonNext;
    /**
     * Main message content; hidden while the full-size image or an opened attachment takes over,
     * and shown again by the home button or a tap on the full image.
     */
    private RelativeLayout messageLayout;

    /**
     * Visible only while the background image load runs.
     */
    private ProgressBar bar;

    /**
     * The other party for the status icons: the sender for received messages, the sendee for sent
     * ones, and null when a team is addressed; refreshUserStatus replaces it with the matching
     * entry from the contacts list.
     */
    private User userForTitle;
    /**
     * Text placed in the custom action-bar view; updateUi overwrites it with the page counter and
     * the home button writes it back.
     */
    private String nameForTitle;
    /**
     * Set in onCreate and not cleared anywhere in this class, so it refers to the most recently
     * created instance.
     */
    private static InboxOutboxMessageActivity inboxOutboxMessageActivity;// save reference to singleton.

    /**
     * call back extension or room number, depending on conference or not.
     */
    private String callbackExt;



    /**
     * Returns null until some instance has run onCreate as far as the PDF view setup.
     */
    public static InboxOutboxMessageActivity getInboxOutboxMessageActivity() {
        return inboxOutboxMessageActivity;
    }



    /**
     * Builds the whole screen in one pass; the views wired up here (image, player, PDF buttons)
     * are later toggled by onClick and onOptionsItemSelected. The theme must supply an action bar,
     * since getSupportActionBar is used without a check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_inbox_outbox);


        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
        // list.
        if (AppContext.SECURE_FLAG_ENABLED) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; this view holds the name text and the status and capability
        // icons that refreshUserStatus and updateUi look up later.
        View v = inflator.inflate(R.layout.actionbar_contact_layout, null);
        actionBar.setCustomView(v);


        // sort out team or user for title
        nameForTitle = "";
        userForTitle = null;

        Intent i = getIntent();

        Bundle extras = i.getExtras();
        if (extras != null) {
            message = extras.getParcelable("message");

            bar = (ProgressBar) findViewById(R.id.progressBar);
            mactv = new MyMultiAutoCompleteTextView(this);
            mactv.setEnabled(false);

            // Case 0 is the inbox, 1 the outbox and 2 the cloud, as the labels note; any other
            // value leaves the title empty and mactv without a prefix.
            switch (message.getInboxOutboxCloud()) {
                // inbox
                case 0:


                    // A sender ID of 0 marks an unknown user, so a localized placeholder replaces
                    // the display name; the same User is still kept for the status icons.
                    if(message.getSender().getUserID() == 0){
                        nameForTitle = getString(R.string.unknown);
                    }
                    else{
                        nameForTitle = message.getSender().getDisplayName();
                    }



                    userForTitle = message.getSender();
                    mactv.addObject(nameForTitle);

                    actionBar.setTitle(R.string.inbox);


                    mactv.setPrefix(getResources().getString(
                            R.string.from_prefix));
                    break;
                // outbox
                case 1:
                    actionBar.setTitle(R.string.outbox);
                    mactv.setPrefix(getResources().getString(
                            R.string.to_prefix));
                    // Types 0 and 3 go to a single sendee; every other type is treated as
                    // addressed to a team, and userForTitle then stays null.
                    if (message.getMessageType() == 0
                            || message.getMessageType() == 3) {
                        mactv.addObject(message.getSendee());
                        userForTitle = message.getSendee();


                        nameForTitle = message.getSendee().getDisplayName();
                    } else {
                        mactv.addObject(message.getTeamToSend());
                        nameForTitle = message.getTeamToSend().toString();
                    }
                    break;
                // cloud
                case 2:
                    actionBar.setTitle(R.string.cloud);
                    // A positive server message ID is shown as received, with the sender and a
                    // "from" prefix; otherwise the message is shown as sent.
                    if (message.getServerMessageID() > 0) {

                        mactv.setPrefix(getResources().getString(
                                R.string.from_prefix));

                        if (message.getSender().getUserID() == 0L) {
                            nameForTitle = "Unknown";
                        } else {
                            nameForTitle = message.getSender().getDisplayName();
                        }

                        mactv.addObject(nameForTitle);
                        userForTitle = (message.getSender());

                    } else {
                        mactv.setPrefix(getResources().getString(
                                R.string.to_prefix));
                        if (message.getMessageType() == 0
                                || message.getMessageType() == 3) {
                            mactv.addObject(message.getSendee());
                            userForTitle = message.getSendee();

                            nameForTitle = message.getSendee().getDisplayName();
                        } else {
                            mactv.addObject(message.getTeamToSend());
                            nameForTitle = message.getTeamToSend().getName();
                        }
                    }
                    break;
            }
        }

        TextView firstName = ((TextView) v.findViewById(R.id.firstNameActionBar));
        firstName.setText(nameForTitle);


        // The thumbnail and the full-screen view share one decoded image; the full-screen one
        // stays hidden until openImageBigView.
        final ImageView imgView = (ImageView) findViewById(R.id.newMessageImageView);
        final ImageView imgViewFullScreen = (ImageView) findViewById(R.id.newMessageImageViewFullScreen);
        final byte[][] imgBytes = {null};

        // needed to extend array technicality for use in inner class.
        new AsyncTask<Void, Void, Boolean>() {

            // Runs on the main thread before the background work, so the bar shows at once.
            @Override
            protected void onPreExecute() {
                bar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // File reading stays off the main thread; the bytes reach onPostExecute through
                // the one-element array because the anonymous task can only capture effectively
                // final locals.
                if (message.getImagePath() != null) {
                    imgBytes[0] = Util.getBytesFromFile(message.getImagePath(), ServiceSMAP.getService());
                }
                // The Boolean result carries nothing; onPostExecute checks the image path again
                // instead.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute already runs on the main thread, so runOnUiThread executes the
                // runnable right away, before the bar is hidden.
                Log.d(TAG, "finished lodaing message attachment and images in background");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message.getImagePath() != null) {


                            // decodeByteArray returns null for bytes it cannot decode, which
                            // leaves both image views empty.
                            Bitmap bm = BitmapFactory.decodeByteArray(imgBytes[0], 0, imgBytes[0].length);


                            imgView.setImageBitmap(bm);
                            imgViewFullScreen.setImageDrawable(imgView.getDrawable());
                            imgView.setVisibility(View.VISIBLE);
                            // Both views send taps to onClick: the thumbnail opens the full-size
                            // view and the full-size view closes it.
                            imgView.setOnClickListener(InboxOutboxMessageActivity.this);
                            imgViewFullScreen.setOnClickListener(InboxOutboxMessageActivity.this);

                        }
                    }
                });


                bar.setVisibility(View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);// end of image bytes bit.

        // The attachment icon shows only when an attachment path is set; attachmentClicked opens
        // the file.
        if (message.getAttachmentPath() != null) {
            ImageView attachment = (ImageView) findViewById(R.id.newAttachmentImageView);
            attachment.setVisibility(View.VISIBLE);
        }

        String textMessage = message.getText(false);

        TextView messageTV = (TextView) findViewById(R.id.messageText);



        boolean isSipMessage = false;

        // Links are built only when a SIP username is configured; otherwise span stays null and
        // the text is shown plain, with nothing clickable.
        if(!DbUtil.getDbUtil().getStringConfig("sipUsername").isEmpty()){

            if(Util.isMessageAnInviteToSip(textMessage, InboxOutboxMessageActivity.this)){
                isSipMessage = true;

                // The extension is taken from the text; isConferenceExtension decides whether it
                // is a room, which changes both the linked phrase and how linkPressed dials.
                callbackExt = Util.extractExtension(textMessage, this);
                Log.d(TAG, "call back is on number "+callbackExt);
                isConference  = Util.isConferenceExtension(callbackExt);

                // For a conference the invite phrase is linked when the text holds it, else the
                // call-back request phrase; a plain extension always uses the call-back phrase.
                if(isConference){
                    if(textMessage.contains(getString(R.string.confrence_invite))){
                        linkText = getString(R.string.confrence_invite);
                    }
                    else{
                        linkText = getString(R.string.request_call_back_msg);
                    }
                }
                else{
                    linkText = getString(R.string.request_call_back_msg);
                }

                try {
                    // Removes the first space-plus-extension so the number itself is not shown,
                    // e.g. "Please call back 4021" with extension "4021" becomes "Please call
                    // back". replaceFirst reads its first argument as a regular expression, and
                    // any failure here drops the call-back link.
                    textMessage = textMessage.replaceFirst(" " + callbackExt, "");
                }
                catch (Exception e){
                    e.printStackTrace();
                    isSipMessage = false;
                }



            }




            // The span wraps the edited text, so the indexOf offsets below are measured against
            // the same string.
            span =  Spannable.Factory.getInstance().newSpannable(textMessage);

            if(isSipMessage) {
                // Covers the first occurrence of linkText; a tap goes to the no-argument
                // linkPressed, which uses the callbackExt and isConference values set above.
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        Log.d(TAG, "we had a click on the message with a link");
                        linkPressed();
                    }
                }, textMessage.indexOf(linkText), textMessage.indexOf(linkText) + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Splits on single spaces and links every all-digit token of 3 to 8 characters: in
            // "call 4021 or 12" only "4021" becomes a link, "12" being too short, and a nine-digit
            // run would be too long. Each span is placed where those digits first appear anywhere
            // in the text, so a repeated number is linked only once.
            final String[] sArray =  textMessage.split(" ");
            for (String st : sArray){

                if(TextUtils.isDigitsOnly(st)){

                    if(st.length() >= 3 && st.length() < 9) {

                        Log.d(TAG, "is a num "+st);
                        final String finalSt = st;

                        span.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {

                                Log.d(TAG, "we had a click on the message with a link");
                                linkPressed(finalSt);
                            }
                        }, textMessage.indexOf(st), textMessage.indexOf(st) + st.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }


                }


            }


        }

        // LinkMovementMethod is what routes taps to the ClickableSpans; plain text needs none.
        if(span != null) {
            messageTV.setText(span);
            messageTV.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else{
            messageTV.setText(textMessage);
        }



        TextView dateTV = (TextView) findViewById(R.id.dateTextView);

        dateTV.setText(Util.getDate(message.getTimestamp()));

        LinearLayout mLinearLayoutNewMessage = (LinearLayout) findViewById(R.id.linear_layout_new_message);
        // mactv is attached only here, after its prefix and entries were set in the switch.
        mLinearLayoutNewMessage.addView(mactv);

        // The player row is inflated only for messages with audio.
        if (message.getAudioPath() != null) {
            addPlayerView();
        }

        /**
         * PdfRenderer
         */

        inboxOutboxMessageActivity = InboxOutboxMessageActivity.this;
        // The PDF page view and its previous/next buttons; both buttons report to onClick, which
        // moves one page at a time through showPage.
        mImageView = (ImageView) findViewById(R.id.pdfImage);
        messageLayout = (RelativeLayout) findViewById(R.id.messageLayout);
        mButtonPrevious = (Button) findViewById(R.id.previous);
        mButtonNext = (Button) findViewById(R.id.next);
        // Bind events.
        mButtonPrevious.setOnClickListener(this);
        mButtonNext.setOnClickListener(this);

        // The "attachment" extra can open content straight away: "pdf" hands the attachment to
        // another app and "image" opens the full-size view; any other value, or none, leaves the
        // normal message view.
        String attch = extras.getString("attachment");

        if("pdf".equals(attch)){
            // Called from onCreate on the main thread, runOnUiThread runs the runnable immediately
            // rather than after the screen is drawn.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openAttachments();
                }
            });
        }
        else if("image".equals(attch)){
            // The full-size view becomes visible now and gets its picture only when the background
            // image load finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openImageBigView();
                }
            });
        }

    }

    /**
     * Null until openImageBigView first runs, which is why onOptionsItemSelected checks it before
     * reading its visibility.
     */
    private PhotoView fullSizeImage;
    /**
     * Phrase in the message text that carries the call-back link; set only for SIP messages.
     */
    private String linkText;
    private boolean isConference;
    /**
     * Stays null when no SIP username is configured; onCreate then shows plain text.
     */
    private Spannable span;
    /**
     * Swaps the message layout for the zoomable full-size image; the home button or a tap on the
     * image swaps back.
     */
    private void openImageBigView() {

        messageLayout.setVisibility(View.GONE);
        fullSizeImage = (PhotoView) findViewById(R.id.newMessageImageViewFullScreen);
        fullSizeImage.setVisibility(View.VISIBLE);
    }



    /**
     * Handles a tapped digit run: when AppContext reports being offline, a toast is shown through
     * MainActivity and nothing is dialled; otherwise the number is dialled and the call screen
     * opens with the number as both extension and display name.
     */
    private void linkPressed(String extensionIn) {
        if(!((AppContext)this.getApplicationContext()).isOnline()){
            MainActivity.getInstance().showToast(R.string.not_connected);
            return;
        }

        ((AppContext)this.getApplicationContext()).dialNumber(extensionIn, true);

        Intent intent = new Intent(this, SipCallActivity.class);
        intent.putExtra("SIP_OUTGOING", true);
        intent.putExtra("SIP_EXTENSION", extensionIn);
        intent.putExtra("SIP_USER_NAME", extensionIn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }



    /**
     * Handles the call-back link: a plain extension is dialled directly, while a conference dials
     * the meet-me number and then the room taken from callbackExt through dialNumberWithWait. The
     * call screen shows the contact name for a direct call and the conference label otherwise.
     */
    private void linkPressed() {

        if(!((AppContext)this.getApplicationContext()).isOnline()){
            MainActivity.getInstance().showToast(R.string.not_connected);
            return;
        }


        if(!isConference){
            ((AppContext)this.getApplicationContext()).dialNumber(callbackExt, true);
        }
        else{
            String meetMeNumber = DbUtil.getDbUtil().getMeetMeNumber();
            String room = Util.getConferenceRoomFromExt(callbackExt);
            Log.d(TAG, "m is "+meetMeNumber+" r is "+room);

            ((AppContext)this.getApplicationContext()).dialNumberWithWait(meetMeNumber, room, true);
        }







        Intent intent = new Intent(this, SipCallActivity.class);
        intent.putExtra("SIP_OUTGOING", true);
        if(!isConference) {
            intent.putExtra("SIP_EXTENSION", callbackExt);
            intent.putExtra("SIP_USER_NAME", nameForTitle);
        }
        else{
            intent.putExtra("SIP_EXTENSION", getString(R.string.str_conference));
            intent.putExtra("SIP_USER_NAME",getString(R.string.str_conference));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Cloud messages choose the inbox or outbox menu by server message ID, matching the direction
     * onCreate used; the menu is kept in menuInbox so acceptClicked can remove its accept item
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // setup the menu
        if (message.getInboxOutboxCloud() == Message.CLOUD) {
            if (message.getServerMessageID() > 0) {
                getMenuInflater().inflate(R.menu.message_inbox, menu);
            } else {
                getMenuInflater().inflate(R.menu.message_outbox, menu);
            }
        } else if (message.getInboxOutboxCloud() == Message.OUTBOX) {
            getMenuInflater().inflate(R.menu.message_outbox, menu);
        } else {
            getMenuInflater().inflate(R.menu.message_inbox, menu);
        }
        menuInbox = menu;

        return true;
    }

    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu menuInbox;



    /**
     * Trims the inflated menu; Menu.removeItem ignores IDs that are not present, so the same
     * removals work on both the inbox and the outbox menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The forward item is removed in every case.
        menu.removeItem(R.id.action_forward);

        // if the message is a group, check if we have the team first
        if(message.getMessageType() != 0 && ContactsFragment.getTeams().contains(message.getTeamToSend())){
            // A team message whose team is already in the contacts cannot be added again.
            menu.removeItem(R.id.action_add_to_contact);
        }

        // if the sender is an unknown user, we can't add to contact list.
        if(message.getMessageType() == 0 && message.getSender().getUserID() == 0){
            // A single-user message from sender ID 0 has nobody to add.
            menu.removeItem(R.id.action_add_to_contact);
        }

        // menu for cloud messages depends on origin of message
        if (message.getInboxOutboxCloud() == Message.CLOUD) {

            // A message already in the cloud cannot be added to it again.
            menu.removeItem(R.id.action_add_to_cloud);

            // For a received cloud message, a sender in the contacts hides "add contact", while an
            // unknown sender hides both reply items, so replies are only offered to contacts.
            if (message.getServerMessageID() > 0) {
                // inbox cloud message

                if (ContactsFragment.getUsers().contains(message.getSender())) {
                    menu.removeItem(R.id.action_add_to_contact);
                } else {
                    menu.removeItem(R.id.action_quick_reply);
                    menu.removeItem(R.id.action_reply);
                }

            } else {
                // outbox cloud message

                if (ContactsFragment.getUsers().contains(message.getSendee())) {
                    // For a sent message, a sendee in the contacts hides "add contact"; a type-0
                    // message to someone not in the contacts loses the resend item, while other
                    // types keep it.
                    menu.removeItem(R.id.action_add_to_contact);
                } else if(message.getMessageType() == 0) {
                    menu.removeItem(R.id.action_resend);
                }


            }
        } else if (message.getInboxOutboxCloud() == Message.INBOX) {

            // Same rules as for received cloud messages.
            if (ContactsFragment.getUsers().contains(message.getSender())) {
                menu.removeItem(R.id.action_add_to_contact);
            } else {
                menu.removeItem(R.id.action_quick_reply);
                menu.removeItem(R.id.action_reply);
            }

        } else if (message.getInboxOutboxCloud() == Message.OUTBOX) {

            // Same rules as for sent cloud messages.
            if (ContactsFragment.getUsers().contains(message.getSendee())) {
                menu.removeItem(R.id.action_add_to_contact);
            } else if(message.getMessageType() == 0) {
                menu.removeItem(R.id.action_resend);
            }

        }
        return true;
    }


    /**
     * Home steps back one layer: from the PDF page view to the message, restoring the title and
     * hiding the paging buttons; from the full-size image to the message; otherwise it finishes
     * the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            // The PDF view is checked first, so it is the one closed if both it and the full-size
            // image are visible.
            if(mImageView.getVisibility() == View.VISIBLE){
                mImageView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);

                View v = getSupportActionBar().getCustomView();
                TextView firstName = ((TextView) v.findViewById(R.id.firstNameActionBar));
                firstName.setText(nameForTitle);
                mButtonPrevious.setVisibility(View.GONE);
                mButtonNext.setVisibility(View.GONE);
            }else if(fullSizeImage != null && fullSizeImage.getVisibility() == View.VISIBLE){
                messageLayout.setVisibility(View.VISIBLE);
                fullSizeImage.setVisibility(View.GONE);
            }
            else{
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Taps from the paging buttons, the thumbnail and the full-size image all arrive here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.previous: {
                // PdfRenderer exists only from API 21 (Lollipop), so paging does nothing on older
                // devices; showPage ignores indexes outside the document.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showPage(mCurrentPage.getIndex() - 1);
                }
                break;
            }
            case R.id.next: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showPage(mCurrentPage.getIndex() + 1);
                }
                break;
            }

            case R.id.newMessageImageView: {
                openImageBigView();
                break;
            }

            // Tapping the full-size image returns to the message.
            case R.id.newMessageImageViewFullScreen: {
                messageLayout.setVisibility(View.VISIBLE);
                fullSizeImage.setVisibility(View.GONE);
                break;
            }
        }
    }

    /**
     * Adds the audio player row; its one button toggles between starting playback and stopping it.
     */
    private void addPlayerView() {
        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        playerLayout = (LinearLayout) findViewById(R.id.linear_layout_audio);

        playerLayout.addView(inflator.inflate(
                R.layout.audio_player_layout, null));

        playButton = (ImageButton) findViewById(R.id.btnPlay);
        seekbar = (SeekBar) findViewById(R.id.seekBar1);
        // Not clickable; its progress is moved by UpdateSongTime.
        seekbar.setClickable(false);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(TAG, "we got a click play/stop");


                // Start playing music
                if (mediaPlayer1 == null) {
                    // A null player means nothing is playing, so the tap starts playback.
                    playMp3(message.getAudioPath());

                } else {
                    // The stopped player is released and cleared so the next tap builds a new one;
                    // clearing it also ends the UpdateSongTime loop.
                    mediaPlayer1.stop();
                    mediaPlayer1.release();
                    mediaPlayer1 = null;
                    seekbar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_action_play);

                }

            }
        });
    }

    /**
     * Plays a file from the app's private files directory: openFileInput accepts only a bare file
     * name and rejects one containing a path separator, so the audio path must be such a name.
     */
    private void playMp3(String uriString) {
        try {

            mediaPlayer1 = new MediaPlayer();
            // MediaPlayer keeps its own handle on the descriptor, so the stream can be closed as
            // soon as setDataSource returns.
            try (FileInputStream fis = openFileInput(uriString)) {
                mediaPlayer1.setDataSource(fis.getFD());
            }

            // prepare blocks until the file is ready, which here happens on the main thread.
            mediaPlayer1.prepare();
            mediaPlayer1.start();
            playButton.setImageResource(R.drawable.ic_action_stop);

            // On completion the player is released and cleared, the seek bar reset and the play
            // icon restored, which also stops UpdateSongTime.
            mediaPlayer1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    mediaPlayer1 = null;
                    seekbar.setProgress(0);
                    playButton.setImageResource(R.drawable.ic_action_play);

                }
            });

            // The seek bar maximum is the track length in milliseconds, so progress maps one to
            // one: a 42000 ms track gets max 42000 and at 10.5 s shows progress 10500.
            finalTime = mediaPlayer1.getDuration();
            startTime = mediaPlayer1.getCurrentPosition();
            seekbar.setProgress((int) startTime);
            // First tick in 100 ms; UpdateSongTime keeps posting itself from then on.
            myHandler.postDelayed(UpdateSongTime, 100);
            seekbar.setMax((int) finalTime);

        } catch (IOException e) {
            e.toString();
            e.printStackTrace();
            if (mediaPlayer1 != null) {
                mediaPlayer1.release();
                mediaPlayer1 = null;
            }
        }
    }

    /**
     * Polls the position every 100 ms while a player exists; once stop, completion or onPause
     * clears mediaPlayer1, the next run posts nothing and the loop ends.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (mediaPlayer1 != null) {
                startTime = mediaPlayer1.getCurrentPosition();
                seekbar.setProgress((int) startTime);
                myHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Deletes through the tab messages list if it exists, else through the drawer's list, and
     * closes the screen whether or not either was found.
     */
    public void deleteMenuClicked(MenuItem item) {
        MessagesFragmentSupport drawerList = drawerMessagesList();
        if (MessagesFragment.getMessagesFragment() != null) {
            MessagesFragment.getMessagesFragment().deleteMessage(message);
        } else if (drawerList != null) {
            drawerList.deleteMessage(message);
        }
        finish();
    }

    /**
     * Cloud membership is tested with contains, so a message equal to one already stored only
     * produces a toast.
     */
    public void addCloudMenuClicked(MenuItem item) {
        Log.d(TAG, "add to cloud");

        if (ServiceSMAP.getService().getCloudMessages().contains(message)) {

            MainActivity.getInstance().showToast(
                    R.string.message_already_in_cloud);

        } else {

            ServiceSMAP.getService().addMessageToCloud(message);

        }
    }

    /**
     * Opens quick reply with the sender and team when they are set, plus the message priority.
     */
    public void quickReplyMenuClicked(MenuItem item) {

        Log.i(TAG, "Quick reply clicked");

        Intent intent = new Intent(this, QuickReplyActivity.class);
        if (message.getSender() != null) {
            intent.putExtra("user", message.getSender());
        }
        if (message.getTeamToSend() != null) {
            intent.putExtra("team", message.getTeamToSend());
        }
        intent.putExtra("priority", message.getPriority());
        startActivity(intent);
    }

    /**
     * Types 0 and 3 reply to the sender; every other type replies to the team. The sender is
     * passed under the "userId" key.
     */
    public void replyMenuClicked(MenuItem item) {

        if(message.getMessageType() != 0 && message.getMessageType() != 3) {
            Intent intent = new Intent(this, NewMessageActivity.class);
            intent.putExtra("teamObject", message.getTeamToSend());
            startActivity(intent);

        }
        else{

            Intent intent = new Intent(this, NewMessageActivity.class);
            intent.putExtra("userId", message.getSender());
            startActivity(intent);



        }
    }


    /**
     * Sent messages of type 1 add the team by ID and other sent types add the sendee; received and
     * cloud messages add the sender. Each request goes out through the TCP manager.
     */
    public void addToContactsClicked(MenuItem item) {


        // outbox
        if(message.getInboxOutboxCloud() == Message.OUTBOX){

            // team
            if(message.getMessageType() == 1){
                TCPConnectionManager.getTcpManager().sendMsg_addTeam(message.getTeamToSend().getId());
            }
            // single user
            else{
                TCPConnectionManager.getTcpManager().sendMsg_addUser(message.getSendee().getUserID());
            }

        }
        // inbox and cloud
        else{
            TCPConnectionManager.getTcpManager().sendMsg_addUser(message.getSender().getUserID());
        }

    }


    public void resendClicked(MenuItem item) {

        message.resend();
    }

    /**
     * Leaving the screen frees the player, which silences the audio and lets UpdateSongTime stop
     * on its next tick.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer1 != null)  // could be null if not playing
        {
            mediaPlayer1.release();
            mediaPlayer1 = null;
        }

    }

    /**
     * Hides the soft keyboard for the window of the focused view; getCurrentFocus must return a
     * view for this to work.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Hides the message and hands the attachment to another app through openAttachments.
     */
    public void attachmentClicked(View view) {

        Log.d(TAG, "we had a click on attachment");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "we had a click on attachment 229");
                messageLayout.setVisibility(View.GONE);
                openAttachments();
            }
        });


    }

    /**
     * Picks the MIME type for the attachment, copies it to "temp.<ext>" in the external files
     * directory and asks another app to open that. If no app matches, a toast is shown.
     */
    private void openAttachments() {

        // Uri.fromFile only feeds the MIME lookup; the file itself is read again below.
        File imageFile = new File(message.getAttachmentPath());
        Uri fileUri = Uri.fromFile(imageFile);

        String mimeType = Util.getMimeType(fileUri, this);

        if(mimeType == null) {
            // The fallback looks up the MIME type from the file extension, such as "pdf".
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    message.getAttachmentPath().substring(message.getAttachmentPath().lastIndexOf(".") + 1));
        }
        // With no known type the wildcard is used, and the copy is then named "temp.*".
        if (mimeType == null) {
            mimeType = "*/*";
        }

        // "application/pdf" gives "pdf", and the wildcard "*/*" gives "*".
        String extension = mimeType.substring(mimeType.lastIndexOf("/")+1);

        // The copy goes to the app-specific external files directory under a fixed name per
        // extension, so opening a second attachment of the same type overwrites the first copy.
        File filePDF = getExternalFilesDir(null);
        File shareFile = new File(filePDF, "temp"+'.'+extension);

        // FileOutputStream writes unbuffered, so the bytes are on disk before the viewer is
        // started. Any failure, including a FileProvider authority or path setup that does not
        // cover this directory, lands in the catch and is only logged.
        try (FileOutputStream copy = new FileOutputStream(shareFile)) {
            copy.write(Util.getBytesFromFile(message.getAttachmentPath(), this));
            Intent i = new Intent(Intent.ACTION_VIEW);
            // Android 7+ refuses file:// Uris to other apps: the viewer reads the copy through the FileProvider
            i.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", shareFile), mimeType);
            // The read grant lets the chosen app open the content Uri without any storage
            // permission of its own.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // resolveActivity returns null when no installed app takes this type, and a toast
            // reports that instead of starting anything.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            } else {
                Log.d(TAG, "No Intent available to handle action");
                Toast.makeText(this, "No application found",Toast.LENGTH_LONG).show();
            }

        }catch (Exception e){
            Log.e(TAG, "error while trying to open file");
            e.printStackTrace();
        }
    }



    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // Out-of-range requests are ignored, so "previous" on the first page or "next" on the last
        // does nothing: with 5 pages, index 5 and index -1 both return here.
        if (mPdfRenderer.getPageCount() <= index || index < 0) {
            return;
        }

        Log.d(TAG, "page seen 1");


        // Close the current page before opening another one.
        if(mCurrentPage != null) {
            // PdfRenderer lets only one page be open at a time, and openPage throws while another
            // is still open.
            mCurrentPage.close();
        }
        Log.d(TAG, "page seen 2");
        // Use `openPage` to open a specific page in PDF.
        mCurrentPage = mPdfRenderer.openPage(index);



        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);

        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        mImageView.setImageBitmap(bitmap);

        Log.d(TAG, "about to update UI");
        // Buttons and title follow the newly opened page.
        updateUi();
    }




    /**
     * Updates the state of 2 control buttons in response to the current page index.
     */
    private void updateUi() {
        // Example with 3 pages: index 0 disables previous and enables next; index 2 enables
        // previous and disables next because 3 < 3 fails.
        int index = mCurrentPage.getIndex();
        int pageCount = mPdfRenderer.getPageCount();
        mButtonPrevious.setEnabled(0 != index);
        mButtonNext.setEnabled(index + 1 < pageCount);



        try {
            TextView textView = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.firstNameActionBar));
            // Shown as the 1-based page and the page count, so index 1 of 3 gives 2 and 3; a
            // failure here is only logged, so paging goes on.
            textView.setText( getString(R.string.app_name_with_index, (index + 1), pageCount));
        }
        catch (Exception e){
            Log.e(TAG, "error setting title");
            e.printStackTrace();
        }

    }


    /**
     * Gets the number of pages in the PDF.
     *
     * @return The number of pages.
     */
    public int getPageCount() {
        // Delegates to the renderer, so mPdfRenderer must be set.
        return mPdfRenderer.getPageCount();
    }

    /**
     * Builds the same intent as quickReplyMenuClicked.
     */
    public void templatesClicked(MenuItem item) {

        Log.i(TAG, "Quick reply clicked");

        Intent intent = new Intent(this, QuickReplyActivity.class);
        if (message.getSender() != null) {
            intent.putExtra("user", message.getSender());
        }
        if (message.getTeamToSend() != null) {
            intent.putExtra("team", message.getTeamToSend());
        }
        intent.putExtra("priority", message.getPriority());
        startActivity(intent);
    }

    /**
     * Centres the action-bar title across the screen width. From Honeycomb on, the platform
     * "action_bar_title" ID is looked up at runtime, and getIdentifier returns 0 when it is
     * absent, which skips the change.
     */
    private void centerActionBarTitle() {
        //Title text centering.

        int titleId;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            titleId = getResources().getIdentifier("action_bar_title", "id", "android");
        } else {
            titleId = R.id.action_bar_title;
        }

        if (titleId > 0) {
            TextView titleTextView = (TextView) findViewById(titleId);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The cast expects the title to sit in a LinearLayout; another parent type throws
            // ClassCastException.
            ViewGroup.LayoutParams params = titleTextView.getLayoutParams();
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER_HORIZONTAL;
            params.width = metrics.widthPixels;
            titleTextView.setLayoutParams(params);
            titleTextView.setGravity(Gravity.CENTER);
        }
    }

    public void forwardMessage(MenuItem item) {
        message.forward();
    }

    /**
     * Records response code 0 on the message and in the database, removes the accept item, marks
     * the message read, sets ACK status 4, and then tells whichever messages list is running,
     * picking it the same way deleteMenuClicked does.
     */
    public void acceptClicked(MenuItem item) {



        message.setResponse(0, true);
        DbUtil.getDbUtil().setMessageResponse(message.getDeviceMessageID(),
                false, 0, message.getTimestampLastUpdated(), message.getUserIDResponded(),
                message.getUsernameResponded(), true);

        // menuInbox is the menu from onCreateOptionsMenu, so the menu must have been created
        // before this runs.
        menuInbox.removeItem(R.id.action_accept);
        message.setRead(true, false, false);
        message.setACKstatus(4);
        MessagesFragmentSupport drawerList = drawerMessagesList();
        if (MessagesFragment.getMessagesFragment() != null) {
            MessagesFragment.getMessagesFragment().setAsAccepted(message);
        } else if (drawerList != null) {
            drawerList.setAsAccepted(message);
        }
    }

    /** The list this screen was opened from when TabActivity's messages list is not running. */
    private static MessagesFragmentSupport drawerMessagesList() {
        // Only a drawer whose current fragment is a MessagesFragmentSupport counts; otherwise null
        // is returned and callers skip that list.
        DrawerActivity drawer = DrawerActivity.getDrawerActivity();
        return drawer != null && drawer.getCurrentFragment() instanceof MessagesFragmentSupport
                ? (MessagesFragmentSupport) drawer.getCurrentFragment() : null;
    }

    /**
     * Posts its work to the main thread, so callers on other threads can use it. Team messages
     * show a group or team icon. Other messages show the status of the latest contact entry equal
     * to userForTitle, or the unknown-status icon when it is not a contact, followed by the
     * capability icons.
     */
    public void refreshUserStatus() {

        if (message != null) {
            runOnUiThread(() -> {

                View v = getSupportActionBar().getCustomView();
                ImageView availability = ((ImageView) v.findViewById(R.id.statusIconActionBar));



                if (message.getTeamToSend() != null) {


                    if (message.getTeamToSend() instanceof PersonalGroup) {
                        availability.setImageResource(R.drawable.personalgroup);
                    } else if (message.getTeamToSend() instanceof Team) {
                        availability.setImageResource(R.drawable.team);
                    }

                } else {

                    if (ContactsFragment.getUsers()
                            .contains(userForTitle)) {

                        // get the latest user.

                        userForTitle = (User) ContactsFragment.getUsers().get(ContactsFragment.getUsers().indexOf(userForTitle));

                        // The contacts entry replaces userForTitle, so later refreshes and the
                        // capability switch use current data.
                        availability.setImageResource(userForTitle.getStatusResourceID());
                    } else if (availability != null) {
                        availability.setImageResource(R.drawable.statusunknown);
                    }

                    final ImageView capabilityTextView, capabilityVoiceView;
                    capabilityTextView = (ImageView) v.findViewById(R.id.capabilityTextActionBar);
                    capabilityVoiceView = (ImageView) v.findViewById(R.id.capabilityVoiceActionBar);

                    // Types 3, 2, 1 and 0 stand for text and voice, voice only, text only and
                    // neither, as the labels say; any other value matches no case and leaves both
                    // icons as they were.
                    int type = userForTitle.getType();
                    switch (type) {
                        // text and voice
                        case 3:
                            capabilityTextView.setImageResource(R.drawable.textcapablew);
                            capabilityVoiceView.setImageResource(R.drawable.speechcapablew);

                            capabilityTextView.setVisibility(View.VISIBLE);
                            capabilityVoiceView.setVisibility(View.VISIBLE);
                            break;
                        // voice only
                        case 2:
                            capabilityTextView.setImageResource(R.drawable.incapablew);
                            capabilityVoiceView.setImageResource(R.drawable.speechcapablew);

                            capabilityTextView.setVisibility(View.VISIBLE);
                            capabilityVoiceView.setVisibility(View.VISIBLE);
                            break;
                        // text only
                        case 1:
                            capabilityTextView.setImageResource(R.drawable.textcapablew);
                            capabilityVoiceView.setImageResource(R.drawable.incapablew);

                            capabilityTextView.setVisibility(View.VISIBLE);
                            capabilityVoiceView.setVisibility(View.VISIBLE);
                            break;
                        // neither
                        case 0:
                            capabilityTextView.setImageResource(R.drawable.incapablew);
                            capabilityVoiceView.setImageResource(R.drawable.incapablew);

                            capabilityTextView.setVisibility(View.VISIBLE);
                            capabilityVoiceView.setVisibility(View.VISIBLE);
                            break;
                    }


                }
            });
        }
    }

    protected ParcelFileDescriptor getSeekableFileDescriptor(String urlString) throws IOException {
        String binaryPath = urlString;

        ParcelFileDescriptor fileDescriptor = null;

        File binaryFile = new File(binaryPath);

        if (binaryFile.exists()) {
            fileDescriptor = ParcelFileDescriptor.open(binaryFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } else {
            boolean hasAssetScheme = isAnAsset(urlString);
            if (hasAssetScheme) {
                fileDescriptor = ParcelFileDescriptor.open(new File(this.getFilesDir(), urlString), ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                // URI.create rejects characters such as spaces with an IllegalArgumentException,
                // which is not an IOException and so is not covered by the throws clause.
                URI uri = URI.create(String.format("file://%s", urlString));
                fileDescriptor = this.getContentResolver().openFileDescriptor(Uri.parse(uri.toString()), "rw");
            }
        }
        return fileDescriptor;
    }

    private boolean isAnAsset(String test) {
        // Any path not starting with "/" counts as relative to the app's files directory.
        return !test.startsWith("/");
    }
}
