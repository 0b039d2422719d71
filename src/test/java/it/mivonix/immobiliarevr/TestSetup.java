package it.mivonix.immobiliarevr;

/** Shared test settings. */
final class TestSetup {
    private TestSetup() {}

    /**
     * Screens that load lists call the web service on their own; unless a test run names one, they
     * are pointed at a closed loopback port so those calls fail at once.
     */
    static void noWebService() {
        if (System.getProperty("ws.domain") == null) System.setProperty("ws.domain", "http://127.0.0.1:9");
    }
}
