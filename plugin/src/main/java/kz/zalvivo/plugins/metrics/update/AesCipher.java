/*
 * Encrypts text with AES under a fixed built-in key and returns it as Base64, and reverses that
 * for decryption. Both directions request the cipher by the name AES alone, so mode and padding
 * are the provider's defaults and encryption and decryption must run with the same provider.
 * Base64 lets the ciphertext be stored and passed as plain text.
 */
package kz.zalvivo.plugins.metrics.update;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private AesCipher() {
    }

    private static final String ALGORITHM = "AES";
    private static final String SECRET_KEY_TEXT = "secretKey";

    public static String encrypt(String plainText) throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        byte[] encryptBytes = cipher.doFinal(plainText.getBytes());
        return Base64.getEncoder().encodeToString(encryptBytes);
    }

    public static String decrypt(String encryptedText) throws NoSuchPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
        // Decoding runs first, so malformed Base64 fails with IllegalArgumentException before the
        // cipher is used.
        byte[] decodedBytes = Base64.getDecoder().decode(encryptedText);
        byte[] decryptBytes = cipher.doFinal(decodedBytes);
        return new String(decryptBytes);
    }

    /**
     * Copies the key text's UTF-8 bytes into a 16-byte array, truncating longer text and
     * zero-padding shorter text, which gives a 128-bit AES key.
     */
    private static SecretKeySpec getSecretKey() {
        byte[] keyBytes = SECRET_KEY_TEXT.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[16];
        System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, key.length));
        return new SecretKeySpec(key, ALGORITHM);
    }
}
