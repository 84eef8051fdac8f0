/*
 * Shows the sign-in gate. A tab row switches between a login form and a three-step registration,
 * and on the registration tab the view model's registerStep picks which step is drawn. Each form
 * keeps its typed fields in rememberSaveable state and hands them to a single view model call when
 * its button is pressed. Results come back only through the view model's state, whose loading,
 * checking, info and error fields drive the spinner and the messages under the forms. The device
 * model name goes with the login, the verification check and the establishment creation.
 */
package com.jalriro.businessmanager.ui.auth

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.cloud.AuthDeepLink
import com.jalriro.businessmanager.ui.Lexicon
import com.jalriro.businessmanager.ui.cloud.CloudAccountViewModel
import com.jalriro.businessmanager.ui.cloud.CloudUiState

/** Porte d'entrée : connexion, ou inscription en trois étapes (compte, vérification, établissement). */
@Composable
fun AuthGateScreen(cloudVm: CloudAccountViewModel) {
    // collectAsState turns the view model's state flow into Compose state, so each change of step,
    // progress flag or message redraws this screen.
    val state by cloudVm.state.collectAsState()
    // If the platform reports no model, the name sent is "Android".
    val deviceName = Build.MODEL ?: "Android"
    // Registering is picked again whenever an inscription is under way.
    var register by rememberSaveable { mutableStateOf(state.registerStep != "account") }

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Horizons Business Manager", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // Index 0 is login and 1 is registration. Both tabs clear the view model's error first, so
        // a message from one form does not stay under the other.
        TabRow(selectedTabIndex = if (register) 1 else 0) {
            Tab(selected = !register, onClick = { register = false; cloudVm.clearError() }, text = { Text("Connexion") })
            Tab(selected = register, onClick = { register = true; cloudVm.clearError() }, text = { Text("Créer un compte") })
        }
        when {
            // Order matters here: the login tab wins whatever registerStep holds. On the
            // registration tab, "verify" and "establishment" pick steps 2 and 3, and any other
            // value, "account" included, shows step 1. For example, registerStep "verify" with the
            // login tab selected still shows the login form.
            !register -> LoginForm(cloudVm, state, deviceName)
            state.registerStep == "verify" -> VerifyStep(cloudVm, state, deviceName)
            state.registerStep == "establishment" -> EstablishmentStep(cloudVm, state, deviceName)
            else -> AccountStep(cloudVm, state)
        }
        // The spinner shows while either loading or checking is true, and info and error are
        // independent, so both lines can show at once.
        if (state.loading || state.checking) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        state.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * The button needs a non-blank e-mail and password and no request in progress. The fields survive
 * configuration changes but are discarded when this form leaves composition, so switching tabs and
 * back starts empty.
 */
@Composable
private fun LoginForm(vm: CloudAccountViewModel, state: CloudUiState, deviceName: String) {
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Field("E-mail", email, KeyboardType.Email) { email = it }
    PasswordField(password) { password = it }
    Button(
        onClick = { vm.login(email, password, deviceName) },
        enabled = !state.loading && email.isNotBlank() && password.isNotBlank(),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Se connecter") }
}

/** Étape 1 : le compte. */
@Composable
private fun AccountStep(vm: CloudAccountViewModel, state: CloudUiState) {
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Text("Étape 1 sur 3 : votre compte", fontWeight = FontWeight.Bold)
    Field("Prénom", firstName) { firstName = it }
    Field("Nom", lastName) { lastName = it }
    Field("E-mail", email, KeyboardType.Email) { email = it }
    Field("Téléphone", phone, KeyboardType.Phone) { phone = it }
    PasswordField(password) { password = it }
    // Only first name, e-mail and password must be non-blank; last name and phone reach
    // registerAccount exactly as typed, possibly empty.
    Button(
        onClick = { vm.registerAccount(firstName, lastName, email, phone, password) },
        enabled = !state.loading && firstName.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Créer mon compte") }
}

/** Étape 2 : l'e-mail est vérifié par le lien reçu ; le lien hbmapp://verified relance le contrôle. */
@Composable
private fun VerifyStep(vm: CloudAccountViewModel, state: CloudUiState, deviceName: String) {
    // Collection starts when step 2 enters composition and is cancelled when it leaves, so
    // deep-link events are handled only while this step shows. Because it is keyed on vm, it
    // restarts only for a different view model.
    LaunchedEffect(vm) { AuthDeepLink.emailVerified.collect(VerifyPhaseCollector(vm, deviceName)) }
    Text("Étape 2 sur 3 : vérifiez votre e-mail", fontWeight = FontWeight.Bold)
    // With no pending e-mail, orEmpty leaves the address blank instead of printing "null".
    Text("Un lien de vérification a été envoyé à ${state.pendingEmail.orEmpty()}. Ouvrez-le, puis revenez ici.")
    // The button is disabled while a check runs, so repeated taps do not start a second one; the
    // resend and change-address buttons have no such guard.
    Button(onClick = { vm.checkVerification(deviceName) }, enabled = !state.checking, modifier = Modifier.fillMaxWidth()) {
        Text("J'ai vérifié mon e-mail")
    }
    OutlinedButton(onClick = { vm.resendVerification() }, modifier = Modifier.fillMaxWidth()) { Text("Renvoyer le lien") }
    TextButton(onClick = { vm.resetRegister() }) { Text("Changer d'adresse e-mail") }
}

/** Étape 3 : l'établissement. */
@Composable
private fun EstablishmentStep(vm: CloudAccountViewModel, state: CloudUiState, deviceName: String) {
    var shopName by rememberSaveable { mutableStateOf("") }
    // The type starts as "retail"; the chips offer only the three values below, with exactly one
    // selected, labelled through Lexicon.metierLabel.
    var type by rememberSaveable { mutableStateOf("retail") }
    var city by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    Text("Étape 3 sur 3 : votre établissement", fontWeight = FontWeight.Bold)
    Field("Nom de l'établissement", shopName) { shopName = it }
    listOf("retail", "restaurant", "service").forEach { t ->
        FilterChip(selected = type == t, onClick = { type = t }, label = { Text(Lexicon.metierLabel(t)) })
    }
    Field("Ville", city) { city = it }
    Field("Téléphone", phone, KeyboardType.Phone) { phone = it }
    // Only the shop name is required; city and phone may be sent empty.
    Button(
        onClick = { vm.createEstablishmentStep(shopName, type, city, phone, deviceName) },
        enabled = !state.loading && shopName.isNotBlank(),
        modifier = Modifier.fillMaxWidth()
    ) { Text("Créer l'établissement") }
}

/**
 * The caller owns the value and must write back what onChange reports, or typing shows no change.
 * The keyboard type only picks which keyboard opens.
 */
@Composable
private fun Field(label: String, value: String, keyboard: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard), modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit) {
    // Visibility uses remember, not rememberSaveable, so the password is masked again after the
    // activity is recreated. Each tap on the trailing icon flips it, and the icon composable
    // receives the same state.
    val visible: MutableState<Boolean> = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text("Mot de passe") }, singleLine = true,
        visualTransformation = if (visible.value) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = { IconButton(onClick = { visible.value = !visible.value }) { PasswordVisibilityIcon(visible) } },
        modifier = Modifier.fillMaxWidth()
    )
}
