package com.jalriro.businessmanager.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.cloud.CloudApi
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Signs in by writing the session AuthStore keeps (what the sign-in gate reads), for a shop type. */
fun signIn(type: String): HbmApp {
    val app = ApplicationProvider.getApplicationContext<HbmApp>()
    CloudApi.baseUrl = "http://127.0.0.1:9"
    // Bound first: HbmApp.onCreate's check, still running, purges the data if it sees a session of another establishment.
    app.settingsStore.apply { onboardingSeen = true; businessType = type; boundEstablishmentUuid = "etab-1" }
    app.authStore.save("jeton", "etab-1", "Boutique Test", "a@b.c", type)
    return app
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction = onNode(hasText(label) and isSelectable())

/** Opens the « Plus » tab and taps the tile [label], scrolling the grid to it. */
fun ComposeTestRule.openTile(label: String) {
    tab("Plus").performClick()
    onNode(hasScrollAction()).performScrollToNode(hasText(label))
    onNodeWithText(label).performClick()
}

/** Waits until a node shows [text]: what Room writes or reads reaches the screen from Room's own thread. */
fun ComposeTestRule.awaitText(text: String) =
    waitUntil(5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Answers the file picker the screen just started with [file]. */
fun ActivityScenario<MainActivity>.pick(file: File) = onActivity {
    val started = shadowOf(it).nextStartedActivityForResult
    shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** A blank PNG of [width] x [height] in the app's cache, for the pickers. */
fun pngFile(name: String, width: Int = 8, height: Int = 8): File =
    File(ApplicationProvider.getApplicationContext<HbmApp>().cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

/** Idles the main looper, where view model work resumes after its IO, until [cond] holds. */
fun waitFor(what: String, cond: () -> Boolean) {
    repeat(200) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    throw AssertionError("timed out waiting for $what")
}
