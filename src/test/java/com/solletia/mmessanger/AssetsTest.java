/*
 * Drives the asset and task screens of one signed-in drawer activity end to end under Robolectric,
 * and checks the results on the server and on the other user's connection inherited from WithBob.
 * Each test opens a drawer item through open. scan feeds barcodes by posting a decode-success
 * message straight to the scanner view's result handler. After each tap the main looper runs, so
 * that fragment changes and network replies land before the next assertion. The drawer field is
 * shared by every helper and is created on the first open only. acceptTask carries a task from the
 * server through the alert screen to the task screen and returns its id, which later checks use to
 * read the server's recorded responses.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Handler;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.solletia.stubserver.SmapServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The scanner, registering and looking up assets in the stand-in's registry, and tasks. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest extends WithBob {

    /**
     * Null until the first open in a test. The recreation test reassigns it, so all helpers then
     * look up views in the new activity.
     */
    private DrawerActivity drawer;

    /** alice, signed in with the camera allowed, taps the drawer item at that position. */
    private void open(int position) {
        // The permission and a camera entry at index 0 are set up on every open and before signing
        // in, so any scanner screen reached from the drawer finds both in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());        // a back camera
        // Signing in happens once per test. A later open only taps another item in the same
        // activity, which is how the second half of the store-list test reaches the asset form
        // while the first registration is still on the server.
        if (drawer == null) {
            drawer = Host.signedIn("alice", "alice1");
        }
        Host.open(drawer, position);
    }

    /** The camera reads a barcode: the library's decoder hands the result to the scanner screen. */
    private void scan(String barcode) throws Exception {
        // Scanning before the scanner fragment is current would find no barcode_scanner view, so
        // this waits up to 3000 ms for it.
        assertTrue(Host.runUntil(() -> drawer.getCurrentFragment() instanceof BarcodeFragment, 3000));
        BarcodeView camera = drawer.findViewById(R.id.barcode_scanner);
        // Reflection reaches the library view's private result handler, so the decode path runs
        // from that handler onward as it would after a real camera frame, and no preview or
        // decoding takes place.
        Field handler = com.journeyapps.barcodescanner.BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // The result carries only the text and the CODE_128 format. The raw bytes, result points
        // and source image are all null.
        BarcodeResult result = new BarcodeResult(new Result(barcode, null, null, BarcodeFormat.CODE_128), null);
        android.os.Message.obtain((Handler) handler.get(camera), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                result).sendToTarget();
        // Gives the posted message, and whatever the screen does with the code, time to run before
        // the caller asserts.
        Host.run(300);
    }

    private void tap(int id) {
        drawer.findViewById(id).performClick();
        Host.run(300);
    }

    private String text(int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    /** The row titles of the list screen on top. */
    private List<String> rows() {
        RecyclerView list = drawer.findViewById(R.id.asset_list);
        // Without an explicit measure and layout, a RecyclerView under Robolectric creates no
        // child views, and rows would come back empty. The 1080 by 4000 pass creates only the rows
        // that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.asset_title)).getText().toString());
        }
        return titles;
    }

    /** Taps the row with that title on the list screen on top. */
    private void tapRow(String title) {
        // The index of the title among the laid-out children is used as the child position. This
        // holds because layout starts at the top with no scroll.
        int row = rows().indexOf(title);
        if (row < 0) {
            // rows() is called again here, so the failure message lists the titles that are
            // actually present.
            fail("no row " + title + " in " + rows());
        }
        ((RecyclerView) drawer.findViewById(R.id.asset_list)).getChildAt(row).performClick();
        Host.run(300);
    }

    /** Picks that choice in the spinner of that row of the asset form (its first selection is taken for the layout's). */
    private void choose(ListView form, int row, String choice) {
        // getView with no convertView builds a fresh row, and its first child is taken as the
        // spinner. The choice therefore reaches the form only through whatever listener the
        // adapter attaches to that new view.
        Spinner spinner = (Spinner) ((ViewGroup) form.getAdapter().getView(row, null, form)).getChildAt(0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (choice.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                // The second call is the one counted as a pick. Leaving it out would leave the row
                // on its layout selection.
                spinner.setSelection(i);
                return;
            }
        }
        fail("no choice " + choice + " in row " + row);
    }

    private boolean toasted(int text) {
        // ShadowToast.showedToast matches any toast shown during the test, not just the latest, so
        // an earlier toast with the same text also satisfies it.
        return ShadowToast.showedToast(drawer.getString(text));
    }

    /** A task from bob reaches alice's alert screen, where she accepts it; bob gets the acceptance. */
    private int acceptTask(int type, String text, String... barcodes) throws Exception {
        open(0);
        // The returned id is what server.responsesTo takes later to list every status that came
        // back for this task.
        int id = server.sendTask("bob", "alice", type, text, barcodes);
        assertTrue(Host.runUntil(() -> text.equals(text(R.id.alert_title)), 5000));
        tap(R.id.progress_view_button);
        // Accepting must reach the sender as a message carrying LiveboardStatus ACCEPT. The tests
        // later await the same message type for In Progress and Completed.
        assertTrue(bob.await(77, 5000).contains("LiveboardStatus=\"ACCEPT\""));
        // The task screen has replaced the alert screen once task_text shows the task's text.
        assertTrue(Host.runUntil(() -> text.equals(text(R.id.task_text)), 3000));
        return id;
    }

    @Test
    public void scannerReturnsItsCodeToTheAssetFormAndTogglesTheTorch() throws Exception {
        // With targetSystem set to Other, items 11 and 13 lead to the store list and the asset
        // form. The SAMS tests leave it unset and get the SAMS form for both.
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putString("targetSystem", "Other").commit();
        open(13);
        ListView form = drawer.findViewById(R.id.form_listview);
        // Row 5 of the form is the barcode row, and clicking it opens the scanner.
        form.getAdapter().getView(5, null, form).performClick();      // the barcode row
        Host.run(300);
        BarcodeView camera = drawer.findViewById(R.id.barcode_scanner);
        ImageButton torch = drawer.findViewById(R.id.torch_button);
        // Each tap flips the torch, and the icon shows the opposite state: flash_off while the
        // torch is on, flash_on while it is off.
        torch.performClick();
        assertTrue(camera.getTorchOn());
        assertEquals(R.drawable.ic_flash_off_white_48dp, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertFalse(camera.getTorchOn());
        assertEquals(R.drawable.ic_flash_on_white_48dp, shadowOf(torch.getDrawable()).getCreatedFromResId());

        scan("BC-0042");
        assertEquals("BC-0042", text(R.id.barcode_text_view));
        // Confirming returns to the form, whose views are rebuilt. That is why the form is looked
        // up again instead of reusing the old reference.
        tap(R.id.confirm_button);
        form = drawer.findViewById(R.id.form_listview);
        View barcodeRow = form.getAdapter().getView(5, null, form);
        assertEquals("BC-0042", ((TextView) barcodeRow.findViewById(R.id.subitem_text_view)).getText().toString());
    }

    @Test
    public void assetPickedFromTheStoreListIsScannedAndRegistered() throws Exception {
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putString("targetSystem", "Other").commit();
        open(11);
        // The three taps choose the store, then the category, then the item. The item's title
        // comes from a string resource rather than a literal.
        tapRow("Ballymena");
        tapRow("Bed");
        tapRow(drawer.getString(R.string.bed_cradle));
        scan("BC-2001");                       // the scanner opens by itself
        assertEquals("BC-2001", text(R.id.barcode_content));
        tap(R.id.scan_another_barcode);        // now "Register asset"

        // Registration is sent asynchronously, so this polls the server for up to 5000 ms before
        // reading the asset's fields.
        assertTrue(Host.runUntil(() -> server.asset("BC-2001") != null, 5000));
        Map<String, String> asset = server.asset("BC-2001");
        assertEquals(drawer.getString(R.string.bed_cradle), asset.get("name"));
        assertEquals("Ballymena", asset.get("store"));
        assertEquals("Bed", asset.get("category"));
        assertTrue(toasted(R.string.asset_submittted));

        open(13);                              // then the asset form, with a new scan
        ListView form = drawer.findViewById(R.id.form_listview);
        // Rows 1, 3 and 4 hold the store, category and name. The test leaves row 2 as it is.
        choose(form, 1, "Ballymena");
        choose(form, 3, "Bath");
        choose(form, 4, "Swivel Bather");
        form.getAdapter().getView(5, null, form).performClick();      // the barcode row
        Host.run(300);
        scan("TB-9001");
        tap(R.id.confirm_button);
        form = drawer.findViewById(R.id.form_listview);
        // Opening the scanner again and backing out without a scan must keep the earlier code. The
        // submit below is checked to register TB-9001.
        form.getAdapter().getView(5, null, form).performClick();      // the scanner again, left without a scan
        Host.run(300);
        drawer.getSupportFragmentManager().popBackStack();
        Host.run(300);
        // The submit button must be visible again once the scanner is popped off the back stack.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.submit_button).getVisibility());
        tap(R.id.submit_button);
        assertTrue(Host.runUntil(() -> server.asset("TB-9001") != null, 5000));
        assertEquals("Swivel Bather", server.asset("TB-9001").get("name"));
        assertEquals("Bath", server.asset("TB-9001").get("category"));
    }

    @Test
    public void samsFormRegistersTheScannedAssetWithItsTrustId() throws Exception {
        // Both drawer items are checked in turn. Each registers its own asset, for example item 11
        // gives barcode BC-3011 and Trust ID T-3011.
        for (int item : new int[] {11, 13}) {      // under SAMS the asset form is the SAMS form: no store form
            open(item);
            assertTrue(drawer.getCurrentFragment() instanceof AssetRegistrationSamsFragment);
            ((ListView) drawer.findViewById(R.id.barcode_list)).performItemClick(null, 0, 0);    // "Scan barcode"
            String barcode = "BC-30" + item;
            scan(barcode);
            Host.run(500);
            tap(R.id.type_content);
            tapRow("Bed");
            tap(R.id.manufacturer_content);
            // After the type Bed is picked, the manufacturer list holds exactly Drive and
            // Invacare, in that order.
            assertEquals(List.of("Drive", "Invacare"), rows());
            tapRow("Invacare");
            tap(R.id.model_content);
            tapRow("SB 755");
            ((EditText) drawer.findViewById(R.id.trust_id_input)).setText("T-30" + item);
            tap(R.id.done);

            // The success toast and the stored asset are polled together because both depend on
            // the server's reply.
            assertTrue(Host.runUntil(() -> server.asset(barcode) != null && toasted(R.string.registration_success), 5000));
            Map<String, String> asset = server.asset(barcode);
            assertEquals("Bed", asset.get("type"));
            assertEquals("Invacare", asset.get("manufacturer"));
            assertEquals("SB 755", asset.get("model"));
            assertEquals("T-30" + item, asset.get("trustId"));
        }
    }

    @Test
    public void samsFormRefusesAnUnfilledFormAndARepeatedOrRegisteredBarcode() throws Exception {
        open(11);
        tap(R.id.done);
        // The refusal here is a literal toast text, not a string resource.
        assertTrue(ShadowToast.showedToast("Form not filled"));

        ListView barcodes = drawer.findViewById(R.id.barcode_list);
        barcodes.performItemClick(null, 0, 0);
        scan("BC-1003");                       // already registered
        // BC-1003 is already registered on the server. The refusal needs a lookup, hence the
        // polling.
        assertTrue(Host.runUntil(() -> toasted(R.string.barcode_in_use), 5000));
        barcodes = drawer.findViewById(R.id.barcode_list);
        barcodes.performItemClick(null, 0, 0);
        scan("BC-1003");
        // The second scan of the same code is refused at once, without waiting. This shows the
        // barcode that is in use was still added to the list.
        assertTrue(toasted(R.string.duplicate_barcode));
        barcodes = drawer.findViewById(R.id.barcode_list);
        assertEquals(3, barcodes.getAdapter().getCount());       // scan row, the barcode once, clear row
        ((EditText) drawer.findViewById(R.id.trust_id_input)).setText("T-5");
        tap(R.id.done);                        // a barcode and a Trust ID, but no type, manufacturer or model
        // getTextOfLatestToast makes sure this refusal is the newest toast and not the one from
        // the first tap of done.
        assertEquals("Form not filled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupShowsARegisteredAssetAndTellsOfAnUnknownBarcode() throws Exception {
        open(12);
        scan("BC-1002");                       // the scanner opens by itself
        // One registered asset holds both BC-1001 and BC-1002, so scanning either one fills in
        // T-1001's details. Row 0 of the list is the scan row, and rows 1 and 2 are its barcodes.
        assertTrue(Host.runUntil(() -> "T-1001".equals(text(R.id.trust_id_content)), 5000));
        assertEquals("Bed", text(R.id.type_content));
        assertEquals("Drive", text(R.id.manufacturer_content));
        assertEquals("Casa Elite", text(R.id.model_content));
        ListView barcodes = drawer.findViewById(R.id.barcode_list);
        assertEquals("BC-1001", barcodes.getAdapter().getItem(1));
        assertEquals("BC-1002", barcodes.getAdapter().getItem(2));

        barcodes.performItemClick(null, 0, 0);        // "Scan barcode"
        scan("BC-9999");
        assertTrue(Host.runUntil(() -> toasted(R.string.please_register_asset), 5000));
        // An unknown code clears the Trust ID that the previous lookup left on screen.
        assertEquals("", text(R.id.trust_id_content));
    }

    @Test
    public void taskIsAcceptedAndCompletedByScanningItsBarcodeAndTheSenderGetsEachStatus() throws Exception {
        int id = acceptTask(3, "Check the hoist in bay 4", "LOC-4");
        // A wrong code is refused and sends no status. The expected code LOC-4 gives In Progress
        // on its first scan and Completed on its second, with rescan help shown in between.
        tap(R.id.scan_button);
        scan("LOC-9");
        assertTrue(toasted(R.string.incorrect_barcode));
        tap(R.id.scan_button);
        scan("LOC-4");
        assertTrue(bob.await(77, 5000).contains("LiveboardStatus=\"In Progress\""));
        assertEquals(drawer.getString(R.string.rescan_barcode), text(R.id.help_text));
        tap(R.id.scan_button);
        scan("LOC-4");
        assertTrue(bob.await(77, 5000).contains("LiveboardStatus=\"Completed\""));
        // The server must hold exactly these three statuses, in this order, for the task.
        assertEquals(List.of("ACCEPT", "In Progress", "Completed"),
                server.responsesTo(id).stream().map(SmapServer.TaskAck::status).toList());
    }

    @Test
    public void sweepTaskChecksItsLocationListsEachAssetOnceAndCompletesWithTheirBarcodes() throws Exception {
        int id = acceptTask(6, "Sweep ward 3", "LOC-W3");
        tap(R.id.scan_button);
        scan("LOC-W1");
        // A sweep task first needs its location code. LOC-W1 is refused, and only LOC-W3 reveals
        // the complete button.
        assertTrue(toasted(R.string.incorrect_location));
        tap(R.id.scan_button);
        scan("LOC-W3");
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.complete_button).getVisibility());
        tap(R.id.scan_button);
        scan("BC-1001");
        assertTrue(Host.runUntil(() -> text(R.id.help_text).startsWith("Last item: Bed with Trust ID T-1001"), 5000));
        tap(R.id.scan_button);
        scan("BC-1002");                       // another barcode of the same asset
        // BC-1002 is a second barcode of T-1001's asset, so it is refused as a duplicate asset
        // after a lookup. The repeated BC-1001 below is refused locally as a duplicate barcode.
        assertTrue(Host.runUntil(() -> toasted(R.string.duplicate_asset), 5000));
        tap(R.id.scan_button);
        scan("BC-1001");
        assertTrue(toasted(R.string.duplicate_barcode));
        tap(R.id.scan_button);
        scan("BC-1003");
        assertTrue(Host.runUntil(() -> text(R.id.help_text).startsWith("Last item: Seating with Trust ID T-1003"), 5000));

        TextView help = drawer.findViewById(R.id.help_text);
        ((Spanned) help.getText()).getSpans(0, help.length(), ClickableSpan.class)[0].onClick(help);   // Full list/Edit
        Host.run(300);
        assertEquals(List.of("Bed with Trust ID T-1001", "Seating with Trust ID T-1003"), rows());
        drawer.getSupportFragmentManager().popBackStack();
        Host.run(300);
        tap(R.id.complete_button);
        assertTrue(bob.await(77, 5000).contains("LiveboardStatus=\"Completed\""));
        // The completion carries only the accepted asset barcodes, in scan order: neither the
        // location code nor the refused BC-1002.
        assertTrue(server.responsesTo(id).contains(new SmapServer.TaskAck("alice", "Completed", List.of("BC-1001", "BC-1003"))));
        assertTrue(toasted(R.string.task_completed));
        assertTrue(Host.runUntil(() -> drawer.getCurrentFragment() instanceof AlertFragmentSupport, 3000));
    }

    @Test
    public void sweepTaskScreenComesBackWithItsTaskWhenTheScreenIsRecreated() throws Exception {
        acceptTask(6, "Sweep ward 5", "LOC-W5");
        DrawerActivity old = drawer;
        drawer.recreate();                     // as on a rotation
        // recreate replaces the activity asynchronously. The loop waits until the top activity
        // differs from the old one before drawer is pointed at it.
        assertTrue(Host.runUntil(() -> Host.top() != old, 3000));
        drawer = (DrawerActivity) Host.top();
        // The new screen must come back with the same task and still accept its location scan.
        assertEquals("Sweep ward 5", text(R.id.task_text));
        tap(R.id.scan_button);
        scan("LOC-W5");
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.complete_button).getVisibility());
    }

    @Test
    public void assetTaskNamesTheScannedAssetRefusesTheSameScanTwiceAndCompletesWithItsBarcodes() throws Exception {
        int id = acceptTask(7, "Service the riser chair");
        // A task with no barcodes asks for any barcode.
        assertEquals(drawer.getString(R.string.please_scan_barcode), text(R.id.help_text));
        tap(R.id.scan_button);
        scan("BC-1003");
        // The first scan of a registered asset names it by manufacturer, type, model and Trust ID.
        assertTrue(Host.runUntil(() -> text(R.id.help_text)
                .equals(drawer.getString(R.string.about_to_perfom_task_asset_into, "Drive", "Seating", "Riser Recliner", "T-1003")),
                5000));
        tap(R.id.scan_button);
        scan("BC-1003");
        // Scanning the same code again is refused at once as identical.
        assertTrue(toasted(R.string.identical_barcode));
        tap(R.id.scan_button);
        scan("BC-7777");
        assertTrue(Host.runUntil(() -> toasted(R.string.please_register_asset), 5000));
        // An unknown code is still taken, with a prompt to register it, and the help text names
        // the code. Both codes are then sent on completion.
        assertEquals(drawer.getString(R.string.about_to_perform_task, "BC-7777"), text(R.id.help_text));
        tap(R.id.complete_button);
        assertTrue(bob.await(77, 5000).contains("LiveboardStatus=\"Completed\""));
        assertTrue(server.responsesTo(id).contains(new SmapServer.TaskAck("alice", "Completed", List.of("BC-1003", "BC-7777"))));
    }
}
