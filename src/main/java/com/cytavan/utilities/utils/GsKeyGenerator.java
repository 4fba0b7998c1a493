/*
 * Keeps one RSA key pair under a fixed alias in the Android keystore and uses it to turn strings
 * into Base64 RSA ciphertext and back. createNewKeys must run first: it creates the pair only when
 * the alias is absent and only on API 23 or later. Until the pair exists, both encryptString and
 * decryptString find no entry and return EMPTY. Encryption uses the public key from the entry's
 * certificate and decryption uses the private key, both with the same PKCS#1 transformation.
 * Failures are logged and swallowed, so callers get EMPTY instead of an exception, and key
 * generation failures show only through isKeyGeneratorCrashing.
 */
package com.cytavan.utilities.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class GsKeyGenerator {

    private static final String    TAG                           =  "GsKeyGenerator";

    private static final String    KEY_PAIR_PROVIDER             = "AndroidKeyStore";
    private static final String    KEY_ALIAS                     = "gs_android";
    /**
     * Encryption and decryption must use this same transformation, and the key is generated with
     * PKCS#1 encryption padding to match. RSA in this mode handles a single block, so a payload
     * must fit in one block of the key.
     */
    private static final String    TRANSFORMATION                = "RSA/ECB/PKCS1Padding";
    private static final int       KEYSTORE_VALIDITY_PERIOD      =  25;
    private static final int       KEYSTORE_VALIDITY_TERM        =   1;
    public  static final String    EMPTY                         =  "";
    /**
     * Reset to false just before generation and set to true when any step of
     * marshmallowKeyGenerator throws. It is not touched when the alias already exists or the API
     * level is below 23.
     */
    public  static       boolean   isKeyGeneratorCrashing        =  false;

    public static void createNewKeys(final Context context) {
        try {
            KeyStore keyStore  = KeyStore.getInstance(KEY_PAIR_PROVIDER);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                // Generate a key pair for encryption using the Android Key store APIs
                BigInteger        serialNumber = BigInteger.valueOf(1337);
                Calendar          notBefore    = Calendar.getInstance();
                Calendar          notAfter     = Calendar.getInstance();
                // The certificate runs from now until KEYSTORE_VALIDITY_PERIOD (25) years later,
                // so a key created during year N expires during year N+25.
                notAfter.add(Calendar.YEAR, KEYSTORE_VALIDITY_PERIOD);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    marshmallowKeyGenerator(serialNumber, notBefore, notAfter);
                }
            }
        } catch (Exception e) {
            LogUtil.Log.e(TAG, e.getMessage());
        }
    }


    public static String decryptString(final Context context, final String sPayload) {
        CipherInputStream           cipherInputStream = null;
        KeyStore                    keyStore;
        PrivateKey                  privateKey;
        KeyStore.PrivateKeyEntry    privateKeyEntry;
        Cipher                      output;
        ArrayList<Byte>             values;
        String                      sDecrypted        = EMPTY;
        try {
            keyStore        = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // A missing alias gives null here, so decryption returns EMPTY. The cast assumes the
            // entry is a private key entry.
            privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            if (privateKeyEntry != null) {
                privateKey = privateKeyEntry.getPrivateKey();
                output = Cipher.getInstance(TRANSFORMATION);
                output.init(Cipher.DECRYPT_MODE, privateKey);
                // The Base64 input is decoded in memory and decrypted through the stream. read()
                // returns -1 only after the cipher's final block, so the loop collects the whole
                // plaintext.
                cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(sPayload, Base64.DEFAULT)), output);
                values = new ArrayList<>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }
                // The plaintext bytes are decoded as UTF-8, matching the encoding encryptString
                // writes.
                sDecrypted = new String(bytes, 0, bytes.length, "UTF-8");
            }
        } catch (Exception e) {
            LogUtil.Log.e(TAG, e.getMessage());
        } finally {
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    LogUtil.Log.e(TAG, "ERROR: decryptString()" + e.getMessage());
                }
            }
        }
        return sDecrypted;
    }


    public static String encryptString(final Context context, final String userName, final String sPayload) {
        Cipher                      input;
        CipherOutputStream          cipherOutputStream;
        KeyStore                    keyStore;
        KeyStore.PrivateKeyEntry    privateKeyEntry;
        RSAPublicKey                publicKey;
        ByteArrayOutputStream       outputStream;
        byte[]                      vals;
        String                      sEncrypted  = EMPTY;
        try {
            keyStore            = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            privateKeyEntry     = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);

            if (privateKeyEntry != null) {
                // Only the public half is needed to encrypt, and it comes from the certificate
                // stored with the entry.
                publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
                // An empty payload skips encryption and returns EMPTY. A null payload throws, is
                // logged, and also gives EMPTY.
                if (!sPayload.isEmpty()) {
                    input = Cipher.getInstance(TRANSFORMATION);
                    input.init(Cipher.ENCRYPT_MODE, publicKey);
                    outputStream       = new ByteArrayOutputStream();
                    cipherOutputStream = new CipherOutputStream(outputStream, input);
                    cipherOutputStream.write(sPayload.getBytes("UTF-8"));
                    cipherOutputStream.flush();
                    // Close must come before toByteArray, because it runs the cipher's final step,
                    // which is where RSA writes the ciphertext.
                    cipherOutputStream.close();
                    vals = outputStream.toByteArray();
                    outputStream.close();
                    sEncrypted = Base64.encodeToString(vals, Base64.DEFAULT);
                }
            }
        } catch (Exception e) {
            LogUtil.Log.e(TAG, e.getMessage());
        }
        return sEncrypted;
    }


    @TargetApi(23)
    private static void marshmallowKeyGenerator(final BigInteger serialNumber, final Calendar notBefore, final Calendar notAfter) {
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // The pair may be used for both encrypting and decrypting, with PKCS#1 padding only,
            // which is what TRANSFORMATION requires. The certificate subject is CN= followed by
            // the alias.
            kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                           .setCertificateSubject(new X500Principal("CN=" + KEY_ALIAS))
                           .setCertificateSerialNumber(serialNumber)
                           .setCertificateNotBefore(notBefore.getTime())
                           .setCertificateNotAfter(notAfter.getTime())
                           .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                           .build());
            isKeyGeneratorCrashing = false;
            kpg.generateKeyPair();
        } catch (Exception e) {
            isKeyGeneratorCrashing = true;
            LogUtil.Log.e(TAG, e.getMessage());
        }
    }

} // end of class
