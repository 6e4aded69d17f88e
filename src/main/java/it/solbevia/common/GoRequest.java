package it.solbevia.common;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import it.solbevia.gemma.GoApplication;

/**
 * Richiesta POST al controller del server (vedi README, "Server protocol"): il corpo e' un oggetto
 * JSON con i valori messi con put e DomainName, UserId, SessionId dell'applicazione; la risposta
 * (testo) va al listener, un errore di rete all'error listener. Nessuna cache e nessun nuovo
 * tentativo, perche' un passo di sincronizzazione non deve arrivare due volte.
 */
public class GoRequest extends StringRequest
{
    private final JSONObject mParams;

    public GoRequest(GoApplication pApplication,String pController,String pAction,Response.Listener<String> pListener,Response.ErrorListener pErrorListener)
    {
        // getUrl() nomina gia' il controller (es. .../Gemma/Mobile)
        super(Method.POST,pApplication.getUrl()+"/"+pAction,pListener,pErrorListener);

        mParams=new JSONObject();
        // These are put first, so a later put with the same name replaces them in the body.
        put("DomainName",pApplication.getDomainName());
        put("UserId",pApplication.getUserId());
        put("SessionId",pApplication.getSessionId());

        setShouldCache(false);
        // 30 s timeout, 0 retries, backoff 1: a timeout reaches the error listener without a
        // second send.
        setRetryPolicy(new DefaultRetryPolicy(30000,0,1f));
    }

    //---- Parametri ----//

    public void put(String pName,Object pValue)
    {
        try
        {
            // org.json rejects a null name or a NaN or infinite double; the error is only logged
            // and the parameter is left out. A null value removes the name.
            mParams.put(pName,pValue);
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoRequest:put",mEx.getMessage());
        }
    }
    public void putString(String pName,String pValue)
    {
        put(pName,pValue);
    }
    public void putInt(String pName,int pValue)
    {
        put(pName,pValue);
    }

    public void send(RequestQueue pQueue)
    {
        pQueue.add(this);
    }

    @Override
    public String getBodyContentType()
    {
        return "application/json; charset=utf-8";
    }
    @Override
    public byte[] getBody()
    {
        // UTF-8 bytes, matching the charset declared in getBodyContentType.
        return mParams.toString().getBytes(StandardCharsets.UTF_8);
    }

    //---- Lettura della risposta ----//

    // Errore quando la risposta lo dichiara o non e' un oggetto JSON con "Error"
    public boolean getControllerErrorStatus(String pAnswer)
    {
        JSONObject mAnswer=parse(pAnswer);

        // A missing "Error" counts as an error, so only an explicit false (or "false") means
        // success.
        return mAnswer==null || mAnswer.optBoolean("Error",true);
    }
    public String getControllerErrorMessage(String pAnswer)
    {
        JSONObject mAnswer=parse(pAnswer);

        if(mAnswer==null)
            return "Risposta del server non valida";
        // isNull is checked first because optString turns a JSON null into the text "null".
        return mAnswer.isNull("Message") ? "" : mAnswer.optString("Message","");
    }

    public int getInt(String pAnswer,String pObjectName,String pField)
    {
        JSONObject mObject=getObject(pAnswer,pObjectName);

        // A missing object or field gives 0, the same as a real 0.
        return mObject==null ? 0 : mObject.optInt(pField,0);
    }
    public boolean getBoolean(String pAnswer,String pObjectName,String pField)
    {
        JSONObject mObject=getObject(pAnswer,pObjectName);

        return mObject!=null && getJSONBoolean(mObject,pField);
    }
    public String getString(String pAnswer,String pObjectName,String pField)
    {
        JSONObject mObject=getObject(pAnswer,pObjectName);

        return mObject==null || mObject.isNull(pField) ? "" : mObject.optString(pField,"");
    }

    //---- Funzioni condivise con GoRequestSet ----//

    static JSONObject parse(String pAnswer)
    {
        try
        {
            // Each getter parses the whole answer again; a null or non-object answer gives null.
            return new JSONObject(pAnswer);
        }
        catch(Exception mEx)
        {
            return null;
        }
    }
    // true/false, "true"/"false" oppure 1/0
    static boolean getJSONBoolean(JSONObject pObject,String pField)
    {
        Object mValue=pObject.opt(pField);

        // Numbers are truncated before the test, so 2.5 is true and 0.5 is false. Strings other
        // than "1" go to optBoolean, which accepts "true" or "false".
        if(mValue instanceof Number)
            return ((Number)mValue).intValue()!=0;
        if(mValue instanceof String && ((String)mValue).equals("1"))
            return true;
        return pObject.optBoolean(pField,false);
    }

    // "" indica il livello principale della risposta
    private JSONObject getObject(String pAnswer,String pObjectName)
    {
        JSONObject mAnswer=parse(pAnswer);

        if(mAnswer==null || pObjectName==null || pObjectName.isEmpty())
            return mAnswer;
        return mAnswer.optJSONObject(pObjectName);
    }
}
