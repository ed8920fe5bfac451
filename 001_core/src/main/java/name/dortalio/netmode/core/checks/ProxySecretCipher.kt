/*
 * Seals proxy credentials with AES-GCM under a fixed associated-data label, as a version byte,
 * then the IV, then ciphertext with tag; decrypt reads that same layout.
 */
package name.dortalio.netmode.core.checks

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object ProxySecretCipher {
    private val aad = "NetMode proxy credentials v1".toByteArray(Charsets.US_ASCII)

    fun encrypt(plain: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(plain)
    }

    fun decrypt(sealed: ByteArray, key: SecretKey): ByteArray {
        // The minimum of 29 fits a version byte, a 12-byte IV and a 16-byte tag around empty
        // plaintext.
        require(sealed.size in 29..4096 && sealed[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed.copyOfRange(1, 13)))
        cipher.updateAAD(aad)
        return cipher.doFinal(sealed, 13, sealed.size - 13)
    }
}
