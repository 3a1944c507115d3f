/*
 * Screen for importing and exporting the profile through Dropbox. The import and export buttons
 * record the requested direction in mSyncType and then check for an access token. Without a token,
 * OAuth is started and the request waits until an AUTH success event triggers startSyncOnAuth.
 * Import asks for a PIN and passes it to ProfileSyncService, and export asks for confirmation
 * first. The service reports back through SyncEvents, which onMessage receives between onStart and
 * onStop and routes to the progress, completion and authentication handlers.
 */
package com.quatalor.sync.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatalor.core.BaseActionbarActivity;
import com.quatalor.core.R;
import com.quatalor.core.analytics.app.FillrSyncScreenAnalytics;
import com.quatalor.infopages.BaseInfoFragment;
import com.quatalor.sync.ProfileSyncService;
import com.quatalor.sync.controller.DropboxSync;
import com.quatalor.sync.helper.PinEntryDialogHelper;
import com.quatalor.sync.model.SyncEvent;

import net.nordedex.helper.DialogUtil;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SyncFragment extends BaseInfoFragment {

    private LinearLayout prog_sync;
    private Button mBtnSync;
    public static final String TAG = "sync_fragment";

    /**
     * Held instance, while onStart and onStop call EventBus.getDefault() afresh.
     */
    protected EventBus mBus = EventBus.getDefault();

    protected DropboxSync mSync;
    protected FillrSyncScreenAnalytics mSyncAnalytics = null;
    /**
     * Request kept pending across the OAuth round trip: set by the import or export button, then
     * consumed and reset to null by startSyncOnAuth.
     */
    private DropboxSync.SyncType mSyncType;

    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.f_fragment_sync, container, false);
        setTitle(R.string.fillr_sync_fillr);

        // This is the unlink button; setUnlinkButton shows it only while an access token exists.
        mBtnSync= (Button) view.findViewById(R.id.btn_sync);
        mBtnSync.setOnClickListener(onSyncBtnClicked);

        prog_sync= (LinearLayout) view.findViewById(R.id.prog_sync);

        // setUnlinkButton below reads mSync through hasAccessToken, so mSync must be assigned
        // first.
        mSync = DropboxSync.getInstance(getActivity());
        mSyncAnalytics = new FillrSyncScreenAnalytics(getActivity());

        setUnlinkButton();

        Button btn_import = (Button) view.findViewById(R.id.btn_import);
        btn_import.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSyncType = DropboxSync.SyncType.IMPORT;
                authenticateUser();
            }
        });

        Button btn_export = (Button) view.findViewById(R.id.btn_export);
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSyncType = DropboxSync.SyncType.EXPORT;
                authenticateUser();
            }
        });

        return view;
    }

    public void onUploadComplete(SyncEvent.Status status) {

        // Returns without touching views or showing any UI when isActive() is false.
        if (!isActive()) {
            return;
        }

        // The progress panel shown by onProgressUpdate is hidden on either outcome.
        prog_sync.setVisibility(View.GONE);
        if (status == SyncEvent.Status.SUCCESS) {
            DialogUtil.showSyncDialog(getContext(), R.layout.com_quatalor_sync_upload_complete);
        } else {
            Toast.makeText(getActivity(), "Upload failed", Toast.LENGTH_SHORT).show();
        }
    }

    public void onDownloadComplete(SyncEvent.Status status) {

        if (!isActive()) {
            return;
        }

        prog_sync.setVisibility(View.GONE);
        if (status == SyncEvent.Status.SUCCESS) {
            DialogUtil.showSyncDialog(getContext(), R.layout.com_quatalor_sync_download_complete);

            // To reflect the change in the action bar
            BaseActionbarActivity baseActionbarActivity = getMainActivity();
            if (null != baseActionbarActivity) {
                baseActionbarActivity.setMenuSubTitle();
            }

        } else {
            Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show();
        }
    }

    public void onUserAuthenticated(SyncEvent.Status status) {

        // Only SUCCESS and FAIL are acted on, and other statuses are ignored. After success the
        // pending import or export runs, and the unlink button appears if a token is now stored.
        if (status == SyncEvent.Status.SUCCESS) {
            this.startSyncOnAuth();
            setUnlinkButton();
        } else if (status == SyncEvent.Status.FAIL) {
            Toast.makeText(getActivity(), "Authentication failed", Toast.LENGTH_SHORT).show();
        }
    }

    private void setUnlinkButton() {

        if (hasAccessToken()) {
            mBtnSync.setVisibility(View.VISIBLE);
        } else {
            mBtnSync.setVisibility(View.GONE);
        }
    }

    View.OnClickListener onSyncBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Confirming clears the stored OAuth credentials, dismisses the dialog and hides the
            // unlink button.
            DialogUtil.showConfirmationDialog(getContext(),
                    "Unlink from Dropbox",
                    "Unlink Profile from Dropbox",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSync.clearOAuthCredentials();
                            dialog.dismiss();
                            mBtnSync.setVisibility(View.GONE);
                        }
                    }
            );

        }
    };

    private void startSyncOnAuth() {

        // A null mSyncType, such as an AUTH success with no button pressed, starts nothing but
        // still clears the field.
        if (mSyncType == DropboxSync.SyncType.EXPORT) {
            startExport();
        } else if (mSyncType == DropboxSync.SyncType.IMPORT) {
            startImport();
        }

        mSyncType = null;
    }

    private boolean hasAccessToken() {
        // An empty token means not linked; getAccessToken must not return null.
        if (!mSync.getAccessToken().equals("")) {
            return true;
        }

        return false;
    }

    private void authenticateUser() {

        // Without a token, OAuth is started and mSyncType stays set, so the later AUTH success
        // resumes the same request through onUserAuthenticated. If getMainActivity returns null,
        // nothing starts but the request stays pending.
        if (!hasAccessToken()) {
            BaseActionbarActivity baseActionbarActivity = getMainActivity();

            if (null != baseActionbarActivity) {
                baseActionbarActivity.setLaunchedInAppActivity();
                mSync.startOAuthProcess();
            }

            return;
        }

        startSyncOnAuth();
    }

    public void startImport() {

        // No new import is started while the Dropbox service reports that it is running.
        if (!isActive() || mSync.isDropboxServiceRunning()) {
            return;
        }

        PinEntryDialogHelper.PinEntryDialogListener pinEntryListener =
            new PinEntryDialogHelper.PinEntryDialogListener() {
                @Override
                public void onPinEntered(String pin, DialogInterface pinEntryDialog) {

                    mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_IMPORT);
                    // start the sync service
                    Intent intent = new Intent(getContext(), ProfileSyncService.class);
                    // The type travels as an enum ordinal, so reordering the SyncType constants
                    // changes what the service reads; the PIN goes along as sync_key.
                    intent.putExtra("sync_type", DropboxSync.SyncType.IMPORT.ordinal());
                    intent.putExtra("sync_key", pin);
                    getContext().startService(intent);

                    pinEntryDialog.dismiss();
                }
            };

        DialogUtil.showImportProfileAuthDialog(getActivity(), pinEntryListener);
    }

    public void startExport() {

        if (!isActive() || mSync.isDropboxServiceRunning()) {
            return;
        }

        DialogUtil.showConfirmationDialog(getContext(),
                "Export Profile",
                "Upload your profile to Dropbox?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAnalytics.sendAnalytics(mSyncAnalytics, FillrSyncScreenAnalytics.SYNC_EXPORT);
                        // start the sync service
                        Intent intent = new Intent(getContext(), ProfileSyncService.class);
                        // Unlike import, export sends no sync_key.
                        intent.putExtra("sync_type",
                                DropboxSync.SyncType.EXPORT.ordinal());
                        getContext().startService(intent);

                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onBackStackChanged() {

    }

    @Override
    public void onStart() {

        super.onStart();
        // Paired with unregister(this) in onStop, so onMessage only runs between onStart and
        // onStop.
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the handlers can update views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(SyncEvent event) {

        switch (event.getType()) {

            case DOWNLOAD:
                this.onDownloadComplete(event.getStatus());
                break;

            case UPLOAD:
                this.onUploadComplete(event.getStatus());
                break;

            case AUTH:
                this.onUserAuthenticated(event.getStatus());
                break;

            // This is the last case, so no break is needed; event types without a case leave the
            // switch with no effect.
            case PROGRESS:
                this.onProgressUpdate(event);


        }
    }

    private void onProgressUpdate(SyncEvent event) {

        if (!isActive()) {
            return ;
        }

        // The text is set only when the panel goes from hidden to visible. Later PROGRESS events
        // leave it unchanged until a DOWNLOAD or UPLOAD event hides the panel.
        if (prog_sync.getVisibility() != View.VISIBLE) {
            prog_sync.setVisibility(View.VISIBLE);

            TextView progText = (TextView) prog_sync.findViewById(R.id.txt_progress_text);
            progText.setText(event.getProgressText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSync is assigned only in onCreateView.
        if (null != this.mSync) {
            mSync.onActivityResumeCalled();
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
