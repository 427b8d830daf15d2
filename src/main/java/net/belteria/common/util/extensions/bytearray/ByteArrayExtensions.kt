/*
 * Formats byte arrays as hex text and reads little-endian Short and Int values at an offset; an
 * offset too close to the end throws IndexOutOfBoundsException.
 */
package net.belteria.common.util.extensions.bytearray

private const val digitsLowercase = "0123456789abcdef"
private const val digitsUppercase = "0123456789ABCDEF"

fun UByteArray.toHexStr(uppercase: Boolean = true): String {
    val digits = if (uppercase) digitsUppercase else digitsLowercase
    val chars = CharArray(2 * this.size)
    var i = 0
    this.forEach {
        val octet = it.toInt() and 0xFF
        chars[i++] = digits[octet shr 4]
        chars[i++] = digits[octet and 0x0F]
    }
    return chars.concatToString()
}

fun ByteArray.toHexString(uppercase: Boolean = true): String {
    val digits = if (uppercase) digitsUppercase else digitsLowercase
    val chars = CharArray(2 * this.size)
    var i = 0
    this.forEach {
        // Masking maps a negative byte such as -1 to 255, so both nibble indexes stay in 0..15;
        // 0xAB yields 'A' then 'B'.
        val octet = it.toInt() and 0xFF
        chars[i++] = digits[octet shr 4]
        chars[i++] = digits[octet and 0x0F]
    }
    return chars.concatToString()
}


/**
 * Byte idx is least significant; bytes 01 00 00 80 give 0x80000001, which wraps to a negative Int.
 */
fun ByteArray.readIntLE(idx:Int) =
    this[idx].toUByte().toInt() +
            (this[idx + 1].toUByte().toInt() shl 8) +
            (this[idx + 2].toUByte().toInt() shl 16) +
            (this[idx + 3].toUByte().toInt() shl 24)

/**
 * Low byte first: FF 7F gives 0x7FFF, while FF FF gives -1 after toShort.
 */
fun ByteArray.readShortLE(idx:Int) =
    (this[idx].toUByte().toInt() or (this[idx + 1].toUByte().toInt() shl 8)).toShort()
