/*
 * Checks the bundled schema and checks that a downloaded schema file replaces it. The first test
 * looks up paths the app relies on, along with the types, list items and flags read from them. The
 * second writes a minimal XSD with version 2 and a single Notes element to SchemaFactory's
 * download location, then forces a reload. Schema_ gives the shared instance, while new Schema()
 * gives a separate one the second test reloads on its own.
 */
package net.nordedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import net.nordedex.schema.ElementType;
import net.nordedex.schema.Schema;
import net.nordedex.schema.SchemaFactory;
import net.nordedex.schema.Schema_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bundledSchemaHasThePathsAndTypesTheAppUses() {
        Schema schema = Schema_.getInstance_(context);
        for (String path : new String[] {"PersonalDetails.FirstName", "PersonalDetails.LastName",
                "ContactDetails.Emails.Email[0].Address", "AddressDetails.ExtraAddresses", "Passwords.Password.NickName",
                "CreditCards.CreditCard.Number", "AddressDetails.HomeAddress.UnitNumber", "AddressDetails.HomeAddress.StreetNumber",
                "AddressDetails.HomeAddress.StreetName", "AddressDetails.HomeAddress.Suburb", "AddressDetails.HomeAddress.AdministrativeArea",
                "AddressDetails.HomeAddress.Country", "AddressDetails.HomeAddress.PostalCode"}) {
            // The path doubles as the failure message, so a missing element is named in the
            // report.
            assertNotNull(path, schema.getElement(path));
        }
        // The bundled schema reports version 1; the second test's file changes it to 2.
        assertEquals("1", schema.getVersion());
        assertEquals("First Name", schema.getElement("PersonalDetails.FirstName").getDisplayName());
        assertTrue(schema.isDate("PersonalDetails.BirthDate"));
        assertTrue(schema.isMonthYear("CreditCards.CreditCard.Expiry"));
        // Lookups work with and without an index: this path has no [0], while the loop above uses
        // Email[0].
        assertEquals(ElementType.Type.EMAIL, schema.getElementType(schema.getElement("ContactDetails.Emails.Email.Address")).type);
        assertEquals(ElementType.Type.NUMBER, schema.getElementType(schema.getElement("CreditCards.CreditCard.Number")).type);
        assertTrue(Arrays.asList(schema.getElementType(schema.getElement("CreditCards.CreditCard.Type")).getListItems()).contains("Diners Club"));
        // List items keep schema order, so Street must be the first StreetType entry.
        assertEquals("Street", schema.getElementType(schema.getElement("AddressDetails.HomeAddress.StreetType")).getListItems()[0]);
        assertTrue(schema.getElement("ContactDetails.Emails").isArrayElement());
        assertTrue(schema.getElement("Passwords.Password.NickName").isFieldArray());
        assertTrue(schema.getElement("AddressDetails.HomeAddress.Suburb").isAddress());
        assertTrue(schema.getElement("CreditCards.CreditCard.Expiry").isNonRecursiveType());
        // Card numbers must be kept out of history.
        assertFalse(schema.getElement("CreditCards.CreditCard.Number").shouldStoreInHistory());
    }

    @Test
    public void downloadedSchemaIsPreferred() throws Exception {
        Schema schema = new Schema();
        // loadSchema runs before the download file exists; forceLoadSchema below reloads once it
        // does.
        schema.loadSchema(context);
        File file = SchemaFactory.getDownloadedSchemaFile(context);
        FileWriter out = new FileWriter(file);
        out.write("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" version=\"2\">"
                + "<xs:element name=\"Notes\" type=\"xs:string\"/></xs:schema>");
        out.close();
        try {
            schema.forceLoadSchema(context);
            assertEquals("2", schema.getVersion());
            assertNotNull(schema.getElement("Notes"));
            // The downloaded schema replaces the bundled one rather than adding to it, so bundled
            // paths are gone.
            assertNull(schema.getElement("PersonalDetails.FirstName"));
        } finally {
            // Deleting in finally keeps the file from changing the schema that later tests load.
            file.delete();
        }
    }
}
