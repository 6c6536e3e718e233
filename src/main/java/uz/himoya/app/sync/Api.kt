package uz.himoya.app.sync

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Juda kichik HTTP mijozi (Android'ning o'rnatilgan HttpURLConnection'i,
 * tashqi kutubxonasiz). Bloklanadigan chaqiruv. Server manzili —
 * SyncStore'dagi serverUrl.
 */
object Api {

    /**
     * Ixtiyoriy [body] — JSON so'rov tanasi; [token] — Bearer autentifikatsiya.
     * 2xx bo'lmasa [ApiException] tashlaydi (status kodi bilan).
     */
    @Throws(IOException::class)
    fun call(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        // Trailing slashes are dropped so that a path starting with "/" never produces "//" in the
        // URL.
        val base = SyncStore.current.serverUrl.trim().trimEnd('/')
        val conn = try {
            URL("$base$path").openConnection() as HttpURLConnection
        } catch (e: ClassCastException) {
            // Any scheme whose connection is not an HttpURLConnection (https still is one) fails
            // the cast, and this is reported as an IOException.
            throw IOException("Server manzili http:// bilan boshlanishi kerak")
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null, so text may end up null.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            val json = try {
                // Null or empty text fails to parse and falls through to an empty object.
                JSONObject(text ?: "")
            } catch (_: JSONException) {
                // Server JSON qaytarmagan — bo'sh obyekt; xato matni HTTP kodidan olinadi.
                JSONObject()
            }
            if (code !in 200..299) {
                // The server's "error" field is preferred, e.g. 403 with no body gives "HTTP 403".
                throw ApiException(code, json.optString("error", "HTTP $code"))
            }
            return json
        } catch (e: SecurityException) {
            // Tarmoqqa ruxsat bo'lmasa — tushunarli IOException beramiz.
            throw IOException(e.message ?: "Tarmoqqa ruxsat yo'q")
        } finally {
            // This runs on every path, including thrown errors.
            conn.disconnect()
        }
    }
}
