/*
 * Zero-argument callback whose invocation does nothing; Settings passes it to AdBannerController.
 */
package com.zaldarix.zaldarix

class NoOpCallbackB : () -> Unit {
    override fun invoke() {
        noOp()
    }

    private fun noOp() {
    }
}
