/*
 * getPemKey builds a path in a fixed key directory and reads it through readPemFile with the PEM
 * armour stripped. Its private-key result is the Base64 PKCS#8 form that decrypt takes as key.
 * Every method reports failure by logging and returning null rather than throwing.
 */
package app.device;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA helpers for the token check. The key pair is provisioned on the device beside the token
 * store (data/misc/up/) as PEM files; nothing of the key is held here.
 */
public class RsaCipherUtils {
    private static final String TAG = "RsaCipherUtils";
    /**
     * There is no leading slash, so new File resolves this path against the process's working
     * directory.
     */
    private static final String KEY_DIR = "data/misc/up/";
    private static final String PRIVATE_KEY_FILE = "token_private.pem";
    private static final String PUBLIC_KEY_FILE = "token_public.pem";

    /**
     * Returns the text of the file at path, or null if it cannot be read. With stripPem, the
     * "-----BEGIN/END ...-----" lines and all whitespace are removed, leaving the Base64 body.
     */
    public static String readPemFile(String path, boolean stripPem) {
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            if (stripPem) {
                text = text.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
            }
            return text;
        } catch (Exception e) {
            Log.e(TAG, "readPemFile " + path + ": " + e);
            return null;
        }
    }

    /** The Base64 body of the provisioned private (true) or public (false) key, or null. */
    public static String getPemKey(boolean privateKey) {
        return readPemFile(KEY_DIR + (privateKey ? PRIVATE_KEY_FILE : PUBLIC_KEY_FILE), true);
    }

    /**
     * Decrypts Base64 RSA (PKCS#1 v1.5) cipher text, block by block, with a Base64 PKCS#8 private
     * key. Returns the plain text, or null on any failure.
     */
    public static String decrypt(String cipherText, String key) {
        if (cipherText == null || key == null) {
            return null;
        }
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            // The block size is the modulus length in bytes, rounded up. A 2048-bit key gives
            // (2048 + 7) / 8 = 256, so 512 bytes of cipher text decrypt as two blocks.
            int block = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
            // Empty input, or input that is not a whole number of blocks, is rejected before any
            // cipher is created.
            if (data.length == 0 || data.length % block != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each block is decrypted on its own with doFinal, and the plain pieces are joined in
            // order before a single UTF-8 decode. That way a multibyte character split across
            // blocks still decodes.
            for (int i = 0; i < data.length; i += block) {
                out.write(cipher.doFinal(data, i, block));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt: " + e);
            return null;
        }
    }
}
