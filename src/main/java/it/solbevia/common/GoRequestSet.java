/*
 * Reads the JSON array found under one name in a server answer and walks its objects with a
 * cursor. The getters return defaults ("", 0, 0.0, false) when the cursor is past the end, the
 * entry is not an object or the field is missing.
 */
package it.solbevia.common;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elenco di record di una risposta del server (un array JSON di oggetti sotto il suo nome), letto
 * come un GoSqlRecordset. Elenco assente o risposta illeggibile: nessun record.
 */
public class GoRequestSet
{
    private final JSONArray mRecords;
    /**
     * Index of the current record. It equals the record count once past the end, which is also the
     * starting state for an empty list.
     */
    private int mPosition;

    public GoRequestSet(String pAnswer,String pName)
    {
        JSONObject mAnswer=GoRequest.parse(pAnswer);
        JSONArray mArray=mAnswer==null ? null : mAnswer.optJSONArray(pName);

        mRecords=mArray==null ? new JSONArray() : mArray;
        mPosition=0;
    }

    public int getCount()
    {
        return mRecords.length();
    }
    public boolean isAfterLast()
    {
        return mPosition>=mRecords.length();
    }
    public boolean moveToNext()
    {
        // The cursor stops at the record count, so extra calls cannot run past it; the result is
        // false once no record remains.
        if(mPosition<mRecords.length())
            mPosition++;
        return !isAfterLast();
    }

    public String getString(String pField)
    {
        JSONObject mRecord=getRecord();

        return mRecord==null || mRecord.isNull(pField) ? "" : mRecord.optString(pField,"");
    }
    public int getInt(String pField)
    {
        JSONObject mRecord=getRecord();

        return mRecord==null ? 0 : mRecord.optInt(pField,0);
    }
    public double getDecimal(String pField)
    {
        JSONObject mRecord=getRecord();

        return mRecord==null ? 0.0 : mRecord.optDouble(pField,0.0);
    }
    public boolean getBoolean(String pField)
    {
        JSONObject mRecord=getRecord();

        return mRecord!=null && GoRequest.getJSONBoolean(mRecord,pField);
    }

    private JSONObject getRecord()
    {
        // A non-object entry gives null, so every getter falls back to its default.
        return isAfterLast() ? null : mRecords.optJSONObject(mPosition);
    }
}
