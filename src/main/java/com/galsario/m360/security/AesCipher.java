package com.galsario.m360.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the payload of a receiver's QR code or code.
 * <p>
 * Format: text = Base64 (standard alphabet, padded; line breaks allowed) of IV || ciphertext, where
 * IV is 16 random bytes and ciphertext = AES/CBC/PKCS5Padding of the UTF-8 plain text (the JSON).
 * Key = the first bits/8 bytes of SHA-256(seedBytes), e.g. 16 bytes for AES-128.
 * <p>
 * A payload that is not in this format, or was made with another key, throws.
 */
public class AesCipher {
    private static final int IV_LENGTH = 16;

    private final SecretKeySpec key;

    public AesCipher(byte[] seedBytes, int bits) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seedBytes);
        key = new SecretKeySpec(Arrays.copyOf(digest, bits / 8), "AES");
    }

    public String decrypt(String text) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
