/*
 * Keeps a few app-status values in one private SharedPreferences file through static setter and
 * getter pairs: the stored version code, a one-way history-saved flag, and a boolean per named
 * schema migration. Each setter writes with commit(), so the value is on disk before it returns,
 * and does nothing when given a null context. Each getter returns its default (0 or false) when
 * the context is null or the key was never written.
 */
package net.nordedex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class AppStatusCache
{
    public static final String Encryption_Migration_Flag = "RncryptorMigration";
    /**
     * File name shared by every method; changing it makes previously stored values unreachable.
     */
    final static String App_Status_Cache_Store = "AppLocalDataStore";
    public static void setAppVersionCode(final Context c, final int newVersion)
    {
        if (c == null) {
            return;
        }
        final SharedPreferences.Editor editor = c.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).edit();
        editor.putInt("AppVersion", newVersion);
        // commit() blocks until the write finishes; its boolean result is ignored, so a failed
        // write is not reported to the caller.
        editor.commit();
    }
    
    public static int appVersionCode(final Context applicationContext) {
        int appVersionCode = 0;
        if (applicationContext == null) {
            return appVersionCode;
        }
        appVersionCode = applicationContext.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).getInt("AppVersion", 0);
        return appVersionCode;
    }
    
    public static void setHistorySaved(final Context c) {
        if (c == null) {
            return;
        }
        final SharedPreferences.Editor editor = c.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).edit();
        // Only true is ever written here, so once set the flag stays true until the file is
        // cleared.
        editor.putBoolean("HistorySaved", true);
        editor.commit();
    }
    
    public static boolean isHistorySaved(final Context context) {
        boolean historySaved = false;
        if (context == null) {
            return historySaved;
        }
        historySaved = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).getBoolean("HistorySaved", false);
        return historySaved;
    }

    // Set migration status
    public static void setSchemaMigrationStatus(final Context c, final boolean status, final String migrationName) {
        if (c == null) {
            return;
        }
        final SharedPreferences.Editor editor = c.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).edit();
        // Key example: migrationName "v2" gives "SchemaMigration-v2", and a null name gives
        // "SchemaMigration-null"; the getter below must build the identical key.
        editor.putBoolean("SchemaMigration-" + migrationName , status);
        editor.commit();
    }

    // Query current stored status
    public static boolean schemaMigrationStatus(final Context context, final String migrationName) {
        boolean migrationStatus = false;
        if (context == null) {
            return migrationStatus;
        }
        migrationStatus = context.getSharedPreferences(App_Status_Cache_Store, Context.MODE_PRIVATE).getBoolean("SchemaMigration-" + migrationName, false);
        return migrationStatus;
    }
}
