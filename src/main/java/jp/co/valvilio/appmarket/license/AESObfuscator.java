package jp.co.valvilio.appmarket.license;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts cached values with AES under a key made from the salt, the application id and the
 * device id. Each value carries its preference key, so a value moved to another key is refused.
 */
public class AESObfuscator {
    private static final byte[] IV = new byte[16];

    private final SecretKey mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // PBKDF2 runs over applicationId + deviceId with the salt, 1024 iterations and a
            // 256-bit output. That gives a 32-byte key, which means AES-256.
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            // Setup failures become unchecked, so callers need not declare them.
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original, String key) {
        try {
            // For example, key "lastResponse" and original "256" encrypt the text
            // "lastResponse256".
            byte[] plain = (key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        // Text that is not Base64 makes Base64.decode throw IllegalArgumentException, not
        // GeneralSecurityException.
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP));
        String value = new String(plain, StandardCharsets.UTF_8);
        // Only the prefix is checked, so a value stored under another key is refused here.
        if (!value.startsWith(key)) {
            throw new GeneralSecurityException("Header not found (invalid data or key)");
        }
        return value.substring(key.length());
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A fresh Cipher is made on every call, since a Cipher holds state between init and
        // doFinal and is not meant to be shared across threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, mKey, new IvParameterSpec(IV));
        return cipher;
    }
}
