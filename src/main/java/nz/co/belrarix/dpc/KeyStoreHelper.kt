/*
 * Generates one secp256r1 key pair on first use and stores it in the private "enrollment"
 * preferences; later calls rebuild that same pair, so the public key stays the same across calls.
 * The enrollment result goes to the same file.
 */
package nz.co.belrarix.dpc

import android.content.Context
import java.security.*
import java.security.spec.*
import java.util.Base64

/** The device's EC P-256 key pair and enrollment, kept in the app's private preferences. */
object KeyStoreHelper {

    private fun prefs(context: Context) = context.getSharedPreferences("enrollment", Context.MODE_PRIVATE)

    fun loadOrCreateKeyPair(context: Context): KeyPair {
        val prefs = prefs(context)
        // The stored value is the Base64 X.509 public key, a space, then the Base64 PKCS#8 private
        // key, in the order written below.
        val stored = prefs.getString("key_pair", null)?.split(' ')?.map { Base64.getDecoder().decode(it) }
        if (stored != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(factory.generatePublic(X509EncodedKeySpec(stored[0])),
                factory.generatePrivate(PKCS8EncodedKeySpec(stored[1])))
        }
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val encoded = listOf(keyPair.public, keyPair.private).joinToString(" ") { Base64.getEncoder().encodeToString(it.encoded) }
        // commit writes synchronously, so the pair is saved before it is returned.
        prefs.edit().putString("key_pair", encoded).commit()
        return keyPair
    }

    fun storeEnrollment(context: Context, token: String, deviceId: String, certPem: String) {
        prefs(context).edit().putString("token", token).putString("device_id", deviceId)
            .putString("certificate_pem", certPem).commit()
    }
}
