package com.solletia.mmessanger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Hosts the button pages: ShopFragmentMain in {@code R.id.shops_main_fragment}, and the pages it links to.
 */
public class ShopsActivity extends AppCompatActivity implements ServiceSMAP.ServiceSMAPCallback {

    private static ShopsActivity shopsActivity;

    private ShopFragmentMain shopFragMain;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean flipBackPending;
    private final Runnable flipBackToHome = () -> {
        if (getSupportFragmentManager().isStateSaved()) {
            flipBackPending = true;
        } else {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    };

    public static ShopsActivity getShopsActivity() {
        return shopsActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops);
        shopsActivity = this;
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shops_main_fragment, new ShopFragmentMain()).commit();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (flipBackPending) {
            flipBackPending = false;
            flipBackToHome.run();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(flipBackToHome);
        if (shopsActivity == this) {
            shopsActivity = null;
        }
        super.onDestroy();
    }

    public void setShopFragMain(ShopFragmentMain shopFragMain) {
        this.shopFragMain = shopFragMain;
    }

    @Override
    public void updatePage() {
        runOnUiThread(() -> {
            if (shopFragMain != null && shopFragMain.isAdded()) {
                shopFragMain.updatePage();
            }
        });
    }

    /** A message a page button sent was read (status 4) or reached its device (status 2). */
    public void receivedAckForMessageID(long deviceMessageID, int status) {
        runOnUiThread(() -> {
            if (shopFragMain == null || !shopFragMain.isAdded()) {
                return;
            }
            if (status == 4) {
                shopFragMain.receivedReadAceForMessageID(deviceMessageID);
            } else if (status == 2) {
                shopFragMain.receivedAutoDeviceACKForMessageID(deviceMessageID);
            }
        });
    }

    /**
     * Static, as is startTimerToFlipBackToHome: the pages call both through getShopsActivity(), which
     * is null while TabActivity shows them; the dialog then shows there.
     */
    public static void showErrorMessage(String title, String message) {
        new AlertDialog.Builder(shopsActivity != null ? shopsActivity : TabActivity.getTabActivity())
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.OK, (dialog, which) -> dialog.dismiss()).show();
    }

    public void updateTabBadge() {
        setTitle(getString(R.string.app_name) + " (" + AppContext.getInstance().getNumberOfUnreadMessages() + ")");
    }

    /** After that many seconds without a new call, the linked pages close and the home page shows. */
    public static void startTimerToFlipBackToHome(int seconds) {
        if (shopsActivity != null) {
            shopsActivity.handler.removeCallbacks(shopsActivity.flipBackToHome);
            shopsActivity.handler.postDelayed(shopsActivity.flipBackToHome, seconds * 1000L);
        }
    }

    /** The user guide button of the home page. */
    public void userGuideClicked(View view) {
        startActivity(new Intent(this, PdfFullScreen.class));
    }
}
