/*
 * Checks three rules with Robolectric: which state resolveState picks from the ad flags and the
 * promo picture, when ConsentDialog shows its form instead of calling a callback straight away,
 * and how LayoutBuilder chains RelativeLayout rules for rows and button pairs. Each test first
 * runs resetAppState and then takes AdSettings for the new application, so values set in one test
 * do not carry into the next. The first and third tests change the settings, while the second uses
 * them to choose the consent path.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.RelativeLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: the exit state, the consent entry condition, the layout styles. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var settings: AdSettings

    @Before
    fun reset() {
        // Drops the AdSettings instance cached for an earlier application before asking for one,
        // so settings reads and writes this test's application.
        resetAppState()
        settings = AdSettings.getValue(app)
    }

    @Test
    fun resolveStatePicksRatingPromoOrExit() {
        settings.run {
            // From the reset state with ads not allowed, exit is expected. Allowing ads alone
            // gives rating, and a recorded rate-us click turns the result back to exit.
            assertEquals(stateExit, resolveState())
            canShowAds = true
            assertEquals(stateRating, resolveState())
            rateUsClicked.value = true
            assertEquals(stateExit, resolveState())
            rateUsClicked.value = false

            // From here the promo branch is checked: an active config, a picture link, a recorded
            // click and cift off make the case that the next comment calls a new picture.
            adConfig.active = true
            adConfig.linkPic = "http://127.0.0.1:8765/pic.jpg"
            homeAdsClicked.value = true
            cift.value = false
            // a new picture is shown once and re-enables it
            assertEquals(statePromo, resolveState())
            assertTrue(cift.value)
            assertFalse(homeAdsClicked.value)
            // the known picture is shown again while cift is on and it was not clicked
            assertEquals(statePromo, resolveState())
            // With cift off, the known picture no longer qualifies and rating is expected again.
            // With cift on but a click recorded, rating is expected as well.
            cift.value = false
            assertEquals(stateRating, resolveState())
            cift.value = true
            homeAdsClicked.value = true
            assertEquals(stateRating, resolveState())

            // With the config active but the link set to none, exit is expected, even though ads
            // are allowed and rate-us was not clicked, which gave rating at the start.
            adConfig.linkPic = "none"
            assertEquals(stateExit, resolveState())
        }
    }

    /**
     * Returns what happened, in order: asking or direct from the two callbacks, then form if the
     * dialog added any child to the container. The main looper is idled first so that posted work
     * has run before the container is checked.
     */
    private fun consentForm(begin: Activity): List<String> {
        val container = RelativeLayout(begin)
        val proceeded = mutableListOf<String>()
        ConsentDialog(begin).showConsentForm(container, 3000, { proceeded += "asking" }, { proceeded += "direct" })
        shadowOf(Looper.getMainLooper()).idle()
        if (container.childCount > 0) proceeded += "form"
        return proceeded
    }

    @Test
    fun consentFormOnlyWhileUndecidedAndTheLocationMayBeInTheEea() {
        // From the reset state, the first two calls expect only the form, so neither callback
        // runs. Two settings each expect the direct callback alone and no form: eeaCitizen stored
        // as done, or a non-personalized answer stored with eeaCitizen back at its initial status.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(listOf("form"), consentForm(activity))
        assertEquals(listOf("form"), consentForm(activity)) // pending keeps asking
        settings.eeaCitizen.value = settings.stateDone
        assertEquals(listOf("direct"), consentForm(activity))
        settings.eeaCitizen.value = settings.initialStatus
        settings.personalize.value = settings.stateNonPersonalized
        assertEquals(listOf("direct"), consentForm(activity))
    }

    @Test
    fun layoutStylesPlaceButtonsBesideTheRootAndRowsBelowTheLastEntry() {
        // Builds four entries under a root placeholder: a row, a primary and secondary button
        // pair, then a checked row. Each expected rule hangs an entry BELOW the line before it,
        // and the pair shares one line.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = RelativeLayout(activity)
        val builder = LayoutBuilder(activity)
        builder.addRootPlaceholder(parent)
        val row = builder.createView(builder.textType, parent, builder.rowType, text = "row", onClick = {})
        val left = builder.createView(builder.textType, parent, builder.primaryButtonType, text = "left", onClick = {})
        val right = builder.createView(builder.textType, parent, builder.secondaryButtonType, widthDp = 100f, text = "right", onClick = {})
        val below = builder.createView(builder.textType, parent, builder.rowType, text = "below", checked = true, onClick = {})

        // START_OF and END_OF resolve to LEFT_OF and RIGHT_OF left to right
        fun rules(v: android.view.View) = (v.layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(builder.rootId, rules(row)[RelativeLayout.BELOW])
        assertEquals(builder.rootId, rules(left)[RelativeLayout.LEFT_OF])
        assertEquals(row.id, rules(left)[RelativeLayout.BELOW])
        // the second button of a pair sits on the same line, beside the first
        assertEquals(builder.rootId, rules(right)[RelativeLayout.RIGHT_OF])
        assertEquals(row.id, rules(right)[RelativeLayout.BELOW])
        assertTrue(right.layoutParams.width < left.layoutParams.width) // an explicit width wins
        // The checked row goes below the second button, so the pair is treated as one line whose
        // last view is the anchor.
        assertEquals(right.id, rules(below)[RelativeLayout.BELOW])
        // lastEntryId is expected to follow the newest entry, the row itself, and not the check
        // image added after it.
        assertEquals(below.id, builder.lastEntryId())
        assertTrue(left.hasOnClickListeners())
        // a display-only check has no listener and does not count as an entry
        val check = parent.getChildAt(parent.indexOfChild(below) + 1)
        assertFalse(check.hasOnClickListeners())
        assertEquals("below", (below as TextView).text)
    }
}
