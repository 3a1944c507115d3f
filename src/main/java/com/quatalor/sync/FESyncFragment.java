/*
 * Drives the profile export and import screen. Each action runs only while the fragment is active
 * and no sync service is running, and goes through a PIN step before a ProfileSyncService is
 * started. Export starts only after the PIN activity returns RESULT_OK. Import opens the key
 * prompt directly when the default PIN is still set; otherwise it runs the PIN activity first.
 */
package com.quatalor.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;
import com.quatalor.sync.controller.DropboxSync;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.view.SyncFragment;

import net.nordedex.ProfileStore_;
import net.nordedex.helper.DialogUtil;

public class FESyncFragment extends SyncFragment {

    public static final String TAG = "fe_sync_fragment";
    /**
     * These codes also go to the PIN activity as the originating code, and onActivityResult
     * branches on them, so the two values must stay distinct.
     */
    public static final int REQUEST_CODE_EXPORT = 0;
    public static final int REQUEST_CODE_IMPORT = 1;


    public FESyncFragment() {
        //Required constructor
    }


    public static FESyncFragment newInstance() {
        FESyncFragment fragment = new FESyncFragment();
        return fragment;
    }

    @Override
    public void startExport() {
        // Skipping while a sync service runs stops a second upload or download from starting over
        // one in progress.
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            DialogUtil.showConfirmationDialog(getContext(), "Export Profile", "Upload your profile to Dropbox?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startPinActivity(REQUEST_CODE_EXPORT);
                    dialogInterface.dismiss();
                }
            });
        }
    }

    @Override
    public void startImport() {
        if (isActive() && !mSync.isDropboxServiceRunning()) {
            // With the default PIN still in place, the PIN activity is bypassed and the user goes
            // straight to the key prompt.
            if (mPreferenceStore.isDefaultPin()) {
                showImportProfileDialog();
            } else {
                startPinActivity(REQUEST_CODE_IMPORT);
            }
        }
    }

    private void showImportProfileDialog() {
        DialogUtil.showImportProfileAuthDialog(getActivity(), new PinEntryDialogHelper.PinEntryDialogListener() {
            @Override
            public void onPinEntered(String pin, DialogInterface dialog) {
                mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_IMPORT);
                ProfileStore_ profileStore = ProfileStore_.getInstance_(getContext());
                // The stored PIN is loaded first, but the service gets the typed PIN, not the
                // stored one, as its sync_key.
                profileStore.loadStoredPin();
                launchImportService(pin);
                dialog.dismiss();
            }
        });
    }

    private void launchImportService(String pin) {
        Intent syncService = new Intent(getContext(), ProfileSyncService.class);
        // The sync type is sent as the enum ordinal (IMPORT is 0, EXPORT is 1), so reordering
        // SyncType changes the value sent.
        syncService.putExtra("sync_type", DropboxSync.SyncType.IMPORT.ordinal());
        syncService.putExtra("sync_key", pin);
        getContext().startService(syncService);
    }

    private void startPinActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), FESDKMainActivity.class);
        // A user who already has a non-default PIN is asked to unlock the profile; anyone else is
        // sent to create a password first.
        if (mPreferenceStore.hasPinSetup() && !mPreferenceStore.isDefaultPin()) {
            intent.putExtra(FESDKMainActivity.EXTRA_LOAD_PROFILE, true);
        } else {
            intent.putExtra(FESDKMainActivity.EXTRA_CREATE_PASSWORD, true);
        }
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_VIEW, TAG);
        intent.putExtra(FESDKMainActivity.EXTRA_ORIGINATING_CODE, requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The upload starts only here, after the PIN step succeeds, and carries no sync_key extra;
        // a cancelled PIN step starts nothing.
        if (requestCode == REQUEST_CODE_EXPORT && resultCode == Activity.RESULT_OK) {
            mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_EXPORT);

            Intent syncService = new Intent(getContext(), ProfileSyncService.class);
            syncService.putExtra("sync_type", DropboxSync.SyncType.EXPORT.ordinal());
            getContext().startService(syncService);
        } else if (requestCode == REQUEST_CODE_IMPORT && resultCode == Activity.RESULT_OK) {
            showImportProfileDialog();
        }


    }
}
