package it.solbevia.gemma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.Volley;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.solbevia.common.GoSqlDatabase;
import it.solbevia.sync.SyncPlus;
import it.solbevia.sync.SyncUtils;
import server.GemmaServer;

/**
 * What the tests share: the server stand-in on a free port with gemma.url pointed at it, a
 * logged-in terminal, a download through SyncPlus, waits on the main looper, dialogs and views.
 */
public final class Fixture {
    /** Robolectric gives each test a new application: take it here, never keep it in a static field. */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Port 0 lets the system pick a free port. gemma.url is a JVM-wide system property, so it
     * keeps pointing at this server after stop() until the next startServer.
     */
    public static GemmaServer startServer() throws Exception {
        GemmaServer server = new GemmaServer(Paths.get(GemmaServer.DEFAULT_DATA));
        server.start(0);
        System.setProperty("gemma.url", server.url());
        return server;
    }

    /** For each test: the server stand-in running and its data downloaded; the server stopped after. */
    public static class Downloaded extends ExternalResource {
        private GemmaServer server;

        @Override
        protected void before() throws Exception {
            server = startServer();
            // A final sync message of 1 is expected. Any other end, or none within the wait, fails
            // the test before it runs.
            org.junit.Assert.assertEquals(1, download());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Terminal T01 of the server's data, logged in on this device. */
    public static void login() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "gemma-test-01");
        new GoApplication(context()).putLogin("gemma-test-01", "T01", "1234", false);
    }

    /** Logs in and downloads the server's data as the sync does; gives the sync's last message. */
    public static int download() {
        login();
        // The broadcast count is taken first, so a final message left by an earlier sync in the
        // same test is not taken as this sync's end.
        int sent = syncBroadcasts().size();
        new SyncPlus(context(), Volley.newRequestQueue(context())).sync();
        // The wait needs both a new broadcast and a final message, since progress messages read as
        // 0.
        waitFor(() -> syncBroadcasts().size() > sent && lastSyncMessage() != 0);
        return lastSyncMessage();
    }

    /** The last progress message of the sync when it is a final one (end or error), else 0. */
    public static int lastSyncMessage() {
        List<Intent> sent = syncBroadcasts();
        int message = sent.isEmpty() ? 0 : sent.get(sent.size() - 1).getIntExtra(SyncUtils.BROADCAST_MESSAGE, 0);
        // Only these codes count as final. Any other code reads as 0, so waitFor keeps waiting,
        // and a new final code must be added here.
        return message == 1 || message == 2 || message == 4 || message == 6 || message == 9 || message == 12 ? message : 0;
    }

    public static List<Intent> syncBroadcasts() {
        // The intents are copied, so removeIf works on this list and not on the one Robolectric
        // returns.
        List<Intent> sent = new java.util.ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        sent.removeIf(intent -> !SyncUtils.BROADCAST_ACTION.equals(intent.getAction()));
        return sent;
    }

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    public static void waitFor(BooleanSupplier done) {
        // The 20 s deadline turns a sync that never ends into a failed test instead of a hung run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs what is queued on the main thread, where Volley delivers answers. The
            // short sleep lets the network threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The arguments are column/value pairs, so an odd count throws on the last column. Every
        // value is stored through String.valueOf: 2.5 gives "2.5", 20261210 gives "20261210".
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        GoSqlDatabase database = new GoSqlDatabase(context());
        // A row that clashes with an existing unique key replaces that row instead of failing.
        database.get().insertWithOnConflict(table, null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        database.close();
    }

    public static int count(String sql, String... args) {
        GoSqlDatabase database = new GoSqlDatabase(context());
        android.database.Cursor cursor = database.get().rawQuery(sql, args);
        // This is the number of rows the query returns, so pass SELECT * queries; a COUNT(*) query
        // always gives 1.
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the latest dialog (BUTTON_POSITIVE is Yes/OK, BUTTON_NEGATIVE No). */
    public static void answer(int button) {
        dialog().getButton(button).performClick();
        // Idling runs what the click posted to the main thread, so the next dialog or state can be
        // checked at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view under root whose text is the given one. */
    public static View withText(View root, String text) {
        // contentEquals also matches Spanned text. The search is depth first in child order,
        // returns the first match and gives null when nothing matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
