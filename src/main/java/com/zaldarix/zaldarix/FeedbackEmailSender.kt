/*
 * Launches an email compose flow addressed to a fixed feedback address, with a subject built from
 * the app name. createEmailChooser narrows the chooser to apps that handle mailto links and falls
 * back to every handler of the send intent when none do. sendFeedback shows a toast if nothing can
 * start.
 */
package com.zaldarix.zaldarix

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.widget.Toast
import java.util.Stack

internal class FeedbackEmailSender(private val context: Context) {

    fun sendFeedback() {
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT
                    , "Feedback ${context.getString(R.string.app_name)}")
            putExtra(Intent.EXTRA_TEXT, "Your message here: ")
            // Lets the intent start even when context is not an Activity; each per-package copy
            // made below inherits this flag and the extras.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            context.startActivity(
                    emailIntent.createEmailChooser("Send email using..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context
                    , "No email clients installed.", Toast.LENGTH_SHORT).show()
        }
    }


    private fun Intent.createEmailChooser(title: CharSequence): Intent {
        val intentList = Stack<Intent>()
        val emailToIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        val emailResolveList = context.packageManager
                .queryIntentActivities(emailToIntent, 0)


        emailResolveList.forEach {
            val targetedShareIntent = Intent(this)
            targetedShareIntent.setPackage(it.activityInfo.packageName)
            intentList.add(targetedShareIntent)
        }

        // The first copy becomes the chooser's target and the rest go in as initial intents, so
        // with three email apps the chooser lists exactly those three. With none found, a chooser
        // over the original intent is used instead.
        return if (intentList.isNotEmpty()) {
            val chooserIntent = Intent.createChooser(intentList.removeAt(0), title).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
            }
            chooserIntent
        } else {
            Intent.createChooser(this, title)
        }
    }
}
