/*
 * Sends a child's unlock request for a domain and later checks its status. Both calls use the
 * stored device token through Api.call, and the server reply is parsed into an UnlockRequest.
 */
package uz.himoya.app.sync

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** "Ruxsat so'rash" — bola tomondan server so'rovlari. */
object ChildRequests {

    /** So'rovni serverga yuboradi. */
    @Throws(IOException::class, JSONException::class)
    fun send(domain: String, note: String): UnlockRequest {
        // Without a device token this fails before any network call is made.
        val token = SyncStore.current.deviceToken ?: throw IOException("Qurilma bog'lanmagan")
        val body = JSONObject().put("domain", domain).put("note", note)
        val resp = Api.call("POST", "/api/device/requests", token, body)
        return UnlockRequest.fromJson(resp)
    }

    /** So'rov holatini tekshiradi. */
    @Throws(IOException::class)
    fun check(id: String): UnlockRequest {
        // The same token check applies here, so an unlinked device never polls the server.
        val token = SyncStore.current.deviceToken ?: throw IOException("Qurilma bog'lanmagan")
        val resp = Api.call("GET", "/api/device/requests/$id", token)
        return UnlockRequest.fromJson(resp)
    }
}
