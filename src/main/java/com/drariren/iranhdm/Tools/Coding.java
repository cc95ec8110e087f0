package com.drariren.iranhdm.Tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's wire and storage encoding. getCoded and DecodeV are an inverse pair (Base64 of the
 * UTF-8 text); encryptString encrypts with AES under the key the server shares.
 */
public class Coding {
    private static final byte[] SHARED_KEY = "IranHdmStatusKey".getBytes(StandardCharsets.UTF_8);

    public static String getCoded(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String DecodeV(String coded) {
        return new String(Base64.decode(coded, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    public static String encryptString(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SHARED_KEY, "AES"));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
