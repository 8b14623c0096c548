/*
 * Sets the consent SDK status to UNKNOWN and the stored personalization setting to its unknown
 * state, using the span's PrivacyPolicy activity as context for both stores.
 */
package com.zaldarix.zaldarix

import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

class ResetConsentAction(private val span: ConsentResetSpan) : () -> Unit {
    override fun invoke() {
        resetConsent()
    }

    private fun resetConsent() {
        val consentInfo = ConsentInformation.getInstance(span.policy)
        consentInfo.setConsentStatus(ConsentStatus.UNKNOWN)
        val settings = AdSettings.getValue(span.policy.applicationContext)
        settings.personalize.value = settings.stateUnknown
    }
}
