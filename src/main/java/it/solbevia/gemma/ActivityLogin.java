/*
 * Login screen that shows the device's ANDROID_ID and pre-fills the stored password. Pressing
 * Enter in the password field either accepts the login offline, when the stored settings match, or
 * sends a Volley "Mobile"/"Login" request. Both paths end in inizializza, which saves the login
 * and opens ActivityMain. Back leaves the app through GoUtils.exitFromApp.
 */
package it.solbevia.gemma;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import it.solbevia.common.GoMsgBox;
import it.solbevia.common.GoRequest;
import it.solbevia.common.GoUtils;

public class ActivityLogin extends AppCompatActivity {

    //  OGGETTI PRIVATI
    private AppCompatActivity mThis;
    private GoApplication mApplication = null;
    private RequestQueue mRequestQueue = null;
    private GoRequest mRequestLogin = null;
    private EditText cPassword;

    //  VARIABILI PRIVATE
    private String mIdTerminale = "";
    /**
     * mJTerminale starts from the stored value on Enter and is overwritten by the server's
     * JTerminale after an online login.
     */
    private String mJTerminale = "";
    private String mPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //  CHIAMATA AL SUPER
        super.onCreate(savedInstanceState);

        //  ASSEGNAZIONI
        mThis = this;

        try {
            //  IMPOSTAZIONE DELLA VISTA
            setContentView(R.layout.login);

            //  APPLICATION
            mApplication = new GoApplication(this);

            //  AUTORIZZAZIONE PER INVIO RICHIESTA IN MAIN-THREAD
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            // The policy comes from a fresh Builder that only permits network, and it replaces the
            // current policy for the main thread.
            StrictMode.setThreadPolicy(policy);

            //  PER INVIO RICHIESTE ONLINE
            mRequestQueue = Volley.newRequestQueue(this);

            //  CODE DEL TERMINALE
            mIdTerminale = Settings.Secure.getString(mThis.getContentResolver(), Settings.Secure.ANDROID_ID);

            //  ASSEGNAZIONI
            TextView cIdTerminale = findViewById(R.id.login_IdTerminale);
            cPassword = findViewById(R.id.login_Password);

            //  CODE DEL TERMINALE E PASSWORD
            cIdTerminale.setText("ID: " + mIdTerminale);
            // Pre-filling the stored password lets a bare Enter log in offline when nothing else
            // has changed.
            cPassword.setText(mApplication.getPassword());

        } catch (Exception ex) {
            GoUtils.writeLog("ActivityLogin:onCreate", ex.getMessage());
        }

        //  GESTIONE DEL RETURN SULLA PASSWORD
        cPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled and consumed. Other keys return false so
                // the field still handles typing.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    try {
                        //  CODE DEL TERMINALE
                        mJTerminale = mApplication.getJTerminale();
                        //  PASSWORD
                        mPassword = cPassword.getText().toString();

                        //  LOGIN ON-LINE OPPURE OFF-LINE
                        if (mApplication.getResetPassword() || mApplication.getJTerminale().isEmpty() ||
                                mApplication.getIdTerminale().compareTo(mIdTerminale) != 0 || mApplication.getPassword().compareTo(mPassword) != 0)
                            loginOnLine();
                        else
                            inizializza();

                    } catch (Exception ex) {
                        // The offline path needs no reset flag, a stored JTerminale, the same
                        // device id and the same password. For example, the same device and the
                        // same typed password with a non-empty JTerminale goes straight to
                        // inizializza.
                        GoUtils.writeLog("ActivityLogin:onCreate:cPassword:onKey", ex.getMessage());
                    }

                    //  CONSUME L'EVENTO
                    return true;
                }
                else
                    //  RITORNA FALSE
                    return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        try {
            //  TERMINA IL PROGRAMMA IN MODO CORRETTO
            GoUtils.exitFromApp(mThis);

        } catch (Exception ex) {
            GoUtils.writeLog("ActivityLogin:onBackPressed", ex.getMessage());
        }
    }

    private void loginOnLine() {
        try {
            //  VERIFICA SE LA CONNESSIONE E' ATTIVA
            if (!GoUtils.getConnectionActive(this))
                new GoMsgBox(mThis, "NESSUNA CONNESSIONE ATTIVA");
            else {
                //  RELEASE DELL'OGGETTO
                if (mRequestLogin != null) {
                    // The response listener reads the field, not a local, so it always queries the
                    // latest request object.
                    mRequestLogin = null;
                }

                //  RICHIESTA
                mRequestLogin = new GoRequest(mApplication, "Mobile", "Login", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //  CONTROLLA LO STATUS CODE
                        if (!mRequestLogin.getControllerErrorStatus(response)) {
                            //  VERIFICA L'AUTENTICAZIONE
                            if (mRequestLogin.getBoolean(response, "", "Autenticato")) {
                                //  VALORI DA MEMORIZZARE
                                mJTerminale = mRequestLogin.getString(response, "", "JTerminale");

                                //  INIZIALIZZA L'APPLICAZIONE
                                inizializza();
                            } else
                                new GoMsgBox(mThis, "Password errata");
                        } else
                            //  MESSAGGIO DI ERRORE
                            new GoMsgBox(mThis, mRequestLogin.getControllerErrorMessage(response));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //  MESSAGGIO DI ERRORE
                        new GoMsgBox(mThis, error.getMessage());
                    }
                });
                //  INVIA LA RICHIESTA
                mRequestLogin.putString("IdTerminale",mIdTerminale);
                // Both parameters are set before send.
                mRequestLogin.putString("Password", mPassword);
                mRequestLogin.send(mRequestQueue);
            }
        } catch (Exception ex) {
            GoUtils.writeLog("ActivityLogin:loginOnLine", ex.getMessage());
        }
    }

    private void inizializza() {
        try {
            //  AGGIORNA IL PASSWORD
            mApplication.putLogin(mIdTerminale, mJTerminale, mPassword, false);

            //  AVVIO DELLA SCHERMATA MAIN
            Intent cMain =new Intent(getApplicationContext(), ActivityMain.class);
            // The login activity is not finished, so it stays under ActivityMain in the back
            // stack.
            startActivity(cMain);

        } catch (Exception ex) {
            GoUtils.writeLog("ActivityLogin:inizializza", ex.getMessage());
        }
    }
}
