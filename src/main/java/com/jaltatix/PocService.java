/*
 * Holds the current talk group and the talking and SOS flags. onCreate loads the group names and
 * registers a receiver that sets the flags from four PTT and SOS broadcasts, logging each with the
 * current group. It then calls SeeBeeHwPttReceiver.requestAssign and publishes the instance in
 * Self only after all that. onDestroy clears Self before unregistering, and the two group methods
 * step the index around the loaded array.
 */
package com.jaltatix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Service PoC de SeeBee : groupe de conversation courant, parole (PTT) et SOS.
 * Traite lui-même PTT.down / PTT.up / SOS.down / SOS.up, venus du téléphone
 * ou relayés par SeeBeeHwPttReceiver.
 */
public class PocService extends Service {
    private static final String TAG = "PocService";

    /** Instance prête (fin de onCreate), null sinon. */
    public static volatile PocService Self;

    /**
     * Filled in onCreate; an empty array makes both group methods throw ArithmeticException on the
     * modulo.
     */
    String[] groups;
    int group = 0;
    boolean talking = false;
    boolean sos = false;

    private final BroadcastReceiver keys = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.PTT.down".equals(action)) {
                talking = true;
            } else if ("android.intent.action.PTT.up".equals(action)) {
                talking = false;
            } else if ("android.intent.action.SOS.down".equals(action)) {
                sos = true;
            } else if ("android.intent.action.SOS.up".equals(action)) {
                sos = false;
            } else {
                // Any other action changes nothing and is not logged.
                return;
            }
            Log.i(TAG, action + " groupe=" + groups[group] + " parole=" + talking + " sos=" + sos);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the receiver is registered, because every log line it writes indexes this
        // array.
        groups = getResources().getStringArray(R.array.groups);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        filter.addAction("android.intent.action.SOS.down");
        filter.addAction("android.intent.action.SOS.up");
        // Android 13 and later take an explicit export flag; exported lets broadcasts sent by
        // other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(keys, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(keys, filter);
        }
        SeeBeeHwPttReceiver.requestAssign(this);
        // Set last, so code reading Self only sees an instance whose receiver is already
        // registered.
        Self = this;
    }

    @Override
    public void onDestroy() {
        Self = null;
        unregisterReceiver(keys);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void enterNextGroup() {
        group = (group + 1) % groups.length;
        Log.i(TAG, "groupe entre : " + groups[group]);
    }

    public void enterPreviousGroup() {
        // Adding the length before subtracting keeps the dividend non-negative, since Java's %
        // keeps the sign: with 3 groups, group 0 gives (0+3-1)%3 = 2.
        group = (group + groups.length - 1) % groups.length;
        Log.i(TAG, "groupe entre : " + groups[group]);
    }
}
