package com.gemius.mobilemeter.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.InstallReferrerHandler;

/** Receives com.android.vending.INSTALL_REFERRER. */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        InstallReferrerHandler.handleReferrer(context, intent);
    }
}
