package net.nordedex;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import com.quatalor.FillrApplication;
import com.quatalor.core.ErrorReportHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import net.nordedex.preferences.AuthenticationStore;
import net.nordedex.preferences.AuthenticationStore_;
import net.nordedex.schema.Schema_;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile as path key/value pairs, kept on disk encrypted under passcode (the PIN). Callers
 * set passcode, then call load() or store().
 */
public class ProfileStore extends BaseProfileStore
{
    private static final String TAG = ProfileStore.class.getName();

    protected final Context context;
    private final Properties data = new Properties();
    private final AtomicFile file;

    public String passcode;
    /**
     * Set by load(): whether passcode opened the profile. store() writes only while it is true,
     * so a wrong passcode can neither read nor overwrite the profile.
     */
    public boolean isValidPasscode;

    ProfileStore(final Context context) {
        this.context = context;
        this.file = new AtomicFile(new File(context.getFilesDir(), "profile.dat"));
    }

    /**
     * Reads the profile with the current passcode. With no profile on disk yet, any passcode is
     * valid and the profile starts empty.
     */
    public void load() {
        this.data.clear();
        this.isValidPasscode = false;
        if (this.passcode == null) {
            return;
        }
        try {
            if (this.file.getBaseFile().exists()) {
                this.data.load(new ByteArrayInputStream(this.encryptor().decrypt(this.file.readFully())));
            }
            this.isValidPasscode = true;
        } catch (CryptorException e) {
            Log.i(TAG, "The passcode does not open the profile");
        } catch (IOException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * Writes the profile encrypted under the current passcode, so setting a new passcode and
     * calling store() re-encrypts it under the new PIN.
     */
    public void store() {
        if (!this.isValidPasscode) {
            return;
        }
        FileOutputStream out = null;
        try {
            final ByteArrayOutputStream plain = new ByteArrayOutputStream();
            this.data.store(plain, null);
            final byte[] encrypted = this.encryptor().encrypt(plain.toByteArray());
            out = this.file.startWrite();
            out.write(encrypted);
            this.file.finishWrite(out);
        } catch (IOException e) {
            this.file.failWrite(out);
            ErrorReportHandler.reportException(e);
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
        }
    }

    /**
     * The shared encryptor is re-keyed with the current passcode before each use, so it never
     * works under an older PIN.
     */
    private PopEncryptorV2 encryptor() {
        final FillrApplication application = FillrApplication.getPopApplication(this.context);
        application.clearEncryptor();
        return application.getPopEncryptor(this.passcode.toCharArray());
    }

    @Override
    public String getData(final String key) {
        return this.data.getProperty(key);
    }

    /**
     * A null value removes the key; a null key is ignored.
     */
    @Override
    public void setData(final String key, final String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            this.data.remove(key);
        } else {
            this.data.setProperty(key, value);
        }
    }

    public void setData(final Map<String, String> values) {
        for (final Map.Entry<String, String> entry : values.entrySet()) {
            this.setData(entry.getKey(), entry.getValue());
        }
    }

    public Map<String, String> getCopyProperties() {
        final Map<String, String> copy = new HashMap<String, String>();
        for (final String key : this.data.stringPropertyNames()) {
            copy.put(key, this.data.getProperty(key));
        }
        return copy;
    }

    public Properties getAllProperties() {
        return this.data;
    }

    /**
     * Keys whose path is in the schema, and array counts.
     */
    public boolean isValidProfileElement(final String key) {
        return key.endsWith(".Count") || Schema_.getInstance_(this.context).getElement(key) != null;
    }

    /**
     * Writes every key/value of an imported profile over the current one and saves it.
     */
    public void writeDataToProfile(final JSONObject fields) throws JSONException {
        if (!this.isValidPasscode) {
            this.load();
        }
        final Iterator<String> keys = fields.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            this.setData(key, fields.getString(key));
        }
        this.store();
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    /**
     * Forgets the loaded profile and the passcode; the file stays.
     */
    public void softClear() {
        this.data.clear();
        this.passcode = null;
        this.isValidPasscode = false;
    }

    /**
     * Deletes the profile.
     */
    public void clear() {
        this.softClear();
        this.file.delete();
    }

    /**
     * Sets passcode from the PIN that AuthenticationStore.storePin kept. False when none is
     * stored or it cannot be decrypted.
     */
    public boolean loadStoredPin() {
        final AuthenticationStore auth = AuthenticationStore_.getInstance_(this.context);
        final String encryptedPin = auth.getEncrptedPin();
        if (encryptedPin == null) {
            return false;
        }
        try {
            final JNCryptor cryptor = new AES256JNCryptor();
            final char[] id = auth.getInstallationID().toCharArray();
            final SecretKey passwordKey = cryptor.keyForPassword(id, Base64.decode(auth.getEncryptionSalt(), Base64.NO_WRAP));
            final SecretKey hmacKey = cryptor.keyForPassword(id, Base64.decode(auth.getEncryptionhmac(), Base64.NO_WRAP));
            this.passcode = new String(cryptor.decryptData(Base64.decode(encryptedPin, Base64.NO_WRAP), passwordKey, hmacKey));
            return true;
        } catch (CryptorException e) {
            ErrorReportHandler.reportException(e);
            return false;
        }
    }

    /**
     * The passcode for an entered four-digit PIN: the PIN plus the stored offset, modulo 10000.
     */
    public String getPinWithOffset(final String enteredPin) {
        return shiftPin(enteredPin, AuthenticationStore_.getInstance_(this.context).getPinOffSet());
    }

    /**
     * Undoes getPinWithOffset: the PIN the user types for this passcode.
     */
    public String getNewPin(final String passcode) {
        return shiftPin(passcode, -AuthenticationStore_.getInstance_(this.context).getPinOffSet());
    }

    private static String shiftPin(final String pin, final int offset) {
        return String.format(Locale.US, "%04d", ((Integer.parseInt(pin) + offset) % 10000 + 10000) % 10000);
    }
}
