/*
 * Drives the work-row detail screen under Robolectric. Each test starts it with a TypeSchedaLav in
 * the "SchedaLav" extra, fills its controls through the real date and time pickers, presses OK,
 * cancel or back, and reads the result the screen sets. The helpers share the activity field, so
 * open must run before control, type, time or ok. ok returns null when the screen finished, and
 * otherwise reads and dismisses the message the screen raised.
 */
package it.solbevia.gemma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.solbevia.common.GoControl;

@RunWith(RobolectricTestRunner.class)
public class ActivitySchedaLavDetTest {
    @Rule
    public final Fixture.Downloaded data = new Fixture.Downloaded();
    private ActivitySchedaLavDet activity;

    /** Opens the screen as ActivityScheda's insert button does (travel total and km of the intervention). */
    private void open(String jTecnico, int oreViaggio, int km) {
        // Row number 3, date 20240315 and the last two arguments (travel total and km) are the
        // values the screen starts from; the date picker's day 15 and the travel result 130 in the
        // first test trace back to them.
        Intent intent = new Intent(Fixture.context(), ActivitySchedaLavDet.class)
                .putExtra("SchedaLav", new TypeSchedaLav(3, jTecnico, "", 20240315, 0, 0, 0, 0, 0, 0, 0, 0, 0, oreViaggio, km));
        // setup() takes the activity from create through resume and makes it visible, so its
        // controls can be clicked at once.
        activity = Robolectric.buildActivity(ActivitySchedaLavDet.class, intent).setup().get();
    }

    private GoControl control(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        // Sets the text directly without opening any picker; the screen reads it only when OK is
        // pressed.
        control(id).cEditText.setText(text);
    }

    private void time(int id, int hour, int minute) {
        // Clicking the field opens a TimePickerDialog, and confirming it writes the chosen time
        // into the field; idling the main looper lets that posted work finish before the next
        // step.
        control(id).cEditText.performClick();
        TimePickerDialog dialog = (TimePickerDialog) Fixture.dialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses OK; gives the message shown (answered) or null when the screen closed. */
    private String ok() {
        activity.findViewById(R.id.scheda_lav_det_BtnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A finishing screen means every check passed and the result was set; otherwise a check
        // failed and a dialog is showing.
        if (activity.isFinishing()) {
            return null;
        }
        String message = Fixture.dialogMessage();
        // Answering dismisses the dialog, so the next ok call reads only its own message.
        Fixture.answer(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void typedRowComesBackWithTotalsFromTheSlots() {
        open("TEC01", 30, 12);
        GoControl tecnico = control(R.id.scheda_lav_det_JTecnico);
        Spinner spinner = null;
        // The technician control holds its Spinner among other children; the loop keeps the last
        // Spinner it finds.
        for (int i = 0; i < tecnico.getChildCount(); i++) {
            if (tecnico.getChildAt(i) instanceof Spinner) spinner = (Spinner) tecnico.getChildAt(i);
        }
        assertEquals(2, spinner.getCount());
        assertEquals("Luca Bianchi", spinner.getItemAtPosition(0).toString());
        // TEC01 opens on Mario Rossi, while position 0 is Luca Bianchi, whom the result reports as
        // TEC02.
        assertEquals("Mario Rossi", spinner.getSelectedItem().toString());
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        control(R.id.scheda_lav_det_DLavoro).cEditText.performClick();
        DatePickerDialog date = (DatePickerDialog) Fixture.dialog();
        assertEquals(15, date.getDatePicker().getDayOfMonth());
        // DatePickerDialog months are zero-based, so 4 is May and the row's date becomes 20240520.
        date.updateDate(2024, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        time(R.id.scheda_lav_det_OreLavoroIni1, 8, 30);
        time(R.id.scheda_lav_det_OreLavoroFin1, 12, 15);
        time(R.id.scheda_lav_det_OreLavoroIni2, 13, 0);
        time(R.id.scheda_lav_det_OreLavoroFin2, 17, 0);
        // The typed 1 does not reach the result: the slots give 3h45 (8:30 to 12:15) plus 4h
        // (13:00 to 17:00), which is 7h45, returned as 745.
        type(R.id.scheda_lav_det_OreLavoro, "1");
        type(R.id.scheda_lav_det_OreViaggio, "1");
        type(R.id.scheda_lav_det_KmViaggio, "35");
        // Null means the screen closed with a result rather than a message.
        assertNull(ok());

        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("SchedaLav", data.getStringExtra("Name"));
        TypeSchedaLav row = (TypeSchedaLav) data.getSerializableExtra("SchedaLav");
        assertEquals(3, row.Riga);
        assertEquals("TEC02 Luca Bianchi 20240520", row.JTecnico + " " + row.DesTecnico + " " + row.DLavoro);
        assertEquals("830 1215 1300 1700", row.OreLavoroIni1 + " " + row.OreLavoroFin1 + " " + row.OreLavoroIni2 + " " + row.OreLavoroFin2);
        assertEquals(745, row.OreLavoro);
        assertEquals(130, row.OreViaggio); // no travel slots: typed 1 hour + the row's 30 minutes
        assertEquals(35, row.KmViaggio);
    }

    @Test
    public void eachCheckKeepsTheScreenOpenWithItsMessage() {
        // Each failing ok leaves the earlier fields in place, so each new time or value moves the
        // form on to the next check, in the order asserted here.
        open("TEC01", 0, 0);
        assertEquals("E' OBBLIGATORIO INSERIRE ALMENO UN DATO", ok());
        time(R.id.scheda_lav_det_OreLavoroIni1, 10, 0);
        assertEquals("L'ORARIO DI LAVORO DEL MATTINO NON E' CORRETTO", ok());
        time(R.id.scheda_lav_det_OreLavoroFin1, 12, 0);
        time(R.id.scheda_lav_det_OreLavoroIni2, 15, 0);
        assertEquals("L'ORARIO DI LAVORO DEL POMERIGGIO NON E' CORRETTO", ok());
        time(R.id.scheda_lav_det_OreLavoroFin2, 18, 0);
        // With slots 10:00 to 12:00 and 15:00 to 18:00 in place, a typed total of 100 is refused.
        type(R.id.scheda_lav_det_OreLavoro, "100");
        assertEquals("IL TOTALE DELLE ORE LAVORO NON E' CORRETTO", ok());
        // Clearing the total lets the work checks pass, so the travel checks are reached.
        type(R.id.scheda_lav_det_OreLavoro, "");
        time(R.id.scheda_lav_det_OreViaggioIni1, 7, 0);
        assertEquals("L'ORARIO DEL VIAGGIO DI ANDATA NON E' CORRETTO", ok());
        time(R.id.scheda_lav_det_OreViaggioFin1, 8, 0);
        time(R.id.scheda_lav_det_OreViaggioIni2, 19, 0);
        assertEquals("L'ORARIO DEL VIAGGIO DI RITORNO NON E' CORRETTO", ok());
        time(R.id.scheda_lav_det_OreViaggioFin2, 19, 30);
        type(R.id.scheda_lav_det_MinViaggio, "60");
        assertEquals("IL TOTALE DELLE ORE VIAGGIO NON E' CORRETTO", ok());
        type(R.id.scheda_lav_det_MinViaggio, "");
        type(R.id.scheda_lav_det_KmViaggio, "10000");
        assertEquals("I KM DEL VIAGGIO NON SONO CORRETTI", ok());
    }

    @Test
    public void cancelAndBackGiveNoRow() {
        // Pass 0 uses the cancel button and pass 1 the back key; both must leave the same
        // cancelled result.
        for (int back = 0; back < 2; back++) {
            open("TEC01", 30, 12);
            if (back == 0) {
                activity.findViewById(R.id.scheda_lav_det_BtnCancel).performClick();
            } else {
                activity.onBackPressed();
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            // Even a cancel carries the Name extra, but not the row.
            assertEquals("SchedaLav", shadowOf(activity).getResultIntent().getStringExtra("Name"));
            assertFalse(shadowOf(activity).getResultIntent().hasExtra("SchedaLav"));
        }
    }
}
