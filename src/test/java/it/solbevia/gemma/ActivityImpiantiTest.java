/*
 * Robolectric UI tests of the plants screen, reached the way a user reaches it from ActivityMain,
 * over the data the Fixture.Downloaded rule prepares. open follows the IMPIANTI button's intent.
 * list lets the main looper settle and lays a ListView out at 480x800 so its rows exist. The tests
 * tap plant rows, read the detail views and the sheet list with their colours, and follow a sheet
 * into ActivityScheda to see whether its rows are editable.
 */
package it.solbevia.gemma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.solbevia.common.GoSqlDatabase;

@RunWith(RobolectricTestRunner.class)
public class ActivityImpiantiTest {
    /**
     * The assertions rely on the plants, sheets and lines this rule prepares, such as plants 501
     * and 502 and sheet 602.
     */
    @Rule
    public final Fixture.Downloaded data = new Fixture.Downloaded();

    /** ActivityImpianti as the IMPIANTI button of the main screen opens it. */
    private static Activity open() {
        // Following the captured intent, rather than building ActivityImpianti directly, checks
        // that the button targets it and passes any extras it sets.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_BtnImpianti).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityImpianti.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityImpianti.class, intent).setup().get();
    }

    private static ListView list(Activity activity, int id) {
        // Idling first lets queued main-thread work, such as a click's effects, finish before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(id);
        // A ListView creates child views only once laid out; without measure and layout,
        // getChildAt would give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnPlantShowsDetailsAndSheetsColouredByType() {
        // Gives plant 502 a second sheet of type "2", so its list holds two sheets of different
        // types.
        Fixture.insert("Schede", "JScheda", "SK02", "DesScheda", "Prova fumi", "TpScheda", "2", "DesTpScheda", "Analisi", "Modificabile", 0);
        Fixture.insert("ImpiantiSke", "SchedaId", 603, "ImpiantoId", 502, "JScheda", "SK02", "YScheda", 3, "DScheda", 20240201);
        Activity impianti = open();

        ListView plants = list(impianti, R.id.impianti_Impianti);
        assertEquals(2, plants.getCount());
        assertEquals("Caldaia murale", text(plants.getChildAt(0), R.id.impianti_row_DesImpianto));
        assertEquals("Ditta Verdi Srl", text(plants.getChildAt(1), R.id.impianti_row_DesCliente));

        // plant 501's only sheet is used by maintenance line 801, so none is listed
        plants.getChildAt(0).performClick();
        assertEquals("Locale caldaia al piano terra", text(impianti.getWindow().getDecorView(), R.id.impianti_det_Note));
        // After the click, the details show plant 501's note while its sheet list stays empty.
        assertEquals(0, list(impianti, R.id.impianti_det_list).getCount());

        list(impianti, R.id.impianti_Impianti).getChildAt(1).performClick();
        View details = impianti.getWindow().getDecorView();
        assertEquals("2", text(details, R.id.impianti_det_YImpianto));
        assertEquals("Caldaia a basamento", text(details, R.id.impianti_det_DesImpianto));
        assertEquals("Ditta Verdi Srl", text(details, R.id.impianti_det_DesCliente));
        assertEquals("BR-77", text(details, R.id.impianti_det_Matricola2));
        assertEquals("100 kW", text(details, R.id.impianti_det_Potenza));

        ListView sheets = list(impianti, R.id.impianti_det_list);
        assertEquals(2, sheets.getCount());
        assertEquals("Analisi", text(sheets.getChildAt(0), R.id.impianti_det_Des1));
        // The row background follows TpScheda: type "2" maps to impianti_det_Tipo2, and SK02's
        // sheet is listed first.
        assertEquals(impianti.getColor(R.color.impianti_det_Tipo2), ((ColorDrawable) sheets.getChildAt(0).getBackground()).getColor());
        // SK01 has TpScheda "M", which takes the default colour
        assertEquals("Manutenzione", text(sheets.getChildAt(1), R.id.impianti_det_Des1));
        assertEquals("Manutenzione caldaia - SK01", text(sheets.getChildAt(1), R.id.impianti_det_Des2));
        // Des3 joins YScheda and DScheda as "N.<number> del <dd/MM/yyyy>": 2 and 20240111 give
        // "N.2 del 11/01/2024".
        assertEquals("N.2 del 11/01/2024", text(sheets.getChildAt(1), R.id.impianti_det_Des3));
        assertEquals(impianti.getColor(R.color.impianti_det_Tipo1), ((ColorDrawable) sheets.getChildAt(1).getBackground()).getColor());
    }

    /** Opens plant 502's sheet 602 and tells whether ActivityScheda shows its rows editable. */
    private static boolean sheetEditable(boolean modificabile) {
        // Goes main screen, then plant 502, then its first sheet, which is 602 when no extra sheet
        // was added.
        Activity impianti = open();
        list(impianti, R.id.impianti_Impianti).getChildAt(1).performClick();
        list(impianti, R.id.impianti_det_list).getChildAt(0).performClick();
        Intent intent = shadowOf(impianti).getNextStartedActivityForResult().intent;
        assertEquals(ActivityScheda.class.getName(), intent.getComponent().getClassName());
        assertEquals(602, intent.getIntExtra("SchedaId", 0));
        // The default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by chance.
        assertEquals(modificabile, intent.getBooleanExtra("Modificabile", !modificabile));

        Activity scheda = Robolectric.buildActivity(ActivityScheda.class, intent).setup().get();
        View row = list(scheda, R.id.scheda_ske_list).getChildAt(1);  // 1003, a number field
        return row.findViewById(R.id.scheda_ske_row_TextBox).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tapOnSheetOpensSchedaEditableOrReadOnlyByModificabile() {
        assertTrue(sheetEditable(true));
        GoSqlDatabase database = new GoSqlDatabase(Fixture.context());
        // Clears Modificabile on SK01, the sheet type of 602, through a separate connection that
        // is closed before the second run reads it.
        database.get().execSQL("UPDATE Schede SET Modificabile = ? WHERE JScheda = ?", new Object[] {0, "SK01"});
        database.close();
        assertFalse(sheetEditable(false));
    }
}
