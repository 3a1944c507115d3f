/*
 * Covers ProfileStore's PIN handling. A profile saved under one PIN opens only with that PIN, and
 * re-saving under a new PIN replaces the old one. A PIN kept in AuthenticationStore_ loads back
 * and maps through an offset. An exported profile, decrypted with AES256JNCryptor, imports into an
 * emptied store without the unknown key. open() builds a new store each time, so every check
 * reloads from storage.
 */
package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatalor.sync.model.UserDataBuilder;

import net.nordedex.preferences.AuthenticationStore_;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The passcode has to be set before load(), since it decides whether the stored data opens;
     * isValidPasscode reports the outcome.
     */
    private ProfileStore open(String pin) {
        ProfileStore store = new ProfileStore(context);
        store.passcode = pin;
        store.load();
        return store;
    }

    @Test
    public void profileOpensOnlyWithItsPin() {
        ProfileStore store = open("1234");
        store.setData("PersonalDetails.FirstName", "Ada");
        store.store();

        ProfileStore wrong = open("4321");
        assertFalse(wrong.isValidPasscode);
        // A wrong PIN gives an empty profile rather than an exception.
        assertNull(wrong.getData("PersonalDetails.FirstName"));
        // A store opened with the wrong PIN must not overwrite the profile.
        wrong.setData("PersonalDetails.FirstName", "Eve");
        wrong.store();

        ProfileStore right = open("1234");
        assertTrue(right.isValidPasscode);
        assertEquals("Ada", right.getData("PersonalDetails.FirstName"));

        // Re-encrypting under a new PIN locks out the old one.
        right.passcode = "5678";
        // store() encrypts with whatever passcode is set at that moment, so changing the field and
        // storing moves the profile to the new PIN.
        right.store();
        assertFalse(open("1234").isValidPasscode);
        assertEquals("Ada", open("5678").getData("PersonalDetails.FirstName"));
    }

    @Test
    public void storedPinAndOffsetGiveThePasscode() throws Exception {
        AuthenticationStore_ auth = AuthenticationStore_.getInstance_(context);
        auth.storePin("0042");
        ProfileStore store = new ProfileStore(context);
        assertTrue(store.loadStoredPin());
        assertEquals("0042", store.passcode);

        auth.setStorePinOffSet(9990);
        // The expected values fit adding the offset and keeping the last four digits: 42 + 9990 =
        // 10032, giving 0032. getNewPin undoes this, turning 0032 back into 0042.
        assertEquals("0032", store.getPinWithOffset("0042"));
        assertEquals("0042", store.getNewPin("0032"));
    }

    @Test
    public void exportedProfileImportsIntoAnEmptyStore() throws Exception {
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        store.passcode = "1234";
        store.load();
        store.setData("PersonalDetails.FirstName", "Ada");
        store.setData("ContactDetails.Emails.Email[0].Address", "ada@example.com");
        store.setData("ContactDetails.Emails.Count", "1");
        store.setData("Unknown.Key", "dropped");
        store.store();
        // The export is built from the stored profile, which is why store() runs first.
        byte[] file = new UserDataBuilder(context).getEncryptedProfile();

        store.clear();
        // The passcode is set again after clear() so the imported data is saved under 1234 for
        // open() below.
        store.passcode = "1234";
        // The export is decrypted with the PIN as the AES256JNCryptor password, and importProfile
        // receives the plain text.
        new UserDataBuilder(context).importProfile(new String(new AES256JNCryptor().decryptData(file, "1234".toCharArray())));

        ProfileStore reread = open("1234");
        assertEquals("Ada", reread.getData("PersonalDetails.FirstName"));
        assertEquals("ada@example.com", reread.getData("ContactDetails.Emails.Email[0].Address"));
        assertEquals("1", reread.getData("ContactDetails.Emails.Count"));
        // Unknown.Key does not survive the export and import round trip.
        assertNull(reread.getData("Unknown.Key"));
    }
}
