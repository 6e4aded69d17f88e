package it.solbevia.sync;

import static it.solbevia.gemma.Fixture.answer;
import static it.solbevia.gemma.Fixture.context;
import static it.solbevia.gemma.Fixture.count;
import static it.solbevia.gemma.Fixture.insert;
import static it.solbevia.gemma.Fixture.lastSyncMessage;
import static it.solbevia.gemma.Fixture.syncBroadcasts;
import static it.solbevia.gemma.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import it.solbevia.gemma.ActivityMain;
import it.solbevia.gemma.Fixture;
import it.solbevia.gemma.R;
import server.GemmaServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Account compares by name and type, so this instance finds the sync status and periodic syncs
     * recorded under those two values.
     */
    private static final Account ACCOUNT = new Account(SyncUtils.ACCOUNT, SyncUtils.ACCOUNT_TYPE);
    private GemmaServer server;

    @Before
    public void setUp() throws Exception {
        // A new server reloads its data file, so rows one test uploads never reach the next test.
        server = Fixture.startServer();
        Fixture.login();
        // An intervention of this terminal, compiled and signed, with its work, material and a
        // changed value of its sheet, as the sync and the sheet screen write them
        insert("RasTes", "DocId", 703, "DesCliente", "Bar Sport");
        // The ids tie the rows together: RasRig 803 belongs to document 703, RasInt 903 points to
        // it through RigaManId 803, RasLav and RasMat hang on RigaId 903, and the sheet value uses
        // the row's SchedaId 603.
        insert("RasRig", "RigaId", 803, "DocId", 703, "ImpiantoId", 501, "SchedaId", 603);
        insert("ImpiantiSkeVal", "SchedaId", 603, "RigaId", 1003, "Value", "7");
        insert("RasInt", "RigaId", 903, "DocId", 703, "RigaManId", 803, "ImpiantoId", 501, "JTecnico", "TEC01",
                "DIntervento", 20261210, "FirmaCliente", "data:image/png;base64,AAAA", "Compilato", 1, "Firmato", 1);
        insert("RasLav", "RigaId", 903, "Riga", 1, "JTecnico", "TEC01", "OreLavoro", 130, "KmViaggio", 12);
        insert("RasMat", "RigaId", 903, "Riga", 1, "CaId", 201, "Qt", 2.5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * answer idles the main looper, so the dialog read after it is the status dialog that the Yes
     * press opens, not the confirmation.
     */
    private AlertDialog confirmSync(ActivityMain main) {
        main.findViewById(R.id.main_BtnSincronizza).performClick();
        assertEquals("VUOI ESEGUIRE LA SINCRONIZZAZIONE DEI DATI ?", Fixture.dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        AlertDialog status = Fixture.dialog();
        assertTrue(status.isShowing());
        return status;
    }

    /** The host's part: the sync framework (the system) binds the service and starts its adapter. */
    private void runSyncAdapter() throws Exception {
        // The count is taken first so the wait below ends only on a final message broadcast by
        // this run, not on one left by an earlier sync in the same test.
        int sent = syncBroadcasts().size();
        // The calling uid is set to the system's, as when the sync framework itself is the caller
        // of the adapter's binder.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        adapter.startSync(null, SyncUtils.AUTHORITY, ACCOUNT, new Bundle());
        waitFor(() -> syncBroadcasts().size() > sent && lastSyncMessage() != 0);
        // One more idle lets the work posted to the main thread after the final broadcast run
        // before the assertions, such as closing the dialog and refreshing the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first server row whose key matches; optInt gives 0 for a missing key, so an id
     * of 0 would also match rows without that key.
     */
    private JSONObject serverRow(String table, String key, int id) {
        for (JSONObject row : server.rows(table)) {
            if (row.optInt(key) == id) {
                return row;
            }
        }
        throw new AssertionError(table + " " + id + " not on the server");
    }

    private static int listed(ActivityMain main) {
        return ((ListView) main.findViewById(R.id.main_pag_list)).getAdapter().getCount();
    }

    @Test
    public void syncUploadsTheSignedWorkThenDownloadsEverything() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(0, listed(main));
        AlertDialog status = confirmSync(main);
        // The button only records a sync request, one as shown here; nothing is sent until
        // runSyncAdapter plays the system's part.
        assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, SyncUtils.AUTHORITY).syncRequests);

        runSyncAdapter();

        assertEquals(SyncUtils.SYNC_MESSAGE_END_VALID, lastSyncMessage());
        assertEquals("7", serverRow("ImpiantiSkeVal", "SchedaId", 603).getString("Value"));
        assertEquals(12, serverRow("RasLav", "RigaId", 903).getInt("KmViaggio"));
        assertEquals(2.5, serverRow("RasMat", "RigaId", 903).getDouble("Qt"), 0);
        assertEquals("data:image/png;base64,AAAA", serverRow("RasInt", "RigaId", 903).getString("FirmaCliente"));
        // The sent intervention's local rows are deleted after the upload; summing the four counts
        // makes a row left in any one table fail the check.
        assertEquals(0, count("SELECT * FROM RasInt WHERE RigaId = 903") + count("SELECT * FROM RasLav WHERE RigaId = 903")
                + count("SELECT * FROM RasMat WHERE RigaId = 903") + count("SELECT * FROM RasRig WHERE RigaId = 803"));
        assertEquals(2, count("SELECT * FROM Dipendenti"));
        assertEquals(2, count("SELECT * FROM RasInt"));
        assertEquals("Sincronizzazione terminata", String.valueOf(shadowOf(status).getMessage()));
        assertFalse(status.isShowing());
        assertEquals(1, listed(main));
        // The tab is found by its text and tapped through the TabLayout stub, and the other page
        // lists one row as well.
        Fixture.withText(main.findViewById(R.id.main_tab), "ASSISTENZE").performClick();
        assertEquals(1, listed(main));

        // A second run right after the first ends with the other final message.
        runSyncAdapter();
        assertEquals(SyncUtils.SYNC_MESSAGE_END_INVALID, lastSyncMessage());
    }

    @Test
    public void serverErrorStopsTheSyncWithAToastAndClosesTheDialog() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        AlertDialog status = confirmSync(main);
        // The server is stopped once the status dialog is up, so the sync's first request fails;
        // SyncPlus is then called directly instead of through the adapter.
        server.stop();

        new SyncPlus(context(), Volley.newRequestQueue(context())).sync();
        waitFor(() -> lastSyncMessage() != 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SyncUtils.SYNC_MESSAGE_PUT_ERROR, lastSyncMessage());
        assertFalse(status.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Si \u00e8 verificato un errore nella sincronizzazione con il server"));
        // After the failed upload the intervention is still in the local table.
        assertEquals(1, count("SELECT * FROM RasInt WHERE RigaId = 903"));
    }

    @Test
    public void resetOfTheTerminalWipesTheLocalTables() {
        Fixture.download();
        // The first download has already committed; the reset mark makes the next begin start
        // again from SyncId 0, and TEC09 is a local row the server does not have.
        server.setReset("T01", true);
        insert("Dipendenti", "JDipendente", "TEC09");

        // After the reset download the local row is gone and the counts equal the server's data
        // again, so the tables were wiped, not merged.
        assertEquals(SyncUtils.SYNC_MESSAGE_END_VALID, Fixture.download());
        assertEquals(0, count("SELECT * FROM Dipendenti WHERE JDipendente='TEC09'"));
        assertEquals(2, count("SELECT * FROM Dipendenti"));
        assertEquals(2, count("SELECT * FROM RasInt"));
    }

    @Test
    public void periodicSyncAndBootReceiverAreRegistered() {
        // The interval is in seconds, the unit of PeriodicSync.period read back below.
        SyncUtils.setSyncInterval(context(), 3600);
        assertEquals(3600, ContentResolver.getPeriodicSyncs(ACCOUNT, SyncUtils.AUTHORITY).get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, SyncUtils.AUTHORITY));
        // The receiver is found through the manifest's intent filters, so this checks the
        // declaration, not a boot.
        assertEquals("it.solbevia.gemma.BootReceiver", context().getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context().getPackageName()), 0).get(0).activityInfo.name);
    }
}
