/*
 * Exercises what the app does away from any screen: data pushes into the messaging service,
 * location fixes and geofence entries delivered through the PendingIntents the app registered, the
 * update check from the login screen, broadcast receivers, the service watchdog and kiosk mode.
 * Services are not run by the test environment on their own: run finds the last recorded start
 * intent for a class and builds, creates and starts the service with it by hand. Tests clear
 * Host.startedServices before the step they check, so starts from sign-in or earlier pushes cannot
 * satisfy started.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Vibrator;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;
import com.solletia.model.CurrentUser;
import com.solletia.model.Message;
import com.solletia.service.MediaPlayerService;
import com.solletia.service.fcm.MyFcmListenerService;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Pushes, location and geofences, the update check, the receivers and checks that run unseen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends WithBob {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A data push as Firebase hands it to the app's messaging service. */
    private static void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Every push builds a fresh service instance and calls onMessageReceived directly, so no
        // messaging transport is involved.
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage.Builder("appearcrew@fcm.googleapis.com").setData(data).build());
        Host.run(300);
    }

    private static List<Notification> newMessageNotifications() {
        List<Notification> found = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            // Only notifications titled New Message are counted, so any other notifications the
            // app posts do not change the totals.
            if ("New Message".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                found.add(n);
            }
        }
        return found;
    }

    /** The last intent the app started for that service, or null. */
    private static Intent started(Class<? extends Service> type) {
        Intent found = null;
        for (Intent intent : Host.startedServices) {
            // The loop keeps overwriting found, so the latest matching start wins. It stays null
            // when there is none.
            if (intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Android creates the service the app (or a PendingIntent it made) started, and hands it the intent. */
    private static <T extends Service> T run(Class<T> type) {
        assertTrue(type.getSimpleName(), Host.runUntil(() -> started(type) != null, 5000));
        // The service is created and then sent one start command with flags 0 and start id 1,
        // using the recorded intent.
        return Robolectric.buildService(type, started(type)).create().startCommand(0, 1).get();
    }

    // ---- pushes

    @Test
    public void priorityPushNotifiesAndPlaysItsToneWithItsVibration() {
        Host.signedIn("alice", "alice1");
        Host.startedServices.clear();
        push("message", "Fire in block C", "mpriority", "1", "timestamp", "1700000000000");

        assertEquals(1, newMessageNotifications().size());
        assertEquals("Fire in block C", newMessageNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, started(MediaPlayerService.class).getIntExtra("priority", 0));
        // The tone's 8000 ms media info is set before the service runs, so the player can prepare
        // the tone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 1 so that a change is observable. The expected level truncates 60%
        // of the maximum: a maximum of 15 gives (int) 9.0 = 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        run(MediaPlayerService.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.6), audio.getStreamVolume(AudioManager.STREAM_MUSIC));   // the emergency tone's level
        // Nine entries: no delay, then 500 ms of vibration alternating with 500 ms of pause.
        assertArrayEquals(new long[] {0, 500, 500, 500, 500, 500, 500, 500, 500},
                shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
    }

    @Test
    public void pushWhileLoggedOutDoesNothing() {
        Host.launch();
        assertNotNull(Host.await(LoginActivity.class, 5000));
        Host.startedServices.clear();
        push("message", "Fire in block C", "mpriority", "1", "prealert", "true");

        // Logged out, a push must post nothing, start nothing and bring the user online at the
        // server.
        assertTrue(newMessageNotifications().isEmpty());
        assertTrue(Host.startedServices.isEmpty());
        assertFalse(server.isOnline("alice"));
    }

    @Test
    public void preAlertPushBringsTheLinkBackForTheAlert() {
        Host.signedIn("alice", "alice1");
        // The link is closed and the state is set to LOGGED_IN_OFFLINE, and the server must see
        // the user go offline before the push. The pre-alert then has to reconnect on its own.
        TCPConnectionManager.getTcpManager().close();        // the link went down and nothing reconnects it
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_IN_OFFLINE);
        assertTrue(Host.runUntil(() -> !server.isOnline("alice"), 5000));

        push("prealert", "true", "timestamp", "1700000000000");
        assertTrue(Host.runUntil(() -> server.isOnline("alice")
                && ServiceSMAP.getLoginState() == ServiceSMAP.LoginState.LOGGED_IN, 15000));
        // A pre-alert alone posts no message notification.
        assertTrue(newMessageNotifications().isEmpty());
    }

    @Test
    public void nightModeKeepsOnlyEmergencyTonesAndPrivateStatusOnlyLowPriorityPushes() {
        Host.signedIn("alice", "alice1");
        DbUtil.getDbUtil().setConfig("nightMode", "true");
        Host.startedServices.clear();
        push("message", "Coffee is ready", "mpriority", "3");
        Intent quiet = started(MediaPlayerService.class);
        // In night mode a priority 3 push starts the player with no priority extra and an 18-entry
        // vibration pattern, while a priority 1 push still passes priority 1.
        assertFalse(quiet.hasExtra("priority"));
        assertEquals(18, quiet.getLongArrayExtra("vibrate_pattern").length);
        Host.startedServices.clear();
        push("message", "Fire in block C", "mpriority", "1");
        assertEquals(1, started(MediaPlayerService.class).getIntExtra("priority", 0));

        DbUtil.getDbUtil().setConfig("nightMode", "false");
        CurrentUser.getCurrentInstance().setCurrentStatus(3, true);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Host.startedServices.clear();
        push("message", "Fire in block C", "mpriority", "1");
        // With status 3 set, a priority 1 push posts nothing and starts no player, while a
        // priority 4 push is both notified and played.
        assertTrue(newMessageNotifications().isEmpty());
        assertNull(started(MediaPlayerService.class));
        push("message", "Preview", "mpriority", "4");
        assertEquals(1, newMessageNotifications().size());
        assertEquals(4, started(MediaPlayerService.class).getIntExtra("priority", 0));
    }

    // ---- location and geofences

    /** A location fix with its accuracy radius in metres. */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void acceptedTaskReportsTheMostAccurateFixAndTheArrivalToTheServer() throws Exception {
        // The permission is granted before sign-in so the app can register its location requests
        // once the task is accepted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DrawerActivity drawer = Host.signedIn("alice", "alice1");
        bob.send(67, "<SmapSMS Priority=\"2\" isDestinationDisplayId=\"false\"><Source userID=\"102\" />"
                + "<DestinationUser userID=\"101\" DeviceMessageID=\"1\" /><Content>Go to gate 4</Content>"
                + "<Location lat=\"51.5007\" lng=\"-0.1246\" reportingTimeoutInMinutes=\"30\"/></SmapSMS>");
        assertTrue(Host.runUntil(() -> "Go to gate 4".equals(((android.widget.TextView)
                drawer.findViewById(R.id.alert_content)).getText().toString()), 10000));
        // Tapping the progress view accepts the task and opens its 30-minute reporting window.
        drawer.findViewById(R.id.progress_view).performClick();     // accepted: its reporting window opens

        // play services delivers fixes and the geofence entry through the PendingIntents the app gave it
        Intent updates = new Intent(app(), LocationUpdatesIntentService.class)
                .setAction(LocationUpdatesIntentService.Companion.getACTION_PROCESS_UPDATES());
        // FLAG_NO_CREATE returns null until the app has registered a matching PendingIntent, with
        // the same component, action and request code 0, so this polls until the registration
        // exists without creating one.
        assertTrue(Host.runUntil(() -> PendingIntent.getService(app(), 0, updates,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null, 5000));
        PendingIntent fixes = PendingIntent.getService(app(), 0, updates, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent result = new Intent();
        // Three fixes with accuracies of 80, 6 and 40 m. The server must get the middle one,
        // 51.5008,-0.1247, which shows the most accurate fix is sent rather than the first or the
        // last.
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(List.of(fix(51.51, -0.13, 80),
                fix(51.5008, -0.1247, 6), fix(51.52, -0.14, 40))), result, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        fixes.send(app(), 0, result);
        run(LocationUpdatesIntentService.class);
        assertTrue(Host.runUntil(() -> server.eventsOf("alice").contains("Location 51.5008,-0.1247"), 5000));

        PendingIntent geofences = PendingIntent.getService(app(), 0, new Intent(app(), GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(geofences);
        // The task is the first stored message. Its server message id serves as the geofence
        // request id, and the server event for the entry echoes it.
        Message task = DbUtil.getDbUtil().getAllMessages().get(0);
        Geofence gate = new Geofence.Builder().setRequestId(String.valueOf(task.getServerMessageID()))
                .setCircularRegion(51.5007, -0.1246, 100).setExpirationDuration(60000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // The geofence is sent as marshalled parcel bytes in a list, together with the transition
        // type and the triggering fix.
        Parcel parcel = Parcel.obtain();
        ((android.os.Parcelable) gate).writeToParcel(parcel, 0);
        ArrayList<byte[]> entered = new ArrayList<>(List.of(parcel.marshall()));
        parcel.recycle();
        Intent entry = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", entered)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(51.5007, -0.1246, 5));
        geofences.send(app(), 0, entry);
        run(GeofenceTransitionsIntentService.class);
        assertTrue(Host.runUntil(() -> server.eventsOf("alice").contains("Geofence entered " + task.getServerMessageID()), 5000));
    }

    // ---- update check, receivers, watchdog and kiosk mode

    @Test
    public void updateCheckOffersTheServersNewerVersionAndDownloadsItFromTheServersAddress() throws Exception {
        Host.signedIn("alice", "alice1");
        // Logging out returns to the login screen, where the update check is started.
        MainActivity.getInstance().logout(false);
        LoginActivity login = Host.await(LoginActivity.class, 10000);
        assertNotNull(login);

        login.updateClicked(null);
        // Without storage permission the first check only toasts that an update is available.
        // After the grant, the second check downloads the update and starts the install.
        assertTrue(Host.runUntil(() -> login.getString(R.string.update_avilable).equals(ShadowToast.getTextOfLatestToast()), 5000));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        login.updateClicked(null);
        assertTrue(Host.runUntil(() -> !Host.externalIntents.isEmpty(), 10000));
        Intent install = Host.externalIntents.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The install intent's content URI must open, through the app's resolver, to the server's
        // package file, byte for byte.
        try (InputStream apk = app().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/updates/AppearCrew-42.apk")), apk.readAllBytes());
        }
    }

    @Test
    public void updateCheckWithTheSameVersionOnTheServerSaysThereIsNone() {
        // The server offers version 41 before sign-in. The check must toast that the app is up to
        // date and leave UPDATE_AVAILABLE false.
        server.offerUpdate("41", "AppearCrew-41.apk");
        Host.signedIn("alice", "alice1");
        MainActivity.getInstance().logout(false);
        LoginActivity login = Host.await(LoginActivity.class, 10000);

        login.updateClicked(null);
        assertTrue(Host.runUntil(() -> login.getString(R.string.uptodate).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(DbUtil.getDbUtil().getBoolConfig("UPDATE_AVAILABLE"));
    }

    @Test
    public void registeredReceiversRunWhenTheirBroadcastsCome() {
        app().sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE"));
        app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the three broadcasts. Each one has its own effect: a USB
        // log line, a device-admin toast and the screen flag.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowLog.getLogsForTag("USB").stream().anyMatch(log -> log.msg.equals("Usb connectivity change")));
        assertEquals("KnoxCustomTest Device Admin: enabled", ShadowToast.getTextOfLatestToast());
        ScreenReceiver screen = null;
        // The screen receiver is found among the registered receivers, since the test has no other
        // reference to it. SCREEN_OFF must have cleared its flag, and SCREEN_ON sets it again.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ScreenReceiver) {
                screen = (ScreenReceiver) w.broadcastReceiver;
            }
        }
        assertNotNull(screen);
        assertFalse(screen.screenOn);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.screenOn);
    }

    /** WorkManager reads the wall clock: instrumented, it runs on the host's clock, which the test moves on. */
    @Test
    @Config(instrumentedPackages = "androidx.work")
    public void watchdogRestartsTheKilledServiceAndKioskModeBringsTheAppBack() throws Exception {
        Host.signedIn("alice", "alice1");
        // Calling onDestroy directly stands for the system killing the service.
        ServiceSMAP.getService().onDestroy();                 // the system kills the service
        Host.startedServices.clear();
        ShadowLooper.idleMainLooper();
        // The main looper clock moves on one minute at a time, for up to 16 minutes, stopping as
        // soon as a restart is recorded. Host.run(50) gives work on other threads time to run
        // after each step.
        for (int minute = 0; minute < 16 && started(ServiceSMAP.class) == null; minute++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            Host.run(50);
        }
        assertNotNull(started(ServiceSMAP.class));
        assertTrue(Host.runUntil(() -> ServiceSMAP.getService() != null, 5000));

        AppContext.getInstance().getAppTypeSharedPreferences().edit().putBoolean("pref_kiosk_mode", true).commit();
        Host.home();
        // After going home with kiosk mode on, the clock moves 3 seconds before the kiosk service
        // is expected to start.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        KioskService kiosk = run(KioskService.class);
        long end = System.currentTimeMillis() + 5000;
        // Polls real time for up to 5000 ms, because the activity start comes from the kiosk
        // service's own work. The service is then destroyed before the started activity is read.
        while (shadowOf(app()).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        kiosk.onDestroy();
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }
}
