package com.quaderio.core

/** Remove o runnable pendente do handler. */
internal object HandlerCallbackRemover : () -> Unit {
    override fun invoke() {
        // Does nothing without a handler, and removes only the runnable that removeRunnable()
        // returns.
        handler()?.removeCallbacks(removeRunnable())
    }
}
