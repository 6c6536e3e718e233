/*
 * Converts Policy to and from the JSON shape used by parent writes and child reports. Scalar
 * fields missing from the input fall back to a default Policy(), and missing lists become empty
 * sets.
 */
package uz.himoya.app.sync

import org.json.JSONArray
import org.json.JSONObject
import uz.himoya.app.policy.Policy

/** Siyosatning serverdagi JSON ko'rinishi. Yo'q maydonlar Policy'ning standart qiymatini oladi. */
object PolicyJson {

    /**
     * The sets are sorted, so equal policies always serialize to the same arrays whatever the
     * sets' iteration order.
     */
    fun toJson(p: Policy): JSONObject = JSONObject()
        .put("bedtimeEnabled", p.bedtimeEnabled)
        .put("bedtimeStart", p.bedtimeStart)
        .put("bedtimeEnd", p.bedtimeEnd)
        .put("blockGambling", p.blockGambling)
        .put("blacklist", JSONArray(p.blacklist.sorted()))
        .put("whitelist", JSONArray(p.whitelist.sorted()))
        .put("blockedApps", JSONArray(p.blockedApps.sorted()))
        .put("lockSettings", p.lockSettings)
        .put("lockStore", p.lockStore)

    fun fromJson(json: JSONObject): Policy {
        // d supplies the fallbacks for the scalar fields only.
        val d = Policy()
        return Policy(
            bedtimeEnabled = json.optBoolean("bedtimeEnabled", d.bedtimeEnabled),
            bedtimeStart = json.optInt("bedtimeStart", d.bedtimeStart),
            bedtimeEnd = json.optInt("bedtimeEnd", d.bedtimeEnd),
            blockGambling = json.optBoolean("blockGambling", d.blockGambling),
            blacklist = strings(json.optJSONArray("blacklist")),
            whitelist = strings(json.optJSONArray("whitelist")),
            blockedApps = strings(json.optJSONArray("blockedApps")),
            lockSettings = json.optBoolean("lockSettings", d.lockSettings),
            lockStore = json.optBoolean("lockStore", d.lockStore),
        )
    }

    /**
     * Duplicate strings in an array collapse into one entry.
     */
    private fun strings(array: JSONArray?): Set<String> =
        (0 until (array?.length() ?: 0)).map { array!!.getString(it) }.toSet()
}
