/*
 * The app's start (not a test): HbmApp and MainActivity run under Robolectric, the Android host, as
 * on a phone, with the cloud stand-in (stubs/CloudStub.kt) started on 127.0.0.1 and CloudApi.baseUrl
 * pointed at it. It prints the texts on the screen and writes a screenshot PNG.
 *
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dstart.steps="Passer;@register;Produits"] [-Dstart.png=/tmp/start.png]
 *
 * start.steps, separated by ';', are done in order, the screen printed after each:
 *   Texte          click the node showing that text (or with that content description)
 *   Libellé=valeur type the value into the text field labelled Libellé, over what it held
 *   @verify        open the stand-in's verification link of the account being registered, then
 *                  hand hbmapp://verified to MainActivity, as the e-mail's link does on a phone
 *   @register      register through the three steps (account, @verify, establishment) as
 *                  demo@example.com / secret, shop "Boutique Démo"; the trial offers follow
 *   @fab           the screen's floating button, the last button that its Scaffold places
 *   @back          the back button
 */
package com.jalriro.businessmanager.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.cloud.CloudApi
import com.jalriro.businessmanager.stubs.CloudStub
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No wider than the framework's preferred dialog width (320 dp): wider, a dialog's window is first
// measured at that width, and under Robolectric a Compose dialog with a text field never gets idle.
@Config(qualifiers = "w320dp-h720dp-xhdpi")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val stub = CloudStub().start().also { CloudApi.baseUrl = it.baseUrl }
    private var email = "demo@example.com"
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val heardOnline = HashSet<ConnectivityManager.NetworkCallback>()

    @After
    fun stopStub() = stub.stop()

    @Test
    fun start() {
        println("[start] cloud stand-in at ${stub.baseUrl}")
        settle()
        printScreen("launch")
        System.getProperty("start.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            when (step) {
                "@register" -> listOf(
                    "Créer un compte", "Prénom=Awa", "Nom=Démo", "E-mail=$email", "Mot de passe=secret",
                    "Créer mon compte", "@verify", "Nom de l'établissement=Boutique Démo", "Créer l'établissement",
                ).forEach { step(it) }
                else -> step(step)
            }
            printScreen(step)
        }
        screenshot(File(System.getProperty("start.png", "target/start.png")))
    }

    private fun step(step: String) {
        when {
            step == "@back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            step == "@verify" -> {
                URL(stub.verificationLink(email)).readBytes()
                // MainActivity is singleTop and on top: the link reaches it through onNewIntent.
                rule.activityRule.scenario.onActivity {
                    val launch = it.intent
                    InstrumentationRegistry.getInstrumentation()
                        .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("hbmapp://verified")))
                    // The launch intent goes back, by which ActivityScenario knows its activity.
                    it.intent = launch
                }
            }
            '=' in step -> {
                val (label, value) = step.split('=', limit = 2)
                if (label == "E-mail") email = value
                val field = rule.onAllNodes(hasSetTextAction() and hasText(label))[0]
                runCatching { field.performScrollTo() }
                // As a user selecting what the field holds and typing over it: exactly the value stays.
                field.performTextReplacement(value)
            }
            step == "@fab" -> rule.onAllNodes(hasClickAction()).onLast().performClick()
            else -> {
                // A text that its button hides from the merged tree (an extended floating button's
                // label) is still found in the unmerged one, and a click on it reaches its button.
                val matcher = hasText(step) or hasContentDescription(step)
                val merged = rule.onAllNodes(matcher)
                val node = (if (merged.fetchSemanticsNodes().isNotEmpty()) merged else rule.onAllNodes(matcher, true))[0]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
        }
        settle()
    }

    /** Lets the main looper and the app's background work (database, stand-in calls) finish. */
    private fun settle() = repeat(8) {
        online()
        rule.waitForIdle()
        Thread.sleep(150)
    }

    /**
     * The phone has data, as a phone online does: the active network (Robolectric's has no internet)
     * carries internet, and each network callback that the app registers hears it become available.
     */
    private fun online() {
        val network = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(network) ?: ShadowNetworkCapabilities.newInstance()
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            shadowOf(cm).setNetworkCapabilities(network, shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        shadowOf(cm).networkCallbacks.toList().filter { heardOnline.add(it) }.forEach { it.onAvailable(network) }
    }

    private fun printScreen(title: String) {
        println("[start] ── screen after: $title ──")
        fun walk(node: SemanticsNode) {
            val texts = (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            node.children.forEach { walk(it) }
        }
        // The screen, then each dialog open over it: one root each.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it) }
    }

    private fun screenshot(file: File) {
        val roots = rule.onAllNodes(isRoot()).fetchSemanticsNodes().mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            // An open dialog is a window of its own: dimmed screen, then the dialog in its middle.
            roots.filter { it !== view }.forEach { dialog ->
                canvas.drawColor(0x99000000.toInt())
                canvas.save()
                canvas.translate((view.width - dialog.width) / 2f, (view.height - dialog.height) / 2f)
                dialog.draw(canvas)
                canvas.restore()
            }
            file.absoluteFile.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("[start] screenshot: ${file.absolutePath}")
    }
}
