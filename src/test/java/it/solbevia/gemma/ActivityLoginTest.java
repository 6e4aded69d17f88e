/*
 * Robolectric tests of the login screen against a local GemmaServer, started before and stopped
 * after each test. launch sets the device's ANDROID_ID and starts whichever activity the manifest
 * resolves for the launcher intent. enter types a password and presses Enter, and answerShown
 * waits for the dialog the screen shows and returns its message. The tests cover an offline login
 * with saved values, a server-checked login that is then saved, and the messages for a server
 * error, a refused connection and no network.
 */
package it.solbevia.gemma;

import static it.solbevia.gemma.Fixture.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.GemmaServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private GemmaServer server;

    @Before
    public void setUp() throws Exception {
        server = Fixture.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The activity that the manifest names as launcher, started as a device starts it. */
    private ActivityLogin launch(String deviceId) {
        // The screen shows this ID, and a successful server login saves it as IdTerminale, so each
        // test picks which terminal it is.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context().getPackageName());
        ResolveInfo info = context().getPackageManager().resolveActivity(launcher, 0);
        // Asserts that the manifest really makes ActivityLogin the launcher before building it
        // with that intent.
        assertEquals(ActivityLogin.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(ActivityLogin.class, launcher.setClassName(context(), info.activityInfo.name)).setup().get();
    }

    private static void enter(ActivityLogin login, String password) {
        EditText field = login.findViewById(R.id.login_Password);
        field.setText(password);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String answerShown() {
        Fixture.waitFor(() -> Fixture.dialog() != null);
        String message = Fixture.dialogMessage();
        // Clears Robolectric's record of shown dialogs, so the next answerShown does not find this
        // one again.
        ShadowAlertDialog.reset();
        return message;
    }

    @Test
    public void savedLoginOfThisDeviceLogsInOffline() {
        new GoApplication(context()).putLogin("device-1", "T01", "pw", false);
        // Stopping the server before launch shows that a saved login of the same device is
        // accepted with no server running.
        server.stop();

        ActivityLogin login = launch("device-1");
        assertEquals("ID: device-1", ((TextView) login.findViewById(R.id.login_IdTerminale)).getText().toString());
        assertEquals("pw", ((EditText) login.findViewById(R.id.login_Password)).getText().toString());

        enter(login, "pw");
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverChecksThePasswordAndTheLoginIsSaved() {
        ActivityLogin login = launch("gemma-test-01");
        // For this device the server rejects 0000 and accepts 1234, giving the terminal T01.
        enter(login, "0000");
        assertEquals("Password errata", answerShown());

        enter(login, "1234");
        // After a good answer, ActivityMain is started asynchronously, so the test polls until an
        // activity is queued.
        Fixture.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ActivityMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        GoApplication saved = new GoApplication(context());
        assertEquals("gemma-test-01", saved.getIdTerminale());
        assertEquals("T01", saved.getJTerminale());
        assertEquals("1234", saved.getPassword());
    }

    @Test
    public void serverErrorsAndNoNetworkAreShown() {
        // An unknown path makes the server reply with its own error text, which the dialog shows
        // unchanged.
        System.setProperty("gemma.url", server.url() + "/Nessuno");
        enter(launch("gemma-test-01"), "1234");
        assertEquals("Unknown action 'Nessuno/Login'", answerShown());

        System.setProperty("gemma.url", server.url());
        server.stop();
        enter(launch("gemma-test-01"), "1234");
        // With the server stopped, the connection is refused and the exception's text reaches the
        // dialog.
        assertTrue(answerShown().contains("ConnectException"));

        // With no active network, the screen shows its own fixed message instead of an exception
        // text.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(launch("gemma-test-01"), "1234");
        assertEquals("NESSUNA CONNESSIONE ATTIVA", answerShown());
    }
}
