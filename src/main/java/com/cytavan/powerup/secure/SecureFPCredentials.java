package com.cytavan.powerup.secure;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import android.support.v7.app.AlertDialog;

import com.cytavan.utilities.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Generates RSA keys in the Android KeyStore that are used to encrypt and decrypt credentials
 * for fingerprint sign-in.
 */
public class SecureFPCredentials {
    /**
     * Both aliases are created by init(); each names its own RSA key pair in the AndroidKeyStore.
     */
    private static final String TAG = "SecureFPCredentials";
    //The unique aliases
    private static final String ALIAS_CREDENTIAL_ONE = "fpCredential_one";
    private static final String ALIAS_CREDENTIAL_TWO = "fpCredential_two";

    //The current keystore used to generate keys
    private KeyStore keyStore;
    //The static instance that can be referenced outside of this class
    private static SecureFPCredentials fpCredentials;

    private Context ctx;

    /**
     * Saves a reference to the Context for showing dialogs and creating
     * the keys.
     *
     * @param ctx
     */
    private SecureFPCredentials(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Makes only one reference to the SecureFPCredential.
     *
     * @param context
     * @return SecureFPCrendentials instance
     */
    public static SecureFPCredentials getInstance(Context context){
        // The Context from the most recent call replaces the earlier one. It is also used to show
        // the delete dialog.
        if (fpCredentials == null) {
            fpCredentials = new SecureFPCredentials(context);
        }
        fpCredentials.ctx = context;
        return fpCredentials;
    }

    /**
     * Creates the keys to encrypt/decrypt the password
     *
     * @param alias
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createNewKeys(String alias) {
        try {
            //Nothing to do when a key already exists under this alias.
            if (keyStore.containsAlias(alias)) {
                return;
            }

            //Create a start and end time, for the validity range of the key pair that's about to be
            //generates
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The key's certificate is valid from now until one year from now.
            end.add(Calendar.YEAR, 1);

            //Specify the parameters of the keystore through a spec
            KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(this.ctx)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime());
            KeyPairGeneratorSpec spec = specBuilder.build();

            //Initialize key pair generator using the spec
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            kpg.initialize(spec);

            //Generate key pair generatting the variables above
            kpg.generateKeyPair();
        } catch (Exception e) {
            // Failures, including a keyStore that init() did not load, are only logged, and no key
            // is created.
            LogUtil.Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Decrypts the given Base64 encrypted string with the private key stored under the given alias.
     *
     * @param encryptedCredential
     * @param alias
     * @return String decryptedString
     */
    public String decryptString(String encryptedCredential, String alias) {
        CipherInputStream cipherInputStream = null;
        try {
            //Gets the private key entry for the alias from the keystore
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

            //Creates an RSA cipher which is used to decrypt the password using
            //PKCS1 padding
            Cipher outCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

            //Uses the private key to decrypt the password
            outCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());


            //Creates a new input stream to read in the password
            cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encryptedCredential, Base64.DEFAULT)), outCipher);

            //Read in a byte array from the cipher stream.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // The whole Base64 input is decoded as one RSA block. read() returns -1 once the
            // decrypted bytes are used up.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            //Transfers the decrypted bytes to a Java string, suitable for human readability.
            String finalText = new String(bytes, 0, bytes.length, "UTF-8");

            return finalText;
        } catch (Exception e) {
            LogUtil.Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            //close the input stream
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    LogUtil.Log.e(TAG, "ERROR: decryptString()" + e.getMessage());
                }
            }
        }

        // This is returned on any failure. An empty plaintext also encrypts to "", so the two
        // cases look the same.
        return "";
    }

    /**
     * Asks for confirmation and deletes the key with the given alias from the keystore.
     *
     * @param alias
     */
    public void deleteKey(final String alias) {
        // The key is only deleted after the user confirms. ctx must be able to host a dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("Delete Key");
        builder.setMessage("Do you want to delete the key \"" + alias + "\" from the keystore?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                try {
                    // After deletion, text encrypted under this alias can no longer be decrypted.
                    // A later init() creates a new, different key under the same alias.
                    keyStore.deleteEntry(alias);
                } catch (final KeyStoreException e) {
                    String stackTrace = Log.getStackTraceString(e);
                    Log.e(TAG, stackTrace);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Encrypts the given text with the public key stored under the given alias.
     *
     * @param plainText
     * @param alias
     * @return encryptedText
     */
    public String encryptString(String plainText, String alias) {
        String encryptedText;
        try{
            //Gets a reference to the KeyStore and the public key
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            // The key lookup above runs first, so an unknown alias fails before empty input is
            // checked. Both paths return "".
            if (plainText.isEmpty()){
                return "";
            }

            //This class will be used to encrypt our password in an RSA key
            //and uses the PKCS1 padding mode.
            Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            //The bytes of our password are written to an instance of ByteArrayOutputStream
            //using an instance of CipherOutputStream.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inCipher);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // The cipher's final output is only flushed to outputStream on close, so this must
            // come before toByteArray().
            cipherOutputStream.close();

            byte[] vals = outputStream.toByteArray();

            // DEFAULT may insert line breaks. decryptString decodes with the same flag.
            encryptedText=Base64.encodeToString(vals, Base64.DEFAULT);
            LogUtil.Log.d(TAG,"Encrypted text: " + encryptedText);

            return encryptedText;
        }catch (Exception e){
            LogUtil.Log.e(TAG,Log.getStackTraceString(e));
        }

        return "";
    }

    /**
     * Loads the KeyStore and ensures that the two keys for credential
     * storage exist.
     */
    public void init() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore is loaded with no input stream.
            keyStore.load(null);
        } catch (Exception e) {

            LogUtil.Log.e(TAG, "ERROR:" + e.getMessage());
        }
        // These run even if loading failed. createNewKeys then logs and returns.
        createNewKeys(ALIAS_CREDENTIAL_ONE);
        createNewKeys(ALIAS_CREDENTIAL_TWO);
    }
}
