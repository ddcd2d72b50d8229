package com.solletia.mmessanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.solletia.service.MediaPlayerService;
import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.stubserver.SmapServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What Android does for the app, under Robolectric: runs the main looper in real time, creates the
 * ServiceSMAP that the app starts, and keeps the activity stack (a started activity covers the one
 * below; a finished one uncovers it).
 */
public final class Host {

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The activities of other apps (pickers, viewers) that the app asked for, in order. */
    public static final List<Intent> externalIntents = new ArrayList<>();
    /** The services the app started, in order. */
    public static final List<Intent> startedServices = new ArrayList<>();

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what outlives one test in the app's statics: the link, the service, the login state, the local broadcasts. */
    public static void reset() {
        stack.clear();
        try {
            // a new LocalBroadcastManager: the screens an earlier test left open still listen on the old one
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            // FileProvider keeps its roots for the process; each test has its own app directories
            Field fileRoots = FileProvider.class.getDeclaredField("sCache");
            fileRoots.setAccessible(true);
            ((Map<?, ?>) fileRoots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        startedServices.clear();
        externalIntents.clear();
        ContactsFragment.getUsers().clear();   // the lists of an earlier test
        ContactsFragment.getTeams().clear();
        TCPConnectionManager.getTcpManager().close();
        TCPConnectionManager.getTcpManager().setLoginForm(null);
        if (ServiceSMAP.getService() != null) {
            try {
                ServiceSMAP.getService().onDestroy();
            } catch (RuntimeException ignored) {
                // the service of an earlier test's application
            }
        }
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);
        MediaPlayerService player = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaPlayerService.class), player.onBind(null));
        MainActivity.isTryingToConnect = false;
        SettingsFragment.demoMode = false;
        // WorkManager of this test's application (its instance is static), running its work on the main looper
        // that the host runs: one thread, whichever thread enqueues
        Handler main = new Handler(Looper.getMainLooper());
        Configuration work = new Configuration.Builder().setExecutor(main::post).setTaskExecutor(main::post)
                .setDefaultProcessName(app().getPackageName()).build();   // Robolectric gives no process name
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), work, new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
    }

    /** The stand-in server on a free loopback port, with the app's settings pointing at it. */
    public static SmapServer startServer() {
        SmapServer server = new SmapServer(0, Paths.get("stubs/server/data.xml"));
        server.start();
        pointAt(server.getPort());
        return server;
    }

    public static void pointAt(int port) {
        AppContext.getInstance().getAppTypeSharedPreferences().edit()
                .putString("serverIp", "127.0.0.1").putString("serverPort", String.valueOf(port)).commit();
    }

    /** The first view, depth first from that one, that is wanted; or null. */
    public static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the launcher activity. */
    public static MainActivity launch() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        stack.add(main);
        return main.get();
    }

    /** The user presses Home: the activity on top is paused and stopped. */
    public static void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the host until the condition holds (true) or the time is up (false). */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Runs the host until an activity of that type is on top of the stack. */
    public static <T extends Activity> T await(Class<T> type, long timeoutMillis) {
        runUntil(() -> !stack.isEmpty() && type.isInstance(top()), timeoutMillis);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    /** Types the credentials on the login screen and taps Sign in. */
    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Taps the drawer item at that position and lets its screen open. */
    public static void open(DrawerActivity drawer, int position) {
        ((ListView) drawer.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        run(1000);
    }

    /** Starts the app, signs in and returns the main screen. */
    public static DrawerActivity signedIn(String user, String password) {
        launch();
        LoginActivity login = await(LoginActivity.class, 5000);
        signIn(login, user, password);
        DrawerActivity drawer = await(DrawerActivity.class, 15000);
        // the sign-in task ends by finishing the login screen; it must not end in the next test
        runUntil(() -> login.isFinishing() || login.isDestroyed(), 5000);
        return drawer;
    }

    private static void step() {
        ShadowLooper.idleMainLooper();
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startedServices.add(service);
            if (service.getComponent().getClassName().equals(ServiceSMAP.class.getName())
                    && ServiceSMAP.getService() == null) {
                Robolectric.buildService(ServiceSMAP.class, service).create().startCommand(0, 1);
            }
        }
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            externalIntents.add(next);
        } else if (next != null) {
            if (!stack.isEmpty() && next.getComponent().getClassName().equals(top().getClass().getName())
                    && !top().isFinishing() && launchMode(next) != ActivityInfo.LAUNCH_MULTIPLE) {
                stack.get(stack.size() - 1).newIntent(next);   // singleTop / singleTask on top
            } else {
                // as Android does: the one below pauses, the new one starts, then the one below stops
                ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (below != null) {
                    below.pause();
                }
                stack.add(Robolectric.buildActivity(activityClass(next), next).setup());
                if (below != null) {
                    below.stop();
                }
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop) {
                    controller.pause();
                }
                if (wasTop && !stack.isEmpty()) {
                    Activity below = stack.get(stack.size() - 1).get();
                    try {
                        shadowOf(below).receiveResult(controller.getIntent(), shadowOf(controller.get()).getResultCode(),
                                shadowOf(controller.get()).getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        // an activity started without asking for a result
                    }
                    stack.get(stack.size() - 1).restart().start().resume();
                }
                if (wasTop) {
                    controller.stop();   // after the one below has started, as on Android
                }
                controller.destroy();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static int launchMode(Intent intent) {
        try {
            return app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
