package com.jalriro.businessmanager.ui.dataio

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

/** Import / export des données : CSV par type, modèles vides et sauvegarde JSON. */
@Composable
fun ImportExportScreen(viewModel: ImportExportViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Type chosen for the next import: a key of viewModel.types, or "backup" for the JSON file.
    val importType = rememberSaveable { mutableStateOf("products") }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val content = uri?.let { context.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } }
        if (content != null) {
            if (importType.value == "backup") viewModel.importJson(content)
            else viewModel.importCsv(importType.value, content)
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Importer / Exporter") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Download, contentDescription = null)
                        Text("  Exporter", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                    viewModel.types.forEach { (key, label) ->
                        OutlinedButton(
                            onClick = { viewModel.buildCsv(key) { fn, c -> writeAndShare(context, fn, c, "text/csv") } },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !viewModel.busy,
                        ) { Text("$label (CSV)") }
                    }
                    OutlinedButton(
                        onClick = { viewModel.buildJson { fn, c -> writeAndShare(context, fn, c, "application/json") } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !viewModel.busy,
                    ) { Text("Sauvegarde complète (JSON)") }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                ImportCard(viewModel, importType, context, picker).Content()
            }
        }
    }
}

/** Écrit [content] dans le cache sous [fileName] puis ouvre le partage Android. */
internal fun writeAndShare(context: Context, fileName: String, content: String, mime: String) {
    val file = File(context.cacheDir, fileName)
    file.writeText(content)
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(send, "Partager $fileName").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
