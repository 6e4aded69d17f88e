package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the company server: the "Mobile" controller of the company system, the only server
 * the app talks to (login and sync, see README "Server protocol"). It is not the real system: it
 * answers every action the app sends from its own state in memory, loaded at start from a data
 * file (default stubs/server/gemma-data.json) and never written back.
 *
 * POST http://127.0.0.1:PORT/Gemma/Mobile/Action, body and answer JSON objects.
 * Start: mvn -q compile exec:java -Dexec.mainClass=server.GemmaServer -Dexec.classpathScope=compile -Dexec.arguments=8080
 */
public class GemmaServer
{
    public static final String CONTEXT="/Gemma/Mobile";
    public static final String DEFAULT_DATA="stubs/server/gemma-data.json";

    // Tabelle scaricate dalla sincronizzazione, nell'ordine della sync
    private static final String[] TABLES=
    {
        "Dipendenti","Articoli","Schede","SchedeRig","SchedeRigCbo","Impianti","ImpiantiCfg","ImpiantiSke",
        "ImpiantiSkeVal","RasTes","RasRig","RasInt","RasLav","RasMat"
    };

    private final List<JSONObject> mTerminali=new ArrayList<>();
    private final Map<String,List<JSONObject>> mTables=new LinkedHashMap<>();
    private HttpServer mServer;

    public GemmaServer(Path pData) throws IOException
    {
        JSONObject mData;
        JSONArray mArray;

        try
        {
            mData=new JSONObject(new String(Files.readAllBytes(pData),StandardCharsets.UTF_8));
        }
        catch(org.json.JSONException mEx)
        {
            throw new IOException("Invalid data file "+pData+": "+mEx.getMessage());
        }

        mArray=mData.optJSONArray("Terminali");
        for(int i=0;mArray!=null && i<mArray.length();i++)
            mTerminali.add(mArray.optJSONObject(i));

        for(String mTable:TABLES)
        {
            List<JSONObject> mRows=new ArrayList<>();
            mArray=mData.optJSONArray(mTable);
            for(int i=0;mArray!=null && i<mArray.length();i++)
                mRows.add(mArray.optJSONObject(i));
            mTables.put(mTable,mRows);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int mPort=args.length>0 ? Integer.parseInt(args[0]) : 8080;
        Path mData=Paths.get(args.length>1 ? args[1] : DEFAULT_DATA);

        GemmaServer mServer=new GemmaServer(mData);
        mPort=mServer.start(mPort);
        System.out.println("GemmaServer: "+mData+" on "+mServer.url());
    }

    //---- API pubblica (anche per i test) ----//

    // 0 = una porta libera; ritorna la porta in ascolto (solo 127.0.0.1)
    public synchronized int start(int pPort) throws IOException
    {
        mServer=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),pPort),0);
        mServer.createContext(CONTEXT,this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }
    public synchronized void stop()
    {
        if(mServer!=null)
            mServer.stop(0);
        mServer=null;
    }
    // Il valore per gemma.url
    public synchronized String url()
    {
        return "http://127.0.0.1:"+mServer.getAddress().getPort()+CONTEXT;
    }
    // Copia delle righe correnti di una tabella (vuota se sconosciuta)
    public synchronized List<JSONObject> rows(String pTable)
    {
        List<JSONObject> mCopy=new ArrayList<>();
        for(JSONObject mRow:mTables.getOrDefault(pTable,new ArrayList<>()))
            mCopy.add(copy(mRow));
        return mCopy;
    }
    // Segna (o toglie) il reset per un terminale
    public synchronized void setReset(String pJTerminale,boolean pReset)
    {
        JSONObject mTerminale=getTerminale(pJTerminale);
        if(mTerminale!=null)
            put(mTerminale,"Reset",pReset);
    }

    //---- Richieste ----//

    private void handle(HttpExchange pExchange) throws IOException
    {
        String mAction=pExchange.getRequestURI().getPath().substring(CONTEXT.length()).replaceAll("^/+","");
        JSONObject mAnswer;

        try
        {
            String mBody=new String(pExchange.getRequestBody().readAllBytes(),StandardCharsets.UTF_8);
            JSONObject mRequest=new JSONObject(mBody.isEmpty() ? "{}" : mBody);
            mAnswer=answer(mAction,mRequest);
        }
        catch(Exception mEx)
        {
            mAnswer=error(mAction,"Invalid request: "+mEx.getMessage());
        }

        byte[] mBytes=mAnswer.toString().getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type","application/json; charset=utf-8");
        pExchange.sendResponseHeaders(200,mBytes.length);
        try(OutputStream mStream=pExchange.getResponseBody())
        {
            mStream.write(mBytes);
        }
    }

    private synchronized JSONObject answer(String pAction,JSONObject pRequest)
    {
        JSONObject mTerminale=null;

        // Un JTerminale dato deve essere di un terminale noto
        if(pRequest.has("JTerminale"))
        {
            mTerminale=getTerminale(pRequest.optString("JTerminale"));
            if(mTerminale==null)
                return error(pAction,"Unknown terminal '"+pRequest.optString("JTerminale")+"'");
        }

        if(pAction.equals("Login"))
            return login(pRequest);

        if(pAction.startsWith("SyncGet") && mTerminale==null)
            return error(pAction,"JTerminale missing");

        switch(pAction)
        {
            case "SyncGetBegin":
                return begin(mTerminale);
            case "SyncGetReset":
                return reset(mTerminale);
            case "SyncGetCommit":
                return commit(mTerminale,pRequest);
            case "SyncPutSkeVal":
                return putSkeVal(pRequest.optJSONArray("Items"));
            case "SyncPutRasLav":
                return putRows("RasLav",pRequest.optJSONArray("Items"));
            case "SyncPutRasMat":
                return putRows("RasMat",pRequest.optJSONArray("Items"));
            case "SyncPutRasInt":
                return putRasInt(pRequest.optJSONArray("Items"));
        }

        if(pAction.startsWith("SyncGet") && mTables.containsKey(pAction.substring(7)))
            return getTable(pAction.substring(7),mTerminale,pRequest);

        return error(pAction,"Unknown action '"+pAction+"'");
    }

    private JSONObject login(JSONObject pRequest)
    {
        String mIdTerminale=pRequest.optString("IdTerminale");
        JSONObject mAnswer=ok();

        for(JSONObject mTerminale:mTerminali)
        {
            if(mTerminale.optString("IdTerminale").equals(mIdTerminale) && mTerminale.optString("Password").equals(pRequest.optString("Password")))
            {
                put(mAnswer,"Autenticato",true);
                put(mAnswer,"JTerminale",mTerminale.optString("JTerminale"));
                log("Login","IdTerminale "+mIdTerminale+" authenticated as "+mTerminale.optString("JTerminale"));
                return mAnswer;
            }
        }
        put(mAnswer,"Autenticato",false);
        log("Login","IdTerminale "+mIdTerminale+" refused");
        return mAnswer;
    }

    private JSONObject begin(JSONObject pTerminale)
    {
        // Un terminale da azzerare riceve di nuovo tutto, dalla SyncId 0
        int mMin=pTerminale.optBoolean("Reset",false) ? 0 : pTerminale.optInt("SyncIdCommit",0);
        int mMax=mMin;
        JSONObject mAnswer=ok();

        for(List<JSONObject> mRows:mTables.values())
            for(JSONObject mRow:mRows)
                mMax=Math.max(mMax,mRow.optInt("SyncId",0));

        put(mAnswer,"SyncIdMin",mMin);
        put(mAnswer,"SyncIdMax",mMax);
        log("SyncGetBegin",pTerminale.optString("JTerminale")+": SyncIdMin "+mMin+", SyncIdMax "+mMax);
        return mAnswer;
    }

    private JSONObject reset(JSONObject pTerminale)
    {
        JSONArray mList=new JSONArray();
        JSONObject mAnswer=ok();

        if(pTerminale.optBoolean("Reset",false))
        {
            JSONObject mRecord=new JSONObject();
            put(mRecord,"JTerminale",pTerminale.optString("JTerminale"));
            mList.put(mRecord);
        }
        put(mAnswer,"Reset",mList);
        log("SyncGetReset",pTerminale.optString("JTerminale")+": "+(mList.length()!=0 ? "reset" : "no reset"));
        return mAnswer;
    }

    private JSONObject getTable(String pTable,JSONObject pTerminale,JSONObject pRequest)
    {
        int mMin=pRequest.optInt("SyncIdMin",0);
        int mMax=pRequest.optInt("SyncIdMax",0);
        JSONArray mList=new JSONArray();
        JSONObject mAnswer=ok();

        for(JSONObject mRow:mTables.get(pTable))
        {
            int mSyncId=mRow.optInt("SyncId",0);
            if(mSyncId>mMin && mSyncId<=mMax)
                mList.put(copy(mRow));
        }
        put(mAnswer,pTable,mList);
        log("SyncGet"+pTable,pTerminale.optString("JTerminale")+": "+mList.length()+" rows with "+mMin+" < SyncId <= "+mMax);
        return mAnswer;
    }

    private JSONObject commit(JSONObject pTerminale,JSONObject pRequest)
    {
        int mMax=pRequest.optInt("SyncIdMax",0);

        put(pTerminale,"SyncIdCommit",mMax);
        put(pTerminale,"Reset",false);
        log("SyncGetCommit",pTerminale.optString("JTerminale")+": committed SyncId "+mMax+", reset cleared");
        return ok();
    }

    // Valori delle schede per SchedaId e RigaId
    private JSONObject putSkeVal(JSONArray pItems)
    {
        List<JSONObject> mRows=mTables.get("ImpiantiSkeVal");
        int mCount=0;

        for(int i=0;pItems!=null && i<pItems.length();i++)
        {
            JSONObject mItem=pItems.optJSONObject(i);
            JSONObject mRow=find(mRows,"SchedaId",mItem.optInt("SchedaId"),"RigaId",mItem.optInt("RigaId"));
            if(mRow==null)
            {
                mRow=new JSONObject();
                put(mRow,"SchedaId",mItem.optInt("SchedaId"));
                put(mRow,"RigaId",mItem.optInt("RigaId"));
                put(mRow,"SyncId",0);
                mRows.add(mRow);
            }
            put(mRow,"Value",mItem.optString("Value"));
            mCount++;
        }
        log("SyncPutSkeVal",mCount+" values stored");
        return ok();
    }

    // Righe lavoro/materiali: quelle di ogni RigaId inviato sostituiscono le precedenti
    private JSONObject putRows(String pTable,JSONArray pItems)
    {
        List<JSONObject> mRows=mTables.get(pTable);
        List<Integer> mRigaIds=new ArrayList<>();

        for(int i=0;pItems!=null && i<pItems.length();i++)
        {
            Integer mRigaId=pItems.optJSONObject(i).optInt("RigaId");
            if(!mRigaIds.contains(mRigaId))
                mRigaIds.add(mRigaId);
        }
        mRows.removeIf(mRow->mRigaIds.contains(mRow.optInt("RigaId")));

        for(int i=0;pItems!=null && i<pItems.length();i++)
        {
            JSONObject mRow=copy(pItems.optJSONObject(i));
            int mRiga=1;
            for(JSONObject mOther:mRows)
                if(mOther.optInt("RigaId")==mRow.optInt("RigaId"))
                    mRiga++;
            put(mRow,"Riga",mRiga);
            put(mRow,"SyncId",0);
            mRows.add(mRow);
        }
        log("SyncPut"+pTable,(pItems==null ? 0 : pItems.length())+" rows stored for RigaId "+mRigaIds);
        return ok();
    }

    // Testate degli interventi per RigaId
    private JSONObject putRasInt(JSONArray pItems)
    {
        List<JSONObject> mRows=mTables.get("RasInt");
        List<Integer> mRigaIds=new ArrayList<>();

        for(int i=0;pItems!=null && i<pItems.length();i++)
        {
            JSONObject mItem=pItems.optJSONObject(i);
            JSONObject mRow=find(mRows,"RigaId",mItem.optInt("RigaId"),null,0);
            if(mRow==null)
            {
                mRow=new JSONObject();
                put(mRow,"SyncId",0);
                mRows.add(mRow);
            }
            Iterator<String> mKeys=mItem.keys();
            while(mKeys.hasNext())
            {
                String mKey=mKeys.next();
                put(mRow,mKey,mItem.opt(mKey));
            }
            mRigaIds.add(mItem.optInt("RigaId"));
        }
        log("SyncPutRasInt","interventions stored for RigaId "+mRigaIds);
        return ok();
    }

    //---- Utilita' ----//

    private JSONObject getTerminale(String pJTerminale)
    {
        for(JSONObject mTerminale:mTerminali)
            if(mTerminale.optString("JTerminale").equals(pJTerminale))
                return mTerminale;
        return null;
    }

    private static JSONObject find(List<JSONObject> pRows,String pKey1,int pValue1,String pKey2,int pValue2)
    {
        for(JSONObject mRow:pRows)
            if(mRow.optInt(pKey1)==pValue1 && (pKey2==null || mRow.optInt(pKey2)==pValue2))
                return mRow;
        return null;
    }

    private static JSONObject ok()
    {
        JSONObject mAnswer=new JSONObject();
        put(mAnswer,"Error",false);
        put(mAnswer,"Message","");
        return mAnswer;
    }

    private static JSONObject error(String pAction,String pMessage)
    {
        JSONObject mAnswer=new JSONObject();
        put(mAnswer,"Error",true);
        put(mAnswer,"Message",pMessage);
        log(pAction,"error: "+pMessage);
        return mAnswer;
    }

    private static JSONObject copy(JSONObject pRow)
    {
        try
        {
            return new JSONObject(pRow.toString());
        }
        catch(org.json.JSONException mEx)
        {
            throw new IllegalStateException(mEx);
        }
    }

    private static void put(JSONObject pObject,String pName,Object pValue)
    {
        try
        {
            pObject.put(pName,pValue);
        }
        catch(org.json.JSONException mEx)
        {
            throw new IllegalStateException(mEx);
        }
    }

    private static void log(String pAction,String pText)
    {
        System.out.println(pAction+": "+pText);
    }
}
