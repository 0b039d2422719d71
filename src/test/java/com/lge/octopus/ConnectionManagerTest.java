/*
 * Robolectric tests that drive ConnectionManager in SOFT_AP and OVER_AP mode against FakeCamera.
 * manager records every local broadcast matching LGUtil.getFilter in broadcasts, and each listener
 * callback as a string in events; the assertions read both lists. Callbacks arrive asynchronously,
 * so most tests wait with await before asserting. An onResponse call appears in events as the
 * listener's prefix, then the type, then the code; a soft listener told state 10, for example,
 * adds "soft state 10".
 */
package com.lge.octopus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Pair;

import com.lge.octopus.tentacles.ble.central.Central;
import com.lge.octopus.tentacles.wifi.client.WifiClientService;
import com.lge.octopus.tentacles.wifi.reflection.WifiControl;
import com.sun.net.httpserver.HttpServer;

import it.mivonix.immobiliarevr.utils.LGUtil;
import it.mivonix.immobiliarevr.utils.ScanResult;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 14-17 of the LG library, through the ConnectionManager as PairActivity uses it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    /**
     * JUnit creates a new instance for each test, so these lists start empty in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    private ConnectionManager manager(int mode) {
        // The receiver is registered before the manager exists, so the first broadcast of a test
        // is recorded too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, LGUtil.getFilter());
        ConnectionManager cm = FakeCamera.connectionManager();
        // The mode is set before the listeners are registered.
        cm.setMode(mode);
        cm.registerListener(new Listeners.SoftAP() {
            public void onConnected() { events.add("soft connected"); }
            public void onDisconnected() { events.add("soft disconnected"); }
            public void onResponse(Listeners.Type type, int code) { events.add("soft " + type + " " + code); }
            public String asCallerId() { return "test-soft"; }
        });
        cm.registerListener(new Listeners.OverAP() {
            public void onConnected(Bundle serviceInfo) { events.add("over connected"); }
            public void onDisconnected() { events.add("over disconnected"); }
            public void onResponse(Listeners.Type type, int code) { events.add("over " + type + " " + code); }
            public String asCallerId() { return "test-over"; }
        });
        return cm;
    }

    /**
     * Checks the condition first. Until it holds, it runs the tasks queued on the main looper
     * every 10 ms, and fails with "timed out" once 5000 ms have passed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches from the newest broadcast back and returns null when no broadcast has that action.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) if (broadcasts.get(i).getAction().equals(action)) return broadcasts.get(i);
        return null;
    }

    @Test
    public void job14_scanReportsLgCameras() throws Exception {
        FakeCamera camera = new FakeCamera("00:11:22:33:44:55", "LG R105", "123");
        // The first advertisement reports Wi-Fi state 0 with the OSC and factory flags both true.
        camera.advertise(0, true, true);
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);

        cm.StartScanFriends();
        await(() -> last(Central.ACTION_LE_SCANRESULT) != null);
        ScanResult off = new ScanResult(last(Central.ACTION_LE_SCANRESULT).getExtras());
        assertEquals("00:11:22:33:44:55", off.getBtAddress());
        assertEquals("LG R105", off.getName());
        assertEquals("123", off.getSerial());
        assertEquals(0, off.getWifiState());
        assertTrue(off.getIsOsc() && off.getIsFactory());

        camera.advertise(8, true, false);  // hotspot switched on meanwhile: a different result
        // Waits for a second broadcast, so the first advertisement must have produced exactly one.
        await(() -> broadcasts.size() == 2);
        ScanResult on = new ScanResult(last(Central.ACTION_LE_SCANRESULT).getExtras());
        assertEquals(8, on.getWifiState());
        assertFalse(on.getIsFactory());
        // ScanResult.equals compares every field, so a different Wi-Fi state makes the two results
        // unequal. The next line shows that the same extras read twice are equal.
        assertNotEquals(off, on);
        assertEquals(on, new ScanResult(last(Central.ACTION_LE_SCANRESULT).getExtras()));

        cm.StopScanFriends();
        // After StopScanFriends, the Bluetooth LE scanner has no active scans left.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void job15_friendWifiApOnOverBle() throws Exception {
        FakeCamera camera = new FakeCamera("00:11:22:33:44:55", "LG R105", "123");
        camera.answerGatt(true);
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);

        cm.enableFriendWifiAP(camera.address);
        // The command written to the camera over GATT must be 13 bytes long.
        await(() -> camera.command() != null && camera.command().length == 13);
        byte[] command = camera.command();
        // Bytes 3 and 4 hold the current year in two parts, e.g. 2024 is sent as 20 and 24, and 20
        // * 100 + 24 = 2024.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), command[3] * 100 + command[4]);
        // Byte 10 must be a plus or minus sign character.
        assertTrue(command[10] == '+' || command[10] == '-');

        camera.acknowledge();
        // Once the camera acknowledges, the test waits for a friends LE result whose state extra
        // is 3.
        await(() -> last(Central.ACTION_FRIENDS_LE_RESULT).getIntExtra(Central.EXTRA_LE_STATE, 0) == 3);
        assertTrue(events.contains("soft state 12"));
        Intent result = last(Central.ACTION_FRIENDS_LE_RESULT);
        assertEquals(1, result.getIntExtra(Central.EXTRA_LE_RESULT, 0));
        // The result's data is the third entry of CBOPCODE.toString, and the GATT connection is
        // closed afterwards.
        assertEquals(Central.CBOPCODE.toString[2], result.getStringExtra(Central.EXTRA_LE_DATA));
        assertTrue(shadowOf(camera.gatt()).isClosed());
    }

    @Test
    public void job15_failedGattConnectionIsError2() throws Exception {
        FakeCamera camera = new FakeCamera("00:11:22:33:44:66", "LG R105", "456");
        // The camera refuses the GATT connection. The listener must then get error 2, and the
        // broadcast must report result 0.
        camera.answerGatt(false);
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);

        cm.enableFriendWifiAP(camera.address);
        await(() -> events.contains("soft error 2"));
        // The default of 1 makes the assertion fail if the result extra is missing.
        assertEquals(0, last(Central.ACTION_FRIENDS_LE_RESULT).getIntExtra(Central.EXTRA_LE_RESULT, 1));
    }

    /** Soft-AP connect to the camera's AP; the system then does what system does. */
    private int softApResult(Runnable system) throws Exception {
        // The camera's AP and another network are both in range. The test waits until connect
        // reports state 10 and drains the looper before the system action runs. It returns the
        // Wi-Fi result extra, or -1 when that extra is missing.
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);
        FakeCamera.apInRange("HomeNet", "LGR105_123.OSC");
        cm.connect("LGR105_123.OSC", "00123");
        await(() -> events.contains("soft state 10"));
        shadowOf(Looper.getMainLooper()).idle();
        system.run();
        await(() -> last("com.lge.octopus.tentacles.wifi.ACTION_FRIENDS_WIFI_RESULT") != null);
        return last("com.lge.octopus.tentacles.wifi.ACTION_FRIENDS_WIFI_RESULT")
                .getIntExtra("com.lge.octopus.tentacles.wifi.EXTRA_RESULT", -1);
    }

    @Test
    public void job16_joinsCameraAp() throws Exception {
        // Joining the camera's own network gives result 0.
        assertEquals(0, softApResult(() -> FakeCamera.systemJoins("LGR105_123.OSC")));
        assertTrue(events.contains("soft connected"));
    }

    @Test
    public void job16_wrongPasswordIs4() throws Exception {
        // A refused password gives result 4 and the listener also gets error 4.
        assertEquals(4, softApResult(FakeCamera::systemRefusesPassword));
        assertTrue(events.contains("soft error 4"));
    }

    @Test
    public void job16_otherNetworkIs2() throws Exception {
        // Landing on another network instead of the camera's gives result 2.
        assertEquals(2, softApResult(() -> FakeCamera.systemJoins("HomeNet")));
    }

    @Test
    public void job16_joinsWhereWifiControlIsMissing() throws Exception {
        // The field is saved and restored in finally, so later tests in the same JVM see the
        // original value.
        Object connect = ReflectionHelpers.getStaticField(WifiControl.class, "connect");
        ReflectionHelpers.setStaticField(WifiControl.class, "connect", null);  // getControl gives null
        try {
            assertEquals(0, softApResult(() -> FakeCamera.systemJoins("LGR105_123.OSC")));
        } finally {
            ReflectionHelpers.setStaticField(WifiControl.class, "connect", connect);
        }
        // Without WifiControl, the first configured network must have been enabled last, with true
        // as the flag passed along with it.
        int saved = FakeCamera.wifi().getConfiguredNetworks().get(0).networkId;
        assertEquals(Pair.create(saved, true), shadowOf(FakeCamera.wifi()).getLastEnabledNetwork());
    }

    @Test
    public void job16_disconnectUnbindsTheProcessFromTheAp() throws Exception {
        assertEquals(0, softApResult(() -> FakeCamera.systemJoins("LGR105_123.OSC")));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a network with id 7 as available to every registered callback; the manager must
        // then bind the process to it.
        Network ap = ShadowNetwork.newInstance(7);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(ap);
        assertEquals(ap, connectivity.getBoundNetworkForProcess());
        FakeCamera.systemLeaves();
        await(() -> events.contains("soft disconnected"));
        // When the system leaves the camera's AP, the process must no longer be bound to that
        // network.
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void job16_scanThatCannotStartStillGoesOn() throws Exception {
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);
        FakeCamera.apInRange();
        // Wi-Fi scanning cannot start, yet connect must still reach state 10.
        shadowOf(FakeCamera.wifi()).setStartScanSucceeds(false);
        cm.connect("LGR105_123.OSC", "00123");
        await(() -> events.contains("soft state 10"));
    }

    @Test
    public void job16_listenersMayUnregisterInTheirCallback() throws Exception {
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);
        // Two more listeners each unregister themselves inside onResponse. Both must still be
        // called, next to the regular soft listener.
        for (String id : new String[] {"once-1", "once-2"}) {
            cm.registerListener(new Listeners.SoftAP() {
                public void onConnected() { }
                public void onDisconnected() { }
                public void onResponse(Listeners.Type type, int code) { events.add(id); cm.unregisterListener(this); }
                public String asCallerId() { return id; }
            });
        }
        FakeCamera.apInRange("LGR105_123.OSC");
        cm.connect("LGR105_123.OSC", "00123");
        // No await here: the events are checked right after connect returns.
        assertTrue(events.containsAll(Arrays.asList("soft state 10", "once-1", "once-2")));
    }

    @Test
    public void job16_rebindDoesNotRepeatAnEarlierConnect() throws Exception {
        ConnectionManager cm = manager(ConnectionManager.SOFT_AP);
        FakeCamera.apInRange("HomeNet", "LGR105_123.OSC");
        cm.connect("LGR105_123.OSC", "00123");  // before the service is bound: made once it is
        shadowOf(Looper.getMainLooper()).idle();
        // The second connect goes to the home network while the service is bound.
        cm.connect("HomeNet", "secret");
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(null);  // the service's process restarts
        connection.onServiceConnected(null, Robolectric.setupService(WifiClientService.class).onBind(null));
        // After the rebind the device must be on the last requested network, not on the camera AP
        // from the first connect. WifiInfo reports the SSID in quotes.
        assertEquals("\"HomeNet\"", FakeCamera.wifi().getConnectionInfo().getSSID());
    }

    @Test
    public void job17_overApSendsApInfoThenDiscovers() throws Exception {
        List<JSONObject> posted = new ArrayList<>();
        // Local HTTP server on a free port. Each JSON body posted to the settings path is stored
        // in posted, and the server answers with a done state.
        HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        camera.createContext("/settings/commands", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The \A delimiter makes Scanner read the whole request body as one token.
                posted.add(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] answer = "{\"state\":\"done\"}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        camera.start();
        // The settings URL is set through this system property and cleared in finally together
        // with the server.
        System.setProperty("lg.camera.settings.url",
                "http://127.0.0.1:" + camera.getAddress().getPort() + "/settings/commands");
        try {
            ConnectionManager cm = manager(ConnectionManager.OVER_AP);
            FakeCamera.apInRange("HomeNet");
            cm.connect("HomeNet", "secret");
            await(() -> events.contains("soft state 10"));
            FakeCamera.systemJoins("HomeNet");
            await(() -> events.contains("over state 11"));
        } finally {
            camera.stop(0);
            System.clearProperty("lg.camera.settings.url");
        }
        // The first post switches Over-AP mode on.
        assertEquals("_setOverAPMode", posted.get(0).getString("name"));
        assertTrue(posted.get(0).getJSONObject("parameters").getBoolean("mode"));
        // The second post sends the AP's ssid and password, each Base64-encoded.
        JSONObject info = posted.get(1);
        assertEquals("_setAPInfo", info.getString("name"));
        assertEquals("HomeNet", new String(Base64.decode(info.getJSONObject("parameters").getString("ssid"), Base64.DEFAULT)));
        assertEquals("secret", new String(Base64.decode(info.getJSONObject("parameters").getString("password"), Base64.DEFAULT)));
        assertTrue(events.contains("over state 1"));  // Wi-Fi joined (NSD may report 11 first)
        NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        // Afterwards exactly one discovery listener must be registered for the HTTP service type.
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_http._tcp.").size());
    }
}
