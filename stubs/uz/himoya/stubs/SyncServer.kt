/*
 * STAND-IN for the family sync server, which can't be had here. A small working server on the JDK's
 * com.sun.net.httpserver, in memory: users come from Google ID tokens, a parent invites a child by
 * e-mail, the child's device links by that e-mail (or by the invite's 6-digit code), reports its
 * status and takes its policy; unlock requests are asked by the child and answered by the parent.
 * Every call but /api/config, /api/auth/google and /api/pair needs "Authorization: Bearer <token>"
 * of the right kind (401 otherwise). Errors are {"error": "..."} with a 4xx status.
 *
 *   GET    /api/config                       -> {googleClientId}
 *   POST   /api/auth/google {idToken}        -> {userToken, email}   ID token "header.payload.sig", payload
 *                                                (base64url JSON) {aud = googleClientId, email, exp?}
 *   POST   /api/me/parent {parentToken?}     user   -> {parentToken}
 *   POST   /api/me/child {deviceToken?}      user   -> {deviceToken, childName}; 404 until the e-mail is invited
 *   POST   /api/pair {code}                          -> {deviceToken, childName}; 404 for an unknown code
 *   POST   /api/parent/invites {childName, email}  parent -> {childName, email, code}
 *   GET    /api/parent/devices               parent -> {devices: [device], invites: [{childName, email}], serverTime}
 *          device = {id, name, lastSeenAt, protectionOn, bedtimeActive, alwaysOn, checked, blocked,
 *                    policy, events: [{domain, reason, atUtcMs}], requests: [request],
 *                    apps: [{packageName, label}], appGuardOn}
 *   DELETE /api/parent/devices/{id}          parent -> {}
 *   PUT    /api/parent/devices/{id}/policy {policy}   parent -> {policyVersion}
 *   POST   /api/parent/requests/{id} {approved, minutes?}  parent -> request
 *          minutes 15 / 60 give until = now + minutes; -1 gives the end of the day in Asia/Tashkent
 *   POST   /api/device/unpair                device -> {}
 *   POST   /api/device/report {protectionOn, bedtimeActive, alwaysOn, checked, blocked, events, apps,
 *                              appGuardOn, policy?}
 *                                            device -> {policy, policyVersion, allows: [{domain, until}], serverTime}
 *          a report's policy (the child's local edit) becomes the device's policy with a new version
 *   POST   /api/device/requests {domain, note}   device -> request
 *   GET    /api/device/requests/{id}         device -> request
 *          request = {id, domain, note, status: PENDING|APPROVED|DENIED, until, createdAt}
 */
package uz.himoya.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SyncServer(
    /** What /api/config names; blank means Google sign-in is not configured. */
    @Volatile var googleClientId: String = CLIENT_ID,
    port: Int = 0,
) : AutoCloseable {

    /** The server's clock; a run may move it. */
    @Volatile var now: () -> Long = System::currentTimeMillis

    private class Failure(val status: Int, message: String) : Exception(message)

    private class Invite(val childName: String, val email: String, val code: String)

    private class Request(val id: String, val domain: String, val note: String, val createdAt: Long) {
        var status = "PENDING"
        var until = 0L
        fun json(): JSONObject = JSONObject().put("id", id).put("domain", domain).put("note", note)
            .put("status", status).put("until", until).put("createdAt", createdAt)
    }

    private class Device(val id: String, val token: String, val name: String, val email: String?, val family: Family) {
        var report = JSONObject()
        var lastSeenAt = 0L
        var policy = JSONObject()
        var policyVersion = 1
        val requests = ArrayList<Request>()
    }

    private class Family(val parentEmail: String, val parentToken: String) {
        val invites = ArrayList<Invite>()
        val devices = ArrayList<Device>()
    }

    private val users = HashMap<String, String>()          // userToken -> e-mail
    private val families = ArrayList<Family>()
    private val lock = Any()

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> serve(exchange) }
        start()
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** The code of the pending invite for [email], as the parent would pass it on. */
    fun inviteCode(email: String): String? = synchronized(lock) {
        families.flatMap { it.invites }.firstOrNull { it.email.equals(email, true) }?.code
    }

    override fun close() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(lock) { 200 to route(exchange.requestMethod, exchange.requestURI.path, token, json) }
        } catch (f: Failure) {
            f.status to JSONObject().put("error", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", e.message ?: e.toString())
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, token: String?, body: JSONObject): JSONObject {
        val parts = path.trim('/').split('/')
        return when {
            method == "GET" && path == "/api/config" -> JSONObject().put("googleClientId", googleClientId)
            method == "POST" && path == "/api/auth/google" -> signIn(body.getString("idToken"))
            method == "POST" && path == "/api/me/parent" -> meParent(user(token))
            method == "POST" && path == "/api/me/child" -> meChild(user(token), body)
            method == "POST" && path == "/api/pair" -> pair(body.getString("code"))
            method == "POST" && path == "/api/parent/invites" -> invite(parent(token), body)
            method == "GET" && path == "/api/parent/devices" -> devices(parent(token))
            method == "DELETE" && parts.size == 4 && parts[2] == "devices" -> {
                val family = parent(token)
                family.devices.remove(deviceOf(family, parts[3]))
                JSONObject()
            }
            method == "PUT" && parts.size == 5 && parts[2] == "devices" && parts[4] == "policy" -> {
                val device = deviceOf(parent(token), parts[3])
                device.policy = body.getJSONObject("policy")
                device.policyVersion++
                JSONObject().put("policyVersion", device.policyVersion)
            }
            method == "POST" && parts.size == 4 && parts[2] == "requests" && parts[1] == "parent" ->
                answer(parent(token), parts[3], body)
            method == "POST" && path == "/api/device/unpair" -> {
                val device = device(token)
                device.family.devices.remove(device)
                JSONObject()
            }
            method == "POST" && path == "/api/device/report" -> report(device(token), body)
            method == "POST" && path == "/api/device/requests" -> {
                val device = device(token)
                val request = Request(newId(), body.getString("domain"), body.optString("note"), now())
                device.requests += request
                request.json()
            }
            method == "GET" && parts.size == 4 && parts[1] == "device" && parts[2] == "requests" ->
                (device(token).requests.firstOrNull { it.id == parts[3] } ?: throw Failure(404, "So'rov topilmadi")).json()
            else -> throw Failure(404, "Yo'q: $method $path")
        }
    }

    private fun signIn(idToken: String): JSONObject {
        val pieces = idToken.split('.')
        if (pieces.size != 3) throw Failure(401, "ID token noto'g'ri")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(pieces[1]), Charsets.UTF_8))
        if (googleClientId.isBlank() || claims.optString("aud") != googleClientId) throw Failure(401, "ID token boshqa ilova uchun")
        if (claims.has("exp") && claims.getLong("exp") * 1000 < now()) throw Failure(401, "ID token eskirgan")
        val email = claims.optString("email").lowercase().ifBlank { throw Failure(401, "ID tokenda e-pochta yo'q") }
        val userToken = "u-" + newId()
        users[userToken] = email
        return JSONObject().put("userToken", userToken).put("email", email)
    }

    private fun meParent(email: String): JSONObject {
        val family = families.firstOrNull { it.parentEmail == email }
            ?: Family(email, "p-" + newId()).also { families += it }
        return JSONObject().put("parentToken", family.parentToken)
    }

    private fun meChild(email: String, body: JSONObject): JSONObject {
        val all = families.flatMap { it.devices }
        val device = all.firstOrNull { it.token == body.optString("deviceToken") && it.email == email }
            ?: all.firstOrNull { it.email == email }
            ?: families.firstNotNullOfOrNull { f -> f.invites.firstOrNull { it.email == email }?.let { link(f, it, email) } }
            ?: throw Failure(404, "Taklif yo'q")
        return JSONObject().put("deviceToken", device.token).put("childName", device.name)
    }

    private fun pair(code: String): JSONObject {
        val (family, invite) = families.firstNotNullOfOrNull { f -> f.invites.firstOrNull { it.code == code }?.let { f to it } }
            ?: throw Failure(404, "Kod topilmadi yoki eskirgan")
        val device = link(family, invite, null)
        return JSONObject().put("deviceToken", device.token).put("childName", device.name)
    }

    /** The invite becomes a device of its family. */
    private fun link(family: Family, invite: Invite, email: String?): Device {
        family.invites.remove(invite)
        return Device(newId(), "d-" + newId(), invite.childName, email, family).also {
            it.lastSeenAt = now()
            family.devices += it
        }
    }

    private fun invite(family: Family, body: JSONObject): JSONObject {
        val email = body.getString("email").trim().lowercase()
        val name = body.getString("childName").trim()
        if (name.isEmpty() || !email.contains('@')) throw Failure(400, "Ism va e-pochta kerak")
        if (families.any { f -> f.invites.any { it.email == email } || f.devices.any { it.email == email } }) {
            throw Failure(409, "Bu e-pochta allaqachon taklif qilingan")
        }
        var code: String
        do code = "%06d".format((0..999_999).random()) while (families.any { f -> f.invites.any { it.code == code } })
        family.invites += Invite(name, email, code)
        return JSONObject().put("childName", name).put("email", email).put("code", code)
    }

    private fun devices(family: Family): JSONObject {
        val devices = JSONArray()
        for (d in family.devices) {
            val r = d.report
            devices.put(JSONObject()
                .put("id", d.id).put("name", d.name).put("lastSeenAt", d.lastSeenAt)
                .put("protectionOn", r.optBoolean("protectionOn"))
                .put("bedtimeActive", r.optBoolean("bedtimeActive"))
                .put("alwaysOn", r.opt("alwaysOn") ?: JSONObject.NULL)
                .put("checked", r.optLong("checked")).put("blocked", r.optLong("blocked"))
                .put("policy", d.policy)
                .put("events", r.optJSONArray("events") ?: JSONArray())
                .put("requests", JSONArray(d.requests.map { it.json() }))
                .put("apps", r.optJSONArray("apps") ?: JSONArray())
                .put("appGuardOn", r.optBoolean("appGuardOn")))
        }
        val invites = JSONArray(family.invites.map { JSONObject().put("childName", it.childName).put("email", it.email) })
        return JSONObject().put("devices", devices).put("invites", invites).put("serverTime", now())
    }

    private fun answer(family: Family, id: String, body: JSONObject): JSONObject {
        val request = family.devices.flatMap { it.requests }.firstOrNull { it.id == id } ?: throw Failure(404, "So'rov topilmadi")
        if (body.optBoolean("approved")) {
            val minutes = body.getInt("minutes")
            request.status = "APPROVED"
            request.until = if (minutes == -1) endOfDay(now()) else now() + minutes * 60_000L
        } else {
            request.status = "DENIED"
        }
        return request.json()
    }

    private fun report(device: Device, body: JSONObject): JSONObject {
        // Events are kept, each report adding its own; the rest of the report is the latest state.
        val events = JSONArray(device.report.optJSONArray("events")?.let { old -> (0 until old.length()).map { old.get(it) } }.orEmpty())
        body.optJSONArray("events")?.let { new -> for (i in 0 until new.length()) events.put(new.get(i)) }
        device.report = JSONObject(body.toString()).put("events", events)
        device.lastSeenAt = now()
        body.optJSONObject("policy")?.let {
            device.policy = it
            device.policyVersion++
        }
        val allows = JSONArray(device.requests.filter { it.status == "APPROVED" && it.until > now() }
            .map { JSONObject().put("domain", it.domain).put("until", it.until) })
        return JSONObject().put("policy", device.policy).put("policyVersion", device.policyVersion)
            .put("allows", allows).put("serverTime", now())
    }

    private fun user(token: String?): String = users[token] ?: throw Failure(401, "Kirish kerak")

    private fun parent(token: String?): Family =
        families.firstOrNull { it.parentToken == token } ?: throw Failure(401, "Ota-ona tokeni noto'g'ri")

    private fun device(token: String?): Device =
        families.flatMap { it.devices }.firstOrNull { it.token == token } ?: throw Failure(401, "Qurilma tokeni noto'g'ri")

    private fun deviceOf(family: Family, id: String): Device =
        family.devices.firstOrNull { it.id == id } ?: throw Failure(404, "Qurilma topilmadi")

    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)

    companion object {
        const val CLIENT_ID = "stand-in-client.apps.googleusercontent.com"

        /** Midnight after [utcMs] in Asia/Tashkent. */
        fun endOfDay(utcMs: Long): Long {
            val zone = ZoneId.of("Asia/Tashkent")
            val day = Instant.ofEpochMilli(utcMs).atZone(zone).toLocalDate().plusDays(1)
            return day.atTime(LocalTime.MIDNIGHT).atZone(zone).toInstant().toEpochMilli()
        }
    }
}
