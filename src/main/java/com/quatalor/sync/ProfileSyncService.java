package com.quatalor.sync;

import android.app.IntentService;
import android.content.Intent;

import com.quatalor.sync.controller.DropboxSync;

/**
 * Runs one Dropbox transfer off the main thread and stops. "sync_type" is a DropboxSync.SyncType
 * ordinal; an import decrypts with "sync_key". DropboxSync posts the results as SyncEvents.
 */
public class ProfileSyncService extends IntentService {

    public ProfileSyncService() {
        super("ProfileSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DropboxSync sync = DropboxSync.getInstance(this);
        switch (DropboxSync.SyncType.values()[intent.getIntExtra("sync_type", 0)]) {
            case EXPORT:
                sync.uploadUserData();
                break;
            case IMPORT:
                sync.downloadUserData(intent.getStringExtra("sync_key"));
                break;
        }
    }
}
