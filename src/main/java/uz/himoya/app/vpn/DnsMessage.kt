/*
 * Reads and builds DNS wire-format messages as byte arrays, looking only at the first question.
 * questionEnd finds where that question ends; questionType and response depend on it, and response
 * turns a received query into a local reply by reusing the query's header and question. addresses
 * pulls raw record data out of an upstream reply, and isBlockedAnswer checks whether that data is
 * all zeros. 16-bit fields are big-endian throughout, via u16, put16 and write16.
 */
package uz.himoya.app.vpn

import java.io.ByteArrayOutputStream

/**
 * RFC 1035 DNS xabarlarini bayt darajasida o'qish va yasash.
 */
object DnsMessage {
    const val TYPE_A = 1
    const val TYPE_AAAA = 28
    const val RCODE_NXDOMAIN = 3
    const val RCODE_NOERROR = 0
    const val RCODE_SERVFAIL = 2

    /** Lokal yasalgan javoblardagi TTL (soniya). */
    private const val LOCAL_TTL = 60
    private const val CLASS_IN = 1
    private const val HEADER = 12

    /** @return savol bo'limining oxirgi bayt indeksi+1, yaroqsiz bo'lsa -1 */
    fun questionEnd(msg: ByteArray): Int {
        // Labels start right after the 12-byte header, and each length byte is followed by that
        // many name bytes.
        var pos = HEADER
        while (pos < msg.size) {
            val length = msg[pos].toInt() and 0xFF
            when {
                // The zero byte ends the name and is followed by QTYPE and QCLASS, so for "a.b"
                // the terminator sits at 16 and the result is 21.
                length == 0 -> return if (pos + 5 <= msg.size) pos + 5 else -1
                // kompresiya ko'rsatkichi savolda noqonuniy
                length > 63 -> return -1
                else -> pos += 1 + length
            }
        }
        return -1
    }

    fun questionType(msg: ByteArray): Int {
        val end = questionEnd(msg)
        return if (end < 0) -1 else u16(msg, end - 4)
    }

    fun id(msg: ByteArray): Int = u16(msg, 0)

    /** (RCODE, javob manzillari) bilan javob yasaymiz. */
    fun response(query: ByteArray, rcode: Int, addresses: List<ByteArray> = emptyList()): ByteArray? {
        val end = questionEnd(query)
        if (end < 0) return null
        val qtype = u16(query, end - 4)
        val usable = addresses.filter {
            (qtype == TYPE_A && it.size == 4) || (qtype == TYPE_AAAA && it.size == 16)
        }
        val out = ByteArrayOutputStream(HEADER + (end - HEADER) + usable.size * 28)
        // Copying only up to the question end drops any records the query carried, which is why
        // the counts at offsets 8 and 10 are zeroed below.
        out.write(query, 0, end)
        for (address in usable) {
            // 0xC00C is a pointer to offset 12, where the question name starts.
            out.write(0xC0); out.write(0x0C)             // nomi savolga kompresiya
            write16(out, qtype)
            write16(out, CLASS_IN)
            // The 32-bit TTL is written as two halves: 60 shr 16 gives 0, then 60.
            write16(out, LOCAL_TTL shr 16)
            write16(out, LOCAL_TTL)
            write16(out, address.size)
            out.write(address, 0, address.size)
        }
        val response = out.toByteArray()
        // QR=1, opcode va RD saqlanadi; RA=1 va RCODE
        response[2] = (response[2].toInt() and 0x79 or 0x80).toByte()
        // 0x80 sets RA and clears the Z bits; only the low four bits of rcode survive.
        response[3] = (rcode and 0x0F or 0x80).toByte()
        put16(response, 4, 1)
        put16(response, 6, usable.size)
        put16(response, 8, 0)
        put16(response, 10, 0)
        return response
    }

    /**
     * Bitta savolli minimal DNS so'rovi (RD=1).
     */
    fun buildQuery(id: Int, name: String, qtype: Int): ByteArray {
        val out = ByteArrayOutputStream(HEADER + name.length + 6)
        write16(out, id)
        write16(out, 0x0100)              // standart so'rov, RD=1
        write16(out, 1)                   // 1 savol
        write16(out, 0); write16(out, 0); write16(out, 0)
        for (label in name.split('.')) {
            // Empty labels, such as after a trailing dot, are skipped so that no early zero
            // terminator is written.
            if (label.isEmpty()) continue
            out.write(label.length)
            for (char in label) out.write(char.code)
        }
        out.write(0)
        write16(out, qtype)
        write16(out, CLASS_IN)
        return out.toByteArray()
    }

    /** Javobdan [qtype] yozuvlarining xom manzillari (A/AAAA). */
    fun addresses(msg: ByteArray, qtype: Int): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        try {
            if (msg.size < HEADER) return result
            val questions = u16(msg, 4)
            val answers = u16(msg, 6)
            var pos = HEADER
            repeat(questions) { pos = skipName(msg, pos) + 4 }
            repeat(answers) {
                pos = skipName(msg, pos)
                val type = u16(msg, pos)
                // After the name come TYPE, CLASS and a 4-byte TTL, so RDLENGTH is at offset 8 and
                // the data starts at 10.
                val rdLength = u16(msg, pos + 8)
                val rdStart = pos + 10
                pos = rdStart + rdLength
                if (pos > msg.size) return result
                if (type == qtype) result.add(msg.copyOfRange(rdStart, pos))
            }
        } catch (_: IndexOutOfBoundsException) {
            // buzilgan javob — topilganlari bilan qaytamiz
        }
        return result
    }

    /**
     * Blok javobini taniydi: RCODE=NOERROR, A/AAAA yozuvlari bor va
     * BARCHA manzillar nol (0.0.0.0 yoki ::).
     */
    fun isBlockedAnswer(msg: ByteArray): Boolean {
        if (msg.size < HEADER) return false
        if (msg[3].toInt() and 0x0F != RCODE_NOERROR) return false
        val type = questionType(msg)
        if (type != TYPE_A && type != TYPE_AAAA) return false
        val addresses = addresses(msg, type)
        return addresses.isNotEmpty() && addresses.all { address ->
            address.all { it.toInt() == 0 }
        }
    }

    private fun skipName(msg: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val length = msg[pos].toInt() and 0xFF
            when {
                length == 0 -> return pos + 1
                // Pointers are not followed, since a pointer always ends the name after two bytes.
                length and 0xC0 == 0xC0 -> return pos + 2   // kompresiya ko'rsatkichi
                else -> pos += 1 + length
            }
        }
    }

    private fun u16(buf: ByteArray, off: Int): Int =
        ((buf[off].toInt() and 0xFF) shl 8) or (buf[off + 1].toInt() and 0xFF)

    private fun put16(buf: ByteArray, off: Int, value: Int) {
        buf[off] = (value shr 8).toByte()
        buf[off + 1] = value.toByte()
    }

    private fun write16(out: ByteArrayOutputStream, value: Int) {
        out.write((value shr 8) and 0xFF)
        out.write(value and 0xFF)
    }
}
