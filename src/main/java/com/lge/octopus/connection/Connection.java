package com.lge.octopus.connection;

import android.content.Context;

import com.lge.octopus.IListener;

/**
 * Lifecycle is create, then initiate, then terminate; subclasses skip initiate and terminate when
 * create was never called.
 */
public abstract class Connection {

    /* @Description: You should create connections according to usecase. If usecase goes to finish, terminate the connections */
    public abstract void create(Context ctx);
    public abstract void initiate(String target);
    public abstract void terminate();

    /**
     * Implementations cast to their own listener type, so passing another IListener kind throws
     * ClassCastException.
     */
    public abstract <T extends IListener> void registerListener(T Listener);
    public abstract void unregisterListener();
}
