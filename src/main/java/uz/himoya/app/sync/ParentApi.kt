/*
 * Wraps the parent-side endpoints, each sending the stored parent token through Api.call and
 * blocking until the reply comes. devices() turns the reply into a DeviceList, reading most fields
 * with opt getters so absent ones become empty strings, zero, false or empty lists.
 */
package uz.himoya.app.sync

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import uz.himoya.app.apps.AppInfo
import uz.himoya.app.policy.Policy

/** Ota-ona tomondan server so'rovlari (ota-ona tokeni bilan). Bloklanadigan chaqiruvlar. */
object ParentApi {

    /** Bolalar qurilmalari, kutilayotgan takliflar va server vaqti. */
    @Throws(IOException::class)
    fun devices(): DeviceList {
        // token() throws IOException when no parent account is linked, so callers that catch
        // IOException handle that case too.
        val json = Api.call("GET", "/api/parent/devices", token())
        return DeviceList(
            devices = objects(json.optJSONArray("devices")).map(::device),
            invites = objects(json.optJSONArray("invites")).map {
                Invite(it.optString("childName"), it.optString("email"))
            },
            serverTime = json.optLong("serverTime"),
        )
    }

    /** Bolani e-pochtasi bo'yicha taklif qiladi. */
    @Throws(IOException::class)
    fun invite(name: String, email: String) {
        Api.call("POST", "/api/parent/invites", token(), JSONObject().put("childName", name).put("email", email))
    }

    /** Qurilmani oiladan o'chiradi. */
    @Throws(IOException::class)
    fun remove(id: String) {
        Api.call("DELETE", "/api/parent/devices/$id", token())
    }

    /** So'rovga javob: daqiqalar (15, 60; -1 — kun oxirigacha), null — rad etish. */
    @Throws(IOException::class)
    fun resolve(id: String, minutes: Int?) {
        // A denial sends only approved false, with no minutes field.
        val body = JSONObject().put("approved", minutes != null)
        if (minutes != null) body.put("minutes", minutes)
        Api.call("POST", "/api/parent/requests/$id", token(), body)
    }

    /** Qurilma siyosatini yangilaydi; bola keyingi sinxronda oladi. */
    @Throws(IOException::class)
    fun setPolicy(id: String, policy: Policy) {
        // The policy is wrapped under a policy key, in the same shape PolicyJson writes for child
        // reports.
        Api.call("PUT", "/api/parent/devices/$id/policy", token(), JSONObject().put("policy", PolicyJson.toJson(policy)))
    }

    private fun token(): String =
        SyncStore.current.parentToken ?: throw IOException("Ota-ona hisobi bog'lanmagan")

    /**
     * A null array yields an empty list, so an array missing from the reply is not an error.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    /**
     * id is the only field read with getString, so a device without an id fails the whole parse. A
     * missing policy becomes a default Policy().
     */
    private fun device(json: JSONObject) = ChildDevice(
        id = json.getString("id"),
        name = json.optString("name"),
        lastSeenAt = json.optLong("lastSeenAt"),
        protectionOn = json.optBoolean("protectionOn"),
        bedtimeActive = json.optBoolean("bedtimeActive"),
        // Hisobot kelmagan yoki qurilma bilmagan bo'lsa — null.
        alwaysOn = if (json.isNull("alwaysOn")) null else json.optBoolean("alwaysOn"),
        checked = json.optLong("checked"),
        blocked = json.optLong("blocked"),
        policy = json.optJSONObject("policy")?.let(PolicyJson::fromJson) ?: Policy(),
        events = objects(json.optJSONArray("events")).map {
            BlockEvent(it.optString("domain"), it.optString("reason"), it.optLong("atUtcMs"))
        },
        requests = objects(json.optJSONArray("requests")).map(UnlockRequest::fromJson),
        apps = objects(json.optJSONArray("apps")).map { AppInfo(it.optString("packageName"), it.optString("label")) },
        appGuardOn = json.optBoolean("appGuardOn"),
    )
}
