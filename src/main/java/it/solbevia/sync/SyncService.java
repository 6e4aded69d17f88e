package it.solbevia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service that the sync framework calls for the authority it.solbevia.sync.gemma: it
 * creates the one SyncAdapter and hands on its binder.
 */
public class SyncService extends Service {
    /**
     * Static, and created under the lock, so every instance of the service in the process hands
     * out the same adapter.
     */
    private static SyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has always run before onBind, so the adapter is never null here.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
