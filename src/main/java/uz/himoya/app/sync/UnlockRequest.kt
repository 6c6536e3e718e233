/*
 * Describes a domain access request and builds one from a JSON object.
 */
package uz.himoya.app.sync

import org.json.JSONObject

/** A temporary-access request for a domain, pending or decided. */
data class UnlockRequest(
    val id: String,
    val domain: String,
    val note: String,
    val status: String,
    val until: Long,
    val createdAt: Long,
) {
    companion object {
        const val PENDING = "PENDING"
        const val APPROVED = "APPROVED"
        const val DENIED = "DENIED"

        /**
         * A missing status becomes PENDING. Other missing keys become the empty string or 0
         * through optString and optLong. The status string is not checked against the three
         * constants.
         */
        fun fromJson(json: JSONObject) = UnlockRequest(
            id = json.optString("id"),
            domain = json.optString("domain"),
            note = json.optString("note"),
            status = json.optString("status", PENDING),
            until = json.optLong("until"),
            createdAt = json.optLong("createdAt"),
        )
    }
}
