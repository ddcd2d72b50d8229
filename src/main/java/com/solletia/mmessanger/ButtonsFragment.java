/*
 * Shows one page of message buttons, fetched from ServiceSMAP by page ID. The buttons are laid out
 * either in rows and columns or split by size into two flow layouts, and the page logo loads on a
 * background thread. A button that links to a page opens a new ButtonsFragment on the back stack
 * and keeps it in secondFragment. Read acks and device acks that match no button here are passed
 * down that chain, and page updates always are. A long press sends the button's message, after an
 * optional confirmation, or first opens a field for extra input. After a read ack, timers restore
 * the button after 30 seconds and later send a TCP status change.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solletia.model.ButtonsPage;
import com.solletia.model.MessageButton;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;

/*
	this fragment consists of a text view for the actual message, and two flowlayouts - one for the big buttons with logo, and the other for the rest.
 */

public class ButtonsFragment extends Fragment implements  View.OnLongClickListener, View.OnClickListener, ServiceSMAP.ServiceSMAPCallback {

	private static final String TAG = "ShopFragSecendryScreen";

	/**
	 * Keys of the argument Bundle; the page ID and title ones are written in newInstance and read
	 * back in onCreateView and onResume.
	 */
	private static final String EXTRA_PAGE_ID = "pageID";
	private static final String EXTRA_PAGE_TITLE = "pageTitle";
	private static final String EXTRA_BUTTON_SET = "buttonsPage";

	private Button backButton;
	private Button titleButton;
	private Button userGuideButton;

	/**
	 * Page fragment most recently opened from this page; ack and update calls that this page
	 * doesn't finish are forwarded to it, so pages form a chain.
	 */
	private ButtonsFragment secondFragment;

	private ButtonsPage buttonsPage;
	/**
	 * Button whose long press opened the extra-input field; sendMessageWithExtraInput attaches the
	 * typed text to it and sends it.
	 */
	private MessageButton openedIssueBtn;
	private FlowLayout bigButtonsLayout;
	private FlowLayout smallButtonsLayout;
	/**
	 * Shown in place of restOfPage while extra input is typed; its visibility decides what the
	 * back button does in onClick.
	 */
	private RelativeLayout extraInputLayout;
	/**
	 * Only one of the next two is visible: outerLinearLayout holds one FlowLayout per grid row,
	 * and nonGridLayout holds the two size-based flow layouts.
	 */
	private LinearLayout nonGridLayout;
	private LinearLayout outerLinearLayout;
	private EditText editText;
	private View rootView;

	private ScrollView restOfPage;
	private String previousPageTitle;
	/**
	 * Set from the arguments in onCreateView and onResume and reset to -1 in onStop; updatePage
	 * rebuilds only while it is above zero, so a stopped page is skipped.
	 */
	private int pageID = -1;
	/**
	 * Pending timer that sends the status change; flashButton cancels it and
	 * startTimerToClearStatus replaces it.
	 */
	private Timer clearStatusTimer;
	private LinearLayout headerButtons;

	public ButtonsFragment() 
	{
		Log.d(TAG, "ButtonsFragment constructor");
	}
	/**
	 * The page ID and the title of the page that opened this one go into the arguments, so they
	 * survive the system recreating the fragment; the title feeds the back button's label.
	 */
	public static ButtonsFragment newInstance(int pageId, String pageTitle)  {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_PAGE_ID, pageId);
		bundle.putString(EXTRA_PAGE_TITLE,pageTitle);
		ButtonsFragment fragment = new ButtonsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.buttons_fragment, container, false);
		Bundle arguments = getArguments();
		this.pageID = arguments.getInt(EXTRA_PAGE_ID);
		this.previousPageTitle = arguments.getString(EXTRA_PAGE_TITLE);

		bigButtonsLayout = (FlowLayout)rootView.findViewById(R.id.bigButtonsLayout);
		smallButtonsLayout = (FlowLayout)rootView.findViewById(R.id.smallButtonsLayout);
		extraInputLayout = (RelativeLayout)rootView.findViewById(R.id.layout_extra_input);
		restOfPage = (ScrollView)rootView.findViewById(R.id.restOfPage);
		nonGridLayout = (LinearLayout)rootView.findViewById(R.id.flowLayoutsOld);
		outerLinearLayout = (LinearLayout)rootView.findViewById(R.id.outerLinearLayout);

		userGuideButton = (Button)rootView.findViewById(R.id.userGuideButton);

		// Needs the layout fields above already looked up, since setButtons and setGridButtons use
		// them.
		createButtonsForPageID(pageID);

		editText = (EditText)rootView.findViewById(R.id.edit_text_extra_input);
		// The keyboard's send action sends the opened button's message and hides the keyboard;
		// other actions return false so their default handling still runs.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessageWithExtraInput((EditText)v);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});


		TextView tvInstruction = (TextView)rootView.findViewById(R.id.tvInstruction);
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Gotham-Light.otf");  // (To create from asset)
		tvInstruction.setTypeface(typeFace,Typeface.NORMAL);
		editText.setTypeface(typeFace,Typeface.NORMAL);


		return rootView;
	}

	/**
	 * Looks the page up in ServiceSMAP and labels the back button. When the page exists, it sets
	 * the background and title, builds the buttons on the calling thread and loads the logo on the
	 * pool executor. updatePage calls this again to rebuild.
	 */
	private void createButtonsForPageID(int pageID) {

		buttonsPage = ServiceSMAP.getService().getPageWithID(pageID);
		Log.d(TAG, "ZAZA getting buttonPage for " + pageID);


		backButton = (Button) rootView.findViewById(R.id.button2);
		backButton.setOnClickListener(this);
		backButton.setText("Back to " + previousPageTitle + " Screen");

		if (buttonsPage != null) {
			((View) rootView).setBackgroundColor(buttonsPage.getBackgroundColor());
			String title = buttonsPage.getTitle();
			titleButton = (Button) rootView.findViewById(R.id.button1);
			titleButton.setText(title);
			setButtons();

			//the following code will run in a background thread. which means that it can't do any stuff which needs to run in UI thread.
			//stuff in onProgressUpdate and onPostExecute will run in the UIthread.
			new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... voids) {
					// setLogo posts every view change back with runOnUiThread, because this runs
					// on a pool thread.
					setLogo();
					return null;
				}

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected void onPostExecute(Boolean aBoolean) {
					Log.d(TAG, "ATEST finished setting logo and buttons in background");
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			Log.d(TAG, "skipping setup as buttonsPage is null");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		pageID = getArguments().getInt(EXTRA_PAGE_ID);
	}


	/**
	 * Shows the user-guide button from a stored config flag and empties both flow layouts. It
	 * stops early when the button list is null, or after an alert when the page is misconfigured;
	 * otherwise it places the buttons in grid or flow form.
	 */
	private void setButtons() {

		boolean userGuideFlag = DbUtil.getDbUtil().getBoolConfig("showUserGuide");
		Log.d(TAG, "Userguide flag is : " + userGuideFlag);
		if (userGuideButton != null) {
			if (userGuideFlag) {
				userGuideButton.setVisibility(View.VISIBLE);
			} else {
				userGuideButton.setVisibility(View.GONE);
			}
		}

		bigButtonsLayout.removeAllViews();
		smallButtonsLayout.removeAllViews();

		if (buttonsPage.getButtons() == null) {
			Log.e(TAG, "No buttons. can happens when no targets are set for at least one button");
			return;
		}
		if (buttonsPage.isWrongConfiguration()) {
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

		// currentButtonSize stays -1 until the first button sets it; once inLowerPriority turns
		// true it never turns back.
		boolean inLowerPriority = false;
		int currentButtonSize = -1;

		if (buttonsPage.isUsingRowsAndColumns()) {
			nonGridLayout.setVisibility(View.GONE);
			outerLinearLayout.setVisibility(View.VISIBLE);
		}
		else {
			outerLinearLayout.setVisibility(View.GONE);
			nonGridLayout.setVisibility(View.VISIBLE);
		}


		ArrayList<MessageButton> higherPriorityButtons = new ArrayList<>();
		ArrayList<MessageButton> lowerPriorityButtons = new ArrayList<>();
		//buttons with the size of the first button go to the big layout, the first different size and all after it to the small one.
		for (MessageButton button : buttonsPage.getButtons()) {
			// Listeners are set on every button, also in grid mode, where the two lists built here
			// are not used.
			button.setOnLongClickListener(this);
			button.setOnClickListener(this);

			// Example: sizes 2, 2, 1, 2 put the first two buttons in the big layout and the last
			// two, including the final size-2 one, in the small layout.
			if (!inLowerPriority) {
				if (currentButtonSize == -1) {
					currentButtonSize = button.getButtonSize();
					higherPriorityButtons.add(button);
				} else {
					//if button has the same size

					if (currentButtonSize == button.getButtonSize()) {
						higherPriorityButtons.add(button);
					}
					//button has a different size
					else {
						inLowerPriority = true;
					}
				}
			}
			if (inLowerPriority){
				lowerPriorityButtons.add(button);
			}
		}

		Util.screenSize();

		if (buttonsPage.isUsingRowsAndColumns()) {
			setGridButtons();
		}
		else {
			Log.d(TAG, "AZAZAAAAA");
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			//bigButtonsLayout
			for (MessageButton button : higherPriorityButtons) {
				// A view can have only one parent, so a button still held by a FlowLayout from an
				// earlier build is detached first.
				if (button.getParent() instanceof FlowLayout) {
					((FlowLayout) button.getParent()).removeView(button);
				}
				bigButtonsLayout.addView(button);
				// Here -1 is passed where the grid path passes the row's column count.
				button.drawButton(-1);
			}


			for (MessageButton button : lowerPriorityButtons) {
				if (button.getParent() instanceof FlowLayout) {
					((FlowLayout) button.getParent()).removeView(button);
				}
				smallButtonsLayout.addView(button);
				button.drawButton(-1);
			}
		}

	}

	/**
	 * Cancels any pending status-clear timer before animating, so a status change scheduled after
	 * an earlier read ack doesn't fire after this new send.
	 */
	private void flashButton(Button button) {

		if (clearStatusTimer!=null) {
			clearStatusTimer.cancel();
			clearStatusTimer = null;
		}
		((MessageButton) button).startImageAnimation();
	}

	/**
	 * Never returns null, so the ack handlers can loop without checks; it is empty when the page
	 * or its button list is missing.
	 */
	private ArrayList<MessageButton> currentPageButtons() {
		if (buttonsPage == null || buttonsPage.getButtons() == null) {
			return new ArrayList<>();
		}
		return buttonsPage.getButtons();
	}

	/**
	 * Only the first button whose ID set holds the message is handled, and the search stops there
	 * whatever removeIdFromSet returns. With no match, the ack goes to the page opened from here
	 * and on down the chain.
	 */
	public void recivedReadAckForMessageID(long messageId) {
		for (MessageButton button : currentPageButtons()) {
			if (button.getMessageIdSet().contains(messageId)) {
				Log.d(TAG, "Match ID for button 1 so going to remove Id from list");
				// The green color and timers start only when removeIdFromSet returns true.
				if (button.removeIdFromSet(messageId)) {
					stopFlashingAndChangeColorForButton(button);
				}
				return;
			}
		}
		//no button on this screen matched the message, so pass it to the next screen
		if (secondFragment != null) {
			Log.d(TAG, "didn't find match in this screen.  passing to next screen");
			secondFragment.recivedReadAckForMessageID(messageId);
		}
	}

	/**
	 * Stops the animation and shows the button green with its message text. After 30 seconds it
	 * restores the background and starts the status-clear timer. The Handler is created inside
	 * runOnUiThread, so it is bound to the UI thread and its posts run there.
	 */
	private void stopFlashingAndChangeColorForButton(MessageButton button) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.stopAnimations();
				button.setBackgroundResource(R.drawable.square_green);
				button.setText(button.messageText);

				final Handler handler = new Handler();
				Timer timer = new Timer();
				TimerTask doAsynchronousTask = new TimerTask() {
					@Override
					public void run() {
						// Cancelling from inside the task makes this a one-shot timer whose thread
						// ends after this run.
						timer.cancel();
						handler.post(new Runnable() {
							public void run() {

								Log.i(TAG, "running timer change color");

								button.setBackground();

								startTimerToClearStatus();
							}
						});
					}
				};
				timer.schedule(doAsynchronousTask, TimeUnit.SECONDS.toMillis(30));

			}
		});
	}

	/**
	 * Replaces any pending clear timer; 30 seconds later it sends status value 2 through the TCP
	 * manager on the Handler's thread, unless a flash cancels it first.
	 */
	private void startTimerToClearStatus() {
		if (clearStatusTimer != null) {
			clearStatusTimer.cancel();
		}
		final Handler handler = new Handler();
		clearStatusTimer = new Timer();
		TimerTask doAsynchronousTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						Log.i(TAG, "running timer to clear status in liveboard");
						TCPConnectionManager.getTcpManager().sendMsg_changeStatus(2);
					}
				});
			}
		};
		clearStatusTimer.schedule(doAsynchronousTask, TimeUnit.SECONDS.toMillis(30));
	}

	/**
	 * The title button does nothing. The back button closes the extra-input field when it is open,
	 * restoring the title and label, and otherwise pops the back stack. Any other view is taken as
	 * a MessageButton: a linking button opens its page on a tap, and the rest only show a
	 * press-and-hold hint.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick new");
		switch (v.getId()) {
			case R.id.button1:
				break;
			case R.id.button2:
				if (extraInputLayout.getVisibility() == View.VISIBLE) {
					String title = buttonsPage.getTitle();
					titleButton.setText(title);
					extraInputLayout.setVisibility(View.GONE);

					editText.setText("");
					backButton.setText("Back to " + previousPageTitle + " Screen");
					restOfPage.setVisibility(View.VISIBLE);
				} else {
					Log.d(TAG, "going back to the front");
					getFragmentManager().popBackStack();
				}
				break;
			default:
				Log.d(TAG, "entered default");
				if (((MessageButton) v).getLinkedToPage() > 0)
					buttonClicked(v);
				else {
					String message = getString(R.string.pressAndHold);
					Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				break;
		}
	}

	/**
	 * Restores the page view as the back button does, then sends through buttonClicked, so the
	 * target, offline and confirmation checks still apply; openedIssueBtn was set by the long
	 * press that showed this field.
	 */
	private void sendMessageWithExtraInput(EditText editText) {
		extraInputLayout.setVisibility(View.GONE);
		restOfPage.setVisibility(View.VISIBLE);
		String title = buttonsPage.getTitle();
		titleButton.setText(title);
		backButton.setText("Back to " + previousPageTitle + " Screen");
		openedIssueBtn.setExtraInput(editText.getText().toString());
		editText.setText("");
		buttonClicked(openedIssueBtn);
	}

	/**
	 * A button with no valid target is rejected unless it links to a page, and nothing proceeds
	 * while logged in offline. Then the linked page opens, or the message is sent, with a yes/no
	 * dialog first when the button requires confirmation.
	 */
	private void buttonClicked(View v) {
		Log.d(TAG, "button  clicked");
		MessageButton messageButton = (MessageButton) v;
		if (!messageButton.isValidTargetAvilable()
				&& messageButton.getLinkedToPage()==0) {
			Toast.makeText(this.getActivity(), getString(R.string.error_no_users), Toast.LENGTH_LONG).show();
			Log.e(TAG, "error no users attached to button");
			return;
		}

		if (ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
			Toast.makeText(this.getActivity(), getString(R.string.try_later), Toast.LENGTH_LONG).show();
			return;
		}

		if (messageButton.getLinkedToPage() > 0) {
			//opens the page this button links to
			startFragmentForPage(messageButton.getLinkedToPage());
		} else {
			Log.d(TAG, "sending message bb");
			if (messageButton.isConfirmationRequired()) {
				Context context = null;
				// getContext is used only from API 23 on; the activity is the fallback on older
				// devices or when it returns null.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					context = getContext();
				if (context == null)
					context = getActivity();
				new AlertDialog.Builder(context)
						.setTitle(R.string.send_title)
						.setMessage(R.string.send_message)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sendAndFlash((MessageButton) v);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {// do nothing
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} else {
				sendAndFlash(messageButton);
			}
		}
	}

	/**
	 * A return of 0 from sendMessage counts as failure and shows the button's text and offline
	 * message through the shops activity; any other value flashes the button.
	 */
	private void sendAndFlash(MessageButton button) {
		//if message send was successful then flash, otherwise show the error
		if (button.sendMessage() != 0)
		{
			flashButton(button);
		} else {
			ShopsActivity.getShopsActivity().showErrorMessage(button.messageText, button.getOfflineMessage());
		}
	}

	/**
	 * Replaces the main container and adds the change to the back stack, so popBackStack in
	 * onClick returns here; this page's title becomes the new page's back label, and only the
	 * newest child is kept.
	 */
	private void startFragmentForPage(int pageID) {

		secondFragment = ButtonsFragment.newInstance(pageID, buttonsPage.getTitle());

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.shops_main_fragment, secondFragment,"fragment_screen_" + pageID);
		transaction.addToBackStack(null);

		transaction.commit();
	}

	/**
	 * Runs off the UI thread and first clears the logo on the UI thread. The logo name is tried as
	 * a drawable resource, then as an image path stored in the database. If neither exists, the
	 * server is asked over TCP to fetch it, and any exception is only logged.
	 */
	private void setLogo() {
		try {
			final ImageView logoImage = (ImageView) rootView.findViewById(R.id.logoImage);
			Log.d(TAG, "in set logo");
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					logoImage.setImageDrawable(null);//clears the logo
					// will replace it with real logo if exists
				}
			});

			final Resources res = this.getResources();
			if (buttonsPage.getLogo() != null) {
				final int resID = res.getIdentifier(buttonsPage.getLogo(), "drawable", getActivity().getPackageName());
				// getIdentifier returns 0 when no drawable of that name exists in the package.
				if (resID != 0) {
					final Drawable d;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						d = getActivity().getDrawable(resID);
					else
						d = ContextCompat.getDrawable(getActivity(), resID);

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							logoImage.setImageDrawable(d);
						}
					});
				} else {
					Log.e(TAG, "ATEST we didn't find logo on the device - checking in database");
					String imagePathInDb = DbUtil.getDbUtil().getImagePath(buttonsPage.getLogo());

					if (imagePathInDb.isEmpty()) {
						Log.e(TAG, "ATEST we didn't find logo in the DB - going to fetch");
						TCPConnectionManager.getTcpManager().sendMsg_fetchImage(buttonsPage.getLogo());
					} else {
						Log.d(TAG, "ATEST found path in database " + imagePathInDb);
						// A one-element array lets the Runnable below read the bytes through a
						// final reference.
						final byte[][] imgBytes = {null};
						imgBytes[0] = Util.getBytesFromFile(imagePathInDb, ServiceSMAP.getService());

						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logoImage.setImageBitmap(BitmapFactory.decodeByteArray(imgBytes[0], 0, imgBytes[0].length));
								Log.d(TAG, "ATEST done setting logo on UI thread ");
							}
						});
					}
				}
			}
		}
		catch (Exception e) {
			Log.e(TAG, "error while setting logo");
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		pageID = -1;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Empties the flow layouts so the buttons they held are detached when the view goes away.
		bigButtonsLayout.removeAllViews();
		smallButtonsLayout.removeAllViews();
	}
	@Override
	public void updatePage() {
		Log.d(TAG, "in update page");
		if (pageID > 0) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createButtonsForPageID(pageID);
				}
			});
		}
			if (secondFragment != null)
				secondFragment.updatePage();

	}

	@Override
	public boolean onLongClick(View v) {

		Log.d(TAG, "onLongClick");

		MessageButton button = (MessageButton) v;
		if (button.isInputRequired()){
			titleButton.setText(((Button) v).getText());
			backButton.setText("Back to " + buttonsPage.getTitle() + " Screen");
			extraInputLayout.setVisibility(View.VISIBLE);
			restOfPage.setVisibility(View.GONE);
			openedIssueBtn = button;

		}
		else {
			buttonClicked(v);
		}

		return true;
	}

	/**
	 * Same first-match lookup as for read acks, but a match only stops the button's error-message
	 * timer; with no match the ack goes to the child page.
	 */
	public void receivedAutoDeviceACKForMessageID(long messageId) {
		Log.d(TAG, "receivedAutoDeviceACKForMessageID " + messageId);
		for (MessageButton button : currentPageButtons()) {
			if (button.getMessageIdSet().contains(messageId)) {
				Log.d(TAG, "Match ID for button 1 so going to stop the error timer");
				button.stopTimerForErrorMessage();
				return;
			}
		}
		if (secondFragment != null) {
			Log.d(TAG, "didn't find match in this screen.  passing to next screen");
			secondFragment.receivedAutoDeviceACKForMessageID(messageId);
		}
	}

	/**
	 * Builds one centered FlowLayout per row in list order, starting a new one whenever the row
	 * number changes, so a row's buttons must be adjacent in the list. A gap before a button's
	 * column is filled with a Space sized from the screen width and the row's column count.
	 */
	private void setGridButtons() {
		ArrayList<MessageButton> buttons = buttonsPage.getButtons();

		if (buttons.size() > 0) {
			outerLinearLayout.removeAllViews();
			FlowLayout currentFlowLayout = new FlowLayout(getActivity());
			currentFlowLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			currentFlowLayout.setPadding(0,12,0,0);
			// Columns count from 1; nextColumnAfterLastButton is where the next button would land
			// with no gap.
			int currentRow = buttons.get(0).getRow();
			int maxColumnsInCurrentRow = buttonsPage.getNumberOfButtonsInRow(currentRow);
			int nextColumnAfterLastButton = 1;
			for (MessageButton button : buttons) {
				if (button.getRow() != currentRow) {
					currentRow = button.getRow();
					maxColumnsInCurrentRow = buttonsPage.getNumberOfButtonsInRow(currentRow);
					outerLinearLayout.addView(currentFlowLayout);
					currentFlowLayout = new FlowLayout(getActivity());
					currentFlowLayout.setGravity(Gravity.CENTER_HORIZONTAL);
					currentFlowLayout.setPadding(0,12,0,0);
					nextColumnAfterLastButton = 1;
				}

				if (button.getColumn() > nextColumnAfterLastButton) {
					// Example: next column 1, button in column 4, four columns in the row and a
					// 1000 px screen width: the unit is 250, the multiplier is 4 - 1 = 3 (the empty
					// columns 1 to 3) and spaceSize is 750, which is then converted from dp.
					int currentUnit = Util.getScreenWidth() / maxColumnsInCurrentRow;
					int spaceMultiplier = button.getColumn() - nextColumnAfterLastButton;
					int spaceSize = spaceMultiplier * currentUnit;
					//width is truncated to an integer
					int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceSize, getResources().getDisplayMetrics());
					Log.d(TAG, "space is "+ width);
					Space space = new Space(getActivity());
					space.setMinimumWidth(width);
					currentFlowLayout.addView(space);
					// Example: after filling the gap before column 4 this becomes 5; a following
					// button in column 5 or lower only increments it to 6.
					nextColumnAfterLastButton = button.getColumn()+1;
				}
				else
					nextColumnAfterLastButton++;


				// Detaches the button from the row or flow layout that held it before adding it to
				// this row.
				if (button.getParent() != null) {
					((FlowLayout) button.getParent()).removeView(button);
				}
				currentFlowLayout.addView(button);
				button.drawButton( maxColumnsInCurrentRow);
				// Space buttons keep their slot in the row but are not drawn, since INVISIBLE
				// views still take layout space.
				if (button.isSpace()) {
					button.setVisibility(View.INVISIBLE);
				}
			}
			//after adding all buttons we should add the last flow layout to the outer one.
			outerLinearLayout.addView(currentFlowLayout);

		} else {
			Log.d(TAG, "oh oh, no buttons to put on grid");
		}

	}

}
