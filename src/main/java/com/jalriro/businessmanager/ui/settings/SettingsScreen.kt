/*
 * Edits the shop identity details and logo that the screen's own text says appear at the top of
 * the receipt. Each value is read once from SettingsStore and held in saveable Compose state while
 * the user edits. Picking an image goes through saveLogo, which copies it into app storage, and
 * the returned path drives both the preview and what gets saved. Only the Save button writes back
 * to the store, then calls markEstablishmentDirty and closes, so leaving by the back arrow writes
 * nothing.
 */
package com.jalriro.businessmanager.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.SettingsStore
import java.io.File
import java.io.FileOutputStream

@Composable
fun SettingsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SettingsStore for as long as the screen stays in composition, so the
    // setters in Save act on the same instance that supplied the initial values.
    val settings = remember { SettingsStore(context) }

    // The store is read only on first composition; after that, rememberSaveable keeps the user's
    // edits across recomposition and configuration changes such as rotation.
    var name by rememberSaveable { mutableStateOf(settings.shopName) }
    var phone by rememberSaveable { mutableStateOf(settings.phone) }
    var address by rememberSaveable { mutableStateOf(settings.address) }
    var city by rememberSaveable { mutableStateOf(settings.city) }
    var country by rememberSaveable { mutableStateOf(settings.country) }
    var ifu by rememberSaveable { mutableStateOf(settings.ifu) }
    var rccm by rememberSaveable { mutableStateOf(settings.rccm) }
    var hoursJson by rememberSaveable { mutableStateOf(settings.openingHoursJson) }
    var logoPath by rememberSaveable { mutableStateOf(settings.logoPath) }
    // Keyed on logoPath, the file is decoded again only when the path changes; a missing or
    // unreadable file gives null, and LogoPreview then shows the placeholder icon.
    val logoBmp = remember(logoPath) { logoPath?.let { BitmapFactory.decodeFile(it) } }

    // GetContent hands back null when the user cancels, and saveLogo returns null when copying
    // fails; in both cases logoPath keeps its previous value.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val saved = saveLogo(context, uri)
            if (saved != null) logoPath = saved
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsAppBarTitle() },
                navigationIcon = { SettingsNavigationIcon(onClose) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Logo", style = MaterialTheme.typography.labelLarge)
            Surface(
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // The bitmap shown here is the one decoded above from the current logoPath.
                LogoPreview(logoBmp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { picker.launch("image/*") }) { ChooseLogoLabel() }
                if (logoPath != null) {
                    // Only the in-memory path is cleared; the store keeps its old logo path until
                    // Save writes null.
                    TextButton(onClick = { logoPath = null }) { RemoveLogoLabel() }
                }
            }
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(), label = { ShopNameLabel() }, singleLine = true,
            )
            OutlinedTextField(
                value = phone, onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(), label = { PhoneLabel() }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
            // Unlike the other fields, this one is not singleLine, and its fixed 90 dp height
            // leaves room for several lines.
            OutlinedTextField(
                value = address, onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth().height(90.dp), label = { AddressLabel() },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Giving weight(1f) to both fields splits the row width equally between them.
                OutlinedTextField(
                    value = city, onValueChange = { city = it },
                    modifier = Modifier.weight(1f), label = { CityLabel() }, singleLine = true,
                )
                OutlinedTextField(
                    value = country, onValueChange = { country = it },
                    modifier = Modifier.weight(1f), label = { CountryLabel() }, singleLine = true,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = ifu, onValueChange = { ifu = it },
                    modifier = Modifier.weight(1f), label = { IfuLabel() }, singleLine = true,
                )
                OutlinedTextField(
                    value = rccm, onValueChange = { rccm = it },
                    modifier = Modifier.weight(1f), label = { RccmLabel() }, singleLine = true,
                )
            }
            Text("Horaires d'ouverture", style = MaterialTheme.typography.labelLarge)
            // Opening hours stay a JSON string; the editor receives the current string and reports
            // each replacement through onChange, and this screen never parses it.
            OpeningHoursEditor(json = hoursJson, onChange = { hoursJson = it })
            // Text fields are trimmed before storing, so "  Boutique " is saved as "Boutique",
            // while the hours JSON and logo path are stored as they are. markEstablishmentDirty
            // runs only after every field has been written, and onClose runs last.
            Button(
                onClick = {
                    settings.shopName = name.trim()
                    settings.phone = phone.trim()
                    settings.address = address.trim()
                    settings.city = city.trim()
                    settings.country = country.trim()
                    settings.ifu = ifu.trim()
                    settings.rccm = rccm.trim()
                    settings.openingHoursJson = hoursJson
                    settings.logoPath = logoPath
                    settings.markEstablishmentDirty()
                    onClose()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { SaveLabel() }
            Text(
                "Ces informations apparaissent en haut du ticket (impression et PDF).",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Copies the picked image into app storage as a PNG, scaled down to at most 400 px wide.
private fun saveLogo(context: Context, uri: Uri): String? = try {
    // A null stream or an image that decodeStream cannot read makes saveLogo return null at once;
    // any exception, such as a revoked read permission, is caught below and also yields null.
    val src = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val maxW = 400
    val bmp = if (src.width > maxW) {
        // The height keeps the aspect ratio. For example, 1200×800 gives 800/1200×400 = 266.67,
        // which becomes 266, so the result is 400×266. For 4000×5, the value 0.5 truncates to 0,
        // and coerceAtLeast(1) raises it to 1 so createScaledBitmap gets a valid height. Images
        // 400 px wide or narrower are kept unchanged.
        val h = (src.height.toFloat() / src.width * maxW).toInt().coerceAtLeast(1)
        Bitmap.createScaledBitmap(src, maxW, h, true)
    } else src
    // Each picked logo gets its own file, so the stored logo stays as it was until Save, and a new
    // path makes the preview decode the new image.
    val file = File(context.filesDir, "logo-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality argument of 100 has no effect.
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The absolute path becomes the new logoPath, and it reaches the store only if the user then
    // presses Save.
    file.absolutePath
} catch (e: Exception) { null }

// Libellés et petites parties de l'écran des réglages.
@Composable private fun SettingsAppBarTitle() = Text("Réglages")

@Composable
private fun SettingsNavigationIcon(onClose: () -> Unit) {
    // Unlike Save, the back arrow calls onClose directly, so edits are not written to the store.
    IconButton(onClick = onClose) {
        // The AutoMirrored arrow flips to point the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
    }
}

/** Le logo choisi, ou une icône quand il n'y en a pas (ou que le fichier est illisible). */
@Composable
private fun LogoPreview(logo: Bitmap?) {
    // The Box centres the image or icon in the 120 dp surface, and ContentScale.Fit shows the
    // whole logo without cropping.
    Box(contentAlignment = Alignment.Center) {
        if (logo != null) {
            Image(logo.asImageBitmap(), contentDescription = "Logo", contentScale = ContentScale.Fit)
        } else {
            Icon(Icons.Filled.Image, contentDescription = "Aucun logo",
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Each label is its own composable that holds fixed French text, so the call sites above pass only
 * a composable lambda.
 */
@Composable private fun ChooseLogoLabel() = Text("Choisir un logo")
@Composable private fun RemoveLogoLabel() = Text("Retirer le logo")
@Composable private fun ShopNameLabel() = Text("Nom de la boutique")
@Composable private fun PhoneLabel() = Text("Téléphone")
@Composable private fun AddressLabel() = Text("Adresse")
@Composable private fun CityLabel() = Text("Ville")
@Composable private fun CountryLabel() = Text("Pays")
@Composable private fun IfuLabel() = Text("IFU")
@Composable private fun RccmLabel() = Text("RCCM")
@Composable private fun SaveLabel() = Text("Enregistrer")
