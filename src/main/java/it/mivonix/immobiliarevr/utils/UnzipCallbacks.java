package it.mivonix.immobiliarevr.utils;

/**
 * projectId is the project whose archive was extracted.
 */
public interface UnzipCallbacks {
    public void onUnzipStarted();
    public void onUnzipEnded(String projectId);
}
