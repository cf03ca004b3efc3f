package com.gemius.mobilemeter.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.gemius.mobilemeter.application.AudienceUserManager.User;

import unnamed.AppContext;
import unnamed.AppUtils;
import unnamed.InstallReferrerHandler;
import unnamed.Scheduler;

public class GemiusApplication extends Application {
    private static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppContext.set(this);

        // a newly registered user releases the actions that waited for one
        InstallReferrerHandler.addListener(new InstallReferrerHandler.Listener() {
            @Override
            public void onUserChanged(User user) {
                Scheduler.getInstance().dispatchPendingAction("com.gemius.netpanel.action.COLLECT_RUNTIME");
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(CONNECTIVITY_CHANGE);
        // system broadcasts only, so no export flag is needed
        registerReceiver(new DeviceStateReceiver(), filter);

        Scheduler.getInstance().reschedule();
    }

    // screen and connectivity changes to the scheduler
    private static final class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Scheduler scheduler = Scheduler.getInstance();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                scheduler.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                scheduler.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                scheduler.onUserPresent();
                scheduler.dispatchPendingAction(Intent.ACTION_USER_PRESENT);
            } else if (CONNECTIVITY_CHANGE.equals(action)) {
                scheduler.onInternetAvailable(AppUtils.isNetworkAvailable());
            }
        }
    }
}
