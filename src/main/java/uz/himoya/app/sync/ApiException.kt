/*
 * Pairs the HTTP status of a non-2xx reply with its error text.
 */
package uz.himoya.app.sync

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
