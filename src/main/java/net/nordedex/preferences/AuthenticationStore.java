/*
 * Stores authentication values in AuthPreferences_: an installation ID created on first request,
 * the schema ETag, a PIN offset, and the PIN encrypted with JNCryptor. storePin derives both the
 * encryption key and the HMAC key from the installation ID, each with its own random 8-byte salt
 * kept as Base64, so the stored ciphertext depends on all three values staying together.
 */
package net.nordedex.preferences;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

public class AuthenticationStore
{
    /**
     * Nothing in this class assigns it, so it must be set before any method is called or each call
     * throws NullPointerException.
     */
    AuthPreferences_ authPrefs;
    
    public void clear() {
        this.authPrefs.clear();
    }
    
    public String getEncryptionSalt() {
        // getOr(null) yields null rather than the empty default when no salt is stored, which
        // storePin relies on to detect missing salts.
        return this.authPrefs.encryptionSalt().getOr(null);
    }
    
    public String getEncryptionhmac() {
        return this.authPrefs.encryptionhmac().getOr(null);
    }

    public String getInstallationID() {
        String uuid = this.authPrefs.installationID().get();
        // An absent ID reads as the empty default, so the first call creates and saves a random
        // UUID and later calls return that same value.
        if (uuid == null || uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            this.authPrefs.edit().installationID().put(uuid).apply();
        }
        return uuid;
    }

    public String xsdETag() {
        return this.authPrefs.xsdETag().get();
    }
    
    public void setXsdETag(final String xsdETag) {
        this.authPrefs.edit().xsdETag().put(xsdETag).apply();
    }
    
    public void setEncryptionSalt(final String salt) {
        this.authPrefs.edit().encryptionSalt().put(salt).apply();
    }
    
    public void setEncryptionhmac(final String hmac) {
        this.authPrefs.edit().encryptionhmac().put(hmac).apply();
    }
    
    public void setStorePinOffSet(final int offSet) {
        this.authPrefs.edit().pinOffset().put(offSet).apply();
    }
    
    public int getPinOffSet() {
        return this.authPrefs.pinOffset().get();
    }
    
    /**
     * A null pin clears the stored value. Otherwise two keys are derived from the installation ID,
     * one per stored salt, and the salts are decoded as Base64 with flag 2 (NO_WRAP). Missing salts
     * are created first.
     */
    public void storePin(final String pin) throws CryptorException {
        if (pin != null) {
            // If either salt is missing both are regenerated; the buffer is refilled between the
            // two so each salt gets its own random bytes.
            if (this.getEncryptionSalt() == null || this.getEncryptionhmac() == null) {
                final SecureRandom random = new SecureRandom();
                final byte[] salt = new byte[8];
                random.nextBytes(salt);
                this.setEncryptionSalt(Base64.encodeToString(salt, Base64.NO_WRAP));
                random.nextBytes(salt);
                this.setEncryptionhmac(Base64.encodeToString(salt, Base64.NO_WRAP));
            }
            final JNCryptor cryptor = new AES256JNCryptor();
            final byte[] passwordSalt = Base64.decode(this.getEncryptionSalt(), Base64.NO_WRAP);
            final byte[] hmacSalt = Base64.decode(this.getEncryptionhmac(), Base64.NO_WRAP);
            // Regenerating the salts or the installation ID changes both keys, so a previously
            // stored PIN would no longer decrypt with the new ones.
            final SecretKey passwordKey = cryptor.keyForPassword(this.getInstallationID().toCharArray(), passwordSalt);
            final SecretKey hMACKey = cryptor.keyForPassword(this.getInstallationID().toCharArray(), hmacSalt);
            final byte[] encryptedDataByts = cryptor.encryptData(pin.getBytes(), passwordKey, hMACKey);
            this.authPrefs.encryptedPin().put(Base64.encodeToString(encryptedDataByts, Base64.NO_WRAP));
        }
        else {
            this.authPrefs.encryptedPin().remove();
        }
    }
    
    public String getEncrptedPin() {
        return this.authPrefs.encryptedPin().getOr(null);
    }
}
