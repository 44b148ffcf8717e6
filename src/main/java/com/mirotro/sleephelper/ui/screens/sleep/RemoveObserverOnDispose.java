/*
 * Removes a held observer from a held owner's lifecycle when a Compose disposable effect ends.
 */
package com.mirotro.sleephelper.ui.screens.sleep;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.lifecycle.LifecycleOwner;

import observer.ReminderLifecycleObserver;

public final class RemoveObserverOnDispose implements DisposableEffectResult {
    /**
     * Kept so dispose reaches the same lifecycle the observer was attached to.
     */
    public final LifecycleOwner lifecycleOwner;
    public final ReminderLifecycleObserver observer;

    public RemoveObserverOnDispose(LifecycleOwner lifecycleOwner, ReminderLifecycleObserver observer) {
        this.lifecycleOwner = lifecycleOwner;
        this.observer = observer;
    }

    /**
     * Compose calls this when the effect leaves composition or its keys change, so the observer
     * doesn't outlive the screen.
     */
    public final void dispose() {
        this.lifecycleOwner.getLifecycle().removeObserver(this.observer);
    }
}
