// Stand-in for the AdMob mediation adapter class: only its Class object is used, as the key of
// network extras (AdMobAdapter::class.java).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
