package top.dramerel.app.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Server configs come from the panel as Base64 text.
 */
public final class CryptoUtils {

    public static String Base64Decode(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
