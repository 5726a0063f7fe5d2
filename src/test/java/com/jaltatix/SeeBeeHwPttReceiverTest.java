/*
 * Drives SeeBeeHwPttReceiver with real broadcasts under Robolectric and checks the effects on
 * PocService and on the receiver's static state. send broadcasts an action and drains the main
 * looper, and startService runs PocService.onCreate directly, which registers its own receiver and
 * sets Self. nextStarted pops start requests made by the receiver, and relayed counts broadcasts
 * the receiver flagged with EXTRA_RELAY. Delayed replays and dropped repeats are stepped with
 * idleFor on the looper's fake clock.
 */
package com.jaltatix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Les boutons du téléphone joués par des broadcasts, à travers le manifeste. */
@RunWith(RobolectricTestRunner.class)
public class SeeBeeHwPttReceiverTest {
    private Application app;
    private ShadowLooper looper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        looper = shadowOf(Looper.getMainLooper());
        // Les statiques survivent d'un test à l'autre.
        PocService.Self = null;
        // -1 is the value the tests expect while no PTT press has been recorded.
        SeeBeeHwPttReceiver.pttState = -1;
    }

    private void send(String key) {
        app.sendBroadcast(new Intent("android.intent.action." + key));
        // idle runs receivers and tasks already due but does not move the clock, so delayed work
        // waits for idleFor.
        looper.idle();
    }

    private PocService startService() {
        // buildService does not go through startService, so nextStarted only reports starts asked
        // for by the receiver.
        return Robolectric.buildService(PocService.class).create().get();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private long relayed(String key) {
        // getBroadcastIntents also lists the test's own broadcasts; the flag keeps only the
        // receiver's relays.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getBooleanExtra(SeeBeeHwPttReceiver.EXTRA_RELAY, false))
                .filter(i -> i.getAction().equals("android.intent.action." + key)).count();
    }

    @Test
    public void channelKnobMovesGroupsWrappingAndDropsFastTurns() {
        send("CHANNEL.next");
        assertNull(nextStarted());
        looper.idleFor(Duration.ofSeconds(1));
        PocService service = startService();
        send("CHANNEL.next");
        assertEquals(1, service.group);
        // Sent at once after the accepted turn, this alternate spelling is dropped; 150 ms later a
        // turn counts again.
        send("CHANNEL_NEXT");
        assertEquals(1, service.group);
        looper.idleFor(Duration.ofMillis(150));
        send("CHANNEL.prev");
        assertEquals(0, service.group);
        looper.idleFor(Duration.ofMillis(150));
        send("CHANNEL_PREVIOUS");
        // From group 0 the previous turn wraps to the last group, and the next turn wraps back to
        // 0.
        assertEquals(service.groups.length - 1, service.group);
        looper.idleFor(Duration.ofMillis(150));
        send("CHANNEL_NEXT");
        assertEquals(0, service.group);
    }

    @Test
    public void pttWithServiceIsRecordedAndHandledByService() {
        PocService service = startService();
        send("PTT.down");
        assertEquals(1, SeeBeeHwPttReceiver.pttState);
        assertTrue(service.talking);
        send("PTT.up");
        assertEquals(0, SeeBeeHwPttReceiver.pttState);
        assertFalse(service.talking);
        assertNull(nextStarted());
    }

    @Test
    public void pttWithoutServiceStartsItAndReplaysWhileHeld() {
        send("PTT.up");
        assertNull(nextStarted());
        send("PTT.down");
        Intent started = nextStarted();
        assertEquals(PocService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("showUI", true));
        // After a second of fake time the service is created, yet the held press is still
        // unhandled; it is relayed once within the following 500 ms.
        looper.idleFor(Duration.ofMillis(1000));
        PocService service = startService();
        assertFalse(service.talking);
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(service.talking);
        assertEquals(1, relayed("PTT.down"));
    }

    @Test
    public void pttReleasedBeforeServiceIsReadyIsNotReplayed() {
        send("PTT.down");
        send("PTT.up");
        PocService service = startService();
        looper.idleFor(Duration.ofMillis(500));
        // Releasing before the service is up cancels the replay, so talking stays false and
        // nothing is relayed.
        assertFalse(service.talking);
        assertEquals(0, relayed("PTT.down"));
    }

    @Test
    public void sosStartsServiceWithoutReplayOrTurnsSosOn() {
        send("SOS.down");
        assertNotNull(nextStarted());
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());   // pas d'attente ni de rejeu
        PocService service = startService();
        // The first SOS press only starts the service and is not replayed; a second press with the
        // service up sets sos.
        assertFalse(service.sos);
        send("SOS.down");
        assertTrue(service.sos);
        assertNull(nextStarted());
    }

    @Test
    public void functionKeysStartServiceOrAreRelayedAsPttAndSos() {
        // A release with no service starts nothing; a press does and is later replayed.
        send("FUNCTION_KEY_RELEASED");
        assertNull(nextStarted());
        send("FUNCTION_KEY_DOWN_PRESSED");
        assertNotNull(nextStarted());
        PocService service = startService();
        looper.idleFor(Duration.ofMillis(500));
        assertTrue(service.talking);   // appui rejoué
        send("FUNCTION_KEY_RELEASED");
        assertFalse(service.talking);
        send("FUNCTION_KEY1_DOWN_PRESSED");
        assertTrue(service.sos);
        send("FUNCTION_KEY1_RELEASED");
        assertFalse(service.sos);
        // FUNCTION_KEY maps to PTT and FUNCTION_KEY1 to SOS, each press and release relayed
        // exactly once.
        assertEquals(1, relayed("PTT.down"));
        assertEquals(1, relayed("PTT.up"));
        assertEquals(1, relayed("SOS.down"));
        assertEquals(1, relayed("SOS.up"));
    }

    @Test
    public void functionKeyRepeatWithin400msIsDropped() {
        startService();
        send("FUNCTION_KEY_DOWN_PRESSED");
        looper.idleFor(Duration.ofMillis(399));
        send("FUNCTION_KEY_DOWN_PRESSED");
        // Presses at 0 and 399 ms: the second is dropped. At 400 ms the third counts, so the
        // window runs from the last accepted press, not the dropped one.
        assertEquals(1, relayed("PTT.down"));
        looper.idleFor(Duration.ofMillis(1));
        send("FUNCTION_KEY_DOWN_PRESSED");
        assertEquals(2, relayed("PTT.down"));
    }

    @Test
    public void relayedBroadcastIsIgnoredByReceiverAndHandledByService() {
        Intent relay = new Intent("android.intent.action.PTT.down")
                .putExtra(SeeBeeHwPttReceiver.EXTRA_RELAY, true);
        app.sendBroadcast(relay);
        looper.idle();
        // A broadcast already flagged as a relay is ignored by the receiver, with no start and
        // pttState left at -1, while the service below still acts on it.
        assertNull(nextStarted());
        assertEquals(-1, SeeBeeHwPttReceiver.pttState);
        PocService service = startService();
        app.sendBroadcast(relay);
        looper.idle();
        assertTrue(service.talking);
        assertEquals(-1, SeeBeeHwPttReceiver.pttState);
    }

    @Test
    public void firstStartAppliesDefaultsAndAsksAssignOnce() {
        startService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(1, prefs.getInt("PromptVolumeControl", 0));
        assertFalse(prefs.getBoolean("VoiceBroadcast", true));
        assertFalse(prefs.getBoolean("MessageBroadcast", true));
        assertTrue(prefs.getBoolean("Speex", false));
        // Clearing Speex makes any second application of the defaults visible.
        prefs.edit().putBoolean("Speex", false).apply();
        SeeBeeHwPttReceiver.requestAssign(app);
        assertFalse(prefs.getBoolean("Speex", true));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // requestAssign ran twice, once in onCreate and once here, yet only one key-assignment
        // broadcast carrying the package name was sent.
        assertEquals(1, sent.stream()
                .filter(i -> i.getAction().equals("com.crosscall.intent.action.assignPttkey"))
                .filter(i -> app.getPackageName().equals(i.getStringExtra("android.intent.extra.PACKAGE_NAME")))
                .count());
    }
}
