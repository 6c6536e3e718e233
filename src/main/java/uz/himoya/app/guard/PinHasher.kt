package uz.himoya.app.guard

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2 bilan PIN hosh + periodik brute-force qulfi.
 */
object PinHasher {
    const val MIN_LENGTH = 4
    const val MAX_LENGTH = 6
    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val BASE_LOCK_MS = 30_000L
    private const val MAX_LOCK_MS = 15 * 60 * 1000L

    /** Har shuncha noto'g'ri urinishdan keyin qulflanadi. */
    const val ATTEMPTS_PER_ROUND = 5

    fun isValidPin(pin: String): Boolean =
        pin.length in MIN_LENGTH..MAX_LENGTH && pin.all { it in '0'..'9' }

    fun newSalt(): ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }

    fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the PIN characters once the key is derived, even if
            // derivation throws.
            spec.clearPassword()
        }
    }

    /** Constant-time tekshiruv. */
    fun matches(pin: String, salt: ByteArray, expected: ByteArray): Boolean =
        MessageDigest.isEqual(hash(pin, salt), expected)

    /**
     * [failures]-nchi muvaffaqiyatsiz urinishdan keyingi qulf muddati (ms). Faqat har
     * [ATTEMPTS_PER_ROUND]-nchi xatoda qulflanadi: 30s dan boshlab har safar ikki barobar,
     * eng ko'pi bilan 15 daqiqa. Boshqa hollarda 0.
     */
    fun lockDurationMs(failures: Int): Long {
        if (failures <= 0 || failures % ATTEMPTS_PER_ROUND != 0) return 0L
        // The lock doubles per completed round: 5 failures give 30s, 10 give 60s, 15 give 120s,
        // and from 30 on the 15-minute cap applies. Capping the exponent at 5 keeps the shift from
        // overflowing on very large counts.
        return minOf(BASE_LOCK_MS * (1L shl (failures / ATTEMPTS_PER_ROUND - 1).coerceAtMost(5)), MAX_LOCK_MS)
    }

    fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun fromHex(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
