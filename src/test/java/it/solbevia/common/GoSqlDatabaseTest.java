/*
 * Robolectric tests that create the real schema through GoSqlDatabase and write rows with
 * GoSqlRecordset, then read them back with a second recordset. They check primary-key order,
 * insert and update behaviour, column defaults and value types. The field initialisers give each
 * test a fresh connection and recordset, and close releases both after it. The last test stores
 * login values with one GoApplication and reads them with another.
 */
package it.solbevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.solbevia.gemma.GoApplication;

@RunWith(RobolectricTestRunner.class)
public class GoSqlDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GoSqlDatabase database = new GoSqlDatabase(context);
    /**
     * Used only to run the SELECT queries that check what the table-bound recordsets wrote.
     */
    private final GoSqlRecordset recordset = new GoSqlRecordset("", database);

    /**
     * Runs after each test: the recordset first, then the connection it reads through.
     */
    @After
    public void close() {
        recordset.close();
        database.close();
    }

    @Test
    public void schemaIsReadBackFromTheDatabase() {
        // RasLav declares (RigaId, Riga), so the key must keep that order. Type must be the
        // declared text, not a storage class.
        assertEquals("RigaId,Riga", database.getTableSchema().get("RasLav").getPrimaryKey());
        assertEquals("INT", database.getTableSchema().get("RasInt").getColumnSchemas().get("DIntervento").Type);
        assertEquals("DOUBLE", database.getTableSchema().get("RasMat").getColumnSchemas().get("Qt").Type);
    }

    @Test
    public void insertupdateInsertsThenUpdatesWithoutTouchingTheKey() {
        GoSqlRecordset lav = new GoSqlRecordset("RasLav", database);
        lav.putInt("RigaId", 7);
        lav.putInt("Riga", 1);
        lav.putString("JTecnico", "T01");
        // The first write of key (7,1) makes insertupdate return false.
        assertFalse(lav.insertupdate());
        lav.putInt("RigaId", 7);
        lav.putInt("Riga", 2);
        lav.putString("JTecnico", "T02");
        lav.insertupdate();
        // Key (7,1) again with only KmViaggio set: the assertions show JTecnico still T01, so the
        // existing row is updated, not replaced.
        lav.putInt("RigaId", 7);
        lav.putInt("Riga", 1);
        lav.putInt("KmViaggio", 40);
        lav.insertupdate();
        // No key is put before this write, yet row (7,1) keeps T01 and no third row appears.
        lav.putString("JTecnico", "T03");
        lav.insertupdate();

        // ORDER BY Riga puts (7,1) first and (7,2) second; (7,2) never set KmViaggio, so it reads
        // the column default 0.
        recordset.read("SELECT * FROM RasLav WHERE RigaId = 7 ORDER BY Riga");
        assertEquals("T01", recordset.getString("JTecnico"));
        assertEquals(40, recordset.getInt("KmViaggio"));
        recordset.moveToNext();
        assertEquals("T02", recordset.getString("JTecnico"));
        assertEquals(0, recordset.getInt("KmViaggio"));
        recordset.moveToNext();
        assertTrue(recordset.isAfterLast());
    }

    @Test
    public void insertReplacesAndInsertignoreKeeps() {
        GoSqlRecordset dip = new GoSqlRecordset("Dipendenti", database);
        dip.putString("JDipendente", "T01");
        dip.putString("DesDipendente", "ROSSI");
        // insert on an existing key replaces the row, so the second description wins. insertignore
        // then leaves it unchanged and one row remains.
        dip.insert();
        dip.putString("JDipendente", "T01");
        dip.putString("DesDipendente", "BIANCHI");
        dip.insert();
        dip.putString("JDipendente", "T01");
        dip.putString("DesDipendente", "VERDI");
        dip.insertignore();

        recordset.read("SELECT * FROM Dipendenti");
        assertEquals("BIANCHI", recordset.getString("DesDipendente"));
        recordset.moveToNext();
        assertTrue(recordset.isAfterLast());
    }

    @Test
    public void valuesComeBackAsWrittenAndMissingColumnsAsEmpty() {
        GoSqlRecordset rasInt = new GoSqlRecordset("RasInt", database);
        rasInt.putInt("RigaId", 5);
        rasInt.putString("DesIntervento", "Caldaia dell'ufficio");
        rasInt.putBoolean("Compilato", true);
        // A null put reads back as null. FirmaCliente, never put, reads its DEFAULT ''. The
        // apostrophe in DesIntervento must survive the write.
        rasInt.putString("Note", null);
        assertFalse(rasInt.insertupdate());
        GoSqlRecordset mat = new GoSqlRecordset("RasMat", database);
        mat.putInt("RigaId", 5);
        mat.putInt("Riga", 1);
        // 2.75 is exact in binary, so a delta of 0 is a sound comparison.
        mat.putDecimal("Qt", 2.75);
        mat.insertupdate();

        recordset.read("SELECT * FROM RasInt");
        assertEquals("Caldaia dell'ufficio", recordset.getString("DesIntervento"));
        assertTrue(recordset.getBoolean("Compilato"));
        assertFalse(recordset.getBoolean("Firmato"));
        assertEquals("", recordset.getString("FirmaCliente"));
        assertNull(recordset.getString("Note"));
        assertEquals(0, recordset.getInt("DIntervento"));
        recordset.read("SELECT * FROM RasMat");
        assertEquals(2.75, recordset.getDecimal("Qt"), 0);
        assertEquals("", recordset.getString("Um"));
    }

    @Test
    public void savedLoginIsReadByTheNextApplication() {
        // Written through one GoApplication and read through a new one, so the values come from
        // storage, not from object fields.
        new GoApplication(context).putLogin("ID1", "T1", "secret", false);

        GoApplication application = new GoApplication(context);
        assertEquals("ID1", application.getIdTerminale());
        assertEquals("T1", application.getJTerminale());
        assertEquals("secret", application.getPassword());
        assertFalse(application.getResetPassword());
    }
}
