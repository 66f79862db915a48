/*
 * Drives the message checker screen under Robolectric with typed text, a screenshot returned by
 * the photo picker, and text or an image shared from another app. Screenshots are real bitmaps
 * with text drawn on them, saved as PNG files in the app cache and handed over as file URIs. Each
 * test launches its own activity, and each step that starts reading a picture is wrapped in
 * awaitLog on SCREENSHOT_READ before the result is checked.
 */
package com.cydato.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.cydato.app.ui.MainActivity
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics make Canvas drawing put real pixels into the bitmap, which reading text from a
 * picture needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class CheckMessageTest {
    /**
     * An empty rule starts no activity, so each test launches MainActivity itself, with a share
     * intent when needed.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Carries an SBI KYC claim, a .top link and a blocking threat, and the tests expect a red
     * verdict naming the link host and the Fake KYC update card.
     */
    private val scam = "Dear customer your SBI KYC expires today, update now at http://sbi-kyc-update.top or your account will be blocked"

    @Before fun setUp() = Phone.setUp()

    /** A picture of [lines] of text, as a screenshot would be; no lines gives a blank picture. */
    private fun picture(vararg lines: String): Uri {
        // The height grows 70 px per line, so three lines give 1400 by 330 and no lines give a
        // blank 1400 by 120.
        val bitmap = Bitmap.createBitmap(1400, 120 + 70 * lines.size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { color = Color.BLACK; textSize = 40f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 30f, 90f + 70 * i, paint) }
        // The file name carries the line count, so the three-line and blank pictures used in one
        // test are separate files.
        val file = File(Phone.app.cacheDir, "shot-${lines.size}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private val scamPicture get() = picture(
        "Dear customer your SBI KYC expires today, update",
        "now at http://sbi-kyc-update.top or your account",
        "will be blocked",
    )

    @Test fun aTypedScamIsRedWithItsReasonLinkAndCard() {
        launch()
        rule.tap("Check a message")
        rule.onNodeWithText("The message").performTextInput(scam)
        rule.tap("Check")
        rule.sees("This looks like a scam")
        rule.sees("This link opens")
        rule.sees("sbi-kyc-update.top")
        rule.sees("It pretends to be SBI, but it is not their site.")
        rule.sees("It matches this scam")
        rule.sees("Fake KYC update")
    }

    @Test fun anOrdinaryMessageIsSafeAndAnEmptyOneAsksForText() {
        launch()
        rule.tap("Check a message")
        rule.tap("Check")
        rule.sees("Type or paste a message first.")
        rule.onNodeWithText("The message").performTextInput("Reached home, will call you after dinner")
        rule.tap("Check")
        rule.sees("Nothing risky found", substring = true)
    }

    @Test fun aScreenshotFromThePhotoPickerIsReadAndChecked() {
        val scenario = launch()
        rule.tap("Check a message")
        rule.tap("Check a screenshot")
        rule.awaitLog("SCREENSHOT_READ") {
            // The picker intent the activity started is answered with RESULT_OK and the picture's
            // URI, as if the person had chosen it.
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(scamPicture))
            }
        }
        rule.sees("This looks like a scam")
        rule.sees("sbi-kyc-update.top")
        // A second round on the same activity with a blank picture must end in the cannot-read
        // message.
        rule.tap("Check another")
        rule.tap("Check a screenshot")
        rule.awaitLog("SCREENSHOT_READ") {
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture()))
            }
        }
        rule.sees("Ruko could not read any text in that picture.")
    }

    @Test fun textSharedFromAnotherAppOpensTheChecker() {
        // An ACTION_SEND of plain text opens straight onto the checker with the shared text
        // already in the field.
        ActivityScenario.launch<MainActivity>(
            Intent(Phone.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, scam),
        )
        rule.sees("Check a message")
        rule.onNodeWithText(scam).assertExists()
        rule.tap("Check")
        rule.sees("This looks like a scam")
    }

    @Test fun aPictureSharedFromAnotherAppIsReadOnceAndTheEditedTextSurvivesTurningThePhone() {
        lateinit var shared: ActivityScenario<MainActivity>
        // The launch sits inside awaitLog because a shared image starts being read as soon as the
        // activity opens.
        rule.awaitLog("SCREENSHOT_READ") {
            shared = ActivityScenario.launch(
                Intent(Phone.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, scamPicture),
            )
        }
        rule.sees("This looks like a scam")
        rule.sees("sbi-kyc-update.top")
        rule.onNodeWithText("The message").performTextReplacement("Reached home")
        // Recreating the activity is the configuration change of turning the phone: the edited
        // text must survive, and the picture must not be read again.
        shared.recreate()
        rule.sees("Reached home")
        rule.onNodeWithText("Reading the picture…").assertDoesNotExist()
    }
}
