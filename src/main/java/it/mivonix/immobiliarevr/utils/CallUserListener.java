/*
 * Callback with a single no-argument method, onCallUser, that returns nothing.
 */
package it.mivonix.immobiliarevr.utils;

public interface CallUserListener
{
    void onCallUser();
}
