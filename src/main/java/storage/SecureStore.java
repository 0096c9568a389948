package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The signed-in account and its refresh token, sealed with an AES key kept in the Android keystore.
 */
public final class SecureStore {
    private static final String KEY_ALIAS = "billsetu-refresh";

    public final SharedPreferences prefs;

    /** The int is part of the caller's form; nothing here depends on it. */
    public SecureStore(Context context, int flags) {
        this.prefs = context.getSharedPreferences("billsetu-auth", Context.MODE_PRIVATE);
    }

    /** Opens the sealed refresh token: base64 of a 12-byte IV followed by the AES/GCM text. */
    public String readRefresh() throws GeneralSecurityException, IOException {
        String sealed = prefs.getString("refresh", null);
        if (sealed == null) return null;
        byte[] blob = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, blob, 0, 12));
        return new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
    }

    /** Forgets the refresh token and the account. */
    public void clear() {
        prefs.edit().remove("refresh").remove("account").apply();
    }

    /** The store's AES key in the Android keystore, made on first use for GCM without padding. */
    public static SecretKey secretKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
