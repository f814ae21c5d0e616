/*
 * Handles end-to-end message encryption keys and phone-number hashing. A local ECIES private
 * keyset is stored as cleartext JSON in the app files directory. getOrGenerateNewKeysetHandle
 * loads or creates it, and getMyPublicKeysetHandle derives the public half, keeps it as a second
 * JSON file and returns it Base64-encoded. pushPublicKeyIfNeeded uploads that string while a
 * preference flag says the server copy is stale, and attemptEncrypt takes another user's Base64
 * public keyset to produce Base64 ciphertext. The two keyset methods share the class lock, and
 * regenerating the private keyset deletes the public file and raises the push flag.
 */
package com.zenrilor.messaging.common.utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.HybridEncrypt;
import com.google.crypto.tink.JsonKeysetReader;
import com.google.crypto.tink.JsonKeysetWriter;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.hybrid.EciesAeadHkdfPrivateKeyManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.FileUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class EncryptUtils {

    /**
     * Passed as Tink's context info on every encryption; decryption must be given the same empty
     * array or it fails.
     */
    public final static byte[] EMPTY_ASSOCIATED_DATA = new byte[0];

    /**
     * Attempts to encrypt a text plain using receiver public key string
     * @return returns an encrypted string that can only be read by the receiver; null when the
     * receiver's public key can't be read or the encryption fails
     */
    public static String attemptEncrypt(String plainTextString, String userPublicKeysetHandleString, Context context) {
        //Verify receiver's public key
        try {
            // Rejects null, empty and the literal text "null" in any letter case before any
            // decoding is tried.
            if(userPublicKeysetHandleString != null && !userPublicKeysetHandleString.isEmpty() &&
                    !userPublicKeysetHandleString.equalsIgnoreCase("null")) {
                // Expects the format getMyPublicKeysetHandle returns: Base64 of a JSON keyset. Bad
                // Base64 throws IllegalArgumentException and a bad keyset throws
                // GeneralSecurityException or IOException; each ends in the null return of the
                // catch below.
                KeysetHandle publicKeysetHandle = CleartextKeysetHandle.read(
                        JsonKeysetReader.withBytes(base64Decode(userPublicKeysetHandleString)));
                byte[] plaintext = plainTextString.getBytes(StandardCharsets.UTF_8);

                // The ciphertext is raw bytes that also carry the ephemeral public key, so it is
                // Base64-encoded to travel as a string.
                String d = base64Encode(
                        publicKeysetHandle.getPrimitive(HybridEncrypt.class)
                                .encrypt(plaintext, EMPTY_ASSOCIATED_DATA));

                return d;
            } else {
                // Shows a message instead of encrypting when the receiver has no usable key.
                Console.t(context.getString(R.string.error_cannot_encrypt_user_not_latest_version));
            }
        } catch (GeneralSecurityException | IllegalArgumentException | IOException e) {
            return null;
        }

        return plainTextString;
    }

    /**
     * DEFAULT wraps lines at 76 characters and adds a trailing newline; base64Decode also uses
     * DEFAULT, which accepts that layout, so the two pair up.
     */
    private static String base64Encode(final byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    public static byte[] base64Decode(final String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    public static String hashPhoneNumber(String phoneNumber, String salt) {
        try {
            // The salt is fed before the number, so the result is SHA-256 over salt bytes followed
            // by number bytes: 32 bytes that bytesToHex turns into 64 lowercase hex characters.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            final byte bytes[] = digest.digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(bytes);
        } catch (NoSuchAlgorithmException | NullPointerException e) {
            // A null salt or number throws NullPointerException in getBytes and ends here with a
            // null result.
            e.printStackTrace();
            return null;
        }
    }

    private static String bytesToHex(byte[] hash) {
        StringBuilder hexString = new StringBuilder();
        for (byte aHash : hash) {
            // Masking with 0xff reads the byte as unsigned, so -1 gives "ff" rather than
            // "ffffffff". A value such as 10 gives "a" and is padded to "0a" below, so every byte
            // takes exactly two characters.
            String hex = Integer.toHexString(0xff & aHash);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }



    public static String hashThis(String myPhoneNo) {
        // Blank input returns null before any hashing, the same result as the failure paths below.
        if(myPhoneNo == null || myPhoneNo.trim().isEmpty()) {
            return null;
        }

        try {
            // The hash is taken over the URL-encoded text, so "+34 600" is hashed as "%2B34+600".
            // A hash computed elsewhere matches only if it was encoded the same way.
            String fromAddressEncoded = URLEncoder.encode(myPhoneNo, "UTF-8");

            // A null salt from the preference makes hashPhoneNumber return null rather than throw.
            String hashedMyPhoneNoWithSalt = EncryptUtils.hashPhoneNumber(
                    fromAddressEncoded, CAPreferences.getString(CAPreference.WATER_KEY_VALUE_STRING));

            return hashedMyPhoneNoWithSalt;

        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return null;
        } catch (NullPointerException e1) {
            e1.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e1);
            return null;
        }
    }


    /**
     * Holds the same class lock as getMyPublicKeysetHandle, which calls this method while already
     * holding it. Java locks are reentrant, so that nesting does not block.
     */
    public static synchronized KeysetHandle getOrGenerateNewKeysetHandle(Context context)
            throws IOException, GeneralSecurityException {
        File filesDir = context.getFilesDir();
        String KEYSET_NAME = "my_private_keyset.json";
        final String privateKeyKeysetFileName = filesDir + "/" + KEYSET_NAME;

        File ks = new File(privateKeyKeysetFileName);
        KeysetHandle privateKeysetHandle;

        // An unreadable file is logged, reported and deleted. It then falls through to generation
        // with a null handle, so a corrupt keyset loses the old key instead of crashing.
        if (ks.exists()) {
            try {
                privateKeysetHandle = CleartextKeysetHandle.read(
                        JsonKeysetReader.withBytes(FileUtils.filePathToBytes(privateKeyKeysetFileName)));
            } catch (Exception e) {
                // Keyset corrupto o ilegible: purgar y regenerar en vez de crashear la app.
                Log.w("EncryptUtils", "Keyset ilegible (" + ks.length() + " bytes), se regenera", e);
                FirebaseCrashlytics.getInstance().recordException(e);
                //noinspection ResultOfMethodCallIgnored
                ks.delete();
                privateKeysetHandle = null;
            }
        } else {
            privateKeysetHandle = null;
        }

        // Both the missing-file branch and the corrupt-file branch arrive here with a null handle.
        if (privateKeysetHandle == null) {
            // Generate a private & public keyset
            privateKeysetHandle = KeysetHandle.generateNew(
                    EciesAeadHkdfPrivateKeyManager.eciesP256HkdfHmacSha256Aes128CtrHmacSha256Template());

            final File file = new File(filesDir, KEYSET_NAME);

            // Write the private key to file system
            CAPreferences.class.getClass();
            // The private key is written as cleartext JSON to the same path read above, so the
            // next call loads this keyset instead of generating another.
            CleartextKeysetHandle.write(privateKeysetHandle, JsonKeysetWriter.withFile(file));

            // La clave publica anterior ya no corresponde: se rehace desde la nueva privada
            //noinspection ResultOfMethodCallIgnored
            new File(filesDir, "my_public_keyset.json").delete();

            // La nueva clave publica aun no se ha subido al servidor
            CAPreferences.setBoolean(CAPreference.PUBLIC_KEY_NEEDS_PUSH, true);
        }

        return privateKeysetHandle;
    }



    // synchronized with the keyset's making: the start's key push and a sender may write the file at once
    public static synchronized String getMyPublicKeysetHandle(Context context)
            throws IOException, GeneralSecurityException {
        File filesDir = context.getFilesDir();

        String KEYSET_NAME = "my_public_keyset.json";
        String myPublicKeyKeysetFileName = filesDir + "/" + KEYSET_NAME;

        // Ensure we already have a public key
        File ks = new File(myPublicKeyKeysetFileName);
        // The public file is rebuilt whenever it is absent. That includes right after the private
        // keyset is regenerated, because that step deletes it.
        if(!ks.exists()) {
            // A public key doesn't exist, we need to generate a new public / private keyset
            KeysetHandle privateKeysetHandle = getOrGenerateNewKeysetHandle(context);
            // Generated or got the private keyset

            // Get public key
            KeysetHandle publicKeyKeysetHandle = privateKeysetHandle.getPublicKeysetHandle();
            final File publicKeyFile = new File(filesDir, KEYSET_NAME);
            CleartextKeysetHandle.write(publicKeyKeysetHandle, JsonKeysetWriter.withFile(publicKeyFile));
            // Get public key complete
        }

        // Returns the JSON keyset bytes Base64-encoded; attemptEncrypt on the receiving side
        // reverses exactly this encoding.
        byte[] publicKeyKeysetbase64bytes= FileUtils.filePathToBytes(myPublicKeyKeysetFileName);
        return Base64.encodeToString(publicKeyKeysetbase64bytes, Base64.DEFAULT);
    }

    /**
     * Sube al servidor la clave publica si la flag PUBLIC_KEY_NEEDS_PUSH no esta limpia.
     * La flag se deja en true hasta que el servidor confirma guardado.
     */
    public static void pushPublicKeyIfNeeded(Context context) {
        try {
            // The flag check comes first, so nothing is read or sent once the server holds the
            // current key.
            if(!CAPreferences.getBoolean(CAPreference.PUBLIC_KEY_NEEDS_PUSH)) {
                return;
            }
            final ContactsDatabase contactsDatabase = new ContactsDatabase(context);
            final CUser myUserInfo = contactsDatabase.getMyActiveUserInfo();
            // Requires a stored user with a positive ID whose active marker is 1. Otherwise the
            // flag stays set and a later call tries again.
            if(myUserInfo == null || myUserInfo.getUserID() <= 0
                    || myUserInfo.getActiveUser() != 1) {
                return; // Aun no hay usuario activo
            }

            // May create both keysets if none exist yet, which sets the flag that was already
            // found true.
            String publicKeyHandle = EncryptUtils.getMyPublicKeysetHandle(context);

            RequestParams requestParams = new RequestParams();
            requestParams.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            requestParams.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            requestParams.put("apiKey", myUserInfo.getApiKey());
            requestParams.put("userID", myUserInfo.getUserID());
            requestParams.put("publicKey", publicKeyHandle);

            CACompatActivity.getAsyncHttpClient2().post(QuickCommonAPIs.UPDATE_PUBLIC_KEY_URL,
                    requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String jsonString = new String(responseBody, StandardCharsets.UTF_8);
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // Only a response whose state is exactly "Success" clears the flag.
                            // Any other state, or a body that fails to parse, leaves the flag set
                            // for the next call.
                            if("Success".equals(jsonObject.optString("state"))) {
                                CAPreferences.setBoolean(CAPreference.PUBLIC_KEY_NEEDS_PUSH, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed request changes nothing, so the push is retried on a later call.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // La flag sigue en true
                    }
                });
        } catch (Exception e) {
            e.printStackTrace(); // Nunca crashear por la clave publica
        }
    }

}
