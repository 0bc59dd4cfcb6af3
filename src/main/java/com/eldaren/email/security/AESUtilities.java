package com.eldaren.email.security;

import android.util.Base64;

import com.eldaren.email.context.EnvironmentUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 (CBC, PKCS5 padding) with the application's own key. The key is made at random on
 * first use and kept in the private file "aes.key"; every cipher text starts with its 16-byte IV.
 * Strings are encrypted to Base64 text.
 */
public class AESUtilities {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_FILE = "aes.key";
    private static final int KEY_BYTES = 16;
    private static final int IV_BYTES = 16;

    private static AESUtilities instance;

    private final SecretKeySpec keySpec;

    private AESUtilities(SecretKeySpec keySpec) {
        this.keySpec = keySpec;
    }

    public static synchronized AESUtilities getInstance() {
        if (instance == null) {
            instance = new AESUtilities(loadOrCreateKey());
        }
        return instance;
    }

    /**
     * Reads the key file, or makes a new random key and writes it when the file is missing or
     * does not hold a whole key.
     */
    private static SecretKeySpec loadOrCreateKey() {
        File file = new File(EnvironmentUtils.getFilesDir(), KEY_FILE);
        byte[] key = new byte[KEY_BYTES];
        if (file.isFile() && file.length() == KEY_BYTES) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new FileInputStream(file));
                in.readFully(key);
                return new SecretKeySpec(key, "AES");
            } catch (IOException e) {
                // a key that cannot be read is replaced below
            } finally {
                closeQuietly(in);
            }
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(KEY_BYTES * 8, new SecureRandom());
            key = generator.generateKey().getEncoded();
        } catch (GeneralSecurityException e) {
            new SecureRandom().nextBytes(key);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(key);
            out.getFD().sync();
        } catch (IOException e) {
            throw new IllegalStateException("cannot store the encryption key", e);
        } finally {
            closeQuietly(out);
        }
        return new SecretKeySpec(key, "AES");
    }

    public SecretKeySpec getKeySpec() {
        return keySpec;
    }

    public SecretKeySpec getKey() {
        return keySpec;
    }

    /**
     * Base64 of IV and cipher text; null stays null.
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = newIv();
            Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, iv);
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The reverse of encrypt; null stays null.
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        byte[] all = Base64.decode(encrypted, Base64.NO_WRAP);
        if (all.length < IV_BYTES) {
            throw new IllegalArgumentException("cipher text too short");
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            System.arraycopy(all, 0, iv, 0, IV_BYTES);
            Cipher cipher = newCipher(Cipher.DECRYPT_MODE, iv);
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stream of the IV followed by the cipher text of plain.
     */
    public static InputStream encrypt(InputStream plain) throws IOException {
        AESUtilities aes = getInstance();
        byte[] iv = aes.newIv();
        try {
            Cipher cipher = aes.newCipher(Cipher.ENCRYPT_MODE, iv);
            return new SequenceInputStream(new ByteArrayInputStream(iv), new CipherInputStream(plain, cipher));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the IV from the stream and returns the plain text of the rest.
     */
    public static InputStream decrypt(InputStream encrypted) throws IOException {
        AESUtilities aes = getInstance();
        byte[] iv = new byte[IV_BYTES];
        new DataInputStream(encrypted).readFully(iv);
        try {
            return new CipherInputStream(encrypted, aes.newCipher(Cipher.DECRYPT_MODE, iv));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static InputStream encryptStream(InputStream plain) throws IOException {
        return encrypt(plain);
    }

    public static InputStream decryptStream(InputStream encrypted) throws IOException {
        return decrypt(encrypted);
    }

    /**
     * The key in hex, the password of the application's key stores.
     */
    public static String getKeyHex() {
        byte[] key = getInstance().keySpec.getEncoded();
        StringBuilder hex = new StringBuilder(key.length * 2);
        for (byte b : key) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String getPassword() {
        return getKeyHex();
    }

    private byte[] newIv() {
        byte[] iv = new byte[IV_BYTES];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private Cipher newCipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, keySpec, new IvParameterSpec(iv));
        return cipher;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
