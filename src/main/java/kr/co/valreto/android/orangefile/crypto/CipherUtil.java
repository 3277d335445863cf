/*
 * AES in ECB mode with PKCS5 padding. generateKey turns a seed into a Base64 AES-128 key, and
 * encrypt and decrypt take that Base64 key and convert UTF-8 text to and from Base64 ciphertext.
 * Exceptions go to the caller.
 */
package kr.co.valreto.android.orangefile.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 암호화 : 네이티브 라이브러리의 seed 로 만든 키로 암복호화한다.
 */
public class CipherUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    // seed 의 SHA-256 앞 16바이트를 AES 키로 사용 (Base64 문자열)
    public static String generateKey(String seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        // The first 16 of the 32 digest bytes make an AES-128 key, which Base64 writes as 24
        // characters.
        return Base64.getEncoder().encodeToString(Arrays.copyOf(digest, 16));
    }

    public static String encrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
        // Padding rounds up to whole 16-byte blocks, so 5 bytes of text give 16 bytes and 24
        // Base64 characters, while 16 bytes give 32.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
