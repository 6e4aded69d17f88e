/*
 * Checks GoUtils conversions, in both directions, between stored values and the text an edit field
 * shows for each EditType. It also checks how getQueryWhereLike adds LIKE terms to an existing
 * WHERE clause.
 */
package it.solbevia.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.solbevia.common.GoUtils.EditType;

/** TextUtils.isDigitsOnly, which the date and time reading uses, is Android's: run in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class GoUtilsTest {

    @Test
    public void valuesAndTextsConvertBothWays() {
        // Dates are yyyymmdd integers shown as dd/MM/yyyy: 20240315 becomes 15/03/2024. Empty text
        // gives 0, and text holding non-digits comes back as the same String.
        assertEquals("15/03/2024", GoUtils.getTextFromValue(20240315, EditType.DATE));
        assertEquals(20240315, GoUtils.getValueFromText("15/03/2024", EditType.DATE));
        assertEquals(0, GoUtils.getValueFromText("", EditType.DATE));
        assertEquals("ab/03/2024", GoUtils.getValueFromText("ab/03/2024", EditType.DATE));

        // Times are hhmm integers: 930 shows as 09:30. The five-argument form with its last
        // argument true shows 0 as empty text.
        assertEquals("09:30", GoUtils.getTextFromValue(930, EditType.TIME));
        assertEquals(930, GoUtils.getValueFromText("09:30", EditType.TIME));
        assertEquals(0, GoUtils.getValueFromText("", EditType.TIME));
        assertEquals("", GoUtils.getTextFromValue(0, EditType.TIME, 0, false, true));

        // A fourth argument of true adds thousands grouping. Parsing drops the grouping comma, and
        // NUMBERINT parsing drops the fraction, so "12.7" gives 12.
        assertEquals("1,234.50", GoUtils.getTextFromValue(1234.5, EditType.NUMBERDEC, 2, true, false));
        assertEquals("1234.50", GoUtils.getTextFromValue(1234.5, EditType.NUMBERDEC, 2));
        assertEquals("", GoUtils.getTextFromValue(0.0, EditType.NUMBERDEC, 2, false, true));
        assertEquals(1234.5, GoUtils.getValueFromText("1,234.50", EditType.NUMBERDEC));
        assertEquals(12.0, GoUtils.getValueFromText("12", EditType.NUMBERDEC));
        assertEquals(0.0, GoUtils.getValueFromText("", EditType.NUMBERDEC));

        assertEquals("42", GoUtils.getTextFromValue(42, EditType.NUMBERINT));
        assertEquals(1234, GoUtils.getValueFromText("1,234", EditType.NUMBERINT));
        assertEquals(12, GoUtils.getValueFromText("12.7", EditType.NUMBERINT));
        assertEquals(0, GoUtils.getValueFromText("", EditType.NUMBERINT));
    }

    @Test
    public void queryWhereLikeAndsEveryWord() {
        // Each space-separated word becomes its own LIKE term joined by AND, and runs of spaces
        // make no empty terms. A quote is doubled. A non-empty current clause makes only an " AND
        // (...)" part come back, and blank input returns the current clause itself.
        assertEquals("WHERE (DesArt LIKE '%gua%' AND DesArt LIKE '%bru%')",
                GoUtils.getQueryWhereLike("", "DesArt", " gua  bru "));
        assertEquals(" AND (Ca LIKE '%l''a%')", GoUtils.getQueryWhereLike("WHERE (x)", "Ca", "l'a"));
        assertEquals("WHERE (x)", GoUtils.getQueryWhereLike("WHERE (x)", "Ca", "   "));
    }
}
