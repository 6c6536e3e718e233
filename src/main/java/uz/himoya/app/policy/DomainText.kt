/*
 * Reduces typed text such as a URL to a bare lowercase host, or null if it is not a valid dotted
 * name, and tests a host and each parent domain against a set.
 */
package uz.himoya.app.policy

object DomainText {

    fun normalize(input: String): String? {
        val host = input.trim()
            .lowercase()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .substringBefore(':')
            .removePrefix("*.")
            .removePrefix("www.")
            .trim('.')
        // Needs at least one dot, so a single label like "localhost" fails.
        if (host.length !in 4..253 || '.' !in host) return null
        for (label in host.split('.')) {
            if (label.isEmpty() || label.length > 63) return null
            if (label.startsWith('-') || label.endsWith('-')) return null
            if (!label.all { it == '-' || it in 'a'..'z' || it in '0'..'9' }) return null
        }
        // An all-digit last label means an IP address, not a domain name.
        if (host.split('.').last().all { it in '0'..'9' }) return null
        return host
    }

    fun inList(name: String, list: Set<String>): Boolean {
        if (list.isEmpty()) return false
        var current = name
        while (true) {
            if (current in list) return true
            val dot = current.indexOf('.')
            if (dot < 0) return false
            // "a.b.com" tries "a.b.com", then "b.com", then "com" before returning false.
            current = current.substring(dot + 1)
        }
    }
}
