/*
 * Zero-argument callback that forwards each invocation to the ResetConsentAction it wraps.
 */
package com.zaldarix.zaldarix

class ResetConfirmCallback(private val action: ResetConsentAction) : () -> Unit {
    override fun invoke() {
        invokeCallback()
    }

    private fun invokeCallback() {
        action.invoke()
    }
}
