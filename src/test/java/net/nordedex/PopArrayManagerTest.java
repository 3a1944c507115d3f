/*
 * Checks that array entries are renumbered when one is removed. This is done first through
 * PopArrayManager on the persistent ProfileStore_, then through TempProfileStore's removeArray on
 * a new working copy. Four Emails entries are added and their Address fields are set to mail0
 * through mail3. Entry 1 is removed and the store is saved. Then entry 0 is removed from the
 * working copy built from that saved profile.
 */
package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.quatalor.browsersdk.model.TempProfileStore;

import java.util.List;

import net.nordedex.schema.Element;
import net.nordedex.schema.Schema_;
import net.nordedex.schema.arrays.PopArrayManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopArrayManagerTest {

    @Test
    public void addingAndRemovingEntriesKeepsIndexesAndCount() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileStore_ store = ProfileStore_.getInstance_(context);
        store.passcode = "1234";
        store.load();
        Element emails = Schema_.getInstance_(context).getElement("ContactDetails.Emails");
        PopArrayManager manager = new PopArrayManager(store);
        for (int i = 0; i < 4; i++) {
            // Each call appends one Email entry, so four calls give indexes 0 to 3, as the path
            // checks below confirm.
            manager.addNamespaceToProfile(emails, true);
        }
        List<Element> entries = manager.readAllArrayElemetsForNameSpace(emails.getFirstChildElement());
        for (int i = 0; i < 4; i++) {
            Element address = entries.get(i).getFirstChildElement();
            assertEquals("ContactDetails.Emails.Email[" + i + "].Address", address.getPathKey());
            store.setData(address.getPathKey(), "mail" + i);
        }

        // Persistent store: removing entry 1 of 4 moves 2 and 3 down.
        assertEquals(3, manager.removeArray(emails, entries.get(1)));
        assertEquals(3, manager.getArrayElementCount(emails.getFirstChildElement()));
        assertEquals("mail2", store.getData("ContactDetails.Emails.Email[1].Address"));
        assertEquals("mail3", store.getData("ContactDetails.Emails.Email[2].Address"));
        assertNull(store.getData("ContactDetails.Emails.Email[3].Address"));
        // Saving here is what lets the working copy below start from mail0, mail2 and mail3.
        store.store();

        // The fill flow's working copy does the same through the schema's elements.
        TempProfileStore.clearInstance();
        TempProfileStore temp = TempProfileStore.getInstance(context);
        // Removing entry 0 of three leaves 2. mail2 and mail3 shift to indexes 0 and 1, and
        // Emails.Count is written as the string "2".
        assertEquals(2, temp.removeArray(emails, entries.get(0), context));
        assertEquals("2", temp.getData("ContactDetails.Emails.Count"));
        assertEquals("mail2", temp.getData("ContactDetails.Emails.Email[0].Address"));
        assertEquals("mail3", temp.getData("ContactDetails.Emails.Email[1].Address"));
        assertNull(temp.getData("ContactDetails.Emails.Email[2].Address"));
    }
}
