package com.jalriro.businessmanager.ui.cloud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.ui.theme.success

/** Compte cloud : établissement, e-mail, éléments en attente, synchronisation et déconnexion. */
@Composable
fun CloudAccountScreen(viewModel: CloudAccountViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val pending by viewModel.pendingCount.collectAsState(initial = 0)
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Synchronisation") },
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
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(state.establishmentName ?: "Établissement", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(state.userEmail.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(
                if (pending == 0) "Tout est synchronisé." else "$pending élément(s) en attente d'envoi",
                color = if (pending == 0) success else MaterialTheme.colorScheme.onSurface
            )
            Button(onClick = { viewModel.syncNow() }, enabled = !state.syncing, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Filled.Sync, contentDescription = null)
                Text("Synchroniser maintenant", modifier = Modifier.padding(start = 8.dp))
            }
            if (state.syncing) CircularProgressIndicator()
            state.syncMessage?.let { Text(it, color = success) }
            state.syncError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null)
                Text("Se déconnecter", modifier = Modifier.padding(start = 8.dp))
            }
        }
    }
}
