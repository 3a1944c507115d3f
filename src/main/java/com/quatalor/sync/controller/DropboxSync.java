/*
 * Wraps a Dropbox API session in one shared instance that links the user's account, uploads the
 * encrypted profile to a fixed remote file, and downloads and decrypts it back into the local
 * profile. Shared preferences hold the access token and the last uploaded file revision, and the
 * stored token is read at construction to build a session that is already linked. Linking needs
 * startOAuthProcess, then onActivityResumeCalled once the calling screen resumes, which stores the
 * token. Each upload, download and auth outcome, plus progress, is posted as a SyncEvent on the
 * default EventBus rather than returned.
 */
package com.quatalor.sync.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.session.AccessTokenPair;
import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;
import com.quatalor.sync.model.SyncEvent;
import com.quatalor.sync.model.UserDataBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import net.nordedex.schema.Schema_;

import org.greenrobot.eventbus.EventBus;

public class DropboxSync{

    /**
     * Sent to the sync service as an ordinal, so the declaration order fixes the integers callers
     * pass.
     */
    public enum SyncType {
        IMPORT,
        EXPORT
    }

    /**
     * The same name is used for the local staging file in the app files directory and for the
     * remote path under root.
     */
    private static final String DROPBOX_FILENAME = "profile.fillr";
    private static final String SHARED_PREF_FILE_NAME = "fillr_dropbox";
    private static final String SHARED_PREF_OAUTH_KEY = "fillr_dropbox_oauth";
    private static final String SHARED_PREF_FILE_REVISION_KEY = "fillr_dropbox_revision";

    private static DropboxSync instance = null;

    private com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession> mDBApi = null;
    private Context mContext = null;
    private SharedPreferences mDropboxSharedPrefs = null;
    private Schema_ mSchema = null;

    private UserDataBuilder mUserDataBuilder = null;

    private EventBus mEventBus = null;

    /**
     * Session setup runs last because initDropboxAuth reads the stored token through mContext.
     */
    private DropboxSync(Context context) {
        mEventBus =  EventBus.getDefault();
        mContext = context;
        mSchema = Schema_.getInstance_(mContext);
        mUserDataBuilder = new UserDataBuilder(mContext);
        initDropboxAuth();
    }



    /**
     * Creates the instance lazily on first call; later calls return that same instance and ignore
     * the context they pass.
     */
    public static DropboxSync getInstance(Context context) {
        if (instance == null) {
            instance = new DropboxSync(context);
        }
        return instance;
    }


    /**
     * Progress events carry bytes processed and total; the upload and download paths first post 0
     * of 0 to signal that a transfer has begun.
     */
    public void updateProgressUI(SyncEvent.Type type, SyncEvent.Status status, long transferred, long total) {
        mEventBus.post(new SyncEvent(type, status, transferred, total));
    }


    public void notifyListenersDownloadComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.DOWNLOAD, status));
    }

    public void notifyListenersUploadComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.UPLOAD, status));
    }

    public void notifyListenersAuthComplete(SyncEvent.Status status) {
        mEventBus.post(new SyncEvent(SyncEvent.Type.AUTH, status));
    }

    private void initDropboxAuth() {
        if (mContext != null) {
            mDropboxSharedPrefs = mContext.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);

            String app_key = mContext.getString(R.string.com_quatalor_dropbox_key);
            String app_secret = mContext.getString(R.string.com_quatalor_dropbox_secret);

            com.dropbox.client2.session.AppKeyPair appKeys = new com.dropbox.client2.session.AppKeyPair(app_key, app_secret);
            com.dropbox.client2.android.AndroidAuthSession session;
            // A stored token yields a session that is already linked; without one, the session
            // stays unlinked until the OAuth flow completes.
            if (hasAuthKey()) {
                String oAuthToken = getAccessToken();
                session = new com.dropbox.client2.android.AndroidAuthSession(appKeys, oAuthToken);
            } else {
                session = new com.dropbox.client2.android.AndroidAuthSession(appKeys);
            }
            mDBApi = new com.dropbox.client2.DropboxAPI<com.dropbox.client2.android.AndroidAuthSession>(session);
        }
    }

    public void startOAuthProcess() {
        if (mDBApi != null && mContext != null) {
            mDBApi.getSession().startOAuth2Authentication(mContext);
        }
    }

    /**
     * Empty strings overwrite the stored token and revision, so hasAuthKey returns false
     * afterwards.
     */
    public void clearOAuthCredentials() {
        if (mDBApi != null && mContext != null) {
            mDBApi.getSession().unlink();
            storeAppAuthInSharedPref("");
            storeFileRevisionInSharedPref("");
        }
    }

    /**
     * Completes the OAuth flow after the authentication screen returns. If the session reports no
     * successful authentication, status stays null and an AUTH event with a null status is still
     * posted. Any exception inside, including the checks below, turns into FAIL.
     */
    public void onActivityResumeCalled() {
        SyncEvent.Status status = null;
        if (mDBApi != null && mDBApi.getSession().authenticationSuccessful()) {
            try {
                // Required to complete auth, sets the access token on the session
                com.dropbox.client2.android.AndroidAuthSession session = mDBApi.getSession();
                // The token arrives through the SDK's static result intent; a missing intent,
                // token, secret or uid each throws and ends as FAIL.
                Intent intent = AuthActivity.result;

                if (intent == null) {
                    throw new IllegalStateException();
                }

                String key = intent.getStringExtra("ACCESS_TOKEN");
                if (key == null || key.length() == 0) {
                    throw new IllegalArgumentException("Invalid result intent passed in. Missing access token.");
                }

                String secret = intent.getStringExtra("ACCESS_SECRET");
                if (secret == null || secret.length() == 0) {
                    throw new IllegalArgumentException("Invalid result intent passed in. Missing access secret.");
                }

                String uid = intent.getStringExtra("UID");
                if (uid == null || uid.length() == 0) {
                    throw new IllegalArgumentException("Invalid result intent passed in. Missing uid.");
                }

                // An ACCESS_TOKEN of exactly "oauth2:" marks an OAuth2 login, where the secret
                // extra holds the token; any other value is treated as a token and secret pair.
                if (key.equals("oauth2:")) {
                    session.setOAuth2AccessToken(secret);
                } else {
                    session.setAccessTokenPair(new AccessTokenPair(key, secret));
                }

                // Only the OAuth2 token is saved; storeAppAuthInSharedPref ignores null, so if the
                // session returns none, nothing is written.
                storeAppAuthInSharedPref(mDBApi.getSession().getOAuth2AccessToken());
                if (mDBApi.getSession().authenticationSuccessful()) {
                    status = SyncEvent.Status.SUCCESS;
                } else {
                    status = SyncEvent.Status.FAIL;
                }
            } catch (Exception e) {
                status = SyncEvent.Status.FAIL;
            }
        }
        notifyListenersAuthComplete(status);
    }

    private void storeAppAuthInSharedPref(String appOAuth) {
        if (appOAuth != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor ed = mDropboxSharedPrefs.edit();
            ed.putString(SHARED_PREF_OAUTH_KEY, appOAuth);
            ed.commit();
        }
    }

    private void storeFileRevisionInSharedPref(String fileRevision) {
        if (fileRevision != null && mDropboxSharedPrefs != null) {
            SharedPreferences.Editor ed = mDropboxSharedPrefs.edit();
            ed.putString(SHARED_PREF_FILE_REVISION_KEY, fileRevision);
            ed.commit();
        }
    }

    /**
     * mDropboxSharedPrefs is assigned only when the constructor received a non-null context, so
     * this read and getAccessToken depend on that.
     */
    private String getFileRevisionFromSharedPref() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_FILE_REVISION_KEY, "");
    }

    /**
     * Returns an empty string when nothing is stored, which is the value hasAuthKey tests against.
     */
    public String getAccessToken() {
        return mDropboxSharedPrefs.getString(SHARED_PREF_OAUTH_KEY, "");
    }

    public boolean hasAuthKey() {
        String tokens = getAccessToken();
        return !tokens.equals("");
    }

    public void uploadUserData() {
        startUpload();
    }

    public void downloadUserData(String password) {
        startDownload(password);
    }

    private File createLocalDropboxFile() {
        File appDirFile = mContext.getFilesDir();
        File dropboxFile = new File(appDirFile, DROPBOX_FILENAME);
        return dropboxFile;
    }

    /**
     * Writes the encrypted profile bytes from UserDataBuilder over the staging file, closing the
     * stream even if encryption or the write throws.
     */
    private File createTempFileToUpload() throws IOException, CryptorException {
        File dropboxFile = createLocalDropboxFile();
        FileOutputStream fos = new FileOutputStream(dropboxFile);
        try {
            byte[] buffer = mUserDataBuilder.getEncryptedProfile();
            fos.write(buffer);
        } finally {
            fos.close();
        }
        return dropboxFile;
    }

    /**
     * Posts a start event, stages the encrypted file, overwrites the remote file while forwarding
     * progress, deletes the staging copy and saves the new revision; any exception is printed and
     * leaves status at FAIL.
     */
    private void startUpload() {
        SyncEvent.Status status = SyncEvent.Status.FAIL;
        try {
            // The revision read before uploading is compared with the one returned, which shows
            // whether the remote content changed.
            String fileRevision = getFileRevisionFromSharedPref();
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);
            File dropboxFile = createTempFileToUpload();
            FileInputStream inputStream = new FileInputStream(dropboxFile);
            com.dropbox.client2.DropboxAPI.Entry response;
            try {
                response = mDBApi.putFileOverwrite("/" + DROPBOX_FILENAME, inputStream, dropboxFile.length(), new com.dropbox.client2.ProgressListener() {
                    @Override
                    public void onProgress(long processed, long total) {
                        updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, processed, total);

                    }
                });
            } finally {
                inputStream.close();
            }
            dropboxFile.delete();

            // A null revision in the response leaves status at FAIL even though the upload call
            // returned; both other branches report SUCCESS.
            String newFileRevision = response.rev;
            if (newFileRevision != null) {
                storeFileRevisionInSharedPref(response.rev);
                if (newFileRevision.equals(fileRevision)) {
                    status = SyncEvent.Status.SUCCESS;
                    //FILE ON CLOUD WAS NOT UPDATED.
                    // Only happens when the same file is uploaded
                } else {
                    status = SyncEvent.Status.SUCCESS;
                    //FILE ON CLOUD WAS UPDATED
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyListenersUploadComplete(status);
    }

    /**
     * Downloads, decrypts and imports in one try block, so status becomes SUCCESS only if
     * importProfile returns without throwing.
     */
    private void startDownload(String password) {
        SyncEvent.Status status = SyncEvent.Status.FAIL;
        try {
            updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, 0, 0);
            String backup = getUserDataFromDropBox(password);
            mUserDataBuilder.importProfile(backup);
            status = SyncEvent.Status.SUCCESS; // No Exceptions, yay!
        } catch (Exception e) {
            // Decryption failures, such as a wrong password, are not sent to the error reporter;
            // all other exceptions are, and both cases post FAIL.
            if (!(e instanceof CryptorException)) {
                ErrorReportHandler.reportException(e);
            }
        }
        notifyListenersDownloadComplete(status);
    }

    private String getUserDataFromDropBox(String password) throws com.dropbox.client2.exception.DropboxException, IOException, CryptorException  {
        AES256JNCryptor cryptor = new AES256JNCryptor();
        byte[] encryptedBytes;
        File downloadedFile = createLocalDropboxFile();
        FileOutputStream fos = new FileOutputStream(downloadedFile);
        try {
            // Requests the remote file with no revision given, and the stream is closed in finally
            // even when the download throws.
            mDBApi.getFile("/" + DROPBOX_FILENAME, null, fos, new com.dropbox.client2.ProgressListener() {
                @Override
                public void onProgress(long processed, long total) {
                    updateProgressUI(SyncEvent.Type.PROGRESS, SyncEvent.Status.SUCCESS, processed, total);
                }
            });
        } finally {
            fos.close();
        }

        // The whole staging file is read into one array sized from its length cast to int, and the
        // local copy is deleted before decrypting.
        int size = (int) downloadedFile.length();
        encryptedBytes = new byte[size];
        FileInputStream inputStream = new FileInputStream(downloadedFile);
        inputStream.read(encryptedBytes);
        inputStream.close();

        downloadedFile.delete();
        // Decrypts with the user's PIN as the password characters and builds the text with the
        // platform default charset.
        byte[] decryptedBytes = cryptor.decryptData(encryptedBytes, password.toCharArray());
        return new String(decryptedBytes);
    }

    /**
     * Scans the running services for ProfileSyncService by class name; the fragment uses a true
     * result to refuse starting another import or export.
     */
    public boolean isDropboxServiceRunning() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.quatalor.sync.ProfileSyncService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
