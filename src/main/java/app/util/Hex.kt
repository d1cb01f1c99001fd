package app.util

/**
 * Two upper-case hex digits a byte, joined by separator: bytes AA BB with "" give "AABB".
 */
fun ByteArray.toHexString(separator: String): String = joinToString(separator) { "%02X".format(it) }

/**
 * The inverse of toHexString with no separator: each two hex digits give one byte.
 */
fun String.hexStringToByteArray(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
