/*
 * Round-trips a profile through ProfileSyncService: an export saves the profile through
 * DropboxSync to a temporary folder, the first name is changed to Bob, and an import then restores
 * Ada with the right key or leaves Bob with a wrong one. Results come back as SyncEvents on the
 * default EventBus. onSyncEvent pushes them into a blocking queue, and sync() takes them from it.
 * setUp runs before each test, so each test gets a fresh folder, DropboxSync instance and profile.
 */
package com.quatalor.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.quatalor.sync.controller.DropboxSync;
import com.quatalor.sync.model.SyncEvent;

import net.nordedex.ProfileStore_;
import net.nordedex.schema.FillrSchemaConst;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Export and import through ProfileSyncService, DropboxSync and the Dropbox stand-in's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSyncServiceTest {

    @Rule
    public TemporaryFolder dropboxDir = new TemporaryFolder();

    /**
     * Filled by onSyncEvent, possibly on another thread, and drained by sync() on the test thread,
     * hence a blocking queue.
     */
    private final BlockingQueue<SyncEvent> results = new LinkedBlockingQueue<SyncEvent>();
    private Context context;
    private ProfileStore_ store;

    @Before
    public void setUp() throws Exception {
        // Points DropboxAPI's local file store at this test's temporary folder, so one test's
        // export is not seen by the next.
        System.setProperty("dropbox.standin.dir", dropboxDir.getRoot().getPath());
        // DropboxSync keeps the first Context for the process; each test has a new application.
        Field instance = DropboxSync.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // For a static field the first argument of Field.set is ignored, so null is passed as the
        // target.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        store = ProfileStore_.getInstance_(context);
        // The passcode must be set before load(), which decides with it whether the stored profile
        // opens.
        store.passcode = "1234";
        store.load();
        setFirstName("Ada");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is process-wide, so without unregistering, old test instances
        // would keep receiving events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSyncEvent(SyncEvent event) {
        // Other event types are ignored, so each queued event is the outcome of one export or
        // import.
        if (event.getType() == SyncEvent.Type.UPLOAD || event.getType() == SyncEvent.Type.DOWNLOAD) {
            results.add(event);
        }
    }

    @Test
    public void exportThenImportRestoresTheProfile() throws Exception {
        // The export passes no key; only the import sends a PIN in "sync_key".
        assertEquals(SyncEvent.Status.SUCCESS, sync(DropboxSync.SyncType.EXPORT, null));
        setFirstName("Bob");

        assertEquals(SyncEvent.Status.SUCCESS, sync(DropboxSync.SyncType.IMPORT, "1234"));
        store.load();
        assertEquals("Ada", store.getData(FillrSchemaConst.FIRSTNAMEPATH));
    }

    @Test
    public void wrongKeyFailsTheImport() throws Exception {
        sync(DropboxSync.SyncType.EXPORT, null);
        setFirstName("Bob");

        assertEquals(SyncEvent.Status.FAIL, sync(DropboxSync.SyncType.IMPORT, "9999"));
        store.load();
        // The failed import must leave the locally changed name in place.
        assertEquals("Bob", store.getData(FillrSchemaConst.FIRSTNAMEPATH));
    }

    private void setFirstName(String name) {
        store.setData(FillrSchemaConst.FIRSTNAMEPATH, name);
        store.store();
    }

    /** Starts the service as the sync screens do and waits for its result event. */
    private SyncEvent.Status sync(DropboxSync.SyncType type, String key) throws InterruptedException {
        Intent intent = new Intent(context, ProfileSyncService.class);
        // The sync type travels as its enum ordinal, so the receiving side has to map the int back
        // in the same enum order.
        intent.putExtra("sync_type", type.ordinal());
        intent.putExtra("sync_key", key);
        // startCommand(0, 1) delivers the intent with no flags and start id 1; the outcome is
        // awaited on the queue, not taken from this call.
        Robolectric.buildService(ProfileSyncService.class, intent).create().startCommand(0, 1);
        // poll returns null if no event arrives within 20 seconds, and the test then fails with a
        // NullPointerException.
        return results.poll(20, TimeUnit.SECONDS).getStatus();
    }
}
