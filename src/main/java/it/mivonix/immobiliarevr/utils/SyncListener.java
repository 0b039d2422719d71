/*
 * Declares a single callback, synced(), with no arguments or result.
 */
package it.mivonix.immobiliarevr.utils;

public interface SyncListener {
    public void synced();
}
