// Stand-in for the consent SDK's ConsentInformation: keeps the status in the application's own
// SharedPreferences file "consent_stand_in" (UNKNOWN until set), treats every location as EEA or
// unknown, and answers requestConsentInfoUpdate on the main looper with the stored status.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static final String PREFS_NAME = "consent_stand_in";
    private static final String KEY_STATUS = "consent_status";

    private final Context appContext;

    private ConsentInformation(Context appContext) {
        this.appContext = appContext;
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs().getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs().edit().putString(KEY_STATUS, status.name()).commit();
    }

    /** A stand-in cannot know where the user is, so it always answers true. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * Never calls onFailedToUpdateConsentInfo and contacts no server, unlike the consent SDK.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }
}
