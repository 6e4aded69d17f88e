/*
 * Holds the login settings of one terminal. The constructor loads them from the row of table Gemma
 * with GemmaId 0, and putLogin writes new values to that same row. The endpoint URL and domain
 * name are fixed at construction. The getters return what was loaded when the instance was built,
 * not what putLogin later stores.
 */
package it.solbevia.gemma;

import android.content.Context;

import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.common.GoUtils;

public class GoApplication {
    final boolean mDebug;
    final Context mContext;
    final int mUserId;
    final int mSessionId;
    final String  mDomainName;
    final String mUrl;
    private String mIdTerminale;
    private String mJTerminale;
    private String mPassword;
    private boolean mResetPassword;

    public GoApplication(Context context) {
        mDebug = false;
        mContext = context;
        mUserId = 0;
        mSessionId = 0;
        mIdTerminale = "";
        mJTerminale = "";
        mPassword = "";
        mResetPassword = false;
        mDomainName = "Acmeclima";
        // The JVM system property gemma.url overrides the URL; without it the built-in default is
        // used.
        mUrl = System.getProperty("gemma.url", "https://gemma.example/Gemma/Mobile");

        try {
            GoSqlDatabase database = new GoSqlDatabase(mContext);
            GoSqlRecordset recordset = new GoSqlRecordset("", database);
            recordset.read("SELECT * FROM Gemma WHERE GemmaId = 0");
            // With no matching row the recordset is already past its end, so the four login fields
            // keep their empty-string and false defaults.
            if (!recordset.isAfterLast()) {
                mIdTerminale = recordset.getString("IdTerminale");
                mJTerminale = recordset.getString("JTerminale");
                mPassword = recordset.getString("Password");
                mResetPassword = recordset.getBoolean("ResetPassword");
            }
            recordset.close();
            database.close();
        } catch (Exception ex) {
            // A failure is only logged and the object is still built, keeping whatever fields were
            // set before it.
            GoUtils.writeLog("GoApplication:onCreate", ex.getMessage());
        }
    }

    /**
     * Stores the values under GemmaId 0, the row the constructor reads. This instance's fields are
     * not updated, so only an instance created afterwards sees the new values. Failures are logged
     * and not rethrown.
     */
    public void putLogin(String idTerminale, String jTerminale, String password, boolean resetPassword) {
        try {
            GoSqlDatabase database = new GoSqlDatabase(mContext);
            GoSqlRecordset recordset = new GoSqlRecordset("Gemma", database);
            recordset.putInt("GemmaId", 0);
            recordset.putString("IdTerminale", idTerminale);
            recordset.putString("JTerminale", jTerminale);
            recordset.putString("Password", password);
            recordset.putBoolean("ResetPassword", resetPassword);
            recordset.insertupdate();
            database.close();
        } catch (Exception ex) {
            GoUtils.writeLog("GoApplication:putLogin", ex.getMessage());
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public String getDomainName() {
        return mDomainName;
    }

    public String getIdTerminale() {
        return mIdTerminale;
    }

    public String getJTerminale() {
        return mJTerminale;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean getResetPassword() {
        return mResetPassword;
    }

    public int getUserId(){
        return 0;
    }

    public int getSessionId(){
        return 0;
    }
}
