/*
 * call() returns null without touching the list, so the object only carries a raw ArrayList in and
 * out through setArray and getArray.
 */
package it.mivonix.immobiliarevr.utils;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class CallableArrayList implements Callable<Void>
{
    private ArrayList arr;

    @Override public Void call() throws Exception { return null; }

    public void setArray(ArrayList arr) { this.arr = arr; }
    public ArrayList getArray() { return arr; }
}
