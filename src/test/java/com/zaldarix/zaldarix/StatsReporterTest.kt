/*
 * Checks how the app takes directives from the stats server: a direct request from the reporter,
 * the install report made by the main screen, a server that is down, and malformed or repeated
 * payloads. setUp starts the server on the port in the app's stats_server URL and then resets the
 * app state. tearDown stops the server after every test.
 */
package com.zaldarix.zaldarix

import android.app.Application
import android.os.Looper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stats.StatsServer
import java.io.File
import java.net.URL
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class StatsReporterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: StatsServer
    private lateinit var settings: AdSettings

    @Before
    fun setUp() {
        // The stand-in serves stubs/stats/directives.json and pic.jpg on the app's stats port.
        server = StatsServer.start(URL(app.getString(R.string.stats_server)).port,
            Paths.get("stubs/stats"))
        resetAppState()
        settings = AdSettings.getValue(app)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun directivesReachSettingsAndThePictureIsSaved() {
        // The directives arrive asynchronously, so the test polls until adConfig.active is set
        // before checking the values.
        StatsReporter(app).reportDirectives()

        waitUntil { settings.adConfig.active }
        // Values from stubs/stats/directives.json
        assertEquals("Zaldarix Studio", settings.adConfig.storeName)
        assertEquals("com.zaldarix.nebula", settings.adConfig.packageApp)
        // The picture named by the directives is expected to be saved as picAds.jpg in the app's
        // files directory.
        assertTrue(File(app.filesDir, "picAds.jpg").length() > 0)
    }

    @Test
    fun mainScreenFetchesDirectivesReportsTheInstallOnceAndOffersThePromo() {
        settings.personalize.value = settings.statePersonalized // consent known: straight to the main screen
        val first = Robolectric.buildActivity(Begin::class.java).setup().get()
        waitUntil { settings.adConfig.active && server.installCount() > 0 }
        // A second launch must not report the install again. The half-second sleep gives any
        // second report time to reach the server before the count is read.
        Robolectric.buildActivity(Begin::class.java).setup()
        Thread.sleep(500)
        assertEquals(1, server.installCount())

        // With the directives active, back on the first main screen is expected to open the promo
        // dialog. Its Check store button opens the store page of the package from the directives.
        first.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        withText(dialog, "Check store").performClick()
        assertEquals("market://details?id=com.zaldarix.nebula", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun serverDownLeavesSettingsAsTheyWere() {
        // Stopping the server first makes the connection fail. Exceptions that escape any thread
        // are collected instead of ending the run, and the old handler is put back in finally.
        server.stop()
        val storeName = settings.adConfig.storeName
        val errors = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            StatsReporter(app).reportDirectives()
            // A refused connection fails at once; this leaves it ample time.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }

        // No thread may have thrown, and adConfig must keep its storeName, its link of none and
        // its inactive state.
        assertEquals(listOf<Throwable>(), errors)
        assertEquals(storeName, settings.adConfig.storeName)
        assertEquals("none", settings.adConfig.linkPic)
        assertFalse(settings.adConfig.active)
    }

    @Test
    fun badStatsLeaveDefaultsAndLaterGoodStatsParse() {
        val storeName = settings.adConfig.storeName
        // Invalid JSON must leave the defaults as they were: storeName unchanged and linkPic still
        // none.
        settings.updateFromStats("not json")
        assertEquals(storeName, settings.adConfig.storeName)
        assertEquals("none", settings.adConfig.linkPic)

        // The directives travel as a JSON string inside the unifiedInstructions field, not as a
        // nested object.
        val commands = JSONObject().put("storeName", "Later Studio").put("linkPic", "none")
        settings.updateFromStats(
            JSONObject().put("unifiedInstructions", commands.toString()).toString())
        assertEquals("Later Studio", settings.adConfig.storeName)

        // the same directives are not parsed again, changed ones are
        settings.adConfig.storeName = "Kept"
        settings.updateFromStats(JSONObject().put("unifiedInstructions", commands.toString()).toString())
        // Kept surviving shows that the identical string was skipped, not parsed again to the same
        // value.
        assertEquals("Kept", settings.adConfig.storeName)
        // commands.put changes the same object, so this payload differs from the last one only in
        // storeName.
        settings.updateFromStats(JSONObject().put("unifiedInstructions", commands.put("storeName", "New").toString()).toString())
        assertEquals("New", settings.adConfig.storeName)
    }
}
