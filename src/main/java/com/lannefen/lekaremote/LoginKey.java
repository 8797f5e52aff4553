/*
 * Provides a random 32-byte key for this install, returned as Base64 and kept in private
 * preferences only in encrypted form. The stored value is sealed with an AES-GCM key held in the
 * Android keystore under a fixed alias. If that keystore key is missing, a new one is created, any
 * stored value is treated as unreadable and a fresh key replaces it. Any failure returns null.
 */
package com.lannefen.lekaremote;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class LoginKey {
    private static final String ALIAS = "LekaRemote.signins";

    /**
     * Synchronized so two first-time callers cannot each generate and store a different key.
     */
    static synchronized String load(Context context) {
        byte[] key = new byte[32];
        try {
            SharedPreferences preferences =
                    context.getSharedPreferences("signins", Context.MODE_PRIVATE);
            String encoded = preferences.getString("wrapped", null);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            SecretKey wrapKey = (SecretKey) store.getKey(ALIAS, null);
            if (wrapKey == null) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(
                        ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                wrapKey = generator.generateKey();
                // A new wrapping key cannot open a previously stored value.
                encoded = null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (encoded == null) {
                new SecureRandom().nextBytes(key);
                // No parameters are given, so the keystore cipher picks a random IV, which getIV
                // reads back afterwards.
                cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
                byte[] ciphertext = cipher.doFinal(key);
                byte[] iv = cipher.getIV();
                // Stored layout: 12-byte IV followed by ciphertext and tag.
                byte[] wrapped = Arrays.copyOf(iv, iv.length + ciphertext.length);
                System.arraycopy(ciphertext, 0, wrapped, iv.length, ciphertext.length);
                // If the IV size differs from the stored layout or the synchronous commit fails,
                // null is returned, so no caller uses a key that could not be recovered later.
                if (iv.length != 12 || !preferences.edit().putString("wrapped",
                        Base64.encodeToString(wrapped, Base64.NO_WRAP)).commit()) {
                    return null;
                }
            } else {
                byte[] wrapped = Base64.decode(encoded, Base64.NO_WRAP);
                // A valid record is 12 + 16 + 32 = 60 bytes: the IV, the sealed 32-byte key and
                // its 16-byte tag.
                if (wrapped.length != 12 + 16 + key.length) return null;
                cipher.init(Cipher.DECRYPT_MODE, wrapKey,
                        new GCMParameterSpec(128, wrapped, 0, 12));
                // Altered or foreign data fails tag verification here, which lands in the catch
                // and returns null.
                key = cipher.doFinal(wrapped, 12, wrapped.length - 12);
            }
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException | RuntimeException ignored) {
            return null;
        } finally {
            // In the decrypt branch, key now refers to the decrypted array, so that is the copy
            // wiped.
            Arrays.fill(key, (byte) 0);
        }
    }
}
