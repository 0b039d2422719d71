package it.mivonix.immobiliarevr.utils;

/**
 * Location is the path where the archive was extracted.
 */
public interface UnzipCallbacks {
    public void onUnzipStarted();
    public void onUnzipEnded(String Location);
}
