/*
 * Shows the signed-in user's (or demo user's) name, department, position and a large status icon,
 * plus a night-mode switch whose state is saved to config. Tapping the icon opens a list of
 * statuses with icons. Each choice maps its list position to a status code, which is drawn
 * directly in demo mode or sent over TCP otherwise. The last entry leads to logout instead. The
 * image view is kept in a static field so the static setStatusImage can be called from elsewhere;
 * it does nothing until onCreateView has stored that view.
 */
package com.solletia.mmessanger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.solletia.model.CurrentUser;
import com.solletia.model.User;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.ArrayAdapterWithIcon;
import com.solletia.util.DbUtil;

public class StatusFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "StatusFrag";
	/**
	 * Static so the static setStatusImage can reach it; it holds the view from the latest
	 * onCreateView and is null before the first one.
	 */
	private static ImageView statusImage;
	private MainActivity mainActivity;
	private View rootView;
	private SwitchCompat nightMode;
	/**
	 * Positions of the entries in the status selection dialog, not the status codes sent or drawn;
	 * for example ON_CALL at position 1 becomes code 4.
	 */
	static final int AVAILABLE = 0;
	static final int ON_CALL = 1;
	static final int BUSY = 2;
	static final int ABSENT = 3;
	static final int LOGOUT = 4;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.status_fragment, container, false);
		statusImage=(ImageView) rootView.findViewById(R.id.statusImageView);
		statusImage.setOnClickListener(this);
		nightMode=rootView.findViewById(R.id.switch1);
		boolean darkTheme=DbUtil.getDbUtil().getBoolConfig("nightMode");
		// The switch is set before its listener is attached, so restoring the stored value does
		// not write it back.
		nightMode.setChecked(darkTheme);
		nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.v("Switch State="			, ""+isChecked);
				// Stored as the text "true" or "false", which getBoolConfig reads back on the next
				// create or resume.
				DbUtil.getDbUtil().setConfig("nightMode", isChecked+"");
			}

		});
		User user;
		// Demo mode takes its user from MainActivity instead of the current session.
		if (SettingsFragment.demoMode){
			user=MainActivity.getInstance().getDemoUser();
		}else {
			user=CurrentUser.getCurrentInstance();
		}
		// The layout cannot be filled without a user, so a missing one stops view creation with an
		// exception.
		if (user==null) {
			Log.e("StatusFrag", "in status frag and we have a null user");
			throw new RuntimeException("in status frag and we have a null user");
		}
		// This works only because the image view was stored in the static field above.
		setStatusImage(user.getCurrentStatus());
		mainActivity = MainActivity.getInstance();

		// The Runnable needs an effectively final copy of the user chosen by the branch above.
		final User finalUser = user;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) rootView.findViewById(R.id.userNameTextView);
				tv.setText(finalUser.getFirstName() + " " + finalUser.getLastName());
				tv = (TextView) rootView.findViewById(R.id.departmentTextView);
				tv.setText(finalUser.getDepartment());
				tv = (TextView) rootView.findViewById(R.id.positionTextView);
				tv.setText(finalUser.getPosition());
			}
		});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		User user;
		if (SettingsFragment.demoMode){
			user=MainActivity.getInstance().getDemoUser();
		}else {
			user=CurrentUser.getCurrentInstance();
		}

		if (user!=null) {
			// When logged in offline, code 6 shows the offline icon whatever status the user
			// holds.
			if (ServiceSMAP.getLoginState()== ServiceSMAP.LoginState.LOGGED_IN_OFFLINE) {
				setStatusImage(6);
			} else {
				setStatusImage(user.getCurrentStatus());
			}
			TextView tv = (TextView) rootView.findViewById(R.id.userNameTextView);
			tv.setText(user.getFirstName() + " " + user.getLastName());
			tv = (TextView) rootView.findViewById(R.id.departmentTextView);
			tv.setText(user.getDepartment());
			tv = (TextView) rootView.findViewById(R.id.positionTextView);
			tv.setText(user.getPosition());
			// Re-reads the stored setting on each resume so the switch matches config.
			nightMode.setChecked(DbUtil.getDbUtil().getBoolConfig("nightMode"));
		}
		
	}

	/**
	 * Maps a status code to a drawable: 0 absent, 1 and 2 online, 3 busy, 4 away, 5 transfer, 6
	 * offline. Other codes keep the current image but still fade in. Any exception thrown while
	 * posting to the UI thread is logged and swallowed.
	 */
	public static void setStatusImage(final int status) {
		Log.i("StatusFrag","Setting big status "+status);
		if(statusImage==null) {
			Log.i("StatusFrag", "StatusFragment - set status image. --- null");
			return;
		}
		try {
			MainActivity.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (status) {
						case 0:
							statusImage.setImageResource(R.drawable.absentbig);
							break;
						case 1:
						case 2:
							statusImage.setImageResource(R.drawable.onlinebig);
							break;
						case 3:
							statusImage.setImageResource(R.drawable.busybig);
							break;
						case 4:
							statusImage.setImageResource(R.drawable.awaybig);
							break;
						case 5:
							statusImage.setImageResource(R.drawable.statustransferbig);
							break;
						case 6:
							statusImage.setImageResource(R.drawable.statusofflinebig);
							break;
					}
					// fade the new status in
					Animation fadeIn = new AlphaAnimation(0, 1);
					fadeIn.setInterpolator(new DecelerateInterpolator());
					fadeIn.setStartOffset(0);
					// Goes from fully transparent to opaque over 5000 ms, slowing down towards the
					// end.
					fadeIn.setDuration(5000);

					AnimationSet animation = new AnimationSet(false);
					animation.addAnimation(fadeIn);
					statusImage.setAnimation(animation);
				}
			});
		}
		catch (Exception e){
			Log.i("StatusFrag","catch statment statusFreg 4949");

			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.statusImageView)
			showStatusSelectionsWithIcons();
	}

	private void showStatusSelectionsWithIcons() {
		// Labels and icons come from two resource arrays and are paired by index, so row i shows
		// label i with icon i.
		final String[] testArray=getResources().getStringArray(R.array.status_array);
		TypedArray ar=getResources().obtainTypedArray(R.array.status_array_icons);
		Integer [] iArray=new Integer[ar.length()];
		for(int i=0;i<ar.length();i++){
			// Gives -1 for an entry that is not a resource reference.
			iArray[i]= ar.getResourceId(i, -1);
		}
		// The TypedArray is released once its ids have been copied out.
		ar.recycle();
		ArrayAdapterWithIcon dataAdapter = new ArrayAdapterWithIcon(getActivity(),testArray, iArray);

		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.choose_status)
				
				.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {

						// A position matching no case keeps -1 and is passed on as the status.
						int selectedStatus = -1;
						switch(position) {
							case AVAILABLE:
								selectedStatus = 2;
								break;
							case ON_CALL:
								selectedStatus = 4;
								break;
							case BUSY:
								selectedStatus = 3;
								break;
							case ABSENT:
								selectedStatus = 0;
								break;
							case LOGOUT  :
								// Logout is refused with a toast in two cases: when the stored
								// login name and password are non-empty and match the saved config
								// values ignoring case, or when kiosk mode is active. Otherwise
								// the user is asked to confirm.
								final SharedPreferences preferences = AppContext.getInstance().getAppTypeSharedPreferences();
								String userNamePref = preferences.getString("userName", "");
								String passwordPref = preferences.getString("password", "");
								String uA=DbUtil.getDbUtil().getStringConfig("userNameA");
								String pA = DbUtil.getDbUtil().getStringConfig("passwordA");
								if (!userNamePref.isEmpty() && !passwordPref.isEmpty()
										&& userNamePref.equalsIgnoreCase(uA)
										&& passwordPref.equalsIgnoreCase(pA)){
									Toast.makeText(getActivity(), R.string.userNamePasswordSaved, Toast.LENGTH_LONG).show();
								}
								else{
									if(SettingsFragment.isKioskMode(getActivity())){
										Toast.makeText(getActivity(), R.string.kioskModeActive, Toast.LENGTH_LONG).show();
									}
									else{
										showLogoutDialog();
									}
								}
								// Returning here means the logout entry never sends or draws a
								// status.
								return;
						}
						// Demo mode only redraws locally. Otherwise the change is sent to the
						// server and the icon is not updated here.
						if (SettingsFragment.demoMode) {
							setStatusImage(selectedStatus);
						} else {
							TCPConnectionManager.getTcpManager().sendMsg_changeStatus(selectedStatus);
						}
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showLogoutDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(R.string.logout_dialog_title);
		// set dialog message
		alertDialog.setMessage(R.string.logout_dialog_message).setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mainActivity.logout(false);
						dialog.cancel();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.i("StatusFrag", "No clicked");
				dialog.cancel();
			}
		});
		// create alert dialog
		AlertDialog alertDialog2 = alertDialog.create();
		// show it
		alertDialog2.show();
	}
}
