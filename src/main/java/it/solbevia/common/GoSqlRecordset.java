/*
 * Stages column values for one SQLite table and writes them, and also reads query results row by
 * row. The put methods fill mFields. The write methods turn that map into SQL text and run it on
 * mDatabase: insert, insertignore, insertreplace, insertupdate and update. Each value is formatted
 * by the column type found in the GoSqlDatabase table schema. mFields is emptied after every
 * write, whether or not the statement succeeded. read opens mCursor, and the typed getters, the
 * putJSON methods and the move methods all work on that cursor's current row. Each write returns
 * true when it failed and false when it succeeded.
 */
package it.solbevia.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoSqlRecordset
{
    /**
     * Source of the table schema that every write looks up by mName.
     */
    private GoSqlDatabase mConnection=null;
    /**
     * Table name, pasted unquoted into the SQL and used as the key for the schema lookup.
     */
    private final String mName;
    /**
     * Database handle taken from the connection in the constructor; it stays null when that call
     * throws.
     */
    private SQLiteDatabase mDatabase=null;
    /**
     * Values staged for the next write, keyed by column name. Column order in the built SQL
     * follows this HashMap, but names and values are appended in the same loop and so stay
     * aligned.
     */
    private final Map<String,Object> mFields;
    /**
     * Result of the last read(); null until read() has run.
     */
    private Cursor mCursor=null;

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    public GoSqlRecordset(String pName,GoSqlDatabase pConnection)
    {
        mName=pName;
        mFields=new HashMap<>();

        // mConnection is set before get() is called, so a throwing get() leaves the connection set
        // but mDatabase null. Every later statement then fails inside its own catch block.
        try
        {
            mConnection=pConnection;
            mDatabase=pConnection.get();
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:create",mEx.getMessage());
        }
    }
    /**
     * Closes only the cursor; the database handle taken from the connection stays open.
     */
    public void close()
    {
        try
        {
            // E' utile eseguire una close()
            if(mCursor!=null && !mCursor.isClosed())
                mCursor.close();
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:close",mEx.getMessage());
        }
    }

    /**
     * The stored object must match the cast getFieldValue makes for the column: Integer for INT,
     * Float for FLOAT, Double for DOUBLE. Any other type makes that cast throw, the value becomes
     * an empty string, and the statement then fails.
     */
    public void put(String pName,Object pValue)
    {
        // Metodo generico
        mFields.put(pName,pValue);
    }
    /**
     * The Boolean is written as 1 or 0 for a BOOLEAN column, judged from its toString text.
     */
    public void putBoolean(String pName,boolean pValue)
    {
        mFields.put(pName,pValue);
    }
    /**
     * Stores a Double, which matches DOUBLE columns; for a FLOAT column getFieldValue expects a
     * Float.
     */
    public void putDecimal(String pName,double pValue)
    {
        mFields.put(pName,pValue);
    }
    public void putInt(String pName,int pValue)
    {
        mFields.put(pName,pValue);
    }
    public void putString(String pName,String pValue)
    {
        mFields.put(pName,pValue);
    }

    // Il metodo generico restutuisce un oggetto del tipo di origine e non inizializzato
    public Object get(String pName)
    {
        // Reads the staged map, not the cursor, so it sees only values put since the last write; a
        // name not staged gives null.
        return mFields.get(pName);
    }
    /**
     * True only when the column's integer value is exactly 1, so 2 gives false. When the cursor
     * call throws, for example before read() has run, the error goes to writeLog and false is
     * returned.
     */
    public boolean getBoolean(String pName)
    {
        boolean mReturn=false;

        try
        {
            mReturn=mCursor.getInt(mCursor.getColumnIndex(pName))==1;
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:getBoolean",mEx.getMessage());
        }

        return mReturn;
    }
    /**
     * Returns 0.0 when the cursor call throws, as it does before read() has run.
     */
    public double getDecimal(String pName)
    {
        double mReturn=0.0;

        try
        {
            mReturn=mCursor.getDouble(mCursor.getColumnIndex(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:getDecimal",mEx.getMessage());
        }

        return mReturn;
    }
    /**
     * Returns 0 when the cursor call throws, as it does before read() has run.
     */
    public int getInt(String pName)
    {
        int mReturn=0;

        try
        {
            mReturn=mCursor.getInt(mCursor.getColumnIndex(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:getInt",mEx.getMessage());
        }

        return mReturn;
    }
    /**
     * Returns an empty string only when the cursor call throws; whatever the cursor itself returns
     * is passed through.
     */
    public String getString(String pName)
    {
        String mReturn="";

        try
        {
            mReturn=mCursor.getString(mCursor.getColumnIndex(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:getString",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * Copies column pName of the current row into pJson under the same key through the matching
     * typed getter. A getter that failed still returns its fallback, and that fallback is what
     * gets written.
     */
    public void putJSONBoolean(JSONObject pJson,String pName)
    {
        try
        {
            pJson.put(pName,getBoolean(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:putJSONBoolean",mEx.getMessage());
        }
    }
    /**
     * JSONObject.put throws for a NaN or infinite double; the catch then leaves pJson without the
     * key.
     */
    public void putJSONDecimal(JSONObject pJson,String pName)
    {
        try
        {
            pJson.put(pName,getDecimal(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:putJSONDecimal",mEx.getMessage());
        }
    }
    public void putJSONInt(JSONObject pJson,String pName)
    {
        try
        {
            pJson.put(pName,getInt(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:putJSONInt",mEx.getMessage());
        }
    }
    public void putJSONString(JSONObject pJson,String pName)
    {
        try
        {
            pJson.put(pName,getString(pName));
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:putJSONString",mEx.getMessage());
        }
    }

    /**
     * Returns the live map, so changes made through it are what the next write sends, and every
     * write empties it.
     */
    public Map<String, Object> getFields()
    {
        return mFields;
    }

    /**
     * Builds INSERT OR REPLACE, so a row with a clashing key is replaced by the staged values.
     */
    public boolean insert()
    {
        return insertnative(false);
    }
    /**
     * Builds INSERT OR IGNORE, so an existing row with a clashing key is kept and the staged
     * values are dropped without error.
     */
    public boolean insertignore()
    {
        return insertnative(true);
    }
    /**
     * Calls insertnative(false) just as insert() does, so it also builds INSERT OR REPLACE.
     */
    public boolean insertreplace()
    {
        return insertnative(false);
    }
    /**
     * Inserts the row when its key is new, otherwise updates the existing row's non-key columns.
     * Example with key ID and staged ID=5, NAME="A": first INSERT OR IGNORE INTO T(ID,NAME)
     * VALUES(5,'A'), then UPDATE T SET NAME='A' WHERE ID=5. For a new row the update rewrites the
     * same values.
     */
    public boolean insertupdate()
    {
        boolean mReturn=false; // Assume valore iniziale di una funzione, NON errore

        try
        {
            GoSqlDatabase.TableSchema mTable=mConnection.getTableSchema().get(mName);

            // The key string is split on commas without trimming, so a staged name counts as a key
            // column only when spelled exactly as in the schema string.
            String[] mPrimaryKey=mTable.getPrimaryKey().split(",");

            String mFieldValue;

            StringBuilder mFieldsStringInsert=new StringBuilder();
            StringBuilder mValuesStringInsert=new StringBuilder();
            StringBuilder mFieldsStringUpdate=new StringBuilder();
            StringBuilder mWhereStringUpdate=new StringBuilder();

            for(Map.Entry<String,Object> mField : mFields.entrySet())
            {
                String mFieldName=mField.getKey();

                mFieldValue=getFieldValue(mTable,mField);

                mFieldsStringInsert.append(mFieldsStringInsert.length()==0 ? "" : ",");
                mFieldsStringInsert.append(mField.getKey());
                mValuesStringInsert.append(mValuesStringInsert.length()==0 ? "" : ",");
                mValuesStringInsert.append(mFieldValue);

                // Key columns go into the WHERE and are kept out of SET, so this update never
                // changes the key.
                if(Arrays.asList(mPrimaryKey).contains(mFieldName))
                {
                    mWhereStringUpdate.append(mWhereStringUpdate.length()==0 ? "WHERE " : " AND ");
                    mWhereStringUpdate.append(mFieldName);
                    mWhereStringUpdate.append("=");
                    mWhereStringUpdate.append(mFieldValue);

                    mFieldName=""; // Evitare il campo nell'aggiornamento
                }

                if(!mFieldName.isEmpty())
                {
                    mFieldsStringUpdate.append(mFieldsStringUpdate.length()==0 ? "SET " : ",");
                    mFieldsStringUpdate.append(mFieldName);
                    mFieldsStringUpdate.append("=");
                    mFieldsStringUpdate.append(mFieldValue);
                }
            }

            // Si prova sempre la insert ignorando le chiavi gia' presenti, poi si aggiorna la riga
            String mSQL="INSERT OR IGNORE INTO "+mName+
                "("+mFieldsStringInsert+") VALUES"+
                "("+mValuesStringInsert+")";
            mDatabase.execSQL(mSQL);

            // If only key columns were staged, the SET part is empty and this statement fails; the
            // insert above has already run by then. With no key column staged there is no row to
            // find, so only the insert runs.
            if(mWhereStringUpdate.length()>0)
            {
                mSQL="UPDATE "+mName+" "+mFieldsStringUpdate+" "+mWhereStringUpdate;
                mDatabase.execSQL(mSQL);
            }

            // The map is cleared on success and on failure alike, so values must be staged again
            // before a retry.
            mFields.clear();
        }
        catch(Exception mEx)
        {
            mFields.clear();

            mReturn=true;

            GoUtils.writeLog("GoSqlRecordset:insertupdate",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * With no explicit condition, the WHERE is built from the staged key columns. If no key column
     * is staged, the statement has no WHERE and changes every row.
     */
    public boolean update()
    {
        return update("");
    }
    /**
     * A non-empty pWhere replaces the built condition verbatim and must carry its own WHERE
     * keyword. Key columns are then not held back and go into SET like any other column.
     */
    public boolean update(String pWhere)
    {
        boolean mReturn=false; // Assume valore iniziale di una funzione, NON errore

        try
        {
            GoSqlDatabase.TableSchema mTable=mConnection.getTableSchema().get(mName);

            String[] mPrimaryKey=mTable.getPrimaryKey().split(",");

            String mFieldValue;

            StringBuilder mFieldsString=new StringBuilder();
            StringBuilder mWhereString=new StringBuilder();

            for(Map.Entry<String,Object> mField : mFields.entrySet())
            {
                String mFieldName=mField.getKey();

                mFieldValue=getFieldValue(mTable,mField);

                if(pWhere.isEmpty() && Arrays.asList(mPrimaryKey).contains(mFieldName))
                {
                    mWhereString.append(mWhereString.length()==0 ? "WHERE " : " AND ");
                    mWhereString.append(mFieldName);
                    mWhereString.append("=");
                    mWhereString.append(mFieldValue);

                    mFieldName=""; // Evitare il campo nell'aggiornamento
                }

                if(!mFieldName.isEmpty())
                {
                    mFieldsString.append(mFieldsString.length()==0 ? "SET " : ",");
                    mFieldsString.append(mFieldName);
                    mFieldsString.append("=");
                    mFieldsString.append(mFieldValue);
                }
            }

            if(!pWhere.isEmpty())
            {
                //noinspection StringBufferReplaceableByString
                mWhereString=new StringBuilder();
                mWhereString.append(pWhere);
            }

            String mSQL="UPDATE "+mName+" "+mFieldsString+" "+mWhereString;
            mDatabase.execSQL(mSQL);

            mFields.clear();
        }
        catch(Exception mEx)
        {
            mFields.clear();

            mReturn=true;

            GoUtils.writeLog("GoSqlRecordset:update",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * Closes the previous cursor first so only one stays open, then moves to the first row so the
     * getters work at once. On an empty result, moveToFirst is false and isAfterLast() reports
     * true.
     */
    public void read(String pQuery)
    {
        try
        {
            if(mCursor!=null && !mCursor.isClosed())
                mCursor.close();

            mCursor=mDatabase.rawQuery(pQuery,null);
            mCursor.moveToFirst();
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:read",mEx.getMessage());
        }
    }
    /**
     * The move methods catch nothing, so calling them before read() has set mCursor throws on the
     * null cursor.
     */
    public boolean moveToFirst()
    {
        return mCursor.moveToFirst();
    }
    public boolean moveToLast()
    {
        return mCursor.moveToLast();
    }
    public boolean moveToPrevious()
    {
        return mCursor.moveToPrevious();
    }
    public boolean moveToNext()
    {
        return mCursor.moveToNext();
    }
    public boolean isBeforeFirst()
    {
        return mCursor.isBeforeFirst();
    }
    public boolean isAfterLast()
    {
        return mCursor.isAfterLast();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni private">
    private String getFieldValue(GoSqlDatabase.TableSchema pTable,Map.Entry<String,Object> pField)
    {
        // Turns one staged value into SQL literal text by column type. INT goes through Integer,
        // and BOOLEAN becomes 1 when its text is "true" in any case, else 0. FLOAT and DOUBLE
        // become decimal text. Anything else is quoted with inner quotes doubled, so it's becomes
        // 'it''s'. A null value gives NULL. Any exception, such as a column missing from the
        // schema, gives an empty string.
        String mReturn="";

        try
        {
            GoSqlDatabase.ColumnSchema mColumn=pTable.getColumnSchemas().get(pField.getKey());

            // A null value is written as SQL NULL
            if(pField.getValue()==null)
                return "NULL";

            // The type is upper-cased before matching, so "int" and "Int" both hit INT. Declared
            // types such as INTEGER or TEXT fall to the quoted default.
            switch(mColumn.Type.toUpperCase())
            {
                case "INT":
                {
                    //noinspection UnnecessaryBoxing
                    Integer mValue=(Integer)pField.getValue();

                    mReturn=Integer.toString(mValue);

                    break;
                }
                case "BOOLEAN":
                {
                    String mValue=pField.getValue().toString();

                    mReturn=mValue.equalsIgnoreCase("TRUE") ? "1" : "0";

                    break;
                }
                case "FLOAT":
                {
                    //noinspection UnnecessaryBoxing
                    Float mValue=(Float)pField.getValue();

                    // The Float is widened to double before printing, so 1.5f gives "1.5" but 0.1f
                    // gives "0.10000000149011612".
                    mReturn=Double.toString(mValue);

                    break;
                }
                case "DOUBLE":
                {
                    //noinspection UnnecessaryBoxing
                    Double mValue=(Double)pField.getValue();

                    mReturn=Double.toString(mValue);

                    break;
                }
                default:
                {
                    // Testo tra apici, con gli apici interni raddoppiati
                    String mValue=pField.getValue().toString();

                    mReturn="'"+mValue.replace("'","''")+"'";

                    break;
                }
            }
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSqlRecordset:getFieldValue",mEx.getMessage());
        }

        return mReturn;
    }

    /**
     * pPolicy true gives INSERT OR IGNORE, false gives INSERT OR REPLACE. With nothing staged, the
     * empty column list makes the statement fail, so the call returns true.
     */
    private boolean insertnative(boolean pPolicy)
    {
        boolean mReturn=false; // Assume valore iniziale di una funzione, NON errore

        try
        {
            GoSqlDatabase.TableSchema mTable=mConnection.getTableSchema().get(mName);

            String mFieldValue;

            StringBuilder mFieldsString=new StringBuilder();
            StringBuilder mValuesString=new StringBuilder();

            for(Map.Entry<String,Object> mField : mFields.entrySet())
            {
                mFieldValue=getFieldValue(mTable,mField);

                mFieldsString.append(mFieldsString.length()==0 ? "" : ",");
                mFieldsString.append(mField.getKey());
                mValuesString.append(mValuesString.length()==0 ? "" : ",");
                mValuesString.append(mFieldValue);
            }

            String mSQL="INSERT OR "+(pPolicy ? "IGNORE" : "REPLACE")+" INTO "+mName+
                "("+mFieldsString+") VALUES"+
                "("+mValuesString+")";
            mDatabase.execSQL(mSQL);

            mFields.clear();
        }
        catch(Exception mEx)
        {
            mFields.clear();

            mReturn=true;

            GoUtils.writeLog("GoSqlRecordset:insertnative",mEx.getMessage());
        }

        return mReturn;
    }
    // </editor-fold>
}
