/*
 * call() returns null without touching the map, so the object only carries a raw HashMap in and
 * out through setHashMap and getHashMap.
 */
package it.mivonix.immobiliarevr.utils;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class CallableHashMap implements Callable<Void>
{
    private HashMap hashMap;

    @Override public Void call() throws Exception { return null; }

    public void setHashMap(HashMap hashMap) { this.hashMap = hashMap; }
    public HashMap getHashMap() { return hashMap; }
}
