/*
 * Runs one synchronisation pass as a chain of asynchronous steps, where each step's success
 * callback starts the next. sync() marks the interventions that are ready, the put steps read
 * those rows from the local database and post them as JSON arrays, and putCommit then prunes the
 * uploaded data locally. After that, getBegin fetches a SyncIdMin/SyncIdMax window, and every
 * later download request carries that window. The download steps upsert the returned rows table by
 * table and finish with getCommit. The instance state shared across callbacks is the window
 * bounds, the mSyncValid flag and one GoRequest field per step, which its own listener reads back
 * to inspect the response.
 */
package it.solbevia.sync;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import it.solbevia.common.GoRequest;
import it.solbevia.common.GoRequestSet;
import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.gemma.GoApplication;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-way synchronisation of the terminal's local database with the "Mobile" controller. Upload
 * order: putSkeVal, putRasLav, putRasMat, putRasInt, then putCommit. Download order: getBegin,
 * getReset, then the tables from Dipendenti to RasMat, and finally getCommit. Progress is reported
 * through SyncUtils.sendBroadcast, using the step name and a SyncUtils.SYNC_MESSAGE_* code.
 */
public class SyncPlus
  {
  private Context mContext;
  private GoApplication mApplication;
  private RequestQueue mRequestQueue;
  /**
   * Each request is kept in a field rather than a local variable so that its anonymous listener
   * can call getControllerErrorStatus and getControllerErrorMessage on the same object that sent
   * it. The field is overwritten with a new GoRequest whenever its step runs again.
   */
  private GoRequest mRequestGetBegin;
  private GoRequest mRequestGetReset;
  private GoRequest mRequestGetCommit;
  private GoRequest mRequestGetDipendenti;
  private GoRequest mRequestGetArticoli;
  private GoRequest mRequestGetSchede;
  private GoRequest mRequestGetSchedeRig;
  private GoRequest mRequestGetSchedeRigCbo;
  private GoRequest mRequestGetImpianti;
  private GoRequest mRequestGetImpiantiCfg;
  private GoRequest mRequestGetImpiantiSke;
  private GoRequest mRequestGetImpiantiSkeVal;
  private GoRequest mRequestGetRasTes;
  private GoRequest mRequestGetRasRig;
  private GoRequest mRequestGetRasInt;
  private GoRequest mRequestGetRasLav;
  private GoRequest mRequestGetRasMat;
  private GoRequest mRequestPutSkeVal;
  private GoRequest mRequestPutRasLav;
  private GoRequest mRequestPutRasMat;
  private GoRequest mRequestPutRasInt;
  /**
   * Filled from the getBegin response and then sent unchanged with every later download request
   * and with getCommit, so all steps of one run ask for the same window. The width mSyncIdMax -
   * mSyncIdMin is broadcast as a count; for example, 100 and 140 give 40.
   */
  private int mSyncIdMin;
  private int mSyncIdMax;
  /**
   * Becomes true as soon as any download step receives at least one record, or when getReset
   * returns a non-empty set. getCommit uses it to choose between SYNC_MESSAGE_END_VALID and
   * SYNC_MESSAGE_END_INVALID.
   */
  private boolean mSyncValid;

  public SyncPlus(Context context, RequestQueue requestQueue)
    {
    // The context is kept so that each step can open its own GoSqlDatabase, and each step closes
    // that database before its request goes out. The request queue is shared by every step of the
    // chain.
    mContext = context;
    // The application object supplies the terminal identifier (getJTerminale) that every request
    // except the putX uploads attaches, and it is passed to each GoRequest.
    mApplication = new GoApplication(mContext);
    mRequestQueue = requestQueue;
    mSyncIdMin = 0;
    mSyncIdMax = 0;
    mSyncValid = false;
    }

  public void sync()
    {
    String sql;
    GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);

    // Every row is cleared first, so a mark left by a run that stopped partway does not carry into
    // this one. After the next update, SyncStato = 1 means exactly "completed and signed now".
    sql  = "UPDATE RasInt ";
    sql += "SET    SyncStato = 0";
    sqlDatabase.execSQL(sql);

    // Only interventions with both flags at 1 are selected. For example, a row with Compilato = 1
    // and Firmato = 0 stays at 0, so the upload steps skip it and putCommit does not delete it.
    // SyncStato = 1 is the filter used by the second putSkeVal query, putRasLav, putRasMat,
    // putRasInt and the putCommit deletes.
    sql  = "UPDATE RasInt ";
    sql += "SET    SyncStato = 1 ";
    sql += "WHERE  Compilato = 1 ";
    sql += "AND    Firmato = 1";
    sqlDatabase.execSQL(sql);

    // The database is closed before the chain starts, because each step opens its own connection.
    sqlDatabase.close();

    // The steps run as a strict chain: each request's success listener starts the next step. On
    // any failure (either an error reported by the controller or a VolleyError), a
    // PUT_ERROR broadcast is sent for upload steps and GET_ERROR for download steps, and the chain
    // stops there.
    // Nothing is retried, and the local data is left as it was at that point.
    putSkeVal();
    }

  /////////////////////
  // Schede impianti //
  /////////////////////
  private void putSkeVal()
    {
    String sql;
    JSONArray values;
    JSONObject value;

    // BEGIN goes out before any local query, so a listener sees the step start even if reading the
    // local tables takes time.
    SyncUtils.sendBroadcast(mContext, "putSkeVal", SyncUtils.SYNC_MESSAGE_BEGIN);

    values = new JSONArray();
    GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
    // The empty table name makes this recordset usable for ad-hoc reads through read(sql). It is
    // reused for the second query once the first has been closed.
    GoSqlRecordset sqlRecordset = new GoSqlRecordset("", sqlDatabase);

    // First set: changed values (Value <> ValuePre) of editable cards that no RasRig row
    // references, meaning card edits made outside any intervention line. Under SQL comparison
    // rules, a row where Value or ValuePre is NULL makes the <> test unknown and is not selected.
    sql  = "SELECT ImpiantiSkeVal.SchedaId, ";
    sql += "       ImpiantiSkeVal.RigaId, ";
    sql += "       ImpiantiSkeVal.Value ";
    sql += "FROM   ImpiantiSke ";
    sql += "INNER  JOIN Schede ";
    sql += "ON     Schede.JScheda = ImpiantiSke.JScheda ";
    sql += "INNER  JOIN ImpiantiSkeVal ";
    sql += "ON     ImpiantiSkeVal.SchedaId = ImpiantiSke.SchedaId ";
    sql += "WHERE  Schede.Modificabile  =  1 ";
    sql += "AND    ImpiantiSkeVal.Value <> ImpiantiSkeVal.ValuePre ";
    sql += "AND    NOT EXISTS (SELECT RasRig.RigaId ";
    sql += "                   FROM   RasRig ";
    sql += "                   WHERE  RasRig.SchedaId = ImpiantiSke.SchedaId) ";
    sqlRecordset.read(sql);
    // Standard cursor walk: isAfterLast is true at once for an empty result, and moveToNext at the
    // end of the body is what advances the loop.
    while (!sqlRecordset.isAfterLast())
      {
      value = new JSONObject();
      sqlRecordset.putJSONInt(value, "SchedaId");
      sqlRecordset.putJSONInt(value, "RigaId");
      sqlRecordset.putJSONString(value, "Value");
      values.put(value);

      sqlRecordset.moveToNext();
      }
    sqlRecordset.close();

    // Second set: changed values of cards reached through RasRig from an intervention marked for
    // upload, using RasInt.RigaManId to find the RasRig row, with 0 meaning no linked line. The
    // first query requires that no RasRig row exists for the card and this one requires a match,
    // so a card can only appear through one of the two queries. Both sets go into the same array.
    sql  = "SELECT ImpiantiSkeVal.SchedaId, ";
    sql += "       ImpiantiSkeVal.RigaId, ";
    sql += "       ImpiantiSkeVal.Value ";
    sql += "FROM   RasInt ";
    sql += "INNER  JOIN RasRig ";
    sql += "ON     RasRig.RigaId = RasInt.RigaManId ";
    sql += "INNER  JOIN ImpiantiSkeVal ";
    sql += "ON     ImpiantiSkeVal.SchedaId = RasRig.SchedaId ";
    sql += "WHERE  RasInt.SyncStato     =  1 ";
    sql += "AND    RasInt.RigaManId     <> 0 ";
    sql += "AND    ImpiantiSkeVal.Value <> ImpiantiSkeVal.ValuePre";
    sqlRecordset.read(sql);
    while (!sqlRecordset.isAfterLast())
      {
      value = new JSONObject();
      sqlRecordset.putJSONInt(value, "SchedaId");
      sqlRecordset.putJSONInt(value, "RigaId");
      sqlRecordset.putJSONString(value, "Value");
      values.put(value);

      sqlRecordset.moveToNext();
      }
    sqlRecordset.close();
    sqlDatabase.close();

    // Success means both a transport-level response and no error flag in the controller's reply.
    // Only then is the local baseline moved and the next upload started.
    mRequestPutSkeVal = new GoRequest(mApplication, "Mobile", "SyncPutSkeVal", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        String sql;
        GoSqlDatabase sqlDatabase;

        if (!mRequestPutSkeVal.getControllerErrorStatus(response))
          {
          SyncUtils.sendBroadcast(mContext, "putSkeVal", SyncUtils.SYNC_MESSAGE_PUT_COMMIT);

          sqlDatabase = new GoSqlDatabase(mContext);

          // This moves the baseline (ValuePre) to the current Value, so the same edits are not
          // picked up again next time. Its filter matches only the first query's scope: editable
          // cards without any RasRig row. Values uploaded through the second query keep Value
          // different from ValuePre here. The statement does not test Value <> ValuePre; rows
          // already equal are simply rewritten with the same value.
          sql  = "UPDATE ImpiantiSkeVal ";
          sql += "SET    ValuePre = Value ";
          sql += "WHERE  EXISTS     (SELECT ImpiantiSke.SchedaId ";
          sql += "                   FROM   ImpiantiSke ";
          sql += "                   INNER  JOIN Schede ";
          sql += "                   ON     Schede.JScheda = ImpiantiSke.JScheda ";
          sql += "                   WHERE  ImpiantiSke.SchedaId = ImpiantiSkeVal.SchedaId ";
          sql += "                   AND    Schede.Modificabile  = 1) ";
          sql += "AND    NOT EXISTS (SELECT RasRig.RigaId ";
          sql += "                   FROM   RasRig ";
          sql += "                   WHERE  RasRig.SchedaId     = ImpiantiSkeVal.SchedaId)";
          sqlDatabase.execSQL(sql);

          sqlDatabase.close();

          // The next upload starts only after the local update has been written and the database
          // closed.
          putRasLav();
          }
        else
          SyncUtils.sendBroadcast(mContext, "putSkeVal", SyncUtils.SYNC_MESSAGE_PUT_ERROR, mRequestPutSkeVal.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        // The message comes from the VolleyError and can be null when the error carries no text.
        // Receivers of the broadcast get whatever this call passes through.
        SyncUtils.sendBroadcast(mContext, "putSkeVal", SyncUtils.SYNC_MESSAGE_PUT_ERROR, error.getMessage());
        }
      }
    );
    // The array goes out under "Items" even when it is empty, so with nothing to upload the step
    // still makes a round trip, and its response still decides whether the chain continues.
    mRequestPutSkeVal.put("Items", values);
    mRequestPutSkeVal.send(mRequestQueue);
    }

  ///////////////////
  // Tecnici usati //
  ///////////////////
  private void putRasLav()
    {
    String sql;
    JSONArray values;
    JSONObject value;

    SyncUtils.sendBroadcast(mContext, "putRasLav", SyncUtils.SYNC_MESSAGE_BEGIN);

    values = new JSONArray();
    GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
    GoSqlRecordset sqlRecordset = new GoSqlRecordset("", sqlDatabase);

    // Labour lines of every intervention marked for upload. Each line also carries its
    // intervention's technician as JTecnicoInt. Rows are ordered by RigaId and then by Riga, so
    // lines of one intervention arrive together and in entry order.
    sql  = "SELECT RasLav.RigaId, ";
    sql += "       RasLav.JTecnico, ";
    sql += "       RasInt.JTecnico AS JTecnicoInt, ";
    sql += "       RasLav.DLavoro, ";
    sql += "       RasLav.OreLavoroIni1, ";
    sql += "       RasLav.OreLavoroFin1, ";
    sql += "       RasLav.OreLavoroIni2, ";
    sql += "       RasLav.OreLavoroFin2, ";
    sql += "       RasLav.OreLavoro, ";
    sql += "       RasLav.OreViaggioIni1, ";
    sql += "       RasLav.OreViaggioFin1, ";
    sql += "       RasLav.OreViaggioIni2, ";
    sql += "       RasLav.OreViaggioFin2, ";
    sql += "       RasLav.OreViaggio, ";
    sql += "       RasLav.KmViaggio ";
    sql += "FROM   RasInt ";
    sql += "INNER  JOIN RasLav ";
    sql += "ON     RasLav.RigaId = RasInt.RigaId ";
    // Labour lines of interventions that are not both completed and signed are left out. They stay
    // local until a later sync finds them marked.
    sql += "WHERE  RasInt.SyncStato = 1 ";
    sql += "ORDER BY RasLav.RigaId, RasLav.Riga";
    sqlRecordset.read(sql);
    while (!sqlRecordset.isAfterLast())
      {
      value = new JSONObject();
      sqlRecordset.putJSONInt(value, "RigaId");
      sqlRecordset.putJSONString(value, "JTecnico");
      sqlRecordset.putJSONString(value, "JTecnicoInt");
      sqlRecordset.putJSONInt(value, "DLavoro");
      sqlRecordset.putJSONInt(value, "OreLavoroIni1");
      sqlRecordset.putJSONInt(value, "OreLavoroFin1");
      sqlRecordset.putJSONInt(value, "OreLavoroIni2");
      sqlRecordset.putJSONInt(value, "OreLavoroFin2");
      sqlRecordset.putJSONInt(value, "OreLavoro");
      sqlRecordset.putJSONInt(value, "OreViaggioIni1");
      sqlRecordset.putJSONInt(value, "OreViaggioFin1");
      sqlRecordset.putJSONInt(value, "OreViaggioIni2");
      sqlRecordset.putJSONInt(value, "OreViaggioFin2");
      sqlRecordset.putJSONInt(value, "OreViaggio");
      sqlRecordset.putJSONInt(value, "KmViaggio");
      values.put(value);

      sqlRecordset.moveToNext();
      }
    sqlRecordset.close();
    sqlDatabase.close();

    mRequestPutRasLav = new GoRequest(mApplication, "Mobile", "SyncPutRasLav", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestPutRasLav.getControllerErrorStatus(response))
          {
          // Unlike putSkeVal, no local change happens on success. The uploaded labour lines are
          // deleted only in putCommit, after every upload has been accepted.
          SyncUtils.sendBroadcast(mContext, "putRasLav", SyncUtils.SYNC_MESSAGE_PUT_COMMIT);

          putRasMat();
          }
        else
          SyncUtils.sendBroadcast(mContext, "putRasLav", SyncUtils.SYNC_MESSAGE_PUT_ERROR, mRequestPutRasLav.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "putRasLav", SyncUtils.SYNC_MESSAGE_PUT_ERROR, error.getMessage());
        }
      }
    );
    mRequestPutRasLav.put("Items", values);
    mRequestPutRasLav.send(mRequestQueue);
    }

  //////////////////////
  // Materiali usati //
  //////////////////////
  private void putRasMat()
    {
    String sql;
    JSONArray values;
    JSONObject value;

    SyncUtils.sendBroadcast(mContext, "putRasMat", SyncUtils.SYNC_MESSAGE_BEGIN);

    values = new JSONArray();
    GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
    GoSqlRecordset sqlRecordset = new GoSqlRecordset("", sqlDatabase);

    // Materials of the marked interventions, in the same RigaId, Riga order as the labour lines.
    // Qt is written with putJSONDecimal, not as an int, so fractional quantities keep their
    // digits.
    sql  = "SELECT RasMat.RigaId, ";
    sql += "       RasInt.JTecnico AS JTecnicoInt, ";
    sql += "       RasMat.CaId, ";
    sql += "       RasMat.DesArt, ";
    sql += "       RasMat.Qt ";
    sql += "FROM   RasInt ";
    sql += "INNER  JOIN RasMat ";
    sql += "ON     RasMat.RigaId = RasInt.RigaId ";
    sql += "WHERE  RasInt.SyncStato = 1 ";
    sql += "ORDER BY RasMat.RigaId, RasMat.Riga";
    sqlRecordset.read(sql);
    while (!sqlRecordset.isAfterLast())
      {
      value = new JSONObject();
      sqlRecordset.putJSONInt(value, "RigaId");
      sqlRecordset.putJSONString(value, "JTecnicoInt");
      sqlRecordset.putJSONInt(value, "CaId");
      sqlRecordset.putJSONString(value, "DesArt");
      sqlRecordset.putJSONDecimal(value, "Qt");
      values.put(value);

      sqlRecordset.moveToNext();
      }
    sqlRecordset.close();
    sqlDatabase.close();

    mRequestPutRasMat = new GoRequest(mApplication, "Mobile", "SyncPutRasMat", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestPutRasMat.getControllerErrorStatus(response))
          {
          // As with labour, success only advances the chain. The RasMat rows are removed later in
          // putCommit.
          SyncUtils.sendBroadcast(mContext, "putRasMat", SyncUtils.SYNC_MESSAGE_PUT_COMMIT);

          putRasInt();
          }
        else
          SyncUtils.sendBroadcast(mContext, "putRasMat", SyncUtils.SYNC_MESSAGE_PUT_ERROR, mRequestPutRasMat.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "putRasMat", SyncUtils.SYNC_MESSAGE_PUT_ERROR, error.getMessage());
        }
      }
    );
    mRequestPutRasMat.put("Items", values);
    mRequestPutRasMat.send(mRequestQueue);
    }

  ////////////////
  // Interventi //
  ////////////////
  private void putRasInt()
    {
    String sql;
    JSONArray values;
    JSONObject value;

    SyncUtils.sendBroadcast(mContext, "putRasInt", SyncUtils.SYNC_MESSAGE_BEGIN);

    values = new JSONArray();
    GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
    GoSqlRecordset sqlRecordset = new GoSqlRecordset("", sqlDatabase);

    // The intervention headers, including both signature fields, are the last upload. They go out
    // after their card values, labour and material lines have been accepted.
    sql  = "SELECT RigaId, ";
    sql += "       DIntervento, ";
    sql += "       DesIntervento, ";
    sql += "       JTecnico, ";
    sql += "       Note, ";
    sql += "       FirmaCliente, ";
    sql += "       FirmaTecnico ";
    sql += "FROM   RasInt ";
    sql += "WHERE  SyncStato = 1";
    // The header query applies the same SyncStato = 1 filter as the detail queries, so the server
    // receives headers for the same set of interventions whose details it has already accepted.
    sqlRecordset.read(sql);
    while (!sqlRecordset.isAfterLast())
      {
      value = new JSONObject();
      sqlRecordset.putJSONInt(value, "RigaId");
      sqlRecordset.putJSONInt(value, "DIntervento");
      sqlRecordset.putJSONString(value, "DesIntervento");
      sqlRecordset.putJSONString(value, "JTecnico");
      sqlRecordset.putJSONString(value, "FirmaCliente");
      sqlRecordset.putJSONString(value, "FirmaTecnico");
      sqlRecordset.putJSONString(value, "Note");
      values.put(value);

      sqlRecordset.moveToNext();
      }
    sqlRecordset.close();
    sqlDatabase.close();

    mRequestPutRasInt = new GoRequest(mApplication, "Mobile", "SyncPutRasInt", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestPutRasInt.getControllerErrorStatus(response))
          {
          SyncUtils.sendBroadcast(mContext, "putRasInt", SyncUtils.SYNC_MESSAGE_PUT_COMMIT);

          // Local deletion in putCommit runs only after all four uploads succeeded. A failure
          // anywhere earlier leaves every marked row in place, and the next sync() marks and sends
          // it again.
          putCommit();
          }
        else
          SyncUtils.sendBroadcast(mContext, "putRasInt", SyncUtils.SYNC_MESSAGE_PUT_ERROR, mRequestPutRasInt.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "putRasInt", SyncUtils.SYNC_MESSAGE_PUT_ERROR, error.getMessage());
        }
      }
    );
    mRequestPutRasInt.put("Items", values);
    mRequestPutRasInt.send(mRequestQueue);
    }

  ////////////
  // Commit //
  ////////////
  private void putCommit()
    {
    String sql;
    GoSqlDatabase sqlDatabase;
    GoSqlRecordset sqlRecordset;
    GoSqlRecordset sqlRecordset2;

    // The commit is purely local, with no request to the server, so BEGIN and PUT_COMMIT are sent
    // back to back.
    SyncUtils.sendBroadcast(mContext, "putCommit", SyncUtils.SYNC_MESSAGE_BEGIN);

    // Both broadcasts go out before any local change, so they do not confirm that the deletes
    // below succeeded.
    SyncUtils.sendBroadcast(mContext, "putCommit", SyncUtils.SYNC_MESSAGE_PUT_COMMIT);

    sqlDatabase = new GoSqlDatabase(mContext);

    // The detail tables are cleared before RasInt because their sub-selects find the uploaded
    // interventions through RasInt.SyncStato = 1. Deleting RasInt first would leave those RasMat,
    // RasLav and RasRig rows with nothing left to select them.
    sql  = "DELETE ";
    sql += "FROM   RasMat ";
    sql += "WHERE  RasMat.RigaId IN (";
    sql += "SELECT RasInt.RigaId ";
    sql += "FROM   RasInt ";
    sql += "WHERE  RasInt.SyncStato = 1)";
    sqlDatabase.execSQL(sql);

    sql  = "DELETE ";
    sql += "FROM   RasLav ";
    sql += "WHERE  RasLav.RigaId IN (";
    sql += "SELECT RasInt.RigaId ";
    sql += "FROM   RasInt ";
    sql += "WHERE  RasInt.SyncStato = 1)";
    sqlDatabase.execSQL(sql);

    // RasRig rows are matched by the intervention's RigaManId, not by document. An intervention
    // with RigaManId 0 removes no RasRig row.
    sql  = "DELETE ";
    sql += "FROM   RasRig ";
    sql += "WHERE  RasRig.RigaId IN (";
    sql += "SELECT RasInt.RigaManId ";
    sql += "FROM   RasInt ";
    sql += "WHERE  RasInt.SyncStato =  1 ";
    sql += "AND    RasInt.RigaManId <> 0)";
    sqlDatabase.execSQL(sql);

    // The uploaded interventions go last in this group, once everything that is located through
    // their SyncStato is gone.
    sql  = "DELETE ";
    sql += "FROM   RasInt ";
    sql += "WHERE  SyncStato = 1";
    sqlDatabase.execSQL(sql);

    // Inizio lazy commit
    sql  = "DELETE ";
    // A cascade follows: each DELETE removes rows left without a referencing row by the statements
    // before it. RasTes goes when no RasInt remains for its DocId, Impianti when neither RasRig
    // nor RasInt refers to it, and so on down to Schede. The order matters because each step only
    // sees what the previous ones left. If Schede ran before SchedeRig, for example, card headers
    // whose rows are about to go would survive this pass.
    sql += "FROM   RasTes ";
    sql += "WHERE  NOT EXISTS (SELECT RasInt.RigaId ";
    sql += "                   FROM   RasInt ";
    sql += "                   WHERE  RasInt.DocId = RasTes.DocId)";
    sqlDatabase.execSQL(sql);

    sql  = "DELETE ";
    sql += "FROM   Impianti ";
    sql += "WHERE  NOT EXISTS (SELECT RasRig.RigaId ";
    sql += "                   FROM   RasRig ";
    sql += "                   WHERE  RasRig.ImpiantoId = Impianti.ImpiantoId) ";
    sql += "AND    NOT EXISTS (SELECT RasInt.RigaId ";
    sql += "                   FROM   RasInt ";
    sql += "                   WHERE  RasInt.ImpiantoId = Impianti.ImpiantoId)";
    sqlDatabase.execSQL(sql);

    // This depends on the Impianti cleanup just above: configuration of a plant removed there is
    // removed here in the same pass.
    sql  = "DELETE ";
    sql += "FROM   ImpiantiCfg ";
    sql += "WHERE  NOT EXISTS (SELECT Impianti.ImpiantoId ";
    sql += "                   FROM   Impianti ";
    sql += "                   WHERE  Impianti.ImpiantoId = ImpiantiCfg.ImpiantoId)";
    sqlDatabase.execSQL(sql);

    // A card instance is kept if either its plant still exists or some RasRig line still points to
    // it, so cards attached to pending intervention lines survive even without a plant row.
    sql  = "DELETE ";
    sql += "FROM   ImpiantiSke ";
    sql += "WHERE  NOT EXISTS (SELECT Impianti.ImpiantoId ";
    sql += "                   FROM   Impianti ";
    sql += "                   WHERE  Impianti.ImpiantoId = ImpiantiSke.ImpiantoId) ";
    sql += "AND    NOT EXISTS (SELECT RasRig.SchedaId ";
    sql += "                   FROM   RasRig ";
    sql += "                   WHERE  RasRig.SchedaId = ImpiantiSke.SchedaId)";
    sqlDatabase.execSQL(sql);

    // Card values follow their card instance: once no ImpiantiSke row has the SchedaId, its values
    // go.
    sql  = "DELETE ";
    sql += "FROM   ImpiantiSkeVal ";
    sql += "WHERE  NOT EXISTS (SELECT ImpiantiSke.SchedaId ";
    sql += "                   FROM   ImpiantiSke ";
    sql += "                   WHERE  ImpiantiSke.SchedaId = ImpiantiSkeVal.SchedaId)";
    sqlDatabase.execSQL(sql);

    // Card definition rows are matched by JScheda, so they stay as long as at least one remaining
    // card instance uses that card type.
    sql = "DELETE ";
    sql += "FROM   SchedeRig ";
    sql += "WHERE  NOT EXISTS (SELECT ImpiantiSke.SchedaId ";
    sql += "                   FROM   ImpiantiSke ";
    sql += "                   WHERE  ImpiantiSke.JScheda = SchedeRig.JScheda)";
    sqlDatabase.execSQL(sql);

    // Combo options are removed once their definition row is gone. This has to come after the
    // SchedeRig delete just above.
    sql = "DELETE ";
    sql += "FROM   SchedeRigCbo ";
    sql += "WHERE  NOT EXISTS (SELECT SchedeRig.RigaId ";
    sql += "                   FROM   SchedeRig ";
    sql += "                   WHERE  SchedeRig.RigaId = SchedeRigCbo.RigaId)";
    sqlDatabase.execSQL(sql);

    // A card header is removed when it has no definition rows left, which again relies on the
    // SchedeRig delete above.
    sql = "DELETE ";
    sql += "FROM   Schede ";
    sql += "WHERE  NOT EXISTS (SELECT SchedeRig.RigaId ";
    sql += "                   FROM   SchedeRig ";
    sql += "                   WHERE  SchedeRig.JScheda = Schede.JScheda)";
    sqlDatabase.execSQL(sql);

    // Controllo
    sqlRecordset = new GoSqlRecordset("", sqlDatabase);
    sqlRecordset2 = new GoSqlRecordset("", sqlDatabase);
    // First check: is any intervention line still pending, meaning a RasRig row that has its
    // document, a RasInt pointing to it through RigaManId, and an existing plant? LIMIT 1 is
    // enough because only the presence of a row matters.
    sql = "SELECT RasTes.DocId ";
    sql += "FROM   RasRig ";
    sql += "INNER  JOIN RasTes ";
    sql += "ON     RasTes.DocId = RasRig.DocId ";
    sql += "INNER  JOIN RasInt ";
    sql += "ON     RasInt.RigaManId = RasRig.RigaId ";
    sql += "INNER  JOIN Impianti ";
    sql += "ON     Impianti.ImpiantoId = RasRig.ImpiantoId ";
    sql += "LIMIT 1";
    sqlRecordset.read(sql);

    // Second check: is any intervention without a linked line (RigaManId = 0) still pending under
    // an existing document header?
    sql = "SELECT RasTes.DocId ";
    sql += "FROM   RasInt ";
    sql += "INNER  JOIN RasTes ";
    sql += "ON     RasTes.DocId = RasInt.DocId ";
    sql += "WHERE  RasInt.RigaManId = 0 ";
    sql += "LIMIT 1";
    sqlRecordset2.read(sql);

    // Se non resta nulla in sospeso, reset della procedura
    if (sqlRecordset.isAfterLast() && sqlRecordset2.isAfterLast())
      {
      // Both reads returned no rows, so nothing local is still waiting to be uploaded. All work
      // tables are emptied. Dipendenti and Articoli are left alone here; only getReset clears
      // those two.
      sqlDatabase.execSQL("DELETE FROM Schede");
      sqlDatabase.execSQL("DELETE FROM SchedeRig");
      sqlDatabase.execSQL("DELETE FROM SchedeRigCbo");

      sqlDatabase.execSQL("DELETE FROM Impianti");
      sqlDatabase.execSQL("DELETE FROM ImpiantiCfg");
      sqlDatabase.execSQL("DELETE FROM ImpiantiSke");
      sqlDatabase.execSQL("DELETE FROM ImpiantiSkeVal");

      sqlDatabase.execSQL("DELETE FROM RasTes");
      sqlDatabase.execSQL("DELETE FROM RasRig");
      sqlDatabase.execSQL("DELETE FROM RasInt");

      sqlDatabase.execSQL("DELETE FROM RasLav");
      sqlDatabase.execSQL("DELETE FROM RasMat");
      }

    // The recordsets are closed after the test above and before the database, since both were
    // opened on it.
    sqlRecordset.close();
    sqlRecordset2.close();

    sqlDatabase.close();

    // The download half starts directly from here, still inside the putRasInt response callback,
    // so every step up to getBegin runs on that callback's thread.
    getBegin();
    }

  /////////////
  // Get Begin
  /////////////
  private void getBegin()
    {
    // No broadcast goes out before this request. BEGIN is sent only once the response has supplied
    // the window, and any failure reports BEGIN_ERROR instead of a GET_ERROR.
    mRequestGetBegin = new GoRequest(mApplication, "Mobile", "SyncGetBegin", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetBegin.getControllerErrorStatus(response))
          {
          // Both bounds are read from the top level of the response (empty path). They are stored
          // on the instance so that every later request can send them back.
          mSyncIdMin = mRequestGetBegin.getInt(response, "", "SyncIdMin");
          mSyncIdMax = mRequestGetBegin.getInt(response, "", "SyncIdMax");
          // The range width goes out as the total work with BEGIN; a failure sends BEGIN_ERROR.
          SyncUtils.sendBroadcast(mContext, "getBegin", SyncUtils.SYNC_MESSAGE_BEGIN, "", mSyncIdMax - mSyncIdMin);
          getReset();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getBegin", SyncUtils.SYNC_MESSAGE_BEGIN_ERROR, mRequestGetBegin.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getBegin", SyncUtils.SYNC_MESSAGE_BEGIN_ERROR, error.getMessage());
        }
      }
    );

    // Only the terminal identifier goes with this request, because the window does not exist yet.
    mRequestGetBegin.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetBegin.send(mRequestQueue);
    }


  ////////////
  // Get Reset
  ////////////
  private void getReset()
    {
    // The controller signals a full reload by returning a non-empty "Reset" set. Only its row
    // count is checked; the rows themselves are never read.
    mRequestGetReset = new GoRequest(mApplication, "Mobile", "SyncGetReset", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetReset.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "Reset");
          if (requestSet.getCount() != 0)
            {
            try
              {
              // A reset counts as a valid sync even if no download step later returns rows,
              // because the local tables have just been emptied and that state has to be reported.
              mSyncValid = true;

              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);

              // All local tables are emptied, including Dipendenti and Articoli, so the download
              // steps that follow rebuild the terminal's data from what the server sends within
              // the window.
              sqlDatabase.execSQL("DELETE FROM Dipendenti");
              sqlDatabase.execSQL("DELETE FROM Articoli");
              sqlDatabase.execSQL("DELETE FROM Schede");
              sqlDatabase.execSQL("DELETE FROM SchedeRig");
              sqlDatabase.execSQL("DELETE FROM SchedeRigCbo");
              sqlDatabase.execSQL("DELETE FROM Impianti");
              sqlDatabase.execSQL("DELETE FROM ImpiantiCfg");
              sqlDatabase.execSQL("DELETE FROM ImpiantiSke");
              sqlDatabase.execSQL("DELETE FROM ImpiantiSkeVal");
              sqlDatabase.execSQL("DELETE FROM RasTes");
              sqlDatabase.execSQL("DELETE FROM RasRig");
              sqlDatabase.execSQL("DELETE FROM RasInt");
              sqlDatabase.execSQL("DELETE FROM RasLav");
              sqlDatabase.execSQL("DELETE FROM RasMat");

              sqlDatabase.close();
              }
            catch (Exception e)
              {
              // The return stops the chain. The DELETEs that ran before the exception are not
              // undone.
              SyncUtils.sendBroadcast(mContext, "getReset", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          // The reset step reports 0 as its count whatever the outcome. The download steps send
          // GET_BEGIN on start, GET_COMMIT when done and GET_ERROR on error.
          SyncUtils.sendBroadcast(mContext, "getReset", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", 0);
          // Reached whether or not a reset happened. An empty "Reset" set leaves the local data
          // untouched and goes straight on to the first table download.
          getDipendenti();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getReset", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetReset.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getReset", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getReset", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetReset.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetReset.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetReset.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetReset.send(mRequestQueue);
    }

  ////////////////////
  // Get Dipendenti //
  ////////////////////
  private void getDipendenti()
    {
    // Template shared by every table download: send the terminal and the window, parse the
    // table-named set from the reply, and upsert row by row with insertupdate. Then broadcast
    // GET_COMMIT with the number of rows received and start the next step. For example, 3
    // employees give GET_COMMIT with count 3, and an empty set gives 0 without opening the
    // database.
    mRequestGetDipendenti = new GoRequest(mApplication, "Mobile", "SyncGetDipendenti", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetDipendenti.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "Dipendenti");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("Dipendenti", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                // Set inside the loop, so an empty reply leaves the flag as earlier steps left it,
                // and any single received row is enough to set it.
                mSyncValid = true;

                sqlRecordset.putString("JDipendente", requestSet.getString("JDipendente"));
                sqlRecordset.putString("DesDipendente", requestSet.getString("DesDipendente"));
                // Each row's fields are put on the recordset and then written by insertupdate
                // before the cursor moves on. The values of one row are therefore all written
                // before the next row is read.
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              // Rows written before the failing one remain in the table. The return means
              // GET_COMMIT is not sent and no later step runs.
              SyncUtils.sendBroadcast(mContext, "getDipendenti", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getDipendenti", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getArticoli();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getDipendenti", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetDipendenti.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getDipendenti", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getDipendenti", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetDipendenti.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetDipendenti.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetDipendenti.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetDipendenti.send(mRequestQueue);
    }

  ///////////////////
  // Get Articoli //
  ///////////////////
  private void getArticoli()
    {
    mRequestGetArticoli = new GoRequest(mApplication, "Mobile", "SyncGetArticoli", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetArticoli.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "Articoli");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("Articoli", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // QtEsi is read with getDecimal and written with putDecimal so that stock
                // quantities keep their fractional part. The other numeric fields are ints.
                sqlRecordset.putInt("CaId", requestSet.getInt("CaId"));
                sqlRecordset.putString("Ca", requestSet.getString("Ca"));
                sqlRecordset.putString("CaProd", requestSet.getString("CaProd"));
                sqlRecordset.putString("DesArt", requestSet.getString("DesArt"));
                sqlRecordset.putString("Um", requestSet.getString("Um"));
                sqlRecordset.putDecimal("QtEsi", requestSet.getDecimal("QtEsi"));
                sqlRecordset.putInt("Servizio", requestSet.getInt("Servizio"));
                sqlRecordset.insertupdate();
                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getArticoli", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getArticoli", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          // Card definitions come next, after employees and articles. The card-related steps run
          // in parent-to-child order: Schede, SchedeRig, SchedeRigCbo, and later the plant tables.
          getSchede();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getArticoli", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetArticoli.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getArticoli", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getArticoli", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetArticoli.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetArticoli.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetArticoli.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetArticoli.send(mRequestQueue);
    }

  ///////////////////
  // Get Schede //
  ///////////////////
  private void getSchede()
    {
    mRequestGetSchede = new GoRequest(mApplication, "Mobile", "SyncGetSchede", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetSchede.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "Schede");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("Schede", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                String sql;
                String jScheda;
                String jSchedaSql;

                mSyncValid = true;

                // JScheda is held in a local variable because it is needed twice: as the upserted
                // key and to clear the card's dependent rows below.
                jScheda = requestSet.getString("JScheda");
                sqlRecordset.putString("JScheda", jScheda);
                sqlRecordset.putString("DesScheda", requestSet.getString("DesScheda"));
                sqlRecordset.putString("TpScheda", requestSet.getString("TpScheda"));
                sqlRecordset.putString("DesTpScheda", requestSet.getString("DesTpScheda"));
                sqlRecordset.putBoolean("Modificabile", requestSet.getBoolean("Modificabile"));
                sqlRecordset.insertupdate();

                // Apici raddoppiati per l'uso nel letterale SQL
                jSchedaSql = jScheda == null ? null : jScheda.replace("'", "''");

                // For every received card, its existing rows are cleared before getSchedeRig,
                // getSchedeRigCbo and getImpiantiCfg write the new ones. ImpiantiCfg and
                // SchedeRigCbo are found through SchedeRig.RigaId, so these two DELETEs must run
                // before the SchedeRig delete further down; afterwards no join could reach them.
                sql  = "DELETE ";
                sql += "FROM   ImpiantiCfg ";
                sql += "WHERE  EXISTS (SELECT SchedeRig.RigaId ";
                sql += "               FROM   SchedeRig ";
                sql += "               WHERE  SchedeRig.JScheda  = '" + jSchedaSql + "' ";
                sql += "               AND    SchedeRig.RigaId   = ImpiantiCfg.RigaId)";
                sqlDatabase.execSQL(sql);

                sql  = "DELETE ";
                sql += "FROM   SchedeRigCbo ";
                sql += "WHERE  EXISTS (SELECT SchedeRig.RigaId ";
                sql += "               FROM   SchedeRig ";
                sql += "               WHERE  SchedeRig.JScheda  = '" + jSchedaSql + "' ";
                sql += "               AND    SchedeRig.RigaId   = SchedeRigCbo.RigaId)";
                sqlDatabase.execSQL(sql);

                // Removed last, once the two deletes above no longer need these rows to find their
                // targets.
                sql  = "DELETE ";
                sql += "FROM   SchedeRig ";
                sql += "WHERE  JScheda = '" + jSchedaSql + "'";
                sqlDatabase.execSQL(sql);

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getSchede", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getSchede", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getSchedeRig();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getSchede", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetSchede.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getSchede", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getSchede", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetSchede.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetSchede.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetSchede.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetSchede.send(mRequestQueue);
    }

  ///////////////////
  // Get SchedeRig //
  ///////////////////
  private void getSchedeRig()
    {
    mRequestGetSchedeRig = new GoRequest(mApplication, "Mobile", "SyncGetSchedeRig", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetSchedeRig.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "SchedeRig");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("SchedeRig", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Rows arrive after getSchede has deleted the old rows of each changed card, so
                // the upsert rebuilds the definition of that card from what the server returns.
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putString("JScheda", requestSet.getString("JScheda"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                sqlRecordset.putInt("RigaPagId", requestSet.getInt("RigaPagId"));
                sqlRecordset.putString("TpRiga", requestSet.getString("TpRiga"));
                sqlRecordset.putString("DesRiga", requestSet.getString("DesRiga"));
                sqlRecordset.putString("TpControllo", requestSet.getString("TpControllo"));
                sqlRecordset.putString("TpEdit", requestSet.getString("TpEdit"));
                sqlRecordset.putInt("Lunghezza", requestSet.getInt("Lunghezza"));
                sqlRecordset.putInt("NDecimali", requestSet.getInt("NDecimali"));
                sqlRecordset.putInt("NrRigheMulti", requestSet.getInt("NrRigheMulti"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getSchedeRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getSchedeRig", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getSchedeRigCbo();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getSchedeRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetSchedeRig.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getSchedeRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getSchedeRig", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetSchedeRig.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetSchedeRig.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetSchedeRig.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetSchedeRig.send(mRequestQueue);
    }

  ///////////////////
  // Get SchedeRigCbo //
  ///////////////////
  private void getSchedeRigCbo()
    {
    mRequestGetSchedeRigCbo = new GoRequest(mApplication, "Mobile", "SyncGetSchedeRigCbo", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetSchedeRigCbo.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "SchedeRigCbo");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("SchedeRigCbo", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Combo options are keyed by RigaId and Riga. They depend on the SchedeRig rows
                // written in the previous step.
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                sqlRecordset.putString("DesCbo", requestSet.getString("DesCbo"));
                sqlRecordset.putString("ValCbo", requestSet.getString("ValCbo"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getSchedeRigCbo", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getSchedeRigCbo", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getImpianti();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getSchedeRigCbo", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetSchedeRigCbo.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getSchedeRigCbo", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getSchedeRigCbo", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetSchedeRigCbo.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetSchedeRigCbo.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetSchedeRigCbo.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetSchedeRigCbo.send(mRequestQueue);
    }

  ///////////////////
  // Get Impianti //
  ///////////////////
  private void getImpianti()
    {
    mRequestGetImpianti = new GoRequest(mApplication, "Mobile", "SyncGetImpianti", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetImpianti.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "Impianti");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("Impianti", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Plants come after the card definitions and before their configuration, card
                // instances and values, which all refer to ImpiantoId.
                sqlRecordset.putInt("ImpiantoId", requestSet.getInt("ImpiantoId"));
                sqlRecordset.putInt("YImpianto", requestSet.getInt("YImpianto"));
                sqlRecordset.putString("DesImpianto", requestSet.getString("DesImpianto"));
                sqlRecordset.putString("DesCliente", requestSet.getString("DesCliente"));
                sqlRecordset.putString("Marca", requestSet.getString("Marca"));
                sqlRecordset.putString("Modello", requestSet.getString("Modello"));
                sqlRecordset.putString("Matricola1", requestSet.getString("Matricola1"));
                sqlRecordset.putString("Matricola2", requestSet.getString("Matricola2"));
                sqlRecordset.putString("Potenza", requestSet.getString("Potenza"));
                sqlRecordset.putString("Note", requestSet.getString("Note"));
                sqlRecordset.insertupdate();
                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getImpianti", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getImpianti", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getImpiantiCfg();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getImpianti", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetImpianti.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getImpianti", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getImpianti", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetImpianti.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetImpianti.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetImpianti.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetImpianti.send(mRequestQueue);
    }

  //////////////////////
  // Get ImpiantiCfg //
  //////////////////////
  private void getImpiantiCfg()
    {
    mRequestGetImpiantiCfg = new GoRequest(mApplication, "Mobile", "SyncGetImpiantiCfg", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetImpiantiCfg.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "ImpiantiCfg");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("ImpiantiCfg", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Per-plant visibility of a card row, keyed by plant and RigaId. Rows for changed
                // cards were cleared in getSchede, so stale visibility from an older card
                // definition does not remain.
                sqlRecordset.putInt("ImpiantoId", requestSet.getInt("ImpiantoId"));
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putBoolean("Visibile", requestSet.getBoolean("Visibile"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getImpiantiCfg", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getImpiantiCfg", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getImpiantiSke();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getImpiantiCfg", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetImpiantiCfg.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getImpiantiCfg", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getImpiantiCfg", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetImpiantiCfg.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetImpiantiCfg.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetImpiantiCfg.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetImpiantiCfg.send(mRequestQueue);
    }

  //////////////////////
  // Get ImpiantiSke //
  //////////////////////
  private void getImpiantiSke()
    {
    mRequestGetImpiantiSke = new GoRequest(mApplication, "Mobile", "SyncGetImpiantiSke", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetImpiantiSke.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "ImpiantiSke");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("ImpiantiSke", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // A card instance links a plant (ImpiantoId) to a card type (JScheda). putSkeVal
                // and the putCommit cleanup join through these SchedaId and JScheda values.
                sqlRecordset.putInt("SchedaId", requestSet.getInt("SchedaId"));
                sqlRecordset.putInt("ImpiantoId", requestSet.getInt("ImpiantoId"));
                sqlRecordset.putString("JScheda", requestSet.getString("JScheda"));
                sqlRecordset.putInt("YScheda", requestSet.getInt("YScheda"));
                sqlRecordset.putInt("DScheda", requestSet.getInt("DScheda"));
                sqlRecordset.putString("Note", requestSet.getString("Note"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getImpiantiSke", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getImpiantiSke", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getImpiantiSkeVal();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getImpiantiSke", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetImpiantiSke.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getImpiantiSke", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getImpiantiSke", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetImpiantiSke.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetImpiantiSke.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetImpiantiSke.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetImpiantiSke.send(mRequestQueue);
    }

  //////////////////////
  // Get ImpiantiSkeVal //
  //////////////////////
  private void getImpiantiSkeVal()
    {
    mRequestGetImpiantiSkeVal = new GoRequest(mApplication, "Mobile", "SyncGetImpiantiSkeVal", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetImpiantiSkeVal.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "ImpiantiSkeVal");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("ImpiantiSkeVal", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Both Value and ValuePre receive the server's Value, so downloaded values count
                // as unchanged. The next putSkeVal only sends them back after a local edit makes
                // Value differ from ValuePre.
                sqlRecordset.putInt("SchedaId", requestSet.getInt("SchedaId"));
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putString("Value", requestSet.getString("Value"));
                sqlRecordset.putString("ValuePre", requestSet.getString("Value"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getImpiantiSkeVal", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getImpiantiSkeVal", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          // The intervention tables come next, starting with document headers, because RasRig and
          // RasInt refer to DocId.
          getRasTes();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getImpiantiSkeVal", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetImpiantiSkeVal.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getImpiantiSkeVal", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getImpiantiSkeVal", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetImpiantiSkeVal.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetImpiantiSkeVal.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetImpiantiSkeVal.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetImpiantiSkeVal.send(mRequestQueue);
    }


  //////////////////
  // Get RasTes //
  //////////////////
  private void getRasTes()
    {
    mRequestGetRasTes = new GoRequest(mApplication, "Mobile", "SyncGetRasTes", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetRasTes.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "RasTes");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("RasTes", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Document headers keyed by DocId. The putCommit cleanup removes a header once no
                // RasInt row carries its DocId.
                sqlRecordset.putInt("DocId", requestSet.getInt("DocId"));
                sqlRecordset.putInt("Anno", requestSet.getInt("Anno"));
                sqlRecordset.putString("JSeqDoc", requestSet.getString("JSeqDoc"));
                sqlRecordset.putInt("YDoc", requestSet.getInt("YDoc"));
                sqlRecordset.putInt("DDoc", requestSet.getInt("DDoc"));
                sqlRecordset.putString("DesCliente", requestSet.getString("DesCliente"));
                sqlRecordset.putString("DesSintetica", requestSet.getString("DesSintetica"));
                sqlRecordset.putString("DesProblema", requestSet.getString("DesProblema"));
                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getRasTes", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getRasTes", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getRasRig();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getRasTes", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetRasTes.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getRasTes", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getRasTes", SyncUtils.SYNC_MESSAGE_GET_BEGIN, "");

    mRequestGetRasTes.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetRasTes.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetRasTes.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetRasTes.send(mRequestQueue);
    }

  ///////////////////
  // Get RasRig //
  ///////////////////
  private void getRasRig()
    {
    mRequestGetRasRig = new GoRequest(mApplication, "Mobile", "SyncGetRasRig", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetRasRig.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "RasRig");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("RasRig", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putInt("DocId", requestSet.getInt("DocId"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                sqlRecordset.putInt("ImpiantoId", requestSet.getInt("ImpiantoId"));
                sqlRecordset.putInt("SchedaId", requestSet.getInt("SchedaId"));
                // ReadOnly is stored as a boolean per intervention line. RigaId is the value that
                // RasInt.RigaManId refers to in the upload and cleanup queries.
                sqlRecordset.putBoolean("ReadOnly", requestSet.getBoolean("ReadOnly"));

                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getRasRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getRasRig", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getRasInt();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getRasRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetRasRig.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getRasRig", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getRasRig", SyncUtils.SYNC_MESSAGE_GET_BEGIN, "");

    mRequestGetRasRig.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetRasRig.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetRasRig.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetRasRig.send(mRequestQueue);
    }

  ///////////////////
  // Get RasInt //
  ///////////////////
  private void getRasInt()
    {
    mRequestGetRasInt = new GoRequest(mApplication, "Mobile", "SyncGetRasInt", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetRasInt.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "RasInt");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("RasInt", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // SyncStato, Compilato and Firmato are not written here. The next sync()
                // recomputes SyncStato for every RasInt row before uploading anything.
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putInt("DocId", requestSet.getInt("DocId"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                // RigaManId ties the intervention to a RasRig line, and 0 means none. putSkeVal,
                // putCommit and its check queries branch on that value.
                sqlRecordset.putInt("RigaManId", requestSet.getInt("RigaManId"));
                sqlRecordset.putInt("ImpiantoId", requestSet.getInt("ImpiantoId"));
                sqlRecordset.putInt("DIntervento", requestSet.getInt("DIntervento"));
                sqlRecordset.putString("DesIntervento", requestSet.getString("DesIntervento"));
                sqlRecordset.putString("JTecnico", requestSet.getString("JTecnico"));
                sqlRecordset.putInt("OreViaggio", requestSet.getInt("OreViaggio"));
                sqlRecordset.putInt("KmViaggio", requestSet.getInt("KmViaggio"));
                sqlRecordset.putString("Note", requestSet.getString("Note"));

                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getRasInt", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getRasInt", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getRasLav();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getRasInt", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetRasInt.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getRasInt", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getRasInt", SyncUtils.SYNC_MESSAGE_GET_BEGIN, "");

    mRequestGetRasInt.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetRasInt.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetRasInt.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetRasInt.send(mRequestQueue);
    }

  ///////////////////
  // Get RasLav //
  ///////////////////
  private void getRasLav()
    {
    mRequestGetRasLav = new GoRequest(mApplication, "Mobile", "SyncGetRasLav", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetRasLav.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "RasLav");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("RasLav", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                // Labour lines use the same column set as the putRasLav upload, except
                // JTecnicoInt, which the upload only derives through a join with RasInt.
                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                sqlRecordset.putString("JTecnico", requestSet.getString("JTecnico"));
                sqlRecordset.putInt("DLavoro", requestSet.getInt("DLavoro"));
                sqlRecordset.putInt("OreLavoroIni1", requestSet.getInt("OreLavoroIni1"));
                sqlRecordset.putInt("OreLavoroFin1", requestSet.getInt("OreLavoroFin1"));
                sqlRecordset.putInt("OreLavoroIni2", requestSet.getInt("OreLavoroIni2"));
                sqlRecordset.putInt("OreLavoroFin2", requestSet.getInt("OreLavoroFin2"));
                sqlRecordset.putInt("OreLavoro", requestSet.getInt("OreLavoro"));
                sqlRecordset.putInt("OreViaggioIni1", requestSet.getInt("OreViaggioIni1"));
                sqlRecordset.putInt("OreViaggioFin1", requestSet.getInt("OreViaggioFin1"));
                sqlRecordset.putInt("OreViaggioIni2", requestSet.getInt("OreViaggioIni2"));
                sqlRecordset.putInt("OreViaggioFin2", requestSet.getInt("OreViaggioFin2"));
                sqlRecordset.putInt("OreViaggio", requestSet.getInt("OreViaggio"));
                sqlRecordset.putInt("KmViaggio", requestSet.getInt("KmViaggio"));
                sqlRecordset.insertupdate();
                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getRasLav", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getRasLav", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          getRasMat();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getRasLav", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetRasLav.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getRasLav", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getRasLav", SyncUtils.SYNC_MESSAGE_GET_BEGIN, "");

    mRequestGetRasLav.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetRasLav.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetRasLav.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetRasLav.send(mRequestQueue);
    }

  ///////////////////
  // Get RasMat //
  ///////////////////
  private void getRasMat()
    {
    mRequestGetRasMat = new GoRequest(mApplication, "Mobile", "SyncGetRasMat", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {
        if (!mRequestGetRasMat.getControllerErrorStatus(response))
          {
          GoRequestSet requestSet = new GoRequestSet(response, "RasMat");
          if (requestSet.getCount() != 0)
            {
            try
              {
              GoSqlDatabase sqlDatabase = new GoSqlDatabase(mContext);
              GoSqlRecordset sqlRecordset = new GoSqlRecordset("RasMat", sqlDatabase);
              while (!requestSet.isAfterLast())
                {
                mSyncValid = true;

                sqlRecordset.putInt("RigaId", requestSet.getInt("RigaId"));
                sqlRecordset.putInt("Riga", requestSet.getInt("Riga"));
                sqlRecordset.putInt("CaId", requestSet.getInt("CaId"));
                sqlRecordset.putString("Ca", requestSet.getString("Ca"));
                sqlRecordset.putString("DesArt", requestSet.getString("DesArt"));
                // Qt is a decimal here, matching putJSONDecimal in putRasMat, so quantities go
                // back up unchanged in form.
                sqlRecordset.putDecimal("Qt", requestSet.getDecimal("Qt"));

                sqlRecordset.insertupdate();

                requestSet.moveToNext();
                }
              sqlRecordset.close();
              sqlDatabase.close();
              }
            catch (Exception e)
              {
              SyncUtils.sendBroadcast(mContext, "getRasMat", SyncUtils.SYNC_MESSAGE_GET_ERROR, e.getMessage());
              return;
              }
            }

          SyncUtils.sendBroadcast(mContext, "getRasMat", SyncUtils.SYNC_MESSAGE_GET_COMMIT, "", requestSet.getCount());
          // getCommit starts only after the last table has been written and reported, so an error
          // in any download step prevents the commit request from ever being sent.
          getCommit();
          }
        else
          SyncUtils.sendBroadcast(mContext, "getRasMat", SyncUtils.SYNC_MESSAGE_GET_ERROR, mRequestGetRasMat.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getRasMat", SyncUtils.SYNC_MESSAGE_GET_ERROR, error.getMessage());
        }
      }
    );

    SyncUtils.sendBroadcast(mContext, "getRasMat", SyncUtils.SYNC_MESSAGE_GET_BEGIN);

    mRequestGetRasMat.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetRasMat.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetRasMat.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetRasMat.send(mRequestQueue);
    }

  ////////////////
  // Get Commit //
  ////////////////
  private void getCommit()
    {
    // Unlike the table steps, no broadcast goes out before this request. Its failure is reported
    // as COMMIT_ERROR, not GET_ERROR.
    mRequestGetCommit = new GoRequest(mApplication, "Mobile", "SyncGetCommit", new Response.Listener<String>()
      {
      @Override
      public void onResponse(String response)
        {

        if (!mRequestGetCommit.getControllerErrorStatus(response))
          {
          // COMMIT repeats the window width sent with BEGIN. For example, with 100 and 140 both
          // carry 40, so a receiver can match the two.
          SyncUtils.sendBroadcast(mContext, "getCommit", SyncUtils.SYNC_MESSAGE_COMMIT, "", mSyncIdMax - mSyncIdMin);

          if (mSyncValid)
            SyncUtils.sendBroadcast(mContext, "getCommit", SyncUtils.SYNC_MESSAGE_END_VALID);
          else
            SyncUtils.sendBroadcast(mContext, "getCommit", SyncUtils.SYNC_MESSAGE_END_INVALID);
          }
        else
          SyncUtils.sendBroadcast(mContext, "getCommit", SyncUtils.SYNC_MESSAGE_COMMIT_ERROR, mRequestGetCommit.getControllerErrorMessage(response));
        }
      }, new Response.ErrorListener()
      {
      @Override
      public void onErrorResponse(VolleyError error)
        {
        SyncUtils.sendBroadcast(mContext, "getCommit", SyncUtils.SYNC_MESSAGE_COMMIT_ERROR, error.getMessage());
        }
      }
    );

    // The same window as every download step goes back with the commit, so the request covers
    // exactly the changes fetched in this run.
    mRequestGetCommit.putString("JTerminale", mApplication.getJTerminale());
    mRequestGetCommit.putInt("SyncIdMin", mSyncIdMin);
    mRequestGetCommit.putInt("SyncIdMax", mSyncIdMax);
    mRequestGetCommit.send(mRequestQueue);
    }
  }
