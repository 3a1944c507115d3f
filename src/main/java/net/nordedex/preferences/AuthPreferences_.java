/*
 * Gives typed access to the "AuthPreferences" SharedPreferences file through AndroidAnnotations
 * helpers. Reader methods return field objects that fall back to an empty string, false or 0 when
 * a key is absent. edit() returns a separate editor whose same-named methods return editor fields,
 * and each put returns the editor, so writes chain until apply() persists them. Reader and editor
 * methods are paired only by key string, so a key renamed on one side must be renamed on the other
 * or reads and writes part ways.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AuthPreferences_ extends SharedPreferencesHelper
{
    
    public AuthPreferences_(final Context context) {
        // Mode 0 is Context.MODE_PRIVATE; a null context throws NullPointerException here.
        super(context.getSharedPreferences("AuthPreferences", 0));
    }
    
    /**
     * Each call makes a fresh editor over the same preferences; nothing is saved until the caller
     * ends the chain with apply().
     */
    public final AuthPreferencesEditor_ edit() {
        return new AuthPreferencesEditor_(this.getSharedPreferences());
    }
    
    public final StringPrefField email() {
        return this.stringField("email", "");
    }
    
    public final StringPrefField password() {
        return this.stringField("password", "");
    }
    
    public final BooleanPrefField pinSetup() {
        return this.booleanField("pinSetup", false);
    }
    
    public final StringPrefField installationID() {
        return this.stringField("installationID", "");
    }
    
    public final BooleanPrefField tour() {
        return this.booleanField("tour", false);
    }
    
    public final StringPrefField xsdETag() {
        return this.stringField("xsdETag", "");
    }
    
    public final StringPrefField encryptionSalt() {
        return this.stringField("encryptionSalt", "");
    }
    
    public final StringPrefField encryptionhmac() {
        return this.stringField("encryptionhmac", "");
    }
    
    public final IntPrefField pinOffset() {
        return this.intField("pinOffset", 0);
    }
    
    public final StringPrefField encryptedPin() {
        return this.stringField("encryptedPin", "");
    }
    
    /**
     * The self-referencing type parameter lets each editor field's put return this editor, which
     * is what allows chains such as edit().xsdETag().put(x).apply().
     */
    public static final class AuthPreferencesEditor_ extends EditorHelper<AuthPreferencesEditor_>
    {
        /**
         * Package-private, so outside code obtains an editor only through edit().
         */
        AuthPreferencesEditor_(final SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> email() {
            // Key strings in this editor must match the reader methods above exactly.
            return this.stringField("email");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> password() {
            return this.stringField("password");
        }
        
        public BooleanPrefEditorField<AuthPreferencesEditor_> pinSetup() {
            return this.booleanField("pinSetup");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> installationID() {
            return this.stringField("installationID");
        }
        
        public BooleanPrefEditorField<AuthPreferencesEditor_> tour() {
            return this.booleanField("tour");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> xsdETag() {
            return this.stringField("xsdETag");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> encryptionSalt() {
            return this.stringField("encryptionSalt");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> encryptionhmac() {
            return this.stringField("encryptionhmac");
        }
        
        public IntPrefEditorField<AuthPreferencesEditor_> pinOffset() {
            return this.intField("pinOffset");
        }
        
        public StringPrefEditorField<AuthPreferencesEditor_> encryptedPin() {
            return this.stringField("encryptedPin");
        }
    }
}
