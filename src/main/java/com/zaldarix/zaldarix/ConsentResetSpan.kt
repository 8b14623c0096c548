/*
 * Clickable "Reset" text in the privacy screen's footer: a tap, unless the activity is already
 * finishing, opens a confirmation dialog whose callback wraps a ResetConsentAction that sets
 * consent back to unknown.
 */
package com.zaldarix.zaldarix

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ConsentResetSpan(val policy: PrivacyPolicy) : ClickableSpan() {
    override fun onClick(widget: View) {
        if (!policy.isFinishing) {
            val action = ResetConsentAction(this)
            ConfirmDialog(policy)
                .showConfirmDialog(
                    "If you reset your \"Ad personalization\" preference to an unknown value, it will be asked again when the app restarts. Do you want to continue?",
                    "Yes",
                    "No",
                    ResetConfirmCallback(action)
                )
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // super keeps ClickableSpan's underline; only the color is replaced afterwards.
        super.updateDrawState(ds)
        ds.color = Color.parseColor("#474cae")
    }
}
