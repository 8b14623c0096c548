package com.zaldarix.zaldarix

import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks to the stats server named by R.string.stats_server, each call on its own thread. A server
 * that does not answer, or answers with an error, leaves the app as it is.
 */
internal class StatsReporter(context: Context) : ContextWrapper(context) {

    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private val timeout = 4000

    // Fetches the directives and hands them to AdSettings
    fun reportDirectives() {
        // A separate thread, since Android throws NetworkOnMainThreadException for network access
        // on the main thread.
        Thread(object : Runnable {
            override fun run() {
                try {
                    val body = request("/directives", null)
                    // updateFromStats may start a Glide load, which is begun on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        AdSettings.getValue(applicationContext).updateFromStats(body)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    // Tells the server of this install
    fun reportInstall() {
        Thread(object : Runnable {
            override fun run() {
                try {
                    // The body is ignored; a non-200 answer throws and is only logged.
                    request("/install", "package=" + URLEncoder.encode(packageName, "UTF-8"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }).start()
    }

    /**
     * A GET, or a form POST when form is given. Returns the body of a 200 answer and throws on
     * anything else, so an error page is never taken for directives.
     */
    private fun request(path: String, form: String?): String {
        val connection =
            URL(getString(R.string.stats_server) + path).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            if (form != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Request headers cannot be set once output has started, so the body is written
                // last.
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            // Reading responseCode completes the request, for a GET as well.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("stats server answered " + connection.responseCode + " for " + path)
            }
            // Decoded as UTF-8, Kotlin's default for bufferedReader, whatever charset the server
            // declares.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including the throw for a non-200 answer.
            connection.disconnect()
        }
    }
}
