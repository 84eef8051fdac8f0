/*
 * Wraps one shared OkHttp client to call a JSON cloud API for sign-up, login, account status,
 * establishment creation and sync. Each public suspend function moves to the IO dispatcher, builds
 * a JSONObject body and hands it to post or get. Those helpers prefix baseUrl, run the call
 * blocking, and either return the parsed JSON object or throw an IOException whose message comes
 * from extractError. Calls that open a session pass the reply through parseAuth into a CloudAuth,
 * while the sync calls send a session token as a bearer header. The only shared state is the
 * client and baseUrl, which is read again on every request, so a change applies to later calls.
 */
package com.jalriro.businessmanager.data.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Client HTTP du Cloud (établissements + utilisateurs) : inscription, connexion
 * et synchronisation.
 */
object CloudApi {

    // URL du serveur Cloud, modifiable à l'exécution.
    @Volatile
    var baseUrl: String = "https://cloud.example"

    /**
     * Content type for every POST body, since all requests send serialised JSONObject text.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * A single client for the whole process, so connection pooling is shared across calls; a slow
     * server fails with a timeout after 20 s to connect or 30 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun register(
        shopName: String,
        type: String,
        email: String,
        password: String,
        adminName: String?,
        phone: String?,
        city: String?,
        deviceName: String?,
        referralCode: String? = null,
    ): CloudAuth = withContext(Dispatchers.IO) {
        // Blank optional fields are left out rather than sent empty, but deviceName is checked
        // only for null, so an empty device name is still sent.
        val body = JSONObject().apply {
            put("shop_name", shopName)
            put("type", type)
            put("email", email)
            put("password", password)
            if (!adminName.isNullOrBlank()) put("admin_name", adminName)
            if (!phone.isNullOrBlank()) put("phone", phone)
            if (!city.isNullOrBlank()) put("city", city)
            if (deviceName != null) put("device_name", deviceName)
            if (!referralCode.isNullOrBlank()) put("referral_code", referralCode.trim())
        }
        // parseAuth needs a "token" field, so a success reply without one throws JSONException
        // instead of returning a session.
        parseAuth(post("/api/mobile/register", body))
    }

    suspend fun login(email: String, password: String, deviceName: String?): CloudAuth =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("email", email)
                put("password", password)
                if (deviceName != null) put("device_name", deviceName)
            }
            parseAuth(post("/api/mobile/login", body))
        }

    /**
     * Crée uniquement le compte (prénom, nom, e-mail, téléphone, mot de passe), **sans**
     * établissement.
     */
    suspend fun registerAccount(
        firstName: String,
        lastName: String?,
        email: String,
        phone: String?,
        password: String,
    ) = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("first_name", firstName)
            if (!lastName.isNullOrBlank()) put("last_name", lastName)
            put("email", email)
            if (!phone.isNullOrBlank()) put("phone", phone)
            put("password", password)
        }
        // The reply is discarded; success just means post did not throw.
        post("/api/mobile/register-account", body)
        Unit
    }

    /**
     * Statut courant du compte (vérifié ? établissement déjà créé ?).
     */
    suspend fun accountStatus(email: String, password: String): AccountStatus =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("email", email)
                put("password", password)
            }
            val json = post("/api/mobile/account-status", body)
            // Missing flags default to false, so an empty reply body yields AccountStatus(false,
            // false).
            AccountStatus(
                json.optBoolean("verified", false),
                json.optBoolean("has_establishment", false),
            )
        }

    /**
     * Demande le renvoi de la vérification du compte (identifié par e-mail + mot de passe).
     */
    suspend fun resendVerification(email: String, password: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        post("/api/mobile/resend-verification", body)
        Unit
    }

    /**
     * Crée l'établissement d'un compte existant (e-mail + mot de passe) et retourne une session.
     */
    suspend fun createEstablishment(
        email: String,
        password: String,
        shopName: String,
        type: String,
        city: String?,
        phone: String?,
        deviceName: String?,
        referralCode: String? = null,
    ): CloudAuth = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("shop_name", shopName)
            put("type", type)
            if (!city.isNullOrBlank()) put("city", city)
            if (!phone.isNullOrBlank()) put("phone", phone)
            if (deviceName != null) put("device_name", deviceName)
            // The referral code is trimmed, so "  AB12 " is sent as "AB12"; a code that is only
            // spaces is dropped entirely.
            if (!referralCode.isNullOrBlank()) put("referral_code", referralCode.trim())
        }
        parseAuth(post("/api/mobile/create-establishment", body))
    }

    /** Envoie le lot [payload] au serveur. */
    suspend fun syncPush(token: String, payload: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // Unlike the account calls, the payload is sent as given and the server reply is
            // returned raw for the caller to interpret.
            post("/api/mobile/sync/push", payload, token)
        }

    /** Récupère les changements serveur depuis [since]. */
    suspend fun syncPull(token: String, since: Long): JSONObject =
        withContext(Dispatchers.IO) {
            get("/api/mobile/sync/pull?since=$since", token)
        }

    // ── Helpers HTTP ────────────────────────────────────────────────────────

    private fun get(path: String, token: String): JSONObject {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        // use closes the response even when an exception is thrown; a success with an empty body
        // yields an empty JSONObject, while non-JSON text throws JSONException.
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException(extractError(text, response.code))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
        // The Authorization header is added only when a token is given, so the unauthenticated
        // account calls go without it.
        if (token != null) builder.header("Authorization", "Bearer $token")

        val request = builder.post(body.toString().toRequestBody(JSON)).build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException(extractError(text, response.code))
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Only the token is mandatory; a missing establishment, user or subscription object makes its
     * fields null, trial_ends_at falls back to 0 and a blank plan becomes null.
     */
    private fun parseAuth(json: JSONObject): CloudAuth {
        val estab = json.optJSONObject("establishment")
        val user = json.optJSONObject("user")
        val subscription = json.optJSONObject("subscription")
        return CloudAuth(
            json.getString("token"),
            estab?.optString("uuid"),
            estab?.optString("name"),
            estab?.optString("business_type"),
            user?.optString("email"),
            user?.optString("name"),
            subscription?.optLong("trial_ends_at", 0L) ?: 0L,
            subscription?.optString("plan")?.takeIf { it.isNotBlank() },
            subscription?.optBoolean("on_trial", false) ?: false,
        )
    }

    /** Extrait un message d'erreur lisible d'une réponse en échec. */
    private fun extractError(text: String, code: Int): String {
        // Tries "error", then the first message of the first key under "errors", then "message",
        // then "Erreur <code>"; for example {"errors":{"email":["taken"]}} gives "taken". A body
        // that is not a JSON object, including an empty one, lands in the catch and gives "Erreur
        // réseau (<code>)".
        return try {
            val json = JSONObject(text)
            json.optString("error").takeIf { it.isNotBlank() }
                ?: json.optJSONObject("errors")
                    ?.keys()?.asSequence()?.firstOrNull()
                    ?.let { key -> json.optJSONObject("errors")?.optJSONArray(key)?.optString(0) }
                ?: json.optString("message").takeIf { it.isNotBlank() }
                ?: "Erreur $code"
        } catch (e: Exception) {
            "Erreur réseau ($code)"
        }
    }
}
