package it.mivonix.immobiliarevr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import it.mivonix.immobiliarevr.stub.WebServiceStub;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Shared test settings. */
public final class TestSetup {
    private TestSetup() {}

    private static WebServiceStub sWebService;
    private static int sPort;

    /**
     * A web-service stand-in with its seeded state, replacing the previous one on the same port:
     * Constants.WS_DOMAIN is read once, so the whole test run keeps one address.
     */
    public static synchronized WebServiceStub webService() throws Exception {
        if (sWebService != null) sWebService.stop();
        sWebService = new WebServiceStub();
        String url = sWebService.start(sPort);
        sPort = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        System.setProperty("ws.domain", url);
        // a phone has an ANDROID_ID, which the app sends as its device id; Robolectric has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        return sWebService;
    }

    /** Runs the paused main looper until the condition holds (network answers arrive meanwhile). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
