/*
 * The app's start (not a test): HbmApp and MainActivity run under Robolectric, the Android host, as
 * on a phone, with the cloud stand-in (stubs/CloudStub.kt) started on 127.0.0.1 and CloudApi.baseUrl
 * pointed at it. It prints the texts on the screen and writes a screenshot PNG.
 *
 *   mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dstart.steps="Passer;@register;Produits"] [-Dstart.png=/tmp/start.png]
 *
 * start.steps, separated by ';', are done in order, the screen printed after each:
 *   Texte          click the node showing that text (or with that content description), inside
 *                  the open dialog first if one shows it, as only the dialog can be tapped then
 *   Libellé=valeur type the value into the text field labelled Libellé, over what it held; a
 *                  label may hold « = » itself: the first split whose left side labels a field
 *   @switch=Texte  turn the switch of the card or row that shows that text
 *   @verify        open the stand-in's verification link of the account being registered, then
 *                  hand hbmapp://verified to MainActivity, as the e-mail's link does on a phone
 *   @register      register through the three steps (account, @verify, establishment) as
 *                  demo@example.com / secret, shop "Boutique Démo"; the trial offers follow
 *   @fab           the screen's floating button, the last button that its Scaffold places
 *   @back          the back button
 *   @scan=CODE     the pending barcode scan reads CODE
 *   @pick=PATH     the pending file picker gets the file PATH of this machine, as a content URI
 *   @date=JJ/MM/AAAA  the open date dialog is set to that day and confirmed with OK
 *   @printer       pairs the stand-in thermal printer (Robolectric's Bluetooth) and grants the
 *                  Bluetooth permission, answering the app's request if it is pending
 *
 * The phone is online. After each step, what left the screen is printed too: toasts, activities
 * started (shares with their title, type, text and file, copied beside the screenshot), what the
 * printer received, and each PDF written (stubs/PdfDocumentStandIn, stubs/PrintSpoolerStandIn),
 * its pages kept as PNGs beside the screenshot.
 */
package com.jalriro.businessmanager.start

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.bluetooth.BluetoothManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.zxing.client.android.Intents
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.cloud.CloudApi
import com.jalriro.businessmanager.stubs.CloudStub
import com.jalriro.businessmanager.stubs.PdfDocumentStandIn
import com.jalriro.businessmanager.stubs.PrintSpoolerStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// No wider than the framework's preferred dialog width (320 dp): wider, a dialog's window is first
// measured at that width, and under Robolectric a Compose dialog with a text field never gets idle.
@Config(qualifiers = "w320dp-h720dp-xhdpi", shadows = [PdfDocumentStandIn::class, PrintSpoolerStandIn::class])
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val stub = CloudStub().start().also { CloudApi.baseUrl = it.baseUrl }
    private var email = "demo@example.com"
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val heardOnline = HashSet<ConnectivityManager.NetworkCallback>()
    private val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
    private var toastsShown = 0
    private var documentsShown = 0
    private val printed = ByteArrayOutputStream()
    private var printedShown = 0
    private var printerReading: Thread? = null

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
            printLeftTheScreen()
        }
        screenshot(png)
    }

    private fun step(step: String) {
        when {
            step == "@back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            step == "@printer" -> pairPrinter()
            step.startsWith("@scan=") -> answer(Intent().putExtra(Intents.Scan.RESULT, step.substringAfter('=')))
            step.startsWith("@pick=") -> answer(Intent().setData(picked(File(step.substringAfter('=')))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            step.startsWith("@date=") -> {
                val dialog = ShadowDialog.getLatestDialog() as? DatePickerDialog
                check(dialog?.isShowing == true) { "no date dialog is open" }
                val (day, month, year) = step.substringAfter('=').split('/').map { it.trim().toInt() }
                dialog!!.updateDate(year, month - 1, day)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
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
            step.startsWith("@switch=") -> {
                // The switch nearest the text: the first found going up from the text to its card or row.
                val shown = step.substringAfter('=')
                val text = rule.onAllNodes(hasText(shown), true)[0].fetchSemanticsNode()
                val switch = checkNotNull(generateSequence(text) { it.parent }.firstNotNullOfOrNull { switchIn(it) }) { "no switch beside « $shown »" }
                rule.onNode(SemanticsMatcher("the switch beside the text") { it.id == switch.id }, true).performClick()
            }
            '=' in step -> {
                fun fields(label: String) = rule.onAllNodes(hasSetTextAction() and hasText(label))
                val splits = step.indices.filter { step[it] == '=' }.map { step.substring(0, it) to step.substring(it + 1) }
                val (label, value) = splits.firstOrNull { (label, _) -> fields(label).fetchSemanticsNodes().isNotEmpty() } ?: splits.first()
                if (label == "E-mail") email = value
                val field = fields(label)[0]
                runCatching { field.performScrollTo() }
                // As a user selecting what the field holds and typing over it: exactly the value stays.
                field.performTextReplacement(value)
            }
            step == "@fab" -> rule.onAllNodes(hasClickAction()).onLast().performClick()
            else -> {
                // A text that its button hides from the merged tree (an extended floating button's
                // label) is still found in the unmerged one, and a click on it reaches its button.
                // With a dialog open, a match inside it comes first: the screen behind can't be tapped.
                val matcher = hasText(step) or hasContentDescription(step)
                val inDialog = matcher and hasAnyAncestor(isDialog())
                val node = (listOf(rule.onAllNodes(inDialog), rule.onAllNodes(inDialog, true), rule.onAllNodes(matcher))
                    .firstOrNull { it.fetchSemanticsNodes().isNotEmpty() } ?: rule.onAllNodes(matcher, true))[0]
                runCatching { node.performScrollTo() }
                node.performClick()
            }
        }
        settle()
    }

    /** The first switch in [node] or below it. */
    private fun switchIn(node: SemanticsNode): SemanticsNode? =
        if (node.config.getOrNull(SemanticsProperties.Role) == Role.Switch) node else node.children.firstNotNullOfOrNull { switchIn(it) }

    /** Answers the scanner or picker that the app started last and that waits for its result. */
    private fun answer(data: Intent) = rule.activityRule.scenario.onActivity {
        val pending = checkNotNull(shadowOf(it).nextStartedActivityForResult) { "no scanner or picker waits for an answer" }
        shadowOf(it).receiveResult(pending.intent, Activity.RESULT_OK, data)
    }

    /** [file], as another app hands a picked file over: a content URI (a copy the FileProvider serves). */
    private fun picked(file: File): Uri {
        val copy = File(app.cacheDir, "picked/${file.name}").apply { parentFile!!.mkdirs() }
        file.copyTo(copy, overwrite = true)
        return FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", copy)
    }

    /**
     * A paired thermal printer, Robolectric's Bluetooth stand-in: the adapter is on, the device is
     * bonded, the connect permission granted (and the app's pending request answered, as the user
     * tapping « Autoriser »). The printer keeps reading its socket, print after print.
     */
    private fun pairPrinter() {
        val permission = Manifest.permission.BLUETOOTH_CONNECT
        val asked = app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
        shadowOf(app).grantPermissions(permission)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("MTP-II Thermal")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        if (printerReading == null) printerReading = thread(isDaemon = true) {
            val paper = object : OutputStream() {
                override fun write(b: Int) = synchronized(printed) { printed.write(b) }
            }
            while (true) {
                // One socket for each print: a socket that the app has closed is not connected again.
                ShadowBluetoothDevice.reset()
                val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                runCatching { shadowOf(socket).outputStreamSink.copyTo(paper) }.onFailure { Thread.sleep(200) }
            }
        }
        if (asked) rule.activityRule.scenario.onActivity { activity ->
            shadowOf(activity).lastRequestedPermission?.takeIf { permission in it.requestedPermissions }?.let {
                activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
        }
    }

    /** Toasts, activities started, what the printer received and the PDFs written during the step. */
    private fun printLeftTheScreen() {
        val toasts = shadowOf(app).shownToasts
        // ShadowToast keeps each toast's text in a private field.
        toasts.drop(toastsShown).forEach { println("[start] toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}") }
        toastsShown = toasts.size
        // Robolectric gives the latest first.
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { started ->
            val share = started.action == Intent.ACTION_CHOOSER
            val intent = if (share) started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!! else started
            println("[start] started: " + (if (share) "share « ${started.getCharSequenceExtra(Intent.EXTRA_TITLE)} », " else "") +
                listOfNotNull(intent.action, intent.type, intent.`package`).joinToString(", "))
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.lines()?.forEach { println("    $it") }
            (intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: intent.data)?.takeIf { it.scheme == "content" }?.let { uri ->
                val copy = beside(uri.lastPathSegment!!)
                app.contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                println("  file ${uri.lastPathSegment} (${copy.length()} bytes), copied to $copy")
            }
        }
        val bytes = synchronized(printed) { printed.toByteArray() }
        if (bytes.size > printedShown) {
            println("[start] the printer received:")
            escPosText(bytes.copyOfRange(printedShown, bytes.size)).trimEnd().lines().forEach { println("  | $it") }
            printedShown = bytes.size
        }
        val documents = PdfDocumentStandIn.written.toList()
        documents.drop(documentsShown).forEachIndexed { i, doc ->
            val name = doc.name ?: "document-${documentsShown + i + 1}"
            println("[start] PDF « $name »: ${doc.pages.size} page(s)")
            doc.pages.forEachIndexed { n, page ->
                val file = beside("$name-page${n + 1}.png")
                file.outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  page ${n + 1}: $file")
            }
        }
        documentsShown = documents.size
        (ShadowDialog.getLatestDialog() as? DatePickerDialog)?.takeIf { it.isShowing }?.datePicker?.let {
            println("[start] date dialog open: %02d/%02d/%d (OK, Annuler)".format(it.dayOfMonth, it.month + 1, it.year))
        }
    }

    private fun beside(name: String) = File(png.parentFile.apply { mkdirs() }, "${png.nameWithoutExtension}-$name")

    /** ESC/POS as text: the printable bytes and line feeds, the commands (ESC …, GS …) left out. */
    private fun escPosText(bytes: ByteArray): String {
        val text = StringBuilder()
        var i = 0
        while (i < bytes.size) {
            val b = bytes[i].toInt()
            i += when {
                // ESC @ (initialise) has no parameter; ESC a n, ESC E n … have one.
                b == 0x1B -> if (bytes.getOrNull(i + 1)?.toInt() == 0x40) 2 else 3
                // GS V m, and GS V m n for the feed-and-cut modes 65 and 66.
                b == 0x1D -> if (bytes.getOrNull(i + 2)?.toInt() in 65..66) 4 else 3
                else -> { if (b == 0x0A || b >= 0x20) text.append(b.toChar()); 1 }
            }
        }
        return text.toString()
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
