/*
 * Drives the launcher activity Begin under Robolectric from its first create through the consent
 * form, the main screen with its banner and the dialogs shown on back. Each step is checked
 * through the view tree, stored AdSettings values, and the intents and toasts Robolectric records.
 * Every test starts from resetAppState, and most reach the main screen through mainScreen. Timed
 * paths are driven by hand: the main looper is idled or stepped one task at a time, and the shadow
 * system clock is moved between short real sleeps so that background threads can act on the new
 * time. A test that runs a flow twice calls resetAppState again in between.
 */
package com.zaldarix.zaldarix

import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.text.Spannable
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 1-9: the launcher activity, the consent form, the main screen and the exit dialogs. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so settings and consent stored by an earlier test do not carry into
     * the next one.
     */
    @Before
    fun reset() = resetAppState()

    /**
     * setup() runs create, start and resume, so the returned activity is shown and ready for
     * clicks.
     */
    private fun launch(): ActivityController<Begin> = Robolectric.buildActivity(Begin::class.java).setup()

    /** Launches Begin, answers the consent form with YES if it asks, and waits for the main screen's ad. */
    private fun mainScreen(): Begin {
        val begin = launch().get()
        // firstOrNull with ?. presses YES only when the consent form is on screen, so the helper
        // also works when the form is skipped.
        views(begin.window.decorView).firstOrNull { it is Button && it.text == "YES, I AGREE" }?.performClick()
        // The main screen counts as ready once an AdView is somewhere in the window's view tree.
        waitUntil { views(begin.window.decorView).any { it is AdView } }
        return begin
    }

    /**
     * Picks the first ImageView that has a foreground drawable and is clickable; a change in the
     * order or styling of the main screen's images changes which view this returns.
     */
    private fun wallpaperImage(begin: Begin) =
        views(begin.window.decorView).filterIsInstance<ImageView>().first { it.foreground != null && it.isClickable }

    @Test
    fun launchShowsSplashThenAsksForConsent() {
        // Only create runs here, so the splash can be checked before the main looper runs any
        // posted work.
        val controller = Robolectric.buildActivity(Begin::class.java).create()
        val root = controller.get().findViewById<RelativeLayout>(R.id.totalLayout)
        assertTrue(views(root).any { it is ProgressRing })
        assertTrue(views(root).any { it is TextView && it.text == app.getString(R.string.Logo) })
        // Creating Begin has already initialised the ads SDK and set the cift flag, before any
        // posted task runs.
        assertTrue(MobileAds.initialized)
        assertTrue(AdSettings.getValue(app).cift.value)

        // Idling the main looper runs the posted work that removes the ring and shows the consent
        // form; eeaCitizen stays at statePending while nothing is answered.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(views(root).any { it is ProgressRing })
        assertNotNull(withText(root, "YES, I AGREE"))
        assertEquals(AdSettings.getValue(app).statePending, AdSettings.getValue(app).eeaCitizen.value)
    }

    @Test
    fun consentAnswersAreStoredInTheAppAndTheConsentSdk() {
        val settings = AdSettings.getValue(app)
        val begin = mainScreen()
        // YES stores personalize 1 and PERSONALIZED in the consent SDK; the NO run below stores 2
        // and NON_PERSONALIZED.
        assertEquals(1, settings.personalize.value)
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
        assertTrue(views(begin.findViewById(R.id.totalLayout)).any { it is ScrollView })

        // For the second run both the app value and the SDK status are set back to 0 and UNKNOWN
        // after the reset, so the relaunch shows the form again.
        resetAppState()
        settings.personalize.value = 0
        ConsentInformation.getInstance(app).consentStatus = ConsentStatus.UNKNOWN
        val second = launch().get()
        withText(second.window.decorView, "NO, THANK YOU").performClick()
        waitUntil { views(second.window.decorView).any { it is AdView } }
        assertEquals(2, AdSettings.getValue(app).personalize.value)
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).consentStatus)
    }

    @Test
    fun consentLinksOpenTheirPages() {
        val browser = ComponentName("com.example.browser", "Browser")
        // A browser activity is registered for https VIEW intents, so each link click resolves to
        // an activity and Robolectric records it as started.
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https"); addCategory(Intent.CATEGORY_DEFAULT) })
        val begin = launch().get()
        val texts = views(begin.window.decorView).filterIsInstance<TextView>().filter { it.text is Spannable }
        val links = texts.flatMap { t -> (t.text as Spannable).let { s -> s.getSpans(0, s.length, ClickableSpan::class.java).map { it to t } } }
        // Exactly two clickable spans are expected across all spannable texts; each is clicked
        // with the TextView that holds it.
        assertEquals(2, links.size)
        links.forEach { (span, view) -> span.onClick(view) }
        // The two recorded starts are compared as a set, so the order in which the spans were
        // clicked does not matter.
        assertEquals(setOf("https://support.google.com/admob/answer/6128543?hl=en", app.getString(R.string.PrivacyPolicy)),
            setOf(shadowOf(app).nextStartedActivity.dataString, shadowOf(app).nextStartedActivity.dataString))
    }

    @Test
    fun mainScreenShowsTheAdUnderTheSetPicture() {
        val begin = mainScreen()
        val ad = views(begin.window.decorView).first { it is AdView }
        // The AdView sits two levels down in the block; the block's BELOW rule must name the
        // set-picture image's id.
        val block = ad.parent.parent as View
        val rules = (block.layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(wallpaperImage(begin).id, rules[RelativeLayout.BELOW])
        assertEquals(View.VISIBLE, block.visibility)
        assertTrue(views(block).any { it is TextView && it.text == " Ad " })
    }

    @Test
    fun watchdogShowsTheScreenWithoutTheAdAndAddsALateAdLater() {
        // With personalize already 1, create goes on to the ad without showing the consent form.
        AdSettings.getValue(app).personalize.value = 1
        val begin = Robolectric.buildActivity(Begin::class.java).create().get()
        val root = begin.findViewById<RelativeLayout>(R.id.totalLayout)
        val looper = shadowOf(Looper.getMainLooper())
        // The watchdog runs on its own thread, so real sleeps give it time to act before and after
        // the shadow clock is moved on by 4 seconds.
        Thread.sleep(1000) // the watchdog posts the ad load
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        Thread.sleep(1000) // and gives up before the ad answers
        // Runs main-looper tasks one by one, at most 20, and stops as soon as the ScrollView is
        // there, so tasks queued after it, such as the ad's arrival, stay pending for the next
        // checks.
        repeat(20) { if (views(root).none { it is ScrollView }) looper.runOneTask() }
        assertTrue(views(root).any { it is ScrollView })
        assertTrue(views(root).none { it is AdView })
        // Idling runs what is left, and the late ad is added to the screen that is already shown.
        looper.idle()
        assertTrue(views(root).any { it is AdView })
    }

    @Test
    fun watchdogEndsWhenTheActivityIsDestroyedBeforeTheAdDecision() {
        AdSettings.getValue(app).personalize.value = 1
        // Threads alive before create are noted, so the watchdog is found as the only new thread
        // with an AdBannerController frame on its stack; single() fails on none or several.
        val before = Thread.getAllStackTraces().keys
        val controller = Robolectric.buildActivity(Begin::class.java).create()
        Thread.sleep(300) // the watchdog posts the ad load, which does not run before destroy
        val watchdog = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !in before && stack.any { it.className.startsWith(AdBannerController::class.java.name) } }.keys.single()
        // Destroying before the posted ad load runs must still end the watchdog; join waits at
        // most 2 seconds.
        controller.destroy()
        watchdog.join(2000)
        assertFalse(watchdog.isAlive)
    }

    @Test
    fun consentLookupThatDoesNotAnswerInTimeGoesToTheMainScreen() {
        val begin = Robolectric.buildActivity(Begin::class.java).create().get()
        val root = begin.findViewById<RelativeLayout>(R.id.totalLayout)
        // The consent lookup's answer comes late here: the shadow clock is moved 3100 ms on while
        // the timer thread polls, so the timer moves on before the answer runs.
        Thread.sleep(1000) // the timer starts counting
        ShadowSystemClock.advanceBy(Duration.ofMillis(3100))
        Thread.sleep(1000) // the timer polls every 100 ms; it proceeds before the late answer runs
        waitUntil { views(root).any { it is AdView } }
        // No Button is on screen and personalize stays 0, so the late answer neither showed the
        // form nor stored a choice.
        assertTrue(views(root).none { it is Button })
        assertEquals(0, AdSettings.getValue(app).personalize.value)
    }

    @Test
    fun setPictureAsksToPreviewTheLiveWallpaper() {
        val begin = mainScreen()
        wallpaperImage(begin).performClick()
        // The click starts the live-wallpaper picker for a result, with LwLauncher as the chosen
        // component; canShowAds is checked as true afterwards.
        val intent = shadowOf(begin).nextStartedActivityForResult.intent
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(ComponentName(begin, LwLauncher::class.java),
            intent.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
        assertTrue(AdSettings.getValue(app).canShowAds)
    }

    @Test
    fun setPictureFallsBackToAMessageWithoutAnyPicker() {
        val begin = mainScreen()
        // checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
        // starting the picker fails and the toast is shown instead.
        shadowOf(app).checkActivities(true)
        wallpaperImage(begin).performClick()
        assertEquals("We are sorry but your device does not support live wallpapers :( ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun moreAppsSearchesTheStoreForTheDeveloper() {
        val begin = mainScreen()
        // The second clickable ImageView in tree order is the more-apps control.
        val more = views(begin.window.decorView).filterIsInstance<ImageView>().filter { it.isClickable }[1]
        more.performClick()
        // With no store name in adConfig yet, the first click only shows the no-internet toast.
        assertEquals("No internet, try again", ShadowToast.getTextOfLatestToast())

        AdSettings.getValue(app).adConfig.storeName = "Zaldarix Studio"
        // The clock moves a second on between the two clicks, so the second counts as a new click;
        // its URI carries the store name as given, spaces included.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        more.performClick()
        assertEquals("market://search?q=pub:Zaldarix Studio", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun backExitsOrShowsTheRatingDialogAfterTheSetPicture() {
        val begin = mainScreen()
        // Before the set picture is clicked, back finishes the activity at once; after that click,
        // back shows the rating dialog instead.
        begin.onBackPressed()
        assertTrue(begin.isFinishing)

        resetAppState()
        val second = mainScreen()
        wallpaperImage(second).performClick()
        second.onBackPressed()
        assertFalse(second.isFinishing)
        assertTrue(views(ShadowDialog.getLatestDialog().window!!.decorView).any { it is TextView && it.text.startsWith("How was your experience") })
    }

    /**
     * canShowAds set to true is enough for back to show the rating dialog, as after the
     * set-picture click in the test above.
     */
    private fun ratingDialog(begin: Begin): View {
        AdSettings.getValue(app).canShowAds = true
        begin.onBackPressed()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * The stars are the one LinearLayout with exactly five children; index 0 is the first star.
     */
    private fun stars(dialog: View) = views(dialog).filterIsInstance<android.widget.LinearLayout>()
        .first { it.childCount == 5 }.let { row -> (0 until 5).map { row.getChildAt(it) } }

    @Test
    fun ratingDialogTopStarOpensTheStorePage() {
        val begin = mainScreen()
        val dialog = ratingDialog(begin)
        // The fifth star opens this package's store page, closes the dialog and stores
        // rateUsClicked.
        stars(dialog)[4].performClick()
        assertEquals("market://details?id=com.zaldarix.zaldarix", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(AdSettings.getValue(app).rateUsClicked.value)
    }

    @Test
    fun ratingDialogLowStarOffersCommentAndExit() {
        val begin = mainScreen()
        val dialog = ratingDialog(begin)
        // The third star shows the Comment button; picking the fourth after that is refused with a
        // toast, so the first pick stands.
        stars(dialog)[2].performClick()
        val comment = withText(dialog, "Comment")
        assertEquals(View.VISIBLE, comment.visibility)
        stars(dialog)[3].performClick()
        assertEquals("You have already chosen!", ShadowToast.getTextOfLatestToast())

        // Comment starts a chooser whose wrapped intent is ACTION_SEND.
        comment.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        withText(dialog, "Exit").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // isFinishing is checked only after idling the main looper, which runs the work left
        // queued by the Exit click.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(begin.isFinishing)
    }

    /**
     * Writes picAds.jpg into filesDir from a bundled asset and marks adConfig active with a target
     * package and picture size, then presses back, so the promo dialog is built from the local
     * file.
     */
    private fun promoDialog(begin: Begin, link: String): View {
        val settings = AdSettings.getValue(app)
        File(app.filesDir, "picAds.jpg").writeBytes(app.assets.open("drawables/set.jpg").readBytes())
        settings.adConfig.apply { active = true; linkPic = link; packageApp = "com.zaldarix.nebula"; width = 200f; height = 100f }
        begin.onBackPressed()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    @Test
    fun promoDialogButtons() {
        var begin = mainScreen()
        var dialog = promoDialog(begin, "http://127.0.0.1:8765/pic.jpg")
        assertTrue(views(dialog).any { it is TextView && it.text == "Have a look at our last effort" })
        // Check store opens the promoted package's page, stores homeAdsClicked and, once the
        // looper idles, finishes the activity.
        withText(dialog, "Check store").performClick()
        assertEquals("market://details?id=com.zaldarix.nebula", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(AdSettings.getValue(app).homeAdsClicked.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(begin.isFinishing)

        resetAppState()
        begin = mainScreen()
        dialog = promoDialog(begin, "http://127.0.0.1:8765/pic2.jpg")
        // Later closes the dialog and finishes the activity, and homeAdsClicked stays false.
        withText(dialog, "Later").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(begin.isFinishing)
        assertFalse(AdSettings.getValue(app).homeAdsClicked.value)
    }
}
