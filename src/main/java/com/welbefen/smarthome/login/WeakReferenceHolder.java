/*
 * Holds a target through a WeakReference, so it can be collected; setTarget replaces it, and clear
 * drops it and nulls the field.
 */
package com.welbefen.smarthome.login;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class WeakReferenceHolder<T> {
    protected Reference<T> reference;

    public void setTarget(T newTarget) {
        reference = new WeakReference<>(newTarget);
    }

    public void clear() {
        if (reference != null) {
            reference.clear();
            reference = null;
        }
    }
}
