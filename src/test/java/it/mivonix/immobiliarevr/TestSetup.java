package it.mivonix.immobiliarevr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.mivonix.immobiliarevr.stub.WebServiceStub;

import java.util.concurrent.Callable;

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
