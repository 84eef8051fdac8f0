/*
 * Hosts the Compose UI and watches incoming intents for the email-verified link. The link is
 * checked both at creation and when a new intent reaches the running activity, and it signals
 * through a shared emitter.
 */
package com.jalriro.businessmanager

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.jalriro.businessmanager.data.cloud.AuthDeepLink

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { App() }
        handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this link and not the one
        // that first launched the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    // Lien de vérification d'e-mail (hbmapp://verified) :
    // on signale à l'app que l'e-mail a été vérifié.
    private fun handleDeepLink(intent: Intent?) {
        // Plain launches carry no data URI and stop here.
        val uri = intent?.data ?: return
        if (uri.scheme == "hbmapp" && uri.host == "verified") {
            AuthDeepLink.emailVerified.tryEmit(Unit)
        }
    }
}
