/*
 * STAND-IN, not part of the app: the cloud server that data/cloud/CloudApi calls cannot be had, so
 * this is a small working replacement of it, written from CloudApi's calls alone. It runs in-process
 * on 127.0.0.1 (a free port) with the JDK's HTTP server and keeps everything in memory: accounts,
 * establishments, session tokens and the rows pushed by sync. Point the app at it with
 * `CloudApi.baseUrl = stub.baseUrl`.
 *
 * - /api/mobile/register-account makes an account that stays unverified until its verification
 *   link (a URL of this stub, printed as the "e-mail" and given by [CloudStub.verificationLink]) is
 *   opened; account-status, resend-verification and create-establishment work on e-mail + password.
 * - Errors use the shape CloudApi.extractError reads: {"error": ...} or {"errors": {field: [...]}}.
 * - Subscription: a plain stand-in. Every establishment gets a 7-day trial end date; nothing is ever
 *   paid, there is no plan and nothing unlocks anything.
 * - /api/mobile/sync/push keeps every row an establishment pushes (any top-level array is a table),
 *   gives rows without a uuid a new one and answers {table: [{local_id, uuid}]}; /sync/pull?since=
 *   returns the rows of the same establishment changed after the cursor, from any device, with
 *   "server_time", the cursor for the next pull.
 */
package com.jalriro.businessmanager.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class CloudStub {
    private class Account(
        val email: String, var password: String, val name: String, val phone: String?,
        var verified: Boolean = false, var verifyToken: String = UUID.randomUUID().toString(),
        var establishment: Establishment? = null,
    )

    private class Establishment(val uuid: String, val name: String, val type: String, val trialEndsAt: Long) {
        /** table -> uuid -> (row as pushed, with its uuid; server time of the change) */
        val tables = LinkedHashMap<String, LinkedHashMap<String, Pair<JSONObject, Long>>>()
    }

    private class Session(val account: Account, val device: String?)

    private class Fail(val code: Int, val body: JSONObject) : Exception()

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private var clock = 0L
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): CloudStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    /** The link the "verification e-mail" of [email] holds; opening it verifies the account. */
    fun verificationLink(email: String): String? = synchronized(lock) {
        accounts[email.lowercase()]?.let { "$baseUrl/verify/${it.verifyToken}" }
    }

    private fun handle(ex: HttpExchange) {
        val (code, body) = try {
            val path = ex.requestURI.path
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            synchronized(lock) {
                when {
                    path.startsWith("/verify/") -> return html(ex, verify(path.removePrefix("/verify/")))
                    path == "/api/mobile/sync/pull" -> 200 to pull(session(ex), ex.requestURI.query.orEmpty())
                    ex.requestMethod != "POST" -> throw Fail(405, JSONObject().put("message", "Méthode non autorisée."))
                    else -> 200 to post(path, ex, if (text.isBlank()) JSONObject() else JSONObject(text))
                }
            }
        } catch (f: Fail) {
            f.code to f.body
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Requête invalide : ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun post(path: String, ex: HttpExchange, body: JSONObject): JSONObject = when (path) {
        "/api/mobile/register-account" -> {
            required(body, "first_name", "email", "password")
            val account = newAccount(body, listOf(body.optString("first_name"), body.optString("last_name")).joinToString(" ").trim())
            JSONObject().put("message", "Compte créé. Un lien de vérification a été envoyé à ${account.email}.")
        }
        "/api/mobile/register" -> {
            required(body, "shop_name", "type", "email", "password")
            val account = newAccount(body, body.optString("admin_name"))
            account.establishment = newEstablishment(body)
            auth(account, body)
        }
        "/api/mobile/login" -> {
            required(body, "email", "password")
            val account = check(body)
            if (!account.verified) throw error(403, "Adresse e-mail non vérifiée. Ouvrez le lien reçu par e-mail.")
            if (account.establishment == null) throw error(409, "Aucun établissement n'est lié à ce compte.")
            auth(account, body)
        }
        "/api/mobile/account-status" -> {
            val account = check(body)
            JSONObject().put("verified", account.verified).put("has_establishment", account.establishment != null)
        }
        "/api/mobile/resend-verification" -> {
            val account = check(body)
            account.verifyToken = UUID.randomUUID().toString()
            mail(account)
            JSONObject().put("message", "Lien de vérification renvoyé.")
        }
        "/api/mobile/create-establishment" -> {
            required(body, "email", "password", "shop_name", "type")
            val account = check(body)
            if (!account.verified) throw error(403, "Adresse e-mail non vérifiée. Ouvrez le lien reçu par e-mail.")
            if (account.establishment != null) throw error(409, "Ce compte a déjà un établissement.")
            account.establishment = newEstablishment(body)
            auth(account, body)
        }
        "/api/mobile/sync/push" -> push(session(ex), body)
        else -> throw Fail(404, JSONObject().put("message", "Introuvable."))
    }

    private fun required(body: JSONObject, vararg fields: String) {
        val missing = fields.firstOrNull { body.optString(it).isBlank() } ?: return
        throw Fail(422, JSONObject().put("message", "Données invalides.")
            .put("errors", JSONObject().put(missing, JSONArray().put("Le champ $missing est obligatoire."))))
    }

    private fun error(code: Int, message: String) = Fail(code, JSONObject().put("error", message))

    private fun newAccount(body: JSONObject, name: String): Account {
        val email = body.getString("email").trim().lowercase()
        if (email in accounts) {
            throw Fail(422, JSONObject().put("message", "Données invalides.")
                .put("errors", JSONObject().put("email", JSONArray().put("Cette adresse e-mail est déjà utilisée."))))
        }
        val account = Account(email, body.getString("password"), name, body.optString("phone").ifBlank { null })
        accounts[email] = account
        mail(account)
        return account
    }

    private fun mail(account: Account) =
        println("[cloud stub] e-mail à ${account.email} : vérifiez votre adresse : $baseUrl/verify/${account.verifyToken}")

    private fun verify(token: String): String {
        val account = accounts.values.firstOrNull { it.verifyToken == token }
            ?: return "Lien de vérification invalide ou expiré."
        account.verified = true
        return "Adresse e-mail vérifiée. <a href=\"hbmapp://verified\">Retourner dans l'application</a>"
    }

    private fun html(ex: HttpExchange, text: String) {
        val bytes = "<!doctype html><meta charset=\"utf-8\"><p>$text</p>".toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun check(body: JSONObject): Account {
        val account = accounts[body.optString("email").trim().lowercase()]
        if (account == null || account.password != body.optString("password")) {
            throw error(401, "E-mail ou mot de passe incorrect.")
        }
        return account
    }

    private fun newEstablishment(body: JSONObject) = Establishment(
        UUID.randomUUID().toString(), body.getString("shop_name").trim(), body.getString("type"),
        System.currentTimeMillis() + 7L * 24 * 3600 * 1000,
    )

    private fun auth(account: Account, body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = Session(account, body.optString("device_name").ifBlank { null })
        val estab = account.establishment!!
        return JSONObject()
            .put("token", token)
            .put("establishment", JSONObject().put("uuid", estab.uuid).put("name", estab.name).put("business_type", estab.type))
            .put("user", JSONObject().put("email", account.email).put("name", account.name))
            .put("subscription", JSONObject()
                .put("trial_ends_at", estab.trialEndsAt)
                .put("on_trial", System.currentTimeMillis() < estab.trialEndsAt))
    }

    private fun session(ex: HttpExchange): Establishment {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return sessions[token]?.account?.establishment
            ?: throw Fail(401, JSONObject().put("message", "Non authentifié."))
    }

    /** Server time: strictly increasing, so a change is never at or before a cursor already handed out. */
    private fun tick(): Long {
        clock = maxOf(clock + 1, System.currentTimeMillis())
        return clock
    }

    private fun push(estab: Establishment, body: JSONObject): JSONObject {
        val out = JSONObject()
        for (table in body.keys()) {
            val rows = body.optJSONArray(table) ?: continue
            val ids = JSONArray()
            for (i in 0 until rows.length()) {
                val row = JSONObject(rows.getJSONObject(i).toString())
                val uuid = row.optString("uuid").takeIf { it.isNotBlank() && it != "null" } ?: UUID.randomUUID().toString()
                row.put("uuid", uuid)
                val localId = row.remove("local_id")
                estab.tables.getOrPut(table) { LinkedHashMap() }[uuid] = row to tick()
                ids.put(JSONObject().put("local_id", localId ?: JSONObject.NULL).put("uuid", uuid))
            }
            out.put(table, ids)
        }
        return out.put("server_time", clock)
    }

    private fun pull(estab: Establishment, query: String): JSONObject {
        val since = query.split("&").firstOrNull { it.startsWith("since=") }?.removePrefix("since=")?.toLongOrNull() ?: 0L
        val out = JSONObject()
        for ((table, rows) in estab.tables) {
            out.put(table, JSONArray(rows.values.filter { it.second > since }.map { it.first }))
        }
        return out.put("server_time", tick())
    }
}
