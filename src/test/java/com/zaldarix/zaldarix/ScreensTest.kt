/*
 * Drives the info, personalized-ads, settings, background, galaxy and appearance screens as a user
 * would. Each test checks what the screen stores in AdSettings, which activity or intent it
 * starts, and what reaches the consent SDK. Every test resets the app state first and starts its
 * screens with buildActivity(...).setup(). Views are found by their exact text or by their
 * position in the view tree, and started intents are popped from the shadow application's queue in
 * the order the screen started them.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 10-15: the info, personalized-ads and wallpaper settings screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var settings: AdSettings

    @Before
    fun reset() {
        resetAppState()
        settings = AdSettings.getValue(app)
    }

    /**
     * Lists TextViews depth first from the decor view, so index 0 is the first text in the layout.
     */
    private fun texts(activity: Activity) = views(activity.window.decorView).filterIsInstance<TextView>()

    private fun view(activity: Activity, text: String) = withText(activity.window.decorView, text)

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are in
     * place before the test reads them.
     */
    private fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()

    /** The view added right after another: the check image of a row, the plus of the Size button. */
    private fun next(view: View): ImageView =
        (view.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(view) + 1) as ImageView }

    /**
     * The word must be in the text, and exactly one clickable span must cover its first character,
     * or single() throws.
     */
    private fun span(text: TextView, word: String): ClickableSpan {
        val spannable = text.text as Spannable
        val start = spannable.indexOf(word)
        return spannable.getSpans(start, start + 1, ClickableSpan::class.java).single()
    }

    @Test
    fun infoScreenRatesSharesAndLinksToThePersonalizedAdsScreen() {
        val info = start(InfoGeneral::class.java)
        val body = texts(info).first { it.text.startsWith("Copyright") }
        span(body, "Personalized Ads").onClick(body)
        // Each check pops the next started intent, so the checks must follow the clicks in order:
        // the activity class, then the market URI, then a chooser that wraps a SEND intent.
        assertEquals(PrivacyPolicy::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        view(info, "⭐ Rate ⭐").performClick()
        assertEquals("market://details?id=com.zaldarix.zaldarix", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(settings.rateUsClicked.value)

        view(info, "Share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        settings.eeaCitizen.value = settings.stateDone
        val outside = start(InfoGeneral::class.java)
        assertFalse(texts(outside).first { it.text.startsWith("Copyright") }.text.contains("Personalized Ads"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun personalizedAdsAnswersAreStoredAndResetAsksFirst() {
        // An answer is stored as personalize 1 for agree and 2 for decline. The matching status is
        // also set in ConsentInformation, and the screen then finishes.
        val policy = start(PrivacyPolicy::class.java)
        view(policy, "YES, I AGREE").performClick()
        assertEquals(1, settings.personalize.value)
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertEquals("Thank you for your choice", ShadowToast.getTextOfLatestToast())
        assertTrue(policy.isFinishing)

        val second = start(PrivacyPolicy::class.java)
        view(second, "NO, THANK YOU").performClick()
        assertEquals(2, settings.personalize.value)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)

        val third = start(PrivacyPolicy::class.java)
        val footer = texts(third).first { it.text.startsWith("You can Reset") }
        span(footer, "Reset").onClick(footer)
        // The dialog is fetched and then the looper is idled, so its layout has run before the
        // button heights are read.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        shadowOf(Looper.getMainLooper()).idle()
        for (caption in listOf("No", "Yes")) {
            val button = withText(dialog, caption) as TextView
            // A caption counts as cut off when the button's height minus its top and bottom
            // padding is less than one line of text.
            assertTrue("$caption is cut off", button.height - button.paddingTop - button.paddingBottom >= button.lineHeight)
        }
        // Opening the dialog alone must leave the stored answer at 2. Only Yes resets it to 0 and
        // the consent status to UNKNOWN.
        assertEquals(2, settings.personalize.value)
        withText(dialog, "Yes").performClick()
        assertEquals(0, settings.personalize.value)
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).consentStatus)
    }

    /**
     * Both settings activities are expected to give the same list, the same navigation and the
     * same toggles.
     */
    @Test
    fun settingsListsFourItemsWithTheAdUnderTheLast() {
        for (screen in listOf(SettingsMain::class.java, Settings::class.java)) {
            val activity = start(screen)
            // The AdView shows up only after looper work, so the layout is read after it appears.
            waitUntil { views(activity.window.decorView).any { it is AdView } }
            assertEquals("Settings", texts(activity)[0].text)
            // withText matches the exact string, so the leading spaces of the toggle rows are part
            // of the lookup.
            val rows = listOf("Background", "Galaxy", "  Sound", "  Double tap opens settings").map { view(activity, it) }
            // The AdView's grandparent is the block placed in the list, and its BELOW rule must
            // name the fourth row.
            val block = views(activity.window.decorView).first { it is AdView }.parent.parent as View
            assertEquals(rows[3].id, (block.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.BELOW])

            rows[0].performClick()
            assertEquals(ChooseBack::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            rows[1].performClick()
            assertEquals(GalaxyMenu::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            // The check image next to each toggle row takes the click. From the reset state, sound
            // becomes on and double tap becomes off.
            next(rows[2]).performClick()
            next(rows[3]).performClick()
            assertTrue(settings.sound.value)
            assertFalse(settings.doubleTapOpensSettings.value)
            // Both values are put back because the settings are shared across the loop, so the
            // second screen starts from the same state and the same clicks meet the same checks.
            settings.sound.value = false
            settings.doubleTapOpensSettings.value = true
        }
    }

    @Test
    fun backgroundArrowsWrapAroundAndSetStoresTheIndex() {
        settings.bgnIndex.value = 0
        val choose = start(ChooseBack::class.java)
        val arrows = views(choose.window.decorView).filterIsInstance<ImageView>().filter { it.hasOnClickListeners() }
        arrows[0].performClick() // back from 0 wraps to 3
        view(choose, "Set").performClick()
        assertEquals(3, settings.bgnIndex.value)
        // Set also raises the process-wide settingsChanged flag, which resetAppState clears
        // between tests.
        assertTrue(AdSettings.settingsChanged)
        assertTrue(choose.isFinishing)

        val again = start(ChooseBack::class.java)
        val next = views(again.window.decorView).filterIsInstance<ImageView>().filter { it.hasOnClickListeners() }[1]
        next.performClick() // forward from 3 wraps to 0
        next.performClick()
        view(again, "Set").performClick()
        assertEquals(1, settings.bgnIndex.value)
    }

    @Test
    fun galaxyMenuTogglesChecksStoresRotationAndOpensAppearance() {
        val menu = start(GalaxyMenu::class.java)
        // One click on each check turns it off, so both values are expected false afterwards.
        next(view(menu, "  Touch control")).performClick()
        next(view(menu, "  Jets")).performClick()
        assertFalse(settings.touch.value)
        assertFalse(settings.jets.value)

        // A tap at the slider's right edge is expected to store the top of the range, 2.0, and a
        // tap left of the track the bottom, 0.1, so touches outside the track are held to the
        // ends.
        val slider = views(menu.window.decorView).first { it is RangeSliderView }
        val time = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, slider.width.toFloat(), 1f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, slider.width.toFloat(), 1f, 0))
        assertEquals(2.0f, settings.rotation.value, 0.001f)
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, -5f, 1f, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, -5f, 1f, 0))
        assertEquals(0.1f, settings.rotation.value, 0.001f)

        view(menu, "Appearance/Position").performClick()
        assertEquals(Appearance::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun appearanceSetStoresSizeAndCentreAndResetRestoresDefaults() {
        val appearance = start(Appearance::class.java)
        // The galaxy preview is told apart from the other images as the ImageView more than 300 px
        // wide.
        val galaxy = views(appearance.window.decorView).filterIsInstance<ImageView>().first { it.layoutParams.width > 300 }
        // With no density qualifier a dp is a pixel, so 36 by 64 px is a tenth of the 360 by 640
        // screen and moves the centre from 0.5 to 0.6 on both axes.
        galaxy.translationX += 36f
        galaxy.translationY += 64f
        val sizeButton = view(appearance, "Size")
        // A single ACTION_DOWN on the image after Size presses the plus. One step takes portSize
        // from the default 0.23 to 0.24, and landSize stays 0.17 because only the portrait values
        // change here.
        next(sizeButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view(appearance, "Set").performClick()
        // portrait: centre moved by a tenth of the width and of the height, size grew one step
        assertEquals(0.6f, settings.portX.value, 0.01f)
        assertEquals(0.6f, settings.portY.value, 0.01f)
        assertEquals(0.24f, settings.portSize.value, 0.001f)
        assertEquals(0.17f, settings.landSize.value)
        assertTrue(appearance.isFinishing)

        // Reset is pressed on a new screen and is expected to put back the default centre of 0.5
        // and the size of 0.23.
        view(start(Appearance::class.java), "Reset").performClick()
        assertEquals(0.5f, settings.portX.value)
        assertEquals(0.23f, settings.portSize.value)
    }
}
