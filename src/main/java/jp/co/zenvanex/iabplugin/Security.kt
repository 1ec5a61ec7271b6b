/*
 * Checks a purchase signature: verifyPurchase turns the base64 public key into an RSA key and then
 * checks the base64 signature over the signed data with SHA1withRSA.
 */
package jp.co.zenvanex.iabplugin

import android.text.TextUtils
import android.util.Base64

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies the signature of a purchase with the app's base64 encoded RSA public key.
 */
object Security {
    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /** 基本公開鍵。init で Unity から渡されます。 */
    var BASE_64_ENCODED_PUBLIC_KEY = ""

    /**
     * @return true only when [signature] is a valid signature of [signedData] under [base64PublicKey]
     */
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty input of any of the three is rejected before any decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false
        }
        // Malformed base64, a key that is not X.509 RSA or any other exception while verifying
        // yields false instead of propagating.
        return try {
            verify(generatePublicKey(base64PublicKey), signedData, signature)
        } catch (e: Exception) {
            false
        }
    }

    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding, or generatePublic
        // throws.
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        val signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM)
        signatureAlgorithm.initVerify(publicKey)
        // The data is signed as its UTF-8 bytes, the default of toByteArray.
        signatureAlgorithm.update(signedData.toByteArray())
        return signatureAlgorithm.verify(signatureBytes)
    }
}
