/*
 * Exercises the sheet screen end to end under Robolectric. fromMain and fromImpianti open it
 * through the same list clicks the app uses and return its ActivityController, so a test can edit
 * the pages, call pause and stop, and then read with rows what reached the database. tab and tabs
 * switch and list the tab strip, while row, input and child reach the controls inside list rows.
 * detail runs a detail screen and delivers its result back to the sheet, and back presses back and
 * flattens the result extras into one string.
 */
package it.solbevia.gemma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import it.solbevia.common.GoControl;
import it.solbevia.common.GoSignature;
import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoUtils;

/** The sheet (ActivityScheda), opened as ActivityMain and ActivityImpianti open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough to show every row of the lists
public class ActivitySchedaTest {
    @Rule
    public final Fixture.Downloaded data = new Fixture.Downloaded();

    @Test
    public void plantSheetShowsItsPagesAndSavesTheValuesEntered() {
        // Plant sheet 602 shows only its own pages, and the intervention part is hidden.
        ActivityController<ActivityScheda> controller = fromImpianti();
        ActivityScheda scheda = controller.get();
        assertEquals(List.of("Misure", "Controlli"), tabs(scheda));
        assertEquals(View.GONE, scheda.findViewById(R.id.scheda_ext).getVisibility());

        TextView title = row(scheda, 0).findViewById(R.id.scheda_ske_row_Titolo);
        assertEquals("Bruciatore", title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
        // Row 0 is a title, and rows 1 to 3 hold a number, a decimal and a date text box.
        GoControl number = input(scheda, 1, R.id.scheda_ske_row_TextBox);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals(4, number.getValue());
        number.cEditText.setText("7");
        input(scheda, 2, R.id.scheda_ske_row_TextBox).cEditText.setText("12.5");
        // pickDate takes a 1-based month, so this is 2 January 2024, saved as 20240102.
        pickDate(input(scheda, 3, R.id.scheda_ske_row_TextBox), 2024, 1, 2);

        tab(scheda, "Controlli");
        input(scheda, 0, R.id.scheda_ske_row_TextBox).cEditText.setText("Camino pulito");
        GoControl combo = input(scheda, 1, R.id.scheda_ske_row_ComboBox);
        assertEquals(View.VISIBLE, combo.getVisibility());
        // Position 1 of the combo is saved as KO.
        child(combo, Spinner.class).setSelection(1);
        idle();
        child(input(scheda, 2, R.id.scheda_ske_row_CheckBox), CheckBox.class).performClick();

        // Extras in the order back builds them: no maintenance or intervention row (0 0), sheet
        // 602, editable, neither compiled nor signed.
        assertEquals("0 0 602 true false false", back(scheda));
        // The stored values are read only after pause and stop, when the sheet has saved them.
        controller.pause().stop();
        // Keyed by row id: the number, the decimal, the date as yyyyMMdd, the text, the combo
        // value and the checked box as 1.
        assertEquals("1003,7;1004,12.5;1005,20240102;1007,Camino pulito;1008,KO;1009,1",
                rows("SELECT RigaId, Value FROM ImpiantiSkeVal WHERE SchedaId = 602 ORDER BY RigaId"));
    }

    @Test
    public void plantSheetNotModificabileIsReadOnlyAndNotSaved() {
        // Makes sheet SK01 non-modifiable before it opens, so its rows show labels in place of
        // inputs.
        Fixture.insert("Schede", "JScheda", "SK01", "DesScheda", "Manutenzione caldaia", "Modificabile", 0);
        ActivityController<ActivityScheda> controller = fromImpianti();
        ActivityScheda scheda = controller.get();
        GoControl label = input(scheda, 1, R.id.scheda_ske_row_Label);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.INVISIBLE, input(scheda, 1, R.id.scheda_ske_row_TextBox).getVisibility());
        // The label shows the same stored 4 that the editable test finds in the text box.
        assertEquals("4", label.cEditText.getText().toString());

        tab(scheda, "Controlli");
        CheckBox check = child(input(scheda, 2, R.id.scheda_ske_row_CheckBox), CheckBox.class);
        check.performClick();
        // The click leaves the box unchecked.
        assertFalse(check.isChecked());
        controller.pause().stop();
        // Two rows for sheet 602 here, against the six the editable test saves.
        assertEquals(2, Fixture.count("SELECT * FROM ImpiantiSkeVal WHERE SchedaId = 602"));
    }

    @Test
    public void compilatoAndFirmatoSwitchesFollowTheirRules() {
        ActivityController<ActivityScheda> controller = fromMain("MANUTENZIONI");
        ActivityScheda scheda = controller.get();
        // Opened from the maintenance list, the plant pages come first and the intervention pages
        // follow.
        assertEquals(List.of("Misure", "Controlli", "ASSISTENZA", "LAVORO", "MATERIALE", "FIRMA"), tabs(scheda));
        assertEquals("Condominio Aurora", ((TextView) scheda.findViewById(R.id.scheda_DesCliente)).getText().toString());
        assertEquals(View.VISIBLE, input(scheda, 1, R.id.scheda_ske_row_TextBox).getVisibility());
        Switch compilato = scheda.findViewById(R.id.scheda_SwcCompilato);
        Switch firmato = scheda.findViewById(R.id.scheda_SwcFirmato);

        // Signing before compiling is refused with a message, and the switch stays off.
        firmato.performClick();
        assertEquals("LA SCHEDA NON PUO' ESSERE FIRMATA SE PRIMA NON E' STATA COMPILATA", Fixture.dialogMessage());
        Fixture.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(firmato.isChecked());

        // Compiled: the maintenance line's rows turn read-only, the combo shows its description
        compilato.performClick();
        idle();
        // Row 1 now shows its label in place of the text box.
        assertEquals(View.VISIBLE, input(scheda, 1, R.id.scheda_ske_row_Label).getVisibility());
        assertEquals(View.INVISIBLE, input(scheda, 1, R.id.scheda_ske_row_TextBox).getVisibility());
        tab(scheda, "Controlli");
        // The combo row's label shows the description Positivo rather than the stored value.
        assertEquals("Positivo", input(scheda, 1, R.id.scheda_ske_row_Label).cEditText.getText().toString());
        CheckBox check = child(input(scheda, 2, R.id.scheda_ske_row_CheckBox), CheckBox.class);
        check.performClick();
        assertTrue(check.isChecked());

        // Signed with another page shown, then with ASSISTENZA shown: today's date either way
        firmato.performClick();
        assertTrue(firmato.isChecked());
        tab(scheda, "ASSISTENZA");
        assertEquals(GoUtils.getGoDateNow(), ((GoControl) scheda.findViewById(R.id.scheda_int_DIntervento)).getValue());
        // Switching signed off and then on again while ASSISTENZA is shown leaves it on.
        firmato.performClick();
        tab(scheda, "ASSISTENZA");
        firmato.performClick();
        assertTrue(firmato.isChecked());

        // Once the sheet is signed, switching compiled off is refused and the switch stays on.
        compilato.performClick();
        assertEquals("LA SCHEDA NON PUO' NON COMPILATA SE E' STATA GIA' FIRMATA", Fixture.dialogMessage());
        Fixture.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(compilato.isChecked());

        // Maintenance row 801, intervention row 901 and sheet 601, with all three flags true.
        assertEquals("801 901 601 true true true", back(scheda));
        controller.pause().stop();
        // RasInt stores both flags as 1 together with the signing date.
        assertEquals("1,1," + GoUtils.getGoDateNow(), rows("SELECT Compilato, Firmato, DIntervento FROM RasInt WHERE RigaId = 901"));
    }

    @Test
    public void assistenzaSavesDateDescriptionAndNotes() {
        // A second technician row for intervention 902, added before the sheet opens.
        Fixture.insert("RasLav", "RigaId", 902, "Riga", 2, "JTecnico", "TEC09");
        ActivityController<ActivityScheda> controller = fromMain("ASSISTENZE");
        ActivityScheda scheda = controller.get();
        // An ASSISTENZE sheet has only the intervention pages.
        assertEquals(List.of("ASSISTENZA", "LAVORO", "MATERIALE", "FIRMA"), tabs(scheda));
        GoControl date = scheda.findViewById(R.id.scheda_int_DIntervento);
        GoControl description = scheda.findViewById(R.id.scheda_int_DesIntervento);
        // Date and description start from the stored intervention.
        assertEquals(20240316, date.getValue());
        assertEquals("Verifica blocco caldaia", description.getValue());
        pickDate(date, 2024, 4, 2);
        description.cEditText.setText("Sostituita la valvola");
        ((GoControl) scheda.findViewById(R.id.scheda_int_Note)).cEditText.setText("Da ricontrollare");
        controller.pause().stop();
        assertEquals("20240402,Sostituita la valvola,Da ricontrollare",
                rows("SELECT DIntervento, DesIntervento, Note FROM RasInt WHERE RigaId = 902"));
        // The earlier TEC02 row and the inserted TEC09 row are both kept with their numbers.
        assertEquals("1,TEC02;2,TEC09", rows("SELECT Riga, JTecnico FROM RasLav WHERE RigaId = 902"));
    }

    @Test
    public void workAndMaterialRowsAreAddedEditedDeletedAndRenumbered() throws Exception {
        ActivityController<ActivityScheda> controller = fromMain("ASSISTENZE");
        ActivityScheda scheda = controller.get();

        tab(scheda, "LAVORO");
        int ok = R.id.scheda_lav_det_BtnOk;
        // detail returns the intent that started the detail screen, so these are the prefilled
        // values and not the typed 40: next row number 2, technician TEC02, travel 45 and km 25.
        TypeSchedaLav added = (TypeSchedaLav) detail(scheda, scheda.findViewById(R.id.scheda_lav_BtnIns), ok, R.id.scheda_lav_det_KmViaggio, "40")
                .getSerializableExtra("SchedaLav");
        assertEquals("2 TEC02 45 25", added.Riga + " " + added.JTecnico + " " + added.OreViaggio + " " + added.KmViaggio);
        ListView work = scheda.findViewById(R.id.scheda_lav_List);
        // One stored row plus the one just added.
        assertEquals(2, work.getChildCount());
        // Clicking the second row opens it with its own number 2, and its km is retyped to 41.
        assertEquals(2, ((TypeSchedaLav) detail(scheda, work.getChildAt(1), ok, R.id.scheda_lav_det_KmViaggio, "41").getSerializableExtra("SchedaLav")).Riga);
        // Deleting row 0 renumbers the remaining row to 1, as the saved RasLav shows.
        delete(work, 0);

        tab(scheda, "MATERIALE");
        ok = R.id.scheda_mat_det_BtnOk;
        // The service button starts the detail screen in S mode.
        assertEquals("S", detail(scheda, scheda.findViewById(R.id.scheda_mat_BtnInsSer), ok, R.id.scheda_mat_det_Ca, "SRV001", R.id.scheda_mat_det_Qt, "1")
                .getStringExtra("SchedaType"));
        Intent article = detail(scheda, scheda.findViewById(R.id.scheda_mat_BtnInsArt), ok, R.id.scheda_mat_det_Ca, "ART003", R.id.scheda_mat_det_Qt, "3");
        // Article mode, numbered 3 after the row already stored and the service just added.
        assertEquals("A 3", article.getStringExtra("SchedaType") + " " + ((TypeSchedaMat) article.getSerializableExtra("SchedaMat")).Riga);
        ListView material = scheda.findViewById(R.id.scheda_mat_List);
        assertEquals(3, material.getChildCount());
        // Changes the third row, ART003, to quantity 5.
        detail(scheda, material.getChildAt(2), ok, R.id.scheda_mat_det_Qt, "5");
        // After the first row is deleted, the two left become rows 1 and 2.
        delete(material, 0);

        controller.pause().stop();
        assertEquals("1,TEC02,41", rows("SELECT Riga, JTecnico, KmViaggio FROM RasLav WHERE RigaId = 902"));
        // Service 301 SRV001 and article 203 ART003 remain, renumbered.
        assertEquals("1,301,SRV001,1;2,203,ART003,5", rows("SELECT Riga, CaId, Ca, Qt FROM RasMat WHERE RigaId = 902"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // strokes are really drawn into the pads' bitmaps
    public void signaturesAreDrawnClearedSavedAndLockedWhenSigned() {
        ActivityController<ActivityScheda> controller = fromMain("ASSISTENZE");
        ActivityScheda scheda = controller.get();
        tab(scheda, "FIRMA");
        GoSignature cliente = scheda.findViewById(R.id.scheda_fir_FirmaCliente);
        // draw returns whether the pad accepted the touch down, so true means it took the stroke.
        assertTrue(draw(cliente));
        assertTrue(draw(scheda.findViewById(R.id.scheda_fir_FirmaTecnico)));
        // Clears only the technician's pad; the customer's stroke stays.
        scheda.findViewById(R.id.scheda_fir_BtnDelFirmaTecnico).performClick();

        scheda.findViewById(R.id.scheda_SwcCompilato).performClick();
        // Compiled and then signed: the pads refuse new strokes and the clear button is disabled.
        scheda.findViewById(R.id.scheda_SwcFirmato).performClick();
        tab(scheda, "FIRMA");
        assertFalse(draw(scheda.findViewById(R.id.scheda_fir_FirmaCliente)));
        assertFalse(scheda.findViewById(R.id.scheda_fir_BtnDelFirmaCliente).isEnabled());
        controller.pause().stop();
        // Saved as the pads' PNGs: the customer's with its stroke, the technician's cleared
        assertTrue(inked(rows("SELECT FirmaCliente FROM RasInt WHERE RigaId = 902")));
        assertFalse(inked(rows("SELECT FirmaTecnico FROM RasInt WHERE RigaId = 902")));
    }

    private static boolean inked(String signature) {
        // Each signature column holds a PNG data URL.
        assertTrue(signature.startsWith("data:image/png;base64,"));
        Bitmap bitmap = GoUtils.convertStringToBitmap(signature);
        // Any pixel that is not white counts as ink, so a cleared pad must decode to all white.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    // Helpers

    /** Presses back; gives the result's ids and flags: RigaManId RigaIntId SchedaId Modificabile Compilato Firmato. */
    private static String back(Activity scheda) {
        // Back, not a button, closes the sheet and still sets RESULT_OK with the ids and flags.
        scheda.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(scheda).getResultCode());
        Intent result = shadowOf(scheda).getResultIntent();
        // A missing extra shows up as -1 or false.
        return result.getIntExtra("RigaManId", -1) + " " + result.getIntExtra("RigaIntId", -1) + " " + result.getIntExtra("SchedaId", -1)
                + " " + result.getBooleanExtra("Modificabile", false) + " " + result.getBooleanExtra("Compilato", false)
                + " " + result.getBooleanExtra("Firmato", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sheet as ActivityMain opens it from the first row of the tab. */
    private static ActivityController<ActivityScheda> fromMain(String tab) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The tab title picks the list the first row comes from, such as MANUTENZIONI or
        // ASSISTENZE.
        tab(main, tab);
        ((ListView) main.findViewById(R.id.main_pag_list)).getChildAt(0).performClick();
        // The started intent is passed on unchanged, so the sheet gets exactly the extras
        // ActivityMain sends; the controller is returned so tests can pause and stop it.
        return Robolectric.buildActivity(ActivityScheda.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /** Plant 502's sheet 602 as ActivityImpianti opens it. */
    private static ActivityController<ActivityScheda> fromImpianti() {
        ActivityImpianti plants = Robolectric.buildActivity(ActivityImpianti.class).setup().get();
        ((ListView) plants.findViewById(R.id.impianti_Impianti)).getChildAt(1).performClick();
        // Row 1 of the plant list was clicked just above; idling lets its sheet list fill before
        // row 0 is clicked.
        idle();
        ((ListView) plants.findViewById(R.id.impianti_det_list)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ActivityScheda.class, shadowOf(plants).getNextStartedActivityForResult().intent).setup();
    }

    private static void tab(Activity activity, String title) {
        // Fixture.withText finds the view under the content root that carries this title, and
        // clicking it switches the page.
        Fixture.withText(activity.findViewById(android.R.id.content), title).performClick();
        idle();
    }

    private static List<String> tabs(Activity activity) {
        // The strip of titles is the first child of the tab container, and each of its children is
        // read as a TextView.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scheda_tab)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View row(Activity activity, int position) {
        // getChildAt indexes only laid-out rows, which is why the class sets a tall screen.
        return ((ListView) activity.findViewById(R.id.scheda_ske_list)).getChildAt(position);
    }

    private static GoControl input(Activity activity, int position, int id) {
        return row(activity, position).findViewById(id);
    }

    /**
     * Returns the first direct child of the given type and fails the test when there is none.
     */
    private static <T extends View> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void pickDate(GoControl control, int year, int month, int day) {
        control.cEditText.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, while callers pass 1 to 12.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Clicks a row or insert button, types into the detail screen it starts, presses OK, feeds the result back; gives the start. */
    private static Intent detail(ActivityScheda scheda, View view, int ok, Object... idsAndTexts) throws Exception {
        view.performClick();
        Intent started = shadowOf(scheda).getNextStartedActivityForResult().intent;
        // The detail class comes from the started intent, so the same helper runs both the work
        // and the material screens.
        Activity det = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        // idsAndTexts alternates an Integer view id with the String to type; an odd length ends in
        // an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((GoControl) det.findViewById((Integer) idsAndTexts[i])).cEditText.setText((String) idsAndTexts[i + 1]);
        }
        det.findViewById(ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(det).getResultCode());
        // Delivers the detail screen's result to the sheet as the system would, then idles so the
        // lists refresh.
        shadowOf(scheda).receiveResult(started, Activity.RESULT_OK, shadowOf(det).getResultIntent());
        idle();
        return started;
    }

    private static void delete(ListView list, int position) {
        // The count is taken before the delete so the check can expect one row fewer.
        int rows = list.getAdapter().getCount();
        // A long press asks for confirmation, and answering yes removes the row.
        list.getChildAt(position).performLongClick();
        idle();
        assertEquals("Cancello la riga ?", Fixture.dialogMessage());
        Fixture.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(rows - 1, list.getChildCount());
    }

    private static boolean draw(GoSignature pad) {
        // Down, move and up with the same timestamp make one stroke through (10,10), (60,40) and
        // (90,20).
        long now = SystemClock.uptimeMillis();
        // Only the down event's result is kept; a pad that refuses touches returns false here.
        boolean drawn = pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 90, 20, 0));
        return drawn;
    }

    /** The rows of a query, columns joined by "," and rows by ";". */
    private static String rows(String sql) {
        // Opens its own database helper on each call and closes it after the cursor is done.
        GoSqlDatabase database = new GoSqlDatabase(Fixture.context());
        StringBuilder text = new StringBuilder();
        try (Cursor cursor = database.get().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Each row after the first starts with ';' and each later column with ',', so
                    // two rows of two columns give a,b;c,d.
                    text.append(i == 0 ? (text.length() == 0 ? "" : ";") : ",").append(cursor.getString(i));
                }
            }
        }
        database.close();
        return text.toString();
    }
}
