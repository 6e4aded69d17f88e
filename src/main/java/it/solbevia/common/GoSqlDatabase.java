/*
 * Opens the app's SQLite database through an SQLiteOpenHelper and keeps one writable connection,
 * which callers use through get or execSQL until close. When the helper first creates the file, it
 * runs every SCHEMA statement. getTableSchema reads each table's declared columns and primary key
 * back from SQLite and caches the result in this object. Callers therefore see the schema as the
 * database stored it, not as the SCHEMA strings spell it. Each table's key columns are joined in
 * key order, so callers can get a table's key list without parsing SQL.
 */
package it.solbevia.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The local database of the terminal: opened on every use, created with the schema below on the
 * first one. Text columns default to '' and numbers and flags to 0, so a row written with only
 * some columns reads back no NULL.
 */
public class GoSqlDatabase
{
    /**
     * Every GoSqlDatabase object opens this same file, so a row written through one instance is
     * seen through another.
     */
    private static final String DATABASE_NAME="gemma.db";
    /**
     * onCreate runs SCHEMA only for a new file. For an existing file, SQLiteOpenHelper calls
     * onUpgrade when this number rises, and that method changes nothing.
     */
    private static final int DATABASE_VERSION=1;

    // Chiavi per prime, poi le altre colonne
    private static final String[] SCHEMA=
    {
        "CREATE TABLE Gemma (GemmaId INT, IdTerminale TEXT DEFAULT '', JTerminale TEXT DEFAULT '', Password TEXT DEFAULT '', "+
            "ResetPassword BOOLEAN DEFAULT 0, PRIMARY KEY (GemmaId))",
        "CREATE TABLE Dipendenti (JDipendente TEXT, DesDipendente TEXT DEFAULT '', PRIMARY KEY (JDipendente))",
        "CREATE TABLE Articoli (CaId INT, Ca TEXT DEFAULT '', CaProd TEXT DEFAULT '', DesArt TEXT DEFAULT '', Um TEXT DEFAULT '', "+
            "QtEsi DOUBLE DEFAULT 0, Servizio INT DEFAULT 0, PRIMARY KEY (CaId))",
        "CREATE TABLE Schede (JScheda TEXT, DesScheda TEXT DEFAULT '', TpScheda TEXT DEFAULT '', DesTpScheda TEXT DEFAULT '', "+
            "Modificabile BOOLEAN DEFAULT 0, PRIMARY KEY (JScheda))",
        "CREATE TABLE SchedeRig (RigaId INT, JScheda TEXT DEFAULT '', Riga INT DEFAULT 0, RigaPagId INT DEFAULT 0, TpRiga TEXT DEFAULT '', "+
            "DesRiga TEXT DEFAULT '', TpControllo TEXT DEFAULT '', TpEdit TEXT DEFAULT '', Lunghezza INT DEFAULT 0, NDecimali INT DEFAULT 0, "+
            "NrRigheMulti INT DEFAULT 0, PRIMARY KEY (RigaId))",
        "CREATE TABLE SchedeRigCbo (RigaId INT, Riga INT, DesCbo TEXT DEFAULT '', ValCbo TEXT DEFAULT '', PRIMARY KEY (RigaId, Riga))",
        "CREATE TABLE Impianti (ImpiantoId INT, YImpianto INT DEFAULT 0, DesImpianto TEXT DEFAULT '', DesCliente TEXT DEFAULT '', "+
            "Marca TEXT DEFAULT '', Modello TEXT DEFAULT '', Matricola1 TEXT DEFAULT '', Matricola2 TEXT DEFAULT '', "+
            "Potenza TEXT DEFAULT '', Note TEXT DEFAULT '', PRIMARY KEY (ImpiantoId))",
        "CREATE TABLE ImpiantiCfg (ImpiantoId INT, RigaId INT, Visibile BOOLEAN DEFAULT 0, PRIMARY KEY (ImpiantoId, RigaId))",
        "CREATE TABLE ImpiantiSke (SchedaId INT, ImpiantoId INT DEFAULT 0, JScheda TEXT DEFAULT '', YScheda INT DEFAULT 0, "+
            "DScheda INT DEFAULT 0, Note TEXT DEFAULT '', PRIMARY KEY (SchedaId))",
        "CREATE TABLE ImpiantiSkeVal (SchedaId INT, RigaId INT, Value TEXT DEFAULT '', ValuePre TEXT DEFAULT '', PRIMARY KEY (SchedaId, RigaId))",
        "CREATE TABLE RasTes (DocId INT, Anno INT DEFAULT 0, JSeqDoc TEXT DEFAULT '', YDoc INT DEFAULT 0, DDoc INT DEFAULT 0, "+
            "DesCliente TEXT DEFAULT '', DesSintetica TEXT DEFAULT '', DesProblema TEXT DEFAULT '', PRIMARY KEY (DocId))",
        "CREATE TABLE RasRig (RigaId INT, DocId INT DEFAULT 0, Riga INT DEFAULT 0, ImpiantoId INT DEFAULT 0, SchedaId INT DEFAULT 0, "+
            "ReadOnly BOOLEAN DEFAULT 0, PRIMARY KEY (RigaId))",
        "CREATE TABLE RasInt (RigaId INT, DocId INT DEFAULT 0, Riga INT DEFAULT 0, RigaManId INT DEFAULT 0, ImpiantoId INT DEFAULT 0, "+
            "DIntervento INT DEFAULT 0, DesIntervento TEXT DEFAULT '', JTecnico TEXT DEFAULT '', OreViaggio INT DEFAULT 0, "+
            "KmViaggio INT DEFAULT 0, Note TEXT DEFAULT '', FirmaCliente TEXT DEFAULT '', FirmaTecnico TEXT DEFAULT '', "+
            "Compilato BOOLEAN DEFAULT 0, Firmato BOOLEAN DEFAULT 0, SyncStato INT DEFAULT 0, PRIMARY KEY (RigaId))",
        "CREATE TABLE RasLav (RigaId INT, Riga INT, JTecnico TEXT DEFAULT '', DLavoro INT DEFAULT 0, OreLavoroIni1 INT DEFAULT 0, "+
            "OreLavoroFin1 INT DEFAULT 0, OreLavoroIni2 INT DEFAULT 0, OreLavoroFin2 INT DEFAULT 0, OreLavoro INT DEFAULT 0, "+
            "OreViaggioIni1 INT DEFAULT 0, OreViaggioFin1 INT DEFAULT 0, OreViaggioIni2 INT DEFAULT 0, OreViaggioFin2 INT DEFAULT 0, "+
            "OreViaggio INT DEFAULT 0, KmViaggio INT DEFAULT 0, PRIMARY KEY (RigaId, Riga))",
        "CREATE TABLE RasMat (RigaId INT, Riga INT, CaId INT DEFAULT 0, Ca TEXT DEFAULT '', DesArt TEXT DEFAULT '', Um TEXT DEFAULT '', "+
            "Qt DOUBLE DEFAULT 0, PRIMARY KEY (RigaId, Riga))"
    };

    /**
     * The one writable connection, opened in the constructor and shared by every caller until
     * close.
     */
    private final SQLiteDatabase mDatabase;
    /**
     * Null until the first getTableSchema call, then reused for this object's lifetime, so a table
     * created later through execSQL is not in it.
     */
    private Map<String,TableSchema> mTableSchema=null;

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    public GoSqlDatabase(Context pContext)
    {
        // getWritableDatabase creates or opens the file right here, so an unopenable database
        // makes the constructor throw. The helper object itself is not kept.
        mDatabase=new SQLiteOpenHelper(pContext,DATABASE_NAME,null,DATABASE_VERSION)
        {
            @Override
            public void onCreate(SQLiteDatabase pDatabase)
            {
                // The CREATE TABLE statements run in array order. Each stands alone and refers to
                // no other table, so their order carries no dependency.
                for(String mSQL : SCHEMA)
                    pDatabase.execSQL(mSQL);
            }

            @Override
            public void onUpgrade(SQLiteDatabase pDatabase,int pOldVersion,int pNewVersion)
            {
            }
        }.getWritableDatabase();
    }

    /**
     * Hands out the shared connection itself: a caller that closes it closes it for this object
     * too.
     */
    public SQLiteDatabase get()
    {
        return mDatabase;
    }

    public void execSQL(String pSQL)
    {
        mDatabase.execSQL(pSQL);
    }

    /**
     * Closes the shared connection. After this, get, execSQL and a first getTableSchema call all
     * act on a closed database.
     */
    public void close()
    {
        mDatabase.close();
    }

    /**
     * The tables as the database declares them (PRAGMA table_info), read once per connection.
     */
    public Map<String,TableSchema> getTableSchema()
    {
        // Only the first call queries. Later calls return the same map object, so every caller
        // shares it and can change it.
        if(mTableSchema==null)
        {
            mTableSchema=new HashMap<>();

            // sqlite_master lists every table the file holds, so the map covers any table present,
            // not only those from SCHEMA.
            Cursor mTables=mDatabase.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
            while(mTables.moveToNext())
            {
                TableSchema mTable=new TableSchema();
                // Sorted by pk position so a composite key comes out in declared order. For
                // RasLav, RigaId has pk 1 and Riga pk 2, giving "RigaId,Riga".
                TreeMap<Integer,String> mKey=new TreeMap<>();

                Cursor mColumns=mDatabase.rawQuery("PRAGMA table_info("+mTables.getString(0)+")",null);
                while(mColumns.moveToNext())
                {
                    ColumnSchema mColumn=new ColumnSchema();
                    // The declared type text as written in CREATE TABLE, such as "INT" or
                    // "DOUBLE", not SQLite's storage class.
                    mColumn.Type=mColumns.getString(mColumns.getColumnIndexOrThrow("type"));
                    mTable.mColumnSchemas.put(mColumns.getString(mColumns.getColumnIndexOrThrow("name")),mColumn);

                    // pk e' la posizione nella chiave primaria, 0 se fuori chiave
                    int mPosition=mColumns.getInt(mColumns.getColumnIndexOrThrow("pk"));
                    // Columns outside the key have pk 0 and are skipped, so a table without a
                    // PRIMARY KEY ends with an empty key string.
                    if(mPosition>0)
                        mKey.put(mPosition,mColumns.getString(mColumns.getColumnIndexOrThrow("name")));
                }
                mColumns.close();

                // A one-column key gives a single name such as "JDipendente"; a two-column key
                // gives a comma list.
                mTable.mPrimaryKey=String.join(",",mKey.values());
                // Keyed by the name exactly as sqlite_master stores it, so HashMap lookups must
                // match its case.
                mTableSchema.put(mTables.getString(0),mTable);
            }
            mTables.close();
        }

        return mTableSchema;
    }
    // </editor-fold>

    public static class TableSchema
    {
        /**
         * Comma-separated key columns in key order; stays empty for a table without a primary key.
         */
        private String mPrimaryKey="";
        /**
         * Column name to declared type; being a HashMap, it keeps no column order.
         */
        private final Map<String,ColumnSchema> mColumnSchemas=new HashMap<>();

        public String getPrimaryKey()
        {
            return mPrimaryKey;
        }

        public Map<String,ColumnSchema> getColumnSchemas()
        {
            return mColumnSchemas;
        }
    }

    public static class ColumnSchema
    {
        public String Type;
    }
}
