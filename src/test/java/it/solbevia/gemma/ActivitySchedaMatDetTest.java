/*
 * Drives the material-row detail screen under Robolectric in its service ("S") and article ("A")
 * modes. open starts it with an empty TypeSchedaMat for row 2. type and tap change a field or pick
 * a search result, then idle the looper so the list refreshes, and results reads the codes shown.
 * ok returns the row only when the screen finished with RESULT_OK, and null when a check kept it
 * open.
 */
package it.solbevia.gemma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.solbevia.common.GoControl;

/** A phone's height: on Robolectric's default 470dp screen the fields leave the results list no room. */
@Config(qualifiers = "w411dp-h915dp")
@RunWith(RobolectricTestRunner.class)
public class ActivitySchedaMatDetTest {
    @Rule
    public final Fixture.Downloaded data = new Fixture.Downloaded();
    private ActivitySchedaMatDet activity;

    /** Opens the screen as ActivityScheda's "insert service"/"insert article" buttons do. */
    private void open(String type) {
        // Row 2 with no code, description or quantity; the SchedaType extra picks service or
        // article mode.
        Intent intent = new Intent(Fixture.context(), ActivitySchedaMatDet.class)
                .putExtra("SchedaMat", new TypeSchedaMat(2, 0, "", "", "", 0))
                .putExtra("SchedaType", type);
        activity = Robolectric.buildActivity(ActivitySchedaMatDet.class, intent).setup().get();
    }

    private GoControl control(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        control(id).cEditText.setText(text);
        // Idling lets the screen rerun its search before results reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The codes listed in the search results, or "" when the results are hidden. */
    private String results() {
        // The results list sits inside the Search view; when that view is hidden, the results
        // count as empty even if the list still holds rows.
        if (activity.findViewById(R.id.scheda_mat_det_Search).getVisibility() != View.VISIBLE) {
            return "";
        }
        ListView list = activity.findViewById(R.id.scheda_mat_det_Articoli);
        String codes = "";
        // getChildCount counts only rows laid out on screen, which is why the class sets a tall
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            codes += ((TextView) list.getChildAt(i).findViewById(R.id.scheda_mat_det_row_Ca)).getText() + " ";
        }
        return codes.trim();
    }

    private void tap(int row) {
        ((ListView) activity.findViewById(R.id.scheda_mat_det_Articoli)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TypeSchedaMat ok() {
        activity.findViewById(R.id.scheda_mat_det_BtnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still open means a check refused OK; whether a dialog was shown is checked separately in
        // checksKeepTheScreenOpen.
        if (!activity.isFinishing()) {
            return null;
        }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return (TypeSchedaMat) shadowOf(activity).getResultIntent().getSerializableExtra("SchedaMat");
    }

    @Test
    public void serviceListOpensAtOnceAndAPickedOneComesBack() {
        open("S");
        // Service mode lists the services before anything is typed.
        assertEquals("SRV001 SRV002", results());
        // Picking a row hides the results and fills the description and a quantity of 1 from the
        // chosen service.
        tap(1);
        assertEquals("", results());
        assertEquals("Diritto di chiamata", control(R.id.scheda_mat_det_DesArt).getValue());
        assertEquals(1.0, (double) control(R.id.scheda_mat_det_Qt).getValue(), 0);

        TypeSchedaMat row = ok();
        // Riga 2 comes from the row the screen was started with, and 302 is the id stored for
        // SRV002.
        assertEquals("2 302 SRV002 Diritto di chiamata 1.0", row.Riga + " " + row.CaId + " " + row.Ca + " " + row.DesArt + " " + row.Qt);
    }

    @Test
    public void typingSearchesArticlesByCodeOrDescription() {
        open("A");
        assertEquals("", results());
        type(R.id.scheda_mat_det_Ca, "ART");
        // Article mode starts with no list and shows matches by code once text is typed; service
        // codes are not offered in this mode.
        assertEquals("ART001 ART002 ART003", results());
        type(R.id.scheda_mat_det_Ca, "SRV");
        assertEquals("", results());
        type(R.id.scheda_mat_det_Ca, "");
        type(R.id.scheda_mat_det_Qt, "3");
        // Part of a description also searches, and here it matches only ART002.
        type(R.id.scheda_mat_det_DesArt, "bruc");
        assertEquals("ART002", results());
        tap(0);
        // Tapping fills the code and hides the list, while the quantity 3 typed earlier is kept in
        // the result.
        assertEquals("ART002", control(R.id.scheda_mat_det_Ca).getValue());
        assertEquals("", results());

        TypeSchedaMat row = ok();
        assertEquals(202, row.CaId);
        assertEquals(3.0, row.Qt, 0);
    }

    @Test
    public void checksKeepTheScreenOpen() {
        open("A");
        type(R.id.scheda_mat_det_Ca, "XYZ");
        type(R.id.scheda_mat_det_Qt, "1");
        // An unknown code with a quantity keeps the screen open with a message.
        assertNull(ok());
        assertEquals("ARTICOLO NON PRESENTE", Fixture.dialogMessage());
        Fixture.answer(DialogInterface.BUTTON_POSITIVE);

        type(R.id.scheda_mat_det_Ca, "");
        // With the code cleared, OK is still refused.
        assertNull(ok());
        type(R.id.scheda_mat_det_Ca, "ART001");
        type(R.id.scheda_mat_det_Qt, "");
        // A known code without a quantity is refused too, and no dialog is left showing for these
        // last two cases.
        assertNull(ok());
        assertFalse(Fixture.dialog().isShowing());

        type(R.id.scheda_mat_det_Ca, "");
        type(R.id.scheda_mat_det_DesArt, "Materiale vario");
        type(R.id.scheda_mat_det_Qt, "2");
        TypeSchedaMat row = ok();
        // With no code, a typed description and quantity are accepted as a free row with CaId 0.
        assertEquals("0 Materiale vario 2.0", row.CaId + " " + row.DesArt + " " + row.Qt);
    }
}
