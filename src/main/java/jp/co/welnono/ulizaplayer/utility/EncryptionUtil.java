package jp.co.welnono.ulizaplayer.utility;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS#5 padding) with an app-generated 128-bit key and IV; protects the stored HLS keys.
 */
public class EncryptionUtil {

    private static final String TAG = EncryptionUtil.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_LENGTH = 16;

    public static byte[] generateKey() {
        return randomBytes(KEY_LENGTH);
    }

    public static byte[] generateIv() {
        return randomBytes(KEY_LENGTH);
    }

    /**
     * @return the encrypted data, or null on failure
     */
    public static byte[] encryptAES(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    /**
     * @return the decrypted data, or null on failure
     */
    public static byte[] decryptAES(byte[] key, byte[] iv, byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] doFinal(int mode, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "AES failed", e);
            return null;
        }
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
