/*
 * Turns hardware key broadcasts into push-to-talk, SOS and channel-change actions for PocService.
 * onReceive routes each action by type: knob actions call the running service's group methods,
 * while explicit PTT and SOS actions only record the state and start the service if it is missing.
 * Function-key actions are debounced and re-sent through relay as in-app PTT or SOS broadcasts.
 * Static fields hold the last PTT state and its timestamps, so deduplication works across separate
 * broadcasts. When the service is absent, startApp launches it and waitAndReplay polls
 * PocService.Self, replaying PTT.down through relay only if the key is still held.
 */
package com.jaltatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.jaltatix.util.AndroidUtil;

/**
 * Recepteur des boutons matériels (PTT, SOS, rotatif de canal).
 *
 *  - PTT.down / PTT.up / SOS.down : mémorise l'état PTT ; si PocService est
 *    absent, démarre SeeBee puis rejoue l'appui PTT une fois le service prêt.
 *  - FUNCTION_KEY* : traduits en PTT.down / PTT.up / SOS.down / SOS.up et
 *    relayés en broadcast intra-application.
 *  - CHANNEL.next / CHANNEL.prev : passe au groupe suivant / précédent.
 */
public class SeeBeeHwPttReceiver extends BroadcastReceiver {
    private static final String TAG = "SeeBeePTT";
    /**
     * Set by relay on every re-sent broadcast; onReceive drops any intent that carries it, so a
     * relayed action reaching this receiver again is not translated twice.
     */
    static final String EXTRA_RELAY = "seebee_relay";

    // Déduplication des appuis/lâchers PTT rapprochés.
    static volatile int pttState = -1;   // 1 = appui, 0 = lâcher
    /**
     * Uptime of the last accepted PTT change. Both explicit PTT broadcasts and debounced function
     * keys write it, so each source also dedupes the other.
     */
    private static long pttTime = 0;
    /**
     * Example: after a key-down is accepted at 1000 ms, a second down at 1300 ms is a duplicate
     * (300 < 400). A release at 1300 ms still passes because its state differs.
     */
    private static final long DUP_WINDOW_MS = 400;

    // Vrai tant qu'on attend le service pour rejouer le PTT.
    private static volatile boolean waiting = false;

    // Anti-rebond du rotatif.
    private static long knobTime = 0;
    /**
     * A knob step within 150 ms of the last accepted one is dropped without updating knobTime.
     * Steps at 0, 100 and 200 ms therefore give two group changes, at 0 and 200.
     */
    private static final long KNOB_DUP_MS = 150;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // Ignore le broadcast relayé ci-dessous (évite une boucle infinie).
        if (intent.getBooleanExtra(EXTRA_RELAY, false)) return;

        String action = intent.getAction();

        // Trace l'action reçue et tous ses extras.
        StringBuilder sb = new StringBuilder("rx action=").append(action);
        // Extras are read inside a try because unparcelling a bundle from another sender can
        // throw, and logging must not stop the handling below.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String k : extras.keySet()) {
                    sb.append(' ').append(k).append('=').append(String.valueOf(extras.get(k)));
                }
            }
        } catch (Throwable ignored) {}
        Log.i(TAG, sb + " service=" + (PocService.Self != null));

        // The context is captured by the delayed Runnable in waitAndReplay and used after
        // onReceive returns, so the application context is preferred when available.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        // Rotatif : CHANNEL.next / CHANNEL.prev - change de groupe.
        if (action.equals("android.intent.action.CHANNEL.next")
                || action.equals("android.intent.action.CHANNEL.prev")
                || action.equals("android.intent.action.CHANNEL_NEXT")
                || action.equals("android.intent.action.CHANNEL_PREVIOUS")) {
            // Knob events need a live service; unlike PTT, they never start the app.
            PocService service = PocService.Self;
            if (service == null) {
                Log.i(TAG, "rotatif ignore : PocService absent");
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (now - knobTime < KNOB_DUP_MS) {
                Log.i(TAG, "rotatif trop rapide, ignore");
                return;
            }
            knobTime = now;
            try {
                // "CHANNEL.next" ends in "next" and "CHANNEL_NEXT" ends in "NEXT"; both "previous"
                // spellings fall through to enterPreviousGroup.
                boolean next = action.endsWith("next") || action.endsWith("NEXT");
                if (next) {
                    service.enterNextGroup();
                } else {
                    service.enterPreviousGroup();
                }
                Log.i(TAG, "rotatif -> " + (next ? "groupe suivant" : "groupe precedent"));
            } catch (Throwable t) {
                Log.w(TAG, "rotatif : " + t);
            }
            return;
        }

        int state = -1;   // 1 appui, 0 lâcher, 2 SOS, -1 inconnu
        boolean debounce = false;
        String relayAction;

        // 1) Broadcasts PTT explicites
        if (action.equals("android.intent.action.PTT.down")) {
            state = 1;
        } else if (action.equals("android.intent.action.PTT.up")) {
            state = 0;
        } else if (action.equals("android.intent.action.SOS.down")) {
            state = 2;
        }

        if (state >= 0) {
            // SOS (2) leaves pttState unchanged, so it can neither trigger nor cancel a PTT
            // replay.
            if (state <= 1) {
                pttState = state;
                pttTime = SystemClock.uptimeMillis();
            }
            // Service vivant : il traite lui-même ces broadcasts.
            if (PocService.Self != null) {
                return;
            }
            // PTT.up sans service : rien à arrêter.
            if (state == 0) {
                return;
            }
            Log.i(TAG, "PocService absent : demarrage de SeeBee (SD7)");
            startApp(context);
            // Only a held PTT is replayed; SOS.down just starts the app and is not re-sent.
            if (state == 1) {
                waitAndReplay(context);
            }
            return;
        }

        // 2) Touches de fonction : traduites en actions PTT / SOS
        if (action.equals("android.intent.action.FUNCTION_KEY_DOWN_PRESSED")) {
            state = 1; debounce = true; relayAction = "android.intent.action.PTT.down";
        } else if (action.equals("android.intent.action.FUNCTION_KEY_RELEASED")) {
            state = 0; debounce = true; relayAction = "android.intent.action.PTT.up";
        } else if (action.equals("android.intent.action.FUNCTION_KEY1_DOWN_PRESSED")) {
            relayAction = "android.intent.action.SOS.down";
        } else if (action.equals("android.intent.action.FUNCTION_KEY1_RELEASED")) {
            relayAction = "android.intent.action.SOS.up";
        } else {
            relayAction = null;
        }

        // Any other action stops here after being logged.
        if (relayAction == null) return;

        if (debounce) {
            long now = SystemClock.uptimeMillis();
            // A repeated down or repeated up inside the window is dropped, while an alternating
            // down/up is always accepted.
            if (state == pttState && (now - pttTime) < DUP_WINDOW_MS) {
                Log.i(TAG, "doublon ignore");
                return;
            }
            pttState = state;
            pttTime = now;
        }

        if (PocService.Self == null) {
            if (debounce && state == 0) return; // PTT.up sans service : rien à arrêter
            Log.i(TAG, "PocService absent : demarrage de SeeBee");
            startApp(context);
            // Only the PTT function key waits for a replay; an SOS key just starts the app, and
            // its press is not relayed.
            if (debounce) {
                waitAndReplay(context);
            }
            return;
        }
        // With the service present, the translated action is forwarded; the relay marker makes
        // this receiver skip it when it comes back.
        relay(context, relayAction);
    }

    /** Republie l'action en broadcast intra-application, marqué comme relayé. */
    static void relay(Context ctx, String action) {
        Intent i = new Intent(action);
        // The package filter limits delivery to this application's own receivers.
        i.setPackage(ctx.getPackageName());
        i.putExtra(EXTRA_RELAY, true);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.sendBroadcast(i);
        Log.i(TAG, "relaye -> " + action);
    }

    /** Démarre PocService sans UI ; repli sur l'activité de lancement si le
     *  démarrage du service échoue. */
    static void startApp(Context ctx) {
        try {
            Intent service = new Intent();
            service.setClassName(ctx.getPackageName(), "com.jaltatix.PocService");
            service.putExtra("showUI", false);
            ctx.startService(service);
            Log.i(TAG, "startService PocService ok");
        } catch (Throwable e) {
            Log.w(TAG, "startService refuse : " + e);
            try {
                Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(launch);
                    Log.i(TAG, "startActivity ok");
                }
            } catch (Throwable t) {
                Log.w(TAG, "startActivity refuse : " + t);
            }
        }
    }

    /** Attend (toutes les 500 ms, 30 essais au plus) que le service soit prêt
     *  puis rejoue l'appui PTT s'il est toujours en cours. */
    static void waitAndReplay(Context ctx) {
        // Only one poller runs at a time. Later presses during the wait only update pttState,
        // which the running poller reads when the service appears.
        if (waiting) return;
        waiting = true;
        final Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            int attempts = 0;
            @Override public void run() {
                if (PocService.Self != null) {
                    waiting = false;
                    // Seulement si le bouton est encore appuyé.
                    if (pttState == 1) {
                        // A release received during the wait sets pttState to 0 even without the
                        // service, so a stale press is not replayed.
                        relay(ctx, "android.intent.action.PTT.down");
                    }
                    return;
                }
                // The first check runs 500 ms after scheduling, and each miss adds one attempt;
                // the 30th miss ends polling about 15 s after the press.
                if (++attempts >= 30) {
                    waiting = false;
                    Log.w(TAG, "PocService toujours absent");
                    return;
                }
                h.postDelayed(this, 500);
            }
        }, 500);
    }

    /** Applique les réglages par défaut puis demande l'assignation du bouton
     *  PTT (une seule fois). */
    public static void requestAssign(Context ctx) {
        // Defaults are checked on every call, whether or not the assign request was already sent.
        applyDefaultsOnce(ctx);
        try {
            SharedPreferences sp = ctx.getSharedPreferences("seebee_ptt", Context.MODE_PRIVATE);
            // The flag is saved before the broadcast, so the request goes out at most once even if
            // sending throws.
            if (sp.getBoolean("assign_asked", false)) return;
            sp.edit().putBoolean("assign_asked", true).apply();
            Intent i = new Intent("com.crosscall.intent.action.assignPttkey");
            i.putExtra("android.intent.extra.PACKAGE_NAME", ctx.getPackageName());
            ctx.sendBroadcast(i);
            Log.i(TAG, "assignPttkey envoye");
        } catch (Throwable t) {
            Log.w(TAG, "requestAssign : " + t);
        }
    }

    /** Réglages par défaut appliqués une seule fois (marqueur "defaults_v6") :
     *  PromptVolumeControl=1, VoiceBroadcast=false, MessageBroadcast=false,
     *  Speex=true. */
    static void applyDefaultsOnce(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("seebee_ptt", Context.MODE_PRIVATE);
            // The marker is written only after all four values are saved. If one save throws, the
            // next call retries the whole set.
            if (sp.getBoolean("defaults_v6", false)) return;
            AndroidUtil.saveSharedPreferences(ctx, "PromptVolumeControl", 1);
            AndroidUtil.saveSharedPreferences(ctx, "VoiceBroadcast", Boolean.FALSE);
            AndroidUtil.saveSharedPreferences(ctx, "MessageBroadcast", Boolean.FALSE);
            AndroidUtil.saveSharedPreferences(ctx, "Speex", Boolean.TRUE);
            sp.edit().putBoolean("defaults_v6", true).apply();
            Log.i(TAG, "reglages par defaut SeeBee v6 appliques");
        } catch (Throwable t) {
            Log.w(TAG, "applyDefaultsOnce : " + t);
        }
    }
}
