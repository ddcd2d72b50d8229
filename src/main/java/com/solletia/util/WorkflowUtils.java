/*
 * Static helpers for screen navigation and app state: they open the barcode scanner once camera
 * permission is held, swap the asset registration screen between two fragments by target system,
 * report login state and the target-system preference, and show toasts. Both navigation methods
 * reuse an existing fragment by a tag built from a resource id, or create one, and then place it
 * in content_frame.
 */
package com.solletia.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solletia.appearcrew.R;
import com.solletia.mmessanger.AppContext;
import com.solletia.mmessanger.AssetRegistrationSamsFragment;
import com.solletia.mmessanger.AssetRegistrationStoreListFragment;
import com.solletia.mmessanger.BarcodeFragment;
import com.solletia.mmessanger.MainActivity;
import com.solletia.mmessanger.ServiceSMAP;
import com.solletia.model.Message;

public class WorkflowUtils {
    private static final String TAG = "WorkflowUtils";

    public static void openScanner(FragmentManager fragmentManager,
								   Message m,
								   boolean isLookup) {
		Log.d(TAG, "openScanner");

		// When permission is missing, the check requests it and returns false, so nothing opens;
		// the caller must call again after it is granted.
		if(checkCameraPermission()) {
			// The tag is the string form of the id passed to replace below, so a fragment already
			// in the manager is reused.
			BarcodeFragment barcodeFragment = (BarcodeFragment) fragmentManager.findFragmentByTag(String.valueOf(R.id.barcodeFragment));
			if (barcodeFragment == null) barcodeFragment = new BarcodeFragment();
			// A null message leaves any message already set on a reused fragment in place.
			if (m != null) barcodeFragment.setActiveMessage(m);
			barcodeFragment.setIsLookup(isLookup);
			fragmentManager.beginTransaction()
					.replace(R.id.content_frame, barcodeFragment, String.valueOf(R.id.barcodeFragment))
					.addToBackStack(null)
					.commit();
		}
    }

	/**
	 * Checks if application can use camera.
	 *
	 * @return true if application can use camera
	 */
	public static boolean checkCameraPermission() {
		Log.d(TAG, "checkCameraPermission");
		boolean hasPermission = ContextCompat.checkSelfPermission(AppContext.getAppContext(), Manifest.permission.CAMERA)
				==
				PackageManager.PERMISSION_GRANTED;
		// Request code 0 is used; the result goes to the MainActivity instance.
		if (!hasPermission) {
			ActivityCompat.requestPermissions(MainActivity.getInstance(),
					new String[]{Manifest.permission.CAMERA}, 0);
			// The toast appears on every check without permission, even while the request dialog
			// is still open.
			Toast.makeText(MainActivity.getInstance(), R.string.permission_denied_camera, Toast.LENGTH_SHORT).show();
		}
		return hasPermission;
	}

	public static boolean connectionAvailable() {
    	// Only the login state is consulted, not the network itself.
    	return ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN;
	}

	public static void showToast(int messageId) {
    	Toast.makeText(AppContext.getAppContext(), messageId, Toast.LENGTH_LONG).show();
	}

	public static void showOfflineToast() {
    	showToast(R.string.response_while_offline);
	}

	public static boolean usingSamsTargetSystem() {
		// An unset key defaults to "Sams", and the match ignores case.
		return "Sams".equalsIgnoreCase(AppContext.getInstance()
				.getAppTypeSharedPreferences().getString("targetSystem", "Sams"));
	}

    public static void replaceRegistrationFragment(FragmentManager fragmentManager, boolean targetIsSams) {
        Log.d(TAG, "replaceRegistrationFragment withSams: " + targetIsSams);

        if(fragmentManager==null) {
            Log.d(TAG, "fragmentManager is null");
            return;
        }
        int fragmentId = R.id.registerAssetStoreFragment;
        if (targetIsSams) {
            fragmentId = R.id.registerAssetSamsFragment;
        }
        Fragment fragment = fragmentManager.findFragmentByTag(String.valueOf(fragmentId));
        if (fragment == null) {
            if (targetIsSams) {
                fragment = new AssetRegistrationSamsFragment();
            }
            else {
                fragment = new AssetRegistrationStoreListFragment();
            }
        }
        // Unlike openScanner, nothing is added to the back stack.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, String.valueOf(fragmentId))
                .commit();
    }

}
