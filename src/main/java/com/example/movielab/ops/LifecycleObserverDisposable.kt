/*
 * Lets a Compose DisposableEffect detach a lifecycle observer: dispose removes the given observer
 * from the given lifecycle.
 */
package com.example.movielab.ops

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
