/*
 * Turns Base64 text into UTF-8 plain text with AES using a fixed 16-byte key; YspProxyTest.encrypt
 * does the reverse to build its inputs.
 */
package unnamed;

/**
 * Decrypts server-issued config: Base64 cipher text, AES, UTF-8 plain text.
 */
public class DecryptHelper {
    // The real key is not known; this placeholder is 16 bytes, an AES-128 key.
    private static final String AES_KEY = "YOUR_DECRYPT_KEY";

    // Any Base64, key or padding failure throws; callers treat that as "no config".
    public static String decryptAES(String base64Cipher) throws Exception {
        byte[] cipherBytes = android.util.Base64.decode(base64Cipher, android.util.Base64.DEFAULT);
        // ECB with PKCS5 padding: the decoded bytes must be a whole number of 16-byte blocks with
        // valid padding, or doFinal throws.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(AES_KEY.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(cipherBytes), "UTF-8");
    }
}
