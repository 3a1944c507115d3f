package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.a.a.b.c_2;
import org.a.a.b.d;
import org.a.a.b.e;
import org.a.a.b.h;
import org.a.a.b.i;
import org.a.a.b.m;
import org.a.a.b.n;
import org.a.a.b.o;

/**
 * Binds each key in the "AuthPreferences" file to a typed field with its default. Text keys
 * default to an empty string, booleans to false, and pinOffset to 0.
 */
public final class AuthPreferences_ extends m
{
    
    public AuthPreferences_(final Context context) {
        // Mode 0 opens the file private to this app.
        super(context.getSharedPreferences("AuthPreferences", 0));
    }
    
    /**
     * Each call returns a new editor over the same preferences.
     */
    public final AuthPreferencesEditor_ edit() {
        return new AuthPreferencesEditor_(this.getSharedPreferences());
    }
    
    public final o email() {
        return this.stringField("email", "");
    }
    
    public final o password() {
        return this.stringField("password", "");
    }
    
    public final d pinSetup() {
        return this.booleanField("pinSetup", false);
    }
    
    public final o installationID() {
        return this.stringField("installationID", "");
    }
    
    public final d tour() {
        return this.booleanField("tour", false);
    }
    
    public final o xsdETag() {
        return this.stringField("xsdETag", "");
    }
    
    public final o encryptionSalt() {
        return this.stringField("encryptionSalt", "");
    }
    
    public final o encryptionhmac() {
        return this.stringField("encryptionhmac", "");
    }
    
    public final i pinOffset() {
        return this.intField("pinOffset", 0);
    }
    
    public final o encryptedPin() {
        return this.stringField("encryptedPin", "");
    }
    
    /**
     * Editor counterpart of the accessors above. Its key strings must match theirs exactly, or
     * writes land under a key the readers never look up.
     */
    public static final class AuthPreferencesEditor_ extends e<AuthPreferencesEditor_>
    {
        AuthPreferencesEditor_(final SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }
        
        public n<AuthPreferencesEditor_> email() {
            return this.stringField("email");
        }
        
        public n<AuthPreferencesEditor_> password() {
            return this.stringField("password");
        }
        
        public c_2<AuthPreferencesEditor_> pinSetup() {
            return this.booleanField("pinSetup");
        }
        
        public n<AuthPreferencesEditor_> installationID() {
            return this.stringField("installationID");
        }
        
        public c_2<AuthPreferencesEditor_> tour() {
            return this.booleanField("tour");
        }
        
        public n<AuthPreferencesEditor_> xsdETag() {
            return this.stringField("xsdETag");
        }
        
        public n<AuthPreferencesEditor_> encryptionSalt() {
            return this.stringField("encryptionSalt");
        }
        
        public n<AuthPreferencesEditor_> encryptionhmac() {
            return this.stringField("encryptionhmac");
        }
        
        public h<AuthPreferencesEditor_> pinOffset() {
            return this.intField("pinOffset");
        }
        
        public n<AuthPreferencesEditor_> encryptedPin() {
            return this.stringField("encryptedPin");
        }
    }
}
