/*
 * Shows the login form, stores the entered credentials in the DbUtil config and asks MainActivity
 * to connect, then waits for the TCPConnectionManager callbacks to report the result. attemptLogin
 * checks the fields and starts UserLoginTask. Its background thread polls the volatile
 * isWaitingForServer flag every 500 ms until loggedInSuccessfully or loginFailed clears it.
 * onPostExecute then either finishes the activity or turns errorCode into a field error, a dialog,
 * or a switch to the two-factor or password-reset screens. A local broadcast receiver, registered
 * in onStart and removed in onStop, supplies the flowId and contact methods those screens need.
 * onCreate also uses saved preferences and config to choose between reconnecting and loading
 * offline data.
 */
package com.solletia.mmessanger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solletia.model.ContactMethod;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;
import com.solletia.util.Util;

import java.util.ArrayList;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends AppCompatActivity implements TCPConnectionManager.TCPConnectionManagerCallback {


	private static final String TAG = "LoginActivity";


	/**
	 * Assigned to the current instance in onCreate and returned by getLoginActivity, so other code
	 * can reach the activity statically; nothing in this class resets it to null.
	 */
	private static LoginActivity loginActivity = null;
	private FirebaseAnalytics mFirebaseAnalytics;


	/**
	 * Empty until a FLOW_ID or PASSWORD_RESET_REQUIRED broadcast sets it. It is forwarded as the
	 * "flowId" extra to the reset-password, device-selection and verification screens.
	 */
	private String flowId = "";
	/**
	 * Replaced as a whole by the FLOW_ID broadcast. For error 12, its size picks between the
	 * code-sent dialog (exactly one entry) and the device-selection dialog (more than one).
	 */
	private ArrayList<ContactMethod> contactMethods = new ArrayList<>();

	/**
	 * A callback to manage the TCP communication with the server.
	 */
	private LoginActivity callbackRegister;

	/**
	 * Handles three local broadcast actions, each distinguished by its action string; intents with
	 * any other action or a null action are ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			Log.d( TAG, "received broadcast" );
			if ( intent.getAction() != null && intent.getAction().equals( "com.solletia.FLOW_ID" ) ) {
				String id = intent.getStringExtra( "flowId" );
				Log.d( TAG, "extracted flow id " + id );

				// The broadcast's list replaces the current one, so contact methods from an
				// earlier attempt are not kept.
				contactMethods = intent.getExtras().getParcelableArrayList( "contactMethods" );
				Log.d( TAG, "contact methods contains: " + contactMethods.toString() );
				flowId = id;
			}
			else if ( intent.getAction() != null && intent.getAction().equals( "com.solletia.PASSWORD_RESET_REQUIRED" ) ) {
				String id = intent.getStringExtra( "flowId" );
				Log.d( TAG, "extracted flow id " + id );
				flowId = id;
				// Records the expired-password stage under TwoFactorState, alongside the flowId
				// that showPasswordResetScreen later forwards.
				DbUtil.getDbUtil().setConfig( "TwoFactorState", "login_expiredPassword" );
			}
			else if ( intent.getAction() != null && intent.getAction().equals( "com.multione.VERSION_REQUEST_RESPONSE" ) ) {
				Log.d( TAG, "version request received." );
				// The forgotten-password link is only made visible here, after a version response,
				// and sendVersionRequest triggers that response from onResume and the button1
				// click.
				enableForgottenPassword();
			}
		}
	};

	/**
	 * Keep track of the login task to ensure we can cancel it if requested.
	 */
	private UserLoginTask mAuthTask = null;

	// Values for email and password at the time of the login attempt.
	private String mEmail;
	private String mPassword;

	// UI references.
	private EditText mUserNameView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	private ProgressBar bar;

	/**
	 * Volatile because the server callbacks write it on another thread while
	 * UserLoginTask.doInBackground polls it.
	 */
	private volatile boolean isWaitingForServer;
	/**
	 * Holds -1 while no failure has been reported; loginFailed sets it and onPostExecute switches
	 * on it.
	 */
	private volatile int errorCode;

	/**
	 * Replaced by a fresh thread on every sendVersionRequest call; earlier threads are not joined
	 * or stopped.
	 */
	private Thread sendVersionRequest = null;


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
        if ( AppContext.SECURE_FLAG_ENABLED ) {
            getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
        }

		// Gracefully handle corrupted instance states.
		if ( MainActivity.getInstance() == null ) {
			// Restarts the app when MainActivity has no instance, because the rest of onCreate and
			// the login flow call through MainActivity.getInstance().
			AppContext.getInstance().restartApp();
		}

		if ( android.os.Build.VERSION.SDK_INT > 21 ) {
			// Above API 21, screens of normal size or smaller are locked to portrait.
			if ( ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) <= Configuration.SCREENLAYOUT_SIZE_NORMAL )
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}

		setContentView( R.layout.activity_login );
		// button1 sends another version request, which can reveal the forgotten-password link if
		// the first response never came.
		Button resend = ( Button ) findViewById( R.id.button1 );
		resend.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				sendVersionRequest();

			}
		} );
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ) {
			// On the same API levels, this replaces the lock from above with sensor portrait for
			// every screen size.
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
		}
		SettingsFragment.loadSettings();
        // Kept so the anonymous thread inside UserLoginTask can register this activity as the
        // MainActivity callback.
        this.callbackRegister = this;
		loginActivity = this;
		// Set up the login form.
		mUserNameView = ( EditText ) findViewById( R.id.email );

		mPasswordView = ( EditText ) findViewById( R.id.password );
		mPasswordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction( TextView textView, int id, KeyEvent keyEvent ) {
				// IME_NULL covers the Enter key from a hardware keyboard, so both it and the soft
				// keyboard's Done button submit the form.
				if ( id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL ) {
					attemptLogin();
					return true;
				}
				return false;
			}
		} );

		mLoginFormView = findViewById( R.id.login_form );
		mLoginStatusView = findViewById( R.id.login_status );
		mLoginStatusMessageView = ( TextView ) findViewById( R.id.login_status_message );

		findViewById( R.id.sign_in_button ).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						// The TwoFactorState stage is written before any check. Demo mode skips
						// the network and server-settings checks entirely.
						DbUtil.getDbUtil().setConfigForTwoFactorAuthentication(
								"login_sendCredentials" );
						if ( SettingsFragment.demoMode ) {
							attemptLogin();
						} else if ( ServiceSMAP.isNetworkAvailable() ) {
							SharedPreferences sharedPref = AppContext.getInstance()
									.getAppTypeSharedPreferences();
							String serverIp = sharedPref.getString( "serverIp", "" );
							String serverPort = sharedPref.getString( "serverPort", "" );
							// Both serverIp and serverPort must be non-empty; otherwise a centered
							// toast is shown and no login is attempted.
							if ( !serverIp.isEmpty() && !serverPort.isEmpty() ) {
								Log.d( TAG, "We have port and ip " + serverIp + " " + serverPort );

								if ( MainActivity.getInstance() != null )
									MainActivity.getInstance().setManualConnection( true );

								// Stores the raw field values and a login timestamp before
								// validation; attemptLogin writes the credentials again once the
								// fields pass its checks.
								DbUtil.getDbUtil().setConfig( "userNameA", mUserNameView.getText().toString() );
								DbUtil.getDbUtil().setConfig( "passwordA", mPasswordView.getText().toString() );
								DbUtil.getDbUtil().setConfig( "lastLogIn", System.currentTimeMillis() );
								attemptLogin();
							} else {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										getResources().getText( R.string.setting_are_empty ),
										Toast.LENGTH_LONG
								);
								toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
								toast.show();
							}
						} else {
							Toast.makeText( AppContext.getAppContext(),
									getResources().getText( R.string.no_internet ), Toast.LENGTH_LONG )
									.show();
						}
					}
				} );

		TextView forgottenPasswordButton = ( TextView ) findViewById( R.id.forgot_password );
		forgottenPasswordButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				forgottenPasswordClicked();
			}
		} );

		// Startup branch. "userName"/"password" come from the app preferences, while
		// "userNameA"/"passwordA" are the credentials last stored in config.
		SharedPreferences sharedPref = AppContext.getInstance().getAppTypeSharedPreferences();
		String userNamePref = sharedPref.getString( "userName", "" );
		String passwordPref = sharedPref.getString( "password", "" );

		String userNameConfig = DbUtil.getDbUtil().getStringConfig( "userNameA" );
		String passwordConfig = DbUtil.getDbUtil().getStringConfig( "passwordA" );

		//client can supply logo file name in config settings as "customerLogo".
		ImageView logo = ( ImageView ) findViewById( R.id.customer_logo );
		// The logo is resolved by name through Util.getDrawableByName; a null or empty name clears
		// the image.
		String logoName = DbUtil.getDbUtil().getStringConfig( "customerLogo" );
		if ( logoName != null && !logoName.equals( "" ) ) {
			logo.setImageDrawable( Util.getDrawableByName( this, logoName ) );
		} else {
			logo.setImageDrawable( null );
		}

		if ( !( userNamePref.isEmpty() ) && !( passwordPref.isEmpty() ) ) {
			Log.i( TAG, "not checking 24 as userName and password are filled in the settings" );
			if ( userNameConfig.isEmpty() && passwordConfig.isEmpty() )
				Log.d( TAG, "AAAB they are empty but why" );

			// The comparison ignores case for both values, so preferences "Alice" and config
			// "alice" count as the same user and the temp tables are kept.
			if ( !userNamePref.equalsIgnoreCase( userNameConfig ) || !passwordPref
					.equalsIgnoreCase( passwordConfig ) ) {
				Log.i( TAG,
						"userName and password are filled in the settings BUT not the same as logged in user.  Clearing data" );
				// If we have username and password AND they are different to the stored ones
				// then clear out the data as we are logging in with a different user!
				DbUtil.getDbUtil().clearTempTables();
			}
			Toast.makeText( getApplicationContext(), R.string.userNamePasswordSaved, Toast.LENGTH_LONG )
					.show();

			// With no user in config, the preference credentials are copied in and a server
			// connection starts. Otherwise, a localID other than -1 loads offline data instead of
			// connecting.
			if ( DbUtil.getDbUtil().getStringConfig( "userNameA" ).isEmpty() ) {
				Log.d( TAG, "AAAB they are empty but why - Filling them in" );
				DbUtil.getDbUtil().setConfig( "userNameA", userNamePref );
				DbUtil.getDbUtil().setConfig( "passwordA", passwordPref );
				MainActivity.getInstance().connectToServer();
			} else {
				if ( DbUtil.getDbUtil().getIntConfig( "localID" ) != -1 ) {
					/* We have previously been logged in and just need to load from the db. */
					MainActivity.getInstance().loadOfflineMode();
				} else {
					// No local id yet, so log in to the server.
					MainActivity.getInstance().connectToServer();
				}
			}
		} else {
			// Without saved preferences, offline mode is loaded only when config holds both a user
			// name and a password.
			String userNameNew = DbUtil.getDbUtil().getStringConfig( "userNameA" );
			String passwordNew = DbUtil.getDbUtil().getStringConfig( "passwordA" );
			if ( !( userNameNew.isEmpty() ) && !( passwordNew.isEmpty() ) ) {
				if ( MainActivity.getInstance() != null )
					MainActivity.getInstance().loadOfflineMode();
			} else {
				Log.i( TAG, "password or user name are empty! " );
			}
		}

		showTandC();
		// bar is looked up last and is only used when updateClicked passes it to MainActivity.
		bar = ( ProgressBar ) findViewById( R.id.progressBar );
	}

	private void forgottenPasswordClicked() {
		// finish removes the login screen from the back stack, so returning from the username
		// screen does not land here.
		Intent intent = new Intent( this, EnterUsernameActivity.class );
		startActivity( intent );
		finish();
	}

	private void showTandC() {

	}


	/**
	 * Has the DialogInterface click-listener parameters plus the preferences. commit writes
	 * synchronously on the calling thread.
	 */
	private static void saveTermsAndConditions( SharedPreferences sharedPref,
												DialogInterface dialog, int which ) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean( "termsAndConditions", true );
		editor.commit();
	}

	private void sendVersionRequest() {
		// Runs AppContext.sendVersionRequest on a new thread rather than on the UI thread that
		// calls this method.
		sendVersionRequest = new Thread( () -> AppContext.getInstance().sendVersionRequest() );
		sendVersionRequest.start();
	}

	public static LoginActivity getLoginActivity() {
		return loginActivity;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d( TAG, "onResume" );
		// Every resume requests the version again and refills both fields from preferences, but
		// only when both saved values are non-empty.
		sendVersionRequest();
		SharedPreferences sharedPref = AppContext.getInstance().getAppTypeSharedPreferences();
		String userNamePref = sharedPref.getString( "userName", "" );
		String passwordPref = sharedPref.getString( "password", "" );
		if ( !( userNamePref.isEmpty() ) && !( passwordPref.isEmpty() ) ) {


			mUserNameView.setText( userNamePref );
			mPasswordView.setText( passwordPref );
		}
	}

	public void enableForgottenPassword() {
		Log.d( TAG, "enableForgottenPassword" );
		TextView forgottenPasswordButton = ( TextView ) findViewById( R.id.forgot_password );
		forgottenPasswordButton.setVisibility( View.VISIBLE );
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction( "com.solletia.FLOW_ID" );
		intentFilter.addAction( "com.multione.VERSION_REQUEST_RESPONSE" );
		intentFilter.addAction( "com.solletia.PASSWORD_RESET_REQUIRED" );
		// Registered in onStart and unregistered in onStop, so broadcasts are only handled while
		// the activity is started.
		LocalBroadcastManager.getInstance( this ).registerReceiver( broadcastReceiver, intentFilter );

		// The counter caps the battery prompt. Starting from 0, prompts happen at 0, 1 and 2,
		// storing 1, 2 and 3, after which the check fails.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DbUtil.getDbUtil().getIntConfig( "numberOfRequestsForBattery" ) < 3 ) {
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground( Void... voids ) {

					if ( isIgnoringBatteryOptimization() ) {
						Log.i( TAG, "We are ignoring battery optimizations" );
						return true;
					} else {

						int numberOfRequestsForBattery = DbUtil.getDbUtil().getIntConfig( "numberOfRequestsForBattery" );
						// Negative stored values are clamped to 0 before incrementing; for
						// example, -1 becomes 0 and then stores 1.
						numberOfRequestsForBattery = numberOfRequestsForBattery < 0 ? 0 : numberOfRequestsForBattery;
						numberOfRequestsForBattery++;
						DbUtil.getDbUtil().setConfig( "numberOfRequestsForBattery", numberOfRequestsForBattery );
						Log.i( TAG, "We are not ignoring battery optimizations - about to show alert" );
						return false;
					}


				}

				@Override
				protected void onPostExecute( Boolean isIgnoringIt ) {
					// onPostExecute runs on the UI thread, so the dialog is shown there only when
					// the background check found optimizations active.
					if ( !isIgnoringIt )
						showAlertForOptimizations( R.string.optimizationsAlertTitle, R.string.optimizationsAlertMessage );
				}


			}.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( broadcastReceiver );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.login, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int id = item.getItemId();

		if ( id == R.id.action_settings ) {
			Intent intent = new Intent( this, SettingsActivity.class );
			startActivity( intent );
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// The update item is removed from the menu and settings is forced to show as a toolbar
		// action.
		MenuItem updateButton = menu.findItem( R.id.action_update );
		MenuItem settingsButton = menu.findItem( R.id.action_settings );
		menu.removeItem( R.id.action_update );
		settingsButton.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back moves the whole task to the background instead of finishing, so the login screen is
		// still there when the app returns.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			moveTaskToBack( true ); // Simply sends the app to background
			MainActivity.getInstance();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		Log.d( TAG, "LoginActivity :: attemptLogin" );
		// Only one attempt runs at a time; onPostExecute and onCancelled clear mAuthTask to allow
		// another.
		if ( mAuthTask != null ) {
			return;
		}

		// Reset errors.
		mUserNameView.setError( null );
		mPasswordView.setError( null );

		// Store values at the time of the login attempt.
		mEmail = mUserNameView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// In demo mode, both fields must match fixed values; the user name is checked first, and a
		// password error is set only if the user name matched.
		if ( SettingsFragment.demoMode ) {
			if ( !mEmail.equals( "androiduser" ) ) {
				mUserNameView.setError( getString( R.string.error_incorrect_user_name ) );
				focusView = mUserNameView;
				cancel = true;
			} else {
				if ( !mPassword.equals( "underwoodstreet" ) ) {
					mPasswordView.setError( getString( R.string.error_incorrect_password ) );
					focusView = mPasswordView;
					cancel = true;
				}
			}
		}

		// Check that a password was entered.
		if ( TextUtils.isEmpty( mPassword ) ) {
			mPasswordView.setError( getString( R.string.error_field_required ) );
			focusView = mPasswordView;
			cancel = true;
		}

		// Check that a userName was entered.
		if ( TextUtils.isEmpty( mEmail ) ) {
			// Checked after the password, so when both fields are empty focusView ends on the user
			// name field, the first one in the form.
			mUserNameView.setError( getString( R.string.error_field_required ) );
			focusView = mUserNameView;
			cancel = true;
		}

		if ( cancel ) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			MainActivity.isTryingToConnect = true;
			Log.i( TAG, "LoginActivity - - - " );
			// Resets the login state before the task starts, so earlier state is not carried into
			// this attempt.
			ServiceSMAP.setLoginState( ServiceSMAP.LoginState.NOT_CONNECTED );
			DbUtil.getDbUtil().setConfig( "userNameA", mEmail );
			DbUtil.getDbUtil().setConfig( "passwordA", mPassword );
			mLoginStatusMessageView.setText( R.string.creating_secure_session );
			mAuthTask = new UserLoginTask();
			// The thread-pool executor lets the task run in parallel rather than waiting behind
			// other AsyncTasks on the serial executor.
			mAuthTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, ( Void ) null );
			showProgress( true );
		}
	}

	private void showPasswordResetDialog() {
		String passwordResetNeeded = getString( R.string.password_reset_needed );
		// Not cancelable, so the only way out is OK, which opens the reset screen and finishes
		// this activity.
		AlertDialog alertDialog = new AlertDialog.Builder( this )
				.setCancelable( false )
				.setTitle( getString( R.string.confirm ) )
				.setMessage( passwordResetNeeded )
				.setPositiveButton( getString( R.string.OK ),
						( dialog, whichButton ) -> showPasswordResetScreen() ).create();
		alertDialog.show();
	}

	private void showPasswordResetScreen() {
		Intent intent = new Intent( this, ResetPasswordActivity.class );
		intent.putExtra( "flowId", flowId );
		startActivity( intent );
		finish();
	}

	public void showSelectDeviceDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder( this )
				.setCancelable( false )
				.setTitle( getString( R.string.confirm ) )
				.setMessage( getString( R.string.select_two_factor ) )
				.setPositiveButton( getString( R.string.OK ),
						( dialog, whichButton ) -> selectDeviceOnClick() ).create();
		alertDialog.show();
	}

	public void showCodeSentDialog( String destName ) {
		AlertDialog alertDialog = new AlertDialog.Builder( this )
				.setCancelable( false )
				.setTitle( getString( R.string.confirm ) )
				.setMessage( String.format( getString( R.string.verification_code_sent ), destName ) )
				.setPositiveButton( getString( R.string.OK ),
						( dialog, whichButton ) -> openCodeVerificationScreen() ).create();
		alertDialog.show();
	}

	private void selectDeviceOnClick() {
		// The stage is recorded before switching, and the whole contactMethods list goes in a
		// bundle so the next screen can offer each method.
		DbUtil.getDbUtil().setConfig( "TwoFactorState", "login_selectDevice" );
		Intent in = new Intent( getApplicationContext(), VerificationDevicesActivity.class );
		in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		in.putExtra( "flowId", flowId );
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList( "contactMethods", contactMethods );
		in.putExtras( bundle );
		startActivity( in );
		finish();
	}

	private void openCodeVerificationScreen() {
		DbUtil.getDbUtil().setConfig( "TwoFactorState", "login_enterVerification" );
		Intent in = new Intent( getApplicationContext(), VerificationActivity.class );
		in.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Reads element 0; onPostExecute only reaches this path through showCodeSentDialog when
		// the list holds exactly one method.
		in.putExtra( "contactMethodName", contactMethods.get( 0 ).getName() );
		in.putExtra( "contactMethodId", contactMethods.get( 0 ).getId() );
		in.putExtra( "flowId", flowId );
		startActivity( in );
		finish();
	}

	public void showLockedMessage() {
		showErrorMessage( R.string.account_locked, R.string.account_has_been_locked );
	}

	public void showTooManyAttemptsMessage() {
		showErrorMessage( R.string.confirm, R.string.account_suspended );
	}

	public void showNoDevicesMessage() {
		showErrorMessage( R.string.confirm, R.string.no_devices );
	}

	/**
	 * A null positive listener means OK simply dismisses the dialog, leaving the form in place for
	 * another attempt.
	 */
	public void showErrorMessage( int title, int message ) {
		AlertDialog alertDialog = new AlertDialog.Builder( this )
				.setCancelable( false )
				.setTitle( getString( title ) )
				.setMessage( getString( message ) )
				.setPositiveButton( getString( R.string.OK ), null ).create();
		alertDialog.show();
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress( final boolean show ) {
		// Both views are made visible before animating so the one fading out can still be seen.
		// The end listeners then hide it with GONE. For example, show=true fades the status view
		// to alpha 1 and the form to 0, then the form becomes GONE.
		if ( show ) {
			hideKeyboard();
		}
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
			int shortAnimTime = getResources().getInteger( android.R.integer.config_shortAnimTime );

			mLoginStatusView.setVisibility( View.VISIBLE );
			mLoginStatusView.animate().setDuration( shortAnimTime )
					.alpha( show ? 1 : 0 )
					.setListener( new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd( Animator animation ) {
							mLoginStatusView.setVisibility( show
									? View.VISIBLE : View.GONE );
						}
					} );

			mLoginFormView.setVisibility( View.VISIBLE );
			mLoginFormView.animate().setDuration( shortAnimTime )
					.alpha( show ? 0 : 1 )
					.setListener( new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd( Animator animation ) {
							mLoginFormView.setVisibility( show
									? View.GONE : View.VISIBLE );
						}
					} );
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mLoginStatusView.setVisibility( show ? View.VISIBLE : View.GONE );
			mLoginFormView.setVisibility( show ? View.GONE : View.VISIBLE );

		}
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground( Void... params ) {
			// Both values are reset before the worker thread starts, so a callback that arrives
			// quickly is not overwritten afterwards.
			isWaitingForServer = true;
			errorCode = -1;

			// A separate thread makes the connect calls, so doInBackground can keep polling. Any
			// exception there is turned into loginFailed(0), which ends the wait.
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						Log.i( TAG, "Running user login task" );
						if ( !SettingsFragment.demoMode ) {
							Log.i( TAG, "LoginActivity :: about to try and login" );
							MainActivity.getInstance().startServiceIfNotRunning();
							MainActivity.getInstance().setCallBack( callbackRegister );
							MainActivity.getInstance().connectToServer();
						} else {
							MainActivity.getInstance().loggedIn();
						}
					} catch ( Exception e ) {
						Log.e( TAG, e.getMessage() + " catch in login . setting login to failed with unknown error. " );
						loginFailed( 0 );
					}
				}
			};
			t.start();

			try {
				// Poll until the server callback reports success or failure.
				while ( isWaitingForServer ) {
					Thread.sleep( 500 );
					if ( SettingsFragment.demoMode ) {
						Thread.sleep( 4000 );
						isWaitingForServer = false;
						return true;
					}
				}
			} catch ( InterruptedException e ) {
				Log.e( TAG, "catch in login 456" );
				return false;
			}
			// Success means no failure code was reported; loggedInSuccessfully clears the flag and
			// leaves errorCode at -1.
			return ( errorCode == -1 );
		}

		@Override
		protected void onPostExecute( final Boolean success ) {
			// Cleared first so attemptLogin accepts a new attempt whatever branch follows.
			mAuthTask = null;
			showProgress( false );

			if ( success ) {
				MainActivity.getInstance().setManualConnection( false );
				finish();
			} else {
				// Codes 12 and 25 continue into the verification or password-reset flow, so the
				// state is not set to LOGGED_OUT, the temp tables are kept, and the service is
				// left running.
				if ( errorCode != 12 && errorCode != 25 ) {
					ServiceSMAP.setLoginState( ServiceSMAP.LoginState.LOGGED_OUT );
					Log.i( TAG, "Error in log in.  Clearing username and password." );
					DbUtil.getDbUtil().clearTempTables();
				}
				// Codes without a case here show no message, although the state reset and service
				// shutdown above and below still apply.
				switch ( errorCode ) {
					case 0:
						mUserNameView.setError( getString( R.string.error_unknown ) );
						mUserNameView.requestFocus();
						break;
					case 1:
						mUserNameView.setError( getString( R.string.error_invalid_device ) );
						mUserNameView.requestFocus();
						break;
					case 2:
						mPasswordView.setError( getString( R.string.error_incorrect_password ) );
						mPasswordView.requestFocus();
						break;
					case 3:
						mUserNameView.setError( getString( R.string.error_incorrect_user_name ) );
						mUserNameView.requestFocus();
						break;
					case 4:
						mUserNameView.setError( getString( R.string.error_invalid_license ) );
						mUserNameView.requestFocus();
						break;
					case 7:
						showLockedMessage();
						break;
					case 12:
						Log.d( TAG, "verification required, contact methods size is " + contactMethods.size() );
						// With an empty list, this only logs and no dialog appears.
						if ( contactMethods.size() == 1 ) {
							showCodeSentDialog( contactMethods.get( 0 ).getName() );
						} else if ( contactMethods.size() > 1 ) {
							showSelectDeviceDialog();
						} else {
							Log.d( TAG, "this shouldn't happen" );
						}
						break;
					case 15:
						showTooManyAttemptsMessage();
						break;
					case 24:
						showNoDevicesMessage();
						break;
					case 25:
						Log.d( TAG, "password reset required" );
						showPasswordResetDialog();
						break;
				}
				if ( ServiceSMAP.getService() != null && errorCode != 12 && errorCode != 25 ) {
					ServiceSMAP.getService().shutDown( true );
				}
			}
		}

		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress( false );
		}
	}


	/**
	 * Attempts to hide the keyboard. Used when the login progress is shown.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
		// The keyboard can only be hidden through a focused view's window token; with nothing
		// focused, nothing happens.
		if ( getCurrentFocus() != null )
			imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
	}

	@Override
	public void gotSessionCreated() {
		// The callback may arrive off the main thread, so the text change is posted with
		// runOnUiThread.
		runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mLoginStatusMessageView.setText( R.string.login_progress_signing_in );
			}
		} );
	}

	@Override
	public void loggedInSuccessfully() {
		// Leaves errorCode at -1, so the polling loop ends and doInBackground reports success.
		isWaitingForServer = false;
	}

	@Override
	public void loginFailed( int errorCode ) {
		// errorCode is written before the flag is cleared. Because both fields are volatile, the
		// poller that sees false is guaranteed to read the new code.
		this.errorCode = errorCode;
		isWaitingForServer = false;
	}


	@Override
	public void serverBusy() {
		Log.i( TAG, "serverBusy" );
		// Only the status text changes; the wait continues until a success or failure callback
		// arrives.
		this.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				mLoginStatusMessageView.setText( R.string.server_busy );
			}
		} );
	}

	public void updateClicked( MenuItem item ) {
		Log.d( TAG, "update clicked" );
		// Passes the progress bar so MainActivity can show update progress on this screen.
		MainActivity.getInstance().updateClicked( bar );
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private boolean isIgnoringBatteryOptimization() {
		// Below API 23 there is no battery-optimization setting, so true is returned and no prompt
		// is shown.
		if ( Build.VERSION.SDK_INT >= 23 ) {
			PowerManager powerManager = ( PowerManager ) this.getSystemService( android.content.Context.POWER_SERVICE );
			return powerManager.isIgnoringBatteryOptimizations( this.getPackageName() );
		} else
			return true;
	}

	private void showAlertForOptimizations( final int title, final int desc ) {
		// Uses the platform AlertDialog rather than the AppCompat one used elsewhere; any
		// exception from building or showing it is printed and ignored.
		try {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder( this );
			builder.setTitle( title );
			builder.setMessage( desc ).setCancelable( false ).setPositiveButton( "OK",
					( ( dialog, which ) -> {
						dialog.cancel();
						Intent intent = new Intent();
						Log.w( TAG, "We are not ignoring battery optimizations" );
						intent.setAction( android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS );
						// The package URI points the system request screen at this app.
						intent.setData( Uri.parse( "package:" + this.getPackageName() ) );
						this.startActivity( intent );
					} ) );

			android.app.AlertDialog dialog = builder.create();
			dialog.show();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}
}
