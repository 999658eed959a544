package com.drarera.cuckoo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric leaves to the caller: opening the activities and running the
 * services that the app asked for, firing its alarm, tapping its notifications, and idling the main
 * looper until the app's background work is done. The tests and StartApp share it.
 */
public final class Host {
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher activity and opens the screen that it forwards to. */
    public static YourAppMainActivity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return (YourAppMainActivity) openStartedActivity();
    }

    public static Activity openStartedActivity() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs each service that the app started, as the system would; true if there was one. */
    public static boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ran = true;
        }
        return ran;
    }

    /** Idles the main looper and runs started services until nothing has happened for 300 ms. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 30000;
        int quietRounds = 0;
        while (quietRounds < 30) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app's work did not settle");
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = runStartedServices() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quietRounds = busy ? 0 : quietRounds + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fires the repeating alarm that UpdateService set. */
    public static void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
    }

    /** Taps the notification with this id and opens the activity it starts. */
    public static Activity tapNotification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(id).contentIntent.send();
        return openStartedActivity();
    }
}
