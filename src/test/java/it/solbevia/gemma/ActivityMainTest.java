/*
 * Robolectric UI tests of the main screen's two tabs, maintenance and service calls, over the data
 * the Fixture.Downloaded rule prepares. Before the activity starts, mark writes the Compilato and
 * Firmato flags of a RasInt row straight into SQLite. list lets the main looper settle and lays
 * the list out so rows exist, and text and marked read the first row. The tests check row texts
 * and the compiled and signed icons, the hand-off to ActivityScheda and the result it returns,
 * deletion by long press, and the exit question on back.
 */
package it.solbevia.gemma;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.solbevia.common.GoSqlDatabase;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Rule
    public final Fixture.Downloaded data = new Fixture.Downloaded();
    /**
     * Built inside each test after any mark calls, so the screen reads the flags those calls
     * wrote.
     */
    private ActivityMain main;

    /**
     * Uses its own connection and closes it, so the write is done before ActivityMain reads the
     * file.
     */
    private static void mark(int rigaId, int compilato, int firmato) {
        GoSqlDatabase database = new GoSqlDatabase(Fixture.context());
        database.get().execSQL("UPDATE RasInt SET Compilato = ?, Firmato = ? WHERE RigaId = ?", new Object[] {compilato, firmato, rigaId});
        database.close();
    }

    private ListView list() {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.main_pag_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) list().getChildAt(0).findViewById(id)).getText().toString();
    }

    private boolean marked(int id) {
        // An icon counts as shown when its ImageView holds a drawable; an unset mark leaves it
        // null.
        return ((ImageView) list().getChildAt(0).findViewById(id)).getDrawable() != null;
    }

    private void tab(String title) {
        // Tabs are found by their visible title, such as "ASSISTENZE".
        Fixture.withText(main.getWindow().getDecorView(), title).performClick();
    }

    @Test
    public void bothTabsListTheirRowsWithTextsAndMarks() {
        // 901 is the maintenance row's line and 902 the service row's, as the intent and delete
        // tests below show.
        mark(901, 1, 0);
        mark(902, 1, 1);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertEquals(1, list().getCount());
        assertEquals("Condominio Aurora", text(R.id.main_row_man_DesCliente));
        // The plant text joins YImpianto and DesImpianto with " - ".
        assertEquals("1 - Caldaia murale", text(R.id.main_row_man_DesImpianto));
        assertEquals("TMX-0001", text(R.id.main_row_man_Matricola1));
        assertTrue(marked(R.id.main_row_man_ImgCompilato));
        assertFalse(marked(R.id.main_row_man_ImgFirmato));

        tab("ASSISTENZE");
        assertEquals(1, list().getCount());
        assertEquals("Ditta Verdi Srl", text(R.id.main_row_int_DesCliente));
        assertEquals("2 - Caldaia a basamento", text(R.id.main_row_int_DesImpianto));
        assertEquals("Caldaia in blocco", text(R.id.main_row_int_DesSintetica));
        // The problem text here is two descriptions joined by one space.
        assertEquals("La caldaia va in blocco all'accensione Verifica blocco caldaia", text(R.id.main_row_int_DesProblema));
        assertTrue(marked(R.id.main_row_int_ImgCompilato));
        assertTrue(marked(R.id.main_row_int_ImgFirmato));

        tab("MANUTENZIONI");
        assertEquals("Condominio Aurora", text(R.id.main_row_man_DesCliente));
    }

    @Test
    public void tapOpensSchedaAndItsResultUpdatesTheRowMarks() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertFalse(marked(R.id.main_row_man_ImgCompilato));
        list().getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActivityScheda.class.getName(), intent.getComponent().getClassName());
        // The intent carries both line ids, the sheet, the row texts and the current flags.
        // Defaults opposite to the expected values make a missing extra fail.
        assertEquals(801, intent.getIntExtra("RigaManId", 0));
        assertEquals(901, intent.getIntExtra("RigaIntId", 0));
        assertEquals(601, intent.getIntExtra("SchedaId", 0));
        assertEquals("Condominio Aurora", intent.getStringExtra("DesCliente"));
        assertEquals("1 - Caldaia murale", intent.getStringExtra("DesImpianto"));
        assertTrue(intent.getBooleanExtra("Modificabile", false));
        assertFalse(intent.getBooleanExtra("Compilato", true));
        assertFalse(intent.getBooleanExtra("Firmato", true));

        ActivityScheda scheda = Robolectric.buildActivity(ActivityScheda.class, intent).setup().get();
        // Switching Compilato on, then going back, returns a result whose flags the main screen
        // applies to the row without being rebuilt.
        scheda.findViewById(R.id.scheda_SwcCompilato).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scheda.onBackPressed();
        ShadowActivity result = shadowOf(scheda);
        // Hands ActivityScheda's result code and intent to the main activity as the system would
        // on return.
        shadowOf(main).receiveResult(intent, result.getResultCode(), result.getResultIntent());

        assertTrue(marked(R.id.main_row_man_ImgCompilato));
        assertFalse(marked(R.id.main_row_man_ImgFirmato));
    }

    @Test
    public void longPressDeletesOnlyRowsNotCompiled() {
        // With the service row compiled, only the maintenance row is still not compiled and can be
        // deleted.
        mark(902, 1, 0);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        list().getChildAt(0).performLongClick();
        assertEquals("Cancello la riga ?", Fixture.dialogMessage());
        // NEGATIVE keeps the row; POSITIVE on the second long press removes it.
        Fixture.answer(BUTTON_NEGATIVE);
        assertEquals(1, list().getCount());
        list().getChildAt(0).performLongClick();
        Fixture.answer(BUTTON_POSITIVE);
        assertEquals(0, list().getCount());

        tab("ASSISTENZE");
        list().getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A compiled row's long press shows no confirmation, and the row stays.
        assertFalse(Fixture.dialog().isShowing());
        assertEquals(1, list().getCount());
    }

    @Test
    public void backHereAndOnLoginAsksToLeaveTheApp() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Back asks before leaving: NEGATIVE keeps the activity running, and POSITIVE finishes it.
        main.onBackPressed();
        assertEquals("VUOI USCIRE DAL PROGRAMMA ?", Fixture.dialogMessage());
        Fixture.answer(BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        Fixture.answer(BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // ActivityLogin asks the same question on back, and POSITIVE finishes it too.
        Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.onBackPressed();
        assertEquals("VUOI USCIRE DAL PROGRAMMA ?", Fixture.dialogMessage());
        Fixture.answer(BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }
}
