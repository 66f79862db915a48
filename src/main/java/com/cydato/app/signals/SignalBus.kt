package com.cydato.app.signals

/** Hands each emitted signal to the current listener, if any. */
object SignalBus {
    @Volatile var listener: ((Signal) -> Unit)? = null

    fun emit(signal: Signal) {
        // The volatile field is read once, so clearing it at the same moment cannot cause a null
        // call.
        listener?.invoke(signal)
    }
}
