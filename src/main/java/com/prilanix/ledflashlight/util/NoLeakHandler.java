/*
 * Handles messages while holding its owner only weakly, so pending messages don't keep the owner
 * reachable; each message reaches the subclass hook together with the owner, and is dropped once
 * the owner has been collected.
 */
package com.prilanix.ledflashlight.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class NoLeakHandler<T> extends Handler {
    private final WeakReference<T> mParentRef;

    public NoLeakHandler(T parent) {
        mParentRef = new WeakReference<T>(parent);
    }

    public NoLeakHandler(T parent, Looper looper) {
        super(looper);
        mParentRef = new WeakReference<T>(parent);
    }

    @Override
    public final void handleMessage(Message msg) {
        T parent = getParent();
        if (parent != null) {
            handleMessage(msg, parent);
        }
    }

    protected T getParent() {
        return mParentRef.get();
    }

    protected abstract void handleMessage(Message msg, T parent);
}
