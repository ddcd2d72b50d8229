/*
 * A message board button: it is built from stored page data, draws itself at a size picked from
 * its size class, column count and screen class, and sends its content to a list of target rows
 * through the TCP manager on a background thread. The expected order is construct, then addTarget
 * / addButtonIcon / addAnimationImages, then drawButton once layout params exist, then
 * sendMessage, usually followed by startImageAnimation. sendMessage fills messageIdSet on a worker
 * thread with the IDs that need a read receipt, and removeIdFromSet drains it. Two Timer plus
 * Handler pairs post back to the creating thread: one shows an offline error after 40 seconds, and
 * one ends the send animation after a minute.
 */
package com.solletia.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.mmessanger.ShopsActivity;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Serves as both Comparator and Comparable with the same ordering: by row then column when the
 * left-hand button has a positive row and column, otherwise by position.
 */
public class MessageButton extends AppCompatButton
                            implements Comparator, Comparable<MessageButton>{

    private static final String TAG = "MessageButton";

    private int id;
    private int row;
    private int column;
    private int pageID;
    private int color;
    public String messageText;
    private int position;
    private int priority;
    private boolean inputRequired;
    private float fontSize;
    private int buttonSize;
    private Drawable img1, img2, img3;
    /**
     * Receivers of the message; null until the first addTarget, and sendMessage returns 0 while it
     * is null.
     */
    private ArrayList<Row> targets;
    private String extraInput;
    private AnimationDrawable animationImages;
    private AlphaAnimation animationFlash;
    private Timer timer;
    private int linkedToPage;
    private int fontColor;
    private String content;
    /**
     * IDs of messages sent to users that need a read receipt; rebuilt on every send by the
     * background task and emptied one ID at a time by removeIdFromSet.
     */
    private Set<Long> messageIdSet = new HashSet<Long>();
    /**
     * Result code of the last sendMessage (0 nothing sent, 1 sent, 2 sent with an offline error
     * pending); stopAnimations resets it to 0.
     */
    public int messageSent;
    private Timer timerForErrorMessage;
    private Timer timerForTimeout;
    private Drawable iconImg;
    private boolean confirmationRequired;
    private String fontSizeClass;
    private String offlineMessage;
    private boolean isSpace;

    public MessageButton(int id, int pageID, int color, String messageText,
                         int position, int priority, boolean inputRequired, String buttonSize,
                         int linkedToPage, int fontColor, String content, boolean confirmationRequired, String fontSizeClass,
                         String offlineMessage, int row, int column, boolean isSpace) {
        // Uses the application-wide context from AppContext, not an activity context. fontSize
        // stays 0 here until drawButton sets it.
        super(AppContext.getInstance());
        Log.d(TAG,"in create message button from XML");
        this.id = id;
        this.pageID = pageID;
        this.color = color;
        this.messageText = messageText;
        this.position = position;
        this.priority = priority;
        this.inputRequired = inputRequired;
        this.linkedToPage = linkedToPage;
        this.fontColor = fontColor;
        this.content = content;
        this.confirmationRequired = confirmationRequired;
        this.fontSizeClass = fontSizeClass;
        this.offlineMessage = offlineMessage;
        this.row = row;
        this.column = column;
        this.isSpace = isSpace;

        // An unmatched size string leaves buttonSize at 0. drawButton then sizes it like
        // rectangleMedium and switches it to 5, the rectangleMedium code.
        switch (buttonSize) {
            case "rectangleSmall":
                this.buttonSize = 1;
                break;
            case "squareMedium":
                this.buttonSize = 2;
                break;
            case "squareBig":
                this.buttonSize = 3;
                break;
            case "rectangleBig":
                this.buttonSize = 4;
                break;
            case "rectangleMedium":
                this.buttonSize = 5;
                break;

        }

        // Must run after color is assigned, because setBackground reads color to decide on a fill.
        setBackground();

        // Clearing the transformation method stops the button from showing its text in all caps,
        // so messageText appears as given.
        setTransformationMethod(null);
    }

    /**
     * Starts from a 29 sp font and trims it by screen size class: class 3 gives 26, class 2 gives
     * 23, and any other class keeps 29.
     */
    public MessageButton(Context context) {
        super(context);
        Log.d(TAG,"in create message button");
        inputRequired = false;
        fontSize = 29;

        messageText = (String) this.getText();

        int screenSize = Util.screenSize();
        switch (screenSize) {
            case 3:
                fontSize = fontSize - 3;
                break;
            case 2:
                fontSize = fontSize - 6;
                break;
        }
        setFont();
    }

    public MessageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG,"in create message button 2");
        inputRequired = false;
        messageText = "Test Test TEst";

        // A negative size tells setFont to keep the text size from the XML layout.
        fontSize = -1;
        // Skipped in the layout editor preview, where the font asset from AppContext is not
        // loaded.
        if (!this.isInEditMode()) {
            setFont();
        }
    }

    public MessageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "in create message button3");
        inputRequired = false;
        fontSize = 29;

        messageText = (String) this.getText();

        int screenSize = Util.screenSize();
        switch (screenSize) {
            case 3:
                fontSize = fontSize - 3;
                break;
            case 2:
                fontSize = fontSize - 6;
                break;
        }
        setFont();
    }

    /**
     * color is never set here, so setBackground draws the outline without a fill.
     */
    public MessageButton(Context _context, int priority, boolean inputrequired, int buttonsize, String messageText) {
        super(_context);
        Log.d(TAG,"in create message button with args");
        this.priority = priority;
        this.inputRequired = inputrequired;
        this.messageText = messageText;
        buttonSize = buttonsize;

        setBackground();

    }

    /**
     * Returns the live set, so callers see later changes made by the background send.
     */
    public Set<Long> getMessageIdSet() {
        Log.d(TAG,"AABBAA we have " + messageIdSet.size());
        return messageIdSet;
    }

    public int getPriority() {
        Log.d(TAG,"getPriority");
        return priority;
    }

    public void setPriority(int priority) {
        Log.d(TAG,"setPriority");
        this.priority = priority;
    }

    /**
     * Loads the typeface, applies fontSize if it is not negative, and uses white when fontColor is
     * 0. That means a fontColor of 0 can never be chosen as a real color. drawButton calls this
     * last so its computed size is applied.
     */
    public void setFont() {
        Typeface typefaceNormal = Typeface.createFromAsset(AppContext.getInstance().getAssets(), "fonts/Gotham-Bold.otf");
        setTypeface(typefaceNormal, Typeface.NORMAL);

        // a negative font size keeps the size from the layout
        if (fontSize > -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP,fontSize);

        }
        int tColor;
        if (fontColor == 0) {
            Log.d(TAG,"ZZZZZZ using defualt white ");
            tColor = ContextCompat.getColor(AppContext.getInstance(), R.color.white);
            setTextColor(tColor);
        } else {
            Log.d(TAG,"ZZZZZZ we have font color " + fontColor);
            setTextColor(fontColor);
        }
        setGravity(Gravity.CENTER);     // center vertical and horizontaly
        setPadding(5,5,5,5);            // make padding smaller so mor readbale

    }

    public boolean isInputRequired() {
        return inputRequired;
    }

    public void setInputRequired(boolean inputRequired) {
        this.inputRequired = inputRequired;
    }

    /**
     * Builds a rounded outline: 9 dp corners and a 3 dp grey stroke, filled with color only when
     * color is nonzero. For example, at a display density of 2.0 that is an 18 px radius and a 6
     * px stroke.
     */
    public void setBackground() {
        Log.d(TAG,"in set background");
        GradientDrawable shape = new GradientDrawable();

        Log.d(TAG,"color is " + color);
        if (color != 0) {
            shape.setColor(color);
        }
        int radiusValueInDP = 9;
        int strokeWidthInDP = 3;

        int radiusValueInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,radiusValueInDP,getResources().getDisplayMetrics());
        int strokeWidthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,strokeWidthInDP,getResources().getDisplayMetrics());

        shape.setCornerRadius(radiusValueInPixels);
        shape.setStroke(strokeWidthInPixels,ContextCompat.getColor(AppContext.getInstance(), R.color.grey));
        setBackground(shape);
    }

    /**
     * Decides the result code on the calling thread, then sends in the background and returns
     * without waiting for the sends to finish.
     */
    public int sendMessage() {

        if (targets == null) {
            return 0;
        }

        messageSent = 0;
        // Each target can overwrite the code, so the last target that matches decides it. For
        // example, with [user type 1 status 7, user type 1 status 3], the first user gives 2 and
        // the second then sets 1, so the result is 1. A non-User target always sets 1.
        for(Row row : targets) {
            if (row instanceof User) {
                User user = DbUtil.getDbUtil().getUserForID(((User) row).getUserID());
                if (user.getType() != 0)
                    messageSent = 1;

                Log.d(TAG, "status is " + user.getCurrentStatus());
                if (user.getCurrentStatus() > 5) {
                    messageSent = 2;
                }
            } else {
                messageSent = 1;
            }
        }

        // When every target is a type-0 User with status 5 or less, nothing is sent and no error
        // timer starts.
        if (messageSent == 0)
            return 0;

        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void ... values) {
                //send message to all targets
                Row row1 = null;
                ArrayList<Row> rowList = null;
                // The first target is sent on its own with the live-board flag, and the others go
                // into rowList without it.
                if (targets.size() >= 1) {
                    row1 = targets.get(0);
                    if (targets.size() > 1) {
                        // make a list with moving target[0] away
                        rowList = new ArrayList<>(targets);
                        rowList.remove(0);
                    }
                }
                // A single Message object is shared by every send below.
                Message message = new Message();

                // do we have extra input, get message text and set extra input
                String messageContent = content;
                // Extra input is appended only when the button asks for it. For example, content
                // "Help" and input "Room 4" give "Help - Room 4".
                if (inputRequired && extraInput != null && !extraInput.isEmpty()) {
                    messageContent = content + " - " + extraInput;
                }
                message.setText(messageContent);
                message.setPriority(priority);
                message.setInboxOutboxCloud(Message.OUTBOX);

                long messageID;

                Log.d(TAG, "c prio " + ServiceSMAP.getService().getPriorityForCurrentLiveBoardMessage() + " b prio " + priority);
                String livB = "ALARM";

                // livB stays "ALARM" unless a live-board message is already recorded (ID not -1)
                // and this button's priority is greater than its priority. For example, with a
                // current priority of 2, a button with priority 3 sends with null and a button
                // with priority 1 sends "ALARM".
                if (ServiceSMAP.getService().getMessageIDForCurrentLiveBoardMessage() != -1
                    && priority > ServiceSMAP.getService().getPriorityForCurrentLiveBoardMessage()) {

                    livB = null;
                }

                Log.d(TAG, "livB is " + livB);

                // send the message for the first in list, but if a list of more needs be sent then clear the last id set
                messageID = TCPConnectionManager.getTcpManager().sendMsg_messageToUserOrGroupOrTeam(row1, message, livB);

                // Cleared after the first send, so IDs from any earlier send of this button are
                // dropped and only the current send's receipt IDs are kept.
                messageIdSet.clear();
                if (row1 instanceof User && ((User) row1).isReadRequired()) {
                    messageIdSet.add(messageID);
                }

                // Users that need a receipt are sent one at a time so each returned ID can be
                // stored. The rest are removed from rowList and sent together in one batch call,
                // which runs even if rowList is now empty.
                if (rowList != null) {
                    ArrayList<Row> removeList = new ArrayList<>();
                    for (Row row : rowList) {
                        if (row instanceof User && ((User) row).isReadRequired()) {
                            messageIdSet.add(TCPConnectionManager.getTcpManager().sendMsg_messageToUserOrGroupOrTeam(row, message, null));
                            removeList.add(row);
                        }
                    }

                    rowList.removeAll(removeList);

                    TCPConnectionManager.getTcpManager().sendMsg_messageToUsers(rowList, message, null);
                }

                // store the current message id and priority for currnet alarm
                if (livB != null) {
                    ServiceSMAP.getService().setMessageIDForCurrentLiveBoardMessage(messageID);
                    ServiceSMAP.getService().setPriorityForCurrentLiveBoardMessage(priority);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                Log.d(TAG, "finished resending message in background");
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Log.d(TAG, "messageSent is " + messageSent);

        // Started on the calling thread after the task is launched. The Handler it creates
        // therefore posts back to that thread.
        if (messageSent == 2) {
            startTimerForErrorMessage();
        }
        return messageSent;
    }

    /**
     * Replaces any pending error timer. It does nothing when the offline message is null or empty,
     * because getOfflineMessage turns null into "". If stopTimerForErrorMessage is not called
     * within 40 seconds, the error dialog is shown through ShopsActivity and the alert sound
     * plays.
     */
    private void startTimerForErrorMessage() {
        if (timerForErrorMessage != null)
            timerForErrorMessage.cancel();

        if (getOfflineMessage().isEmpty())
            return;

        // create a new timer
        final Handler handler = new Handler();
        timerForErrorMessage = new Timer();

        //schedule the timer, to show the error message after 40 seconds
        timerForErrorMessage.schedule(new TimerTask() {
            @Override
            public void run() {
                //Post the method that needs to be ran on the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG,"running timer to show error message");
                        ShopsActivity.getShopsActivity().showErrorMessage(messageText,getOfflineMessage());
                        playAlert();
                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(40));
    }

    /**
     * Plays the alert sound once on the music stream and releases the player in its completion
     * listener.
     */
    private void playAlert() {
        MediaPlayer mp;
        mp = MediaPlayer.create(getContext(), R.raw.normal8);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    public void stopTimerForErrorMessage() {
        Log.d(TAG,"stop timer for error message");
        if (timerForErrorMessage != null) {
            timerForErrorMessage.cancel();
        }
    }

    // Handle button text and img size
    public void drawButton(int columns) {

        int bHeight = 0;
        int bWidth = 0;
        int screenWidth = 0;
        int defaultWidth = 0;
        Log.d(TAG,"in draw buttons");

        if (animationImages != null) {
            boolean isAnimating = animationImages.isRunning();
            Log.d(TAG, "animation still running: " + isAnimating);
            if (isAnimating) {
                return;
            }
        }

        if (animationFlash != null) {
            boolean isAnimating = animationFlash.hasStarted() && !animationFlash.hasEnded();
            Log.d(TAG, "animation still running: " + isAnimating);
            if (isAnimating) {
                return;
            }
        }

        // get size of screen width and default button size
        screenWidth = Util.getScreenWidth();
        // A column count of 0 or less means the full screen width is the default width.
        if (columns > 0) {
            defaultWidth = (screenWidth / columns) - 50;
        } else {
            defaultWidth = screenWidth;
        }
        switch (buttonSize) {
            // For the small rectangle, bHeight is first used as the width candidate. For example,
            // 1200/4-33=267, which is above 250, so the width stays 250 and the height becomes
            // 0.28*250=70.
            case 1:
                fontSize = 15;
                bHeight = screenWidth / 4 - 33;
                if (bHeight <= defaultWidth) {
                    defaultWidth = bHeight;
                }
                bHeight = (int) (0.28 * defaultWidth);
                break;
            case 2:
                fontSize = 19;
                bWidth = screenWidth / 4 - 33;
                if (bWidth <= defaultWidth) {
                    defaultWidth = bWidth;
                }
                bHeight = (int) (0.8 * defaultWidth);
                break;
            case 3:
                fontSize = 29;
                bWidth = screenWidth / 3 - 33;
                if (bWidth <= defaultWidth) {
                    defaultWidth = bWidth;
                }
                bHeight = (int) (0.8 * defaultWidth);
                break;
            case 4:
                fontSize = 29;
                bWidth = screenWidth / 2 - 33;
                if (bWidth <= defaultWidth) {
                    defaultWidth = bWidth;
                }
                bHeight = (int) (0.3 * defaultWidth);
                break;
            case 5:
                fontSize = 19;
                bWidth = screenWidth / 3 - 33;
                if (bWidth <= defaultWidth) {
                    defaultWidth = bWidth;
                }
                bHeight = (int) (0.3 * defaultWidth);
                break;
            default:
                Log.e(TAG,"entered default - buttonSize: " + buttonSize);
                fontSize = 19;
                bWidth = screenWidth / 3 - 33;
                if (bWidth <= defaultWidth) {
                    defaultWidth = bWidth;
                }
                bHeight = (int) (0.3 * defaultWidth);
                buttonSize = 5;
                break;
        }

        // font size
        int screenSize = Util.screenSize();
        // Only "small" (-8) and "big" (+8) change the size. For example, size class 5 with "big"
        // gives 19+8=27, and screen class 2 then brings it to 27-11=16.
        fontSizeClass = fontSizeClass.toLowerCase();
        switch (fontSizeClass) {        // Medium Big or Small
            case "small":
                Log.d(TAG,"small font size class");
                fontSize = fontSize - 8;
                break;
            case "big":
                Log.d(TAG,"big font size class");
                fontSize = fontSize + 8;
                break;
            case "medium":
                Log.d(TAG,"default font size so leaving alone");
                break;
            default:
                break;
        }

        // resize the image
        float scaleFactor = 0.5f;
        switch (screenSize) {
            case 3:
                bHeight = (int) (0.8 * bHeight);
                defaultWidth = (int) (0.8 * defaultWidth);
                fontSize = fontSize - 3;
                scaleFactor = 0.7f;
                break;
            case 2:
                bHeight = (int) (0.7 * bHeight);
                defaultWidth = (int) (0.7 * defaultWidth);
                fontSize = fontSize - 11;
                break;
            default:
                Log.d(TAG, "Leaving sizes as it is as XLarage found");
        }

        //set height and width of button
        // Convert dp to pixels
        int heightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,bHeight,getResources().getDisplayMetrics());
        int widthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,defaultWidth,getResources().getDisplayMetrics());
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = heightPixels;
        params.width = widthPixels;
        this.setLayoutParams(params);

        setText(messageText);

        // if we have a drawable and also the button is square then show it
        if (iconImg != null && (buttonSize == 3 || buttonSize == 2)) {        // we have and img and we are a square button
            Log.d(TAG," icon is not null and button is square");
            this.setCompoundDrawablesRelativeWithIntrinsicBounds(null,scaleImage(iconImg, scaleFactor),null,null);
        }

        setFont();          // set font style , color and padding

        // set margin for button
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
        // Margins of 20 dp on the sides and 10 dp above and below, applied only when the parent's
        // params support margins.
        if (this.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
            p.setMargins(margin * 2, margin, margin * 2, margin);
            this.requestLayout();
        }
    }

    /**
     * Drawables that are not bitmaps, or null, are returned unchanged. For a bitmap, each
     * intrinsic side is scaled and rounded; for example, 96 px at a factor of 0.7 gives
     * round(67.2)=67 px.
     */
    public Drawable scaleImage (Drawable image, float scaleFactor) {

        if ((image == null) || !(image instanceof BitmapDrawable)) {
            return image;
        }

        Bitmap b = ((BitmapDrawable)image).getBitmap();

        int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
        int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);

        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, false);

        image = new BitmapDrawable(getResources(), bitmapResized);

        return image;
    }

    /**
     * Scales to a fixed 150 by 150 pixels and assumes the drawable is a BitmapDrawable.
     */
    private Drawable resize(Drawable image) {
        Bitmap b = ((BitmapDrawable)image).getBitmap();
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, 150, 150, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    public void setExtraInput(String extraInput) {
        this.extraInput = extraInput;
    }

    /**
     * With at least two images and a size other than 1, it clears the text and cycles the images
     * as the background at 500 ms per frame. Otherwise it fades the whole button out and back in.
     * Frames are built only on the first call, so images added later do not change an animation
     * that already exists. The button stays disabled until stopAnimations runs.
     */
    public void startImageAnimation() {

        Log.d(TAG,"starting image animation");
        // remove image from button if button is not small
        if (buttonSize != 1 && img1 != null && img2 != null) {
            setText("");
            setCompoundDrawablesRelativeWithIntrinsicBounds(null,null,null,null);

            if (animationImages == null) {
                animationImages = new AnimationDrawable();
                animationImages.addFrame(img1, 500);
                animationImages.addFrame(img2, 500);
                if (img3 != null) {
                    animationImages.addFrame(img3, 500);
                }
            }
            setBackground(animationImages);
            animationImages.start();
        } else {                // no images or small button, use default animation
            if (animationFlash == null) {
                animationFlash = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
                animationFlash.setDuration(500); // duration - half a second
                animationFlash.setInterpolator(new LinearInterpolator()); // do not alter animation rate
                animationFlash.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                animationFlash.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
            }
            startAnimation(animationFlash);
        }

        // start a timer that will stop the animations in 1 min
        if (timerForTimeout != null) {
            timerForTimeout.cancel();
        }

        // create a new timer
        final Handler handler = new Handler();
        timerForTimeout = new Timer();

        timerForTimeout.schedule(new TimerTask() {
            @Override
            public void run() {
                //Post the method that needs to be ran on the UI thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG,"running timer to stop anim after 1 min");
                        stopAnimations();           // stop all animations
                        setText(messageText);       // set the text back as it was set empty during timer
                        setBackground();           // back to default background
                    }
                });
            }
        }, TimeUnit.MINUTES.toMillis(1));

        setEnabled(false);  // disable button to prevent touching it again until animations are stopped

    }

    /**
     * Re-enables the button, cancels the timeout and stops both animations, but leaves the error
     * timer running. Called directly, it leaves the text empty and the animation as the
     * background; only the timeout path restores both.
     */
    public void stopAnimations() {

        Log.d(TAG,"stopping animation");
        setEnabled(true);       // enable button again
        if (timerForTimeout != null) {
            timerForTimeout.cancel();
        }
        messageSent = 0;        // set to 0 so button can be switched off again
        clearAnimation();       // clear default animation if used
        if (animationImages != null) {
            animationImages.stop();
        }
    }

    /**
     * Each name is looked up as a drawable resource in the service's package. A null or unknown
     * name leaves that image slot as it was, and an unknown name is logged.
     */
    public void addAnimationImages (String imgName1, String imgName2, String imgName3) {

        Log.d(TAG,"add animation images");

        Resources res = this.getResources();
        int resID;

        if (imgName1 != null) {
            resID = res.getIdentifier(imgName1, "drawable", ServiceSMAP.getService().getPackageName());
            if (resID != 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    img1 = ServiceSMAP.getService().getDrawable(resID);
                } else {
                    img1 = ContextCompat.getDrawable(ServiceSMAP.getService(), resID);
                }
            } else {
                Log.e(TAG, "image not found on device! " + imgName1);
            }
        }

        if (imgName2 != null) {
            resID = res.getIdentifier(imgName2, "drawable", ServiceSMAP.getService().getPackageName());
            if (resID != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    img2 = ServiceSMAP.getService().getDrawable(resID);
                } else {
                    img2 = ContextCompat.getDrawable(ServiceSMAP.getService(), resID);
                }
            } else {
                Log.e(TAG, "image not found on device! " + imgName2);
            }
        }

        if (imgName3 != null) {
            resID = res.getIdentifier(imgName3, "drawable", ServiceSMAP.getService().getPackageName());
            if (resID != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    img3 = ServiceSMAP.getService().getDrawable(resID);
                } else {
                    img3 = ContextCompat.getDrawable(ServiceSMAP.getService(), resID);
                }
            } else {
                Log.e(TAG, "image not found on device! " + imgName3);
            }
        }
    }

    /**
     * Any argument that is not a MessageButton throws ClassCastException. Row and column mode is
     * decided by lhs alone. For example, row 2 column 1 against row 1 column 5 compares the rows
     * and returns a positive value, so the row 1 button sorts first.
     */
    @Override
    public int compare(Object lhs, Object rhs) {

        if (((MessageButton) lhs).isUsingRowAndColumn()) {
            if (((MessageButton) lhs).getRow() != ((MessageButton) rhs).getRow()) {
                return Integer.compare(((MessageButton) lhs).getRow(), ((MessageButton) rhs).getRow());
            } else {
                return Integer.compare(((MessageButton) lhs).getColumn(), ((MessageButton) rhs).getColumn());
            }
        }

        return Integer.compare( ((MessageButton) lhs).position, ((MessageButton) rhs).position);
    }

    @Override
    public int compareTo(MessageButton o) {
        if (this.isUsingRowAndColumn()) {
            if (this.getRow() != o.getRow()) {
                return Integer.compare(this.getRow(), o.getRow());
            } else {
                return Integer.compare(this.getColumn(), o.getColumn());
            }
        }
        return Integer.compare(this.position, o.position);
    }

    /**
     * Sets the read flag on the User object passed in, so a User shared between buttons carries
     * the last flag set. Duplicate targets are kept, and each is sent to.
     */
    public void addTarget(Row sReceiver,boolean readRequired) {
        Log.d(TAG,"add target to button");
        if (targets == null) {
            targets = new ArrayList<>();
        }
        if (sReceiver instanceof User) {
            ((User) sReceiver).setReadRequired(readRequired);
        }
        targets.add(sReceiver);
    }

    public int getPageID() {
        return pageID;
    }

    public int getLinkedToPage() {
        return linkedToPage;
    }

    public int getButtonSize() {
        return buttonSize;
    }

    public boolean isValidTargetAvilable() {
        if (targets != null && targets.size() >0)
            return true;
        return false;
    }

    public int getFontColor() {
        return fontColor;
    }

    /**
     * Returns true once no IDs remain, which includes the case where the ID was absent and the set
     * was already empty.
     */
    public boolean removeIdFromSet(long l) {
        messageIdSet.remove(l);

        return messageIdSet.size() == 0;
    }

    public void addButtonIcon(String imgName) {
        if (imgName != null) {
            Resources res = this.getResources();
            int resID = res.getIdentifier(imgName, "drawable", ServiceSMAP.getService().getPackageName());
            if (resID != 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iconImg = ServiceSMAP.getService().getDrawable(resID);
                } else {
                    iconImg = ContextCompat.getDrawable(ServiceSMAP.getService(), resID);
                }
            } else {
                Log.e(TAG, "image not found on device! " + imgName);
            }
        }
    }

    public boolean isConfirmationRequired() {
        return confirmationRequired;
    }

    /**
     * Stores "" in place of null, so callers never get null.
     */
    public String getOfflineMessage() {
        if (offlineMessage == null) {
            offlineMessage = "";
        }
        return  offlineMessage;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Row and column ordering applies only when both are positive; a zero or negative value in
     * either falls back to position.
     */
    public boolean isUsingRowAndColumn() {
        return this.row > 0 && this.column > 0;
    }

    public boolean isSpace() {
        return isSpace;
    }
}
