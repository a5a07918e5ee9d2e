/*
 * Hashes text to a lowercase hex SHA-1 string and encrypts bytes with AES in CBC mode, returning
 * Base64. The two public methods share only the fixed key bytes, and generateSHA1 passes its
 * digest through convertToHex.
 */
package uk.co.valbeto.paxtonconnect.interactor

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecureHashInteractor {
    private val clientId = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /**
     * Encoding as UTF-8 makes the result independent of the device charset; the 20-byte digest
     * becomes 40 hex characters.
     */
    fun generateSHA1(text: String): String {
        val digester = MessageDigest.getInstance("SHA-1")
        val textBytes = text.toByteArray(Charset.forName("UTF-8"))
        digester.update(textBytes, 0, textBytes.size)
        val digest = digester.digest()
        return convertToHex(digest)
    }

    fun generateEncryptedText(bytes: ByteArray): String {
        val key = SecretKeySpec(clientId, "AES")
        val iv = ByteArray(16)
        for(i in 0..15)
            iv[i] = (0xba).toByte()
        val ivspec = IvParameterSpec(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, ivspec)
        val data = cipher.doFinal(bytes)
        // NO_WRAP keeps the output on one line with no trailing newline.
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    private fun convertToHex(data: ByteArray): String {
        val buf = StringBuilder()
        for (byte in data) {
            // toUByte keeps a negative byte's high nibble in 0..15; for 0xAF (-81) this gives 10,
            // appending 'a', then the low nibble 15 appends 'f'.
            var halfbyte: Int = byte.toUByte()
                .toInt() ushr 4
            // Writes the high nibble first, then the low nibble
            var twoHalfs = 0
            do {
                buf.append(if (halfbyte in 0..9) ('0' + halfbyte) else ('a' + (halfbyte - 10)))
                halfbyte = byte.toInt() and 0x0F
            } while (twoHalfs++ < 1)
        }
        return buf.toString()
    }
}
