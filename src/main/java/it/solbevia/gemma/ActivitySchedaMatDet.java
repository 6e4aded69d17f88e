/*
 * Edits one material row with a live article search. onCreate loads a TypeSchedaMat and a type
 * string from the intent, fills the code, description, unit and quantity controls, then attaches
 * text watchers so each edit of code or description calls search, which reads Articoli through
 * getArticoli and shows or hides the result panel. Tapping a result calls setSearch to copy it
 * into the form. OK resolves the code to its database id, checks the inputs and returns a new
 * TypeSchedaMat; cancel and back return RESULT_CANCELED. The mInSearch and mSetSearch flags are
 * shared by search and setSearch.
 */
package it.solbevia.gemma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.solbevia.common.GoControl;
import it.solbevia.common.GoMsgBox;
import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.common.GoUtils;

import java.util.ArrayList;
import java.util.Objects;

public class ActivitySchedaMatDet extends AppCompatActivity {

    /**
     * Activity reference used inside anonymous listeners, where this is the listener and not a
     * Context.
     */
    private AppCompatActivity mThis;
    private LinearLayout cSearch;
    private ListView cArticoli;
    private GoControl cCa;
    private GoControl cDesArt;
    private GoControl cUm;
    private GoControl cQt;

    /**
     * Row number from the incoming record, returned unchanged in the result.
     */
    private int mRiga;
    /**
     * True while the result panel is shown, so visibility is changed only when the state actually
     * flips.
     */
    private boolean mInSearch;
    /**
     * Raised by setSearch while it writes the form, so search calls triggered by those writes
     * return at once instead of reopening the list.
     */
    private boolean mSetSearch;
    /**
     * Type string from the "SchedaType" extra; "S" in any case limits searches to articles with
     * Servizio = 1 and starts a search on open, while any other value uses Servizio = 0.
     */
    private String mType;

    /**********************************************************************************************
     *
     * Metodo onCreate
     *
     ***********************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inizializza
        mThis = this;
        setContentView(R.layout.scheda_mat_det);

        // Recupera i controlli
        cSearch = findViewById(R.id.scheda_mat_det_Search);
        cArticoli = findViewById(R.id.scheda_mat_det_Articoli);
        cCa = findViewById(R.id.scheda_mat_det_Ca);
        cDesArt = findViewById(R.id.scheda_mat_det_DesArt);
        cUm = findViewById(R.id.scheda_mat_det_Um);
        cQt = findViewById(R.id.scheda_mat_det_Qt);
        Button btnOk = findViewById(R.id.scheda_mat_det_BtnOk);
        Button btnCancel = findViewById(R.id.scheda_mat_det_BtnCancel);

        // Carica il record
        try {
            Bundle bundle = getIntent().getExtras();

            // Both extras are required; a missing bundle or record throws, the error is logged,
            // and the form keeps its initial values.
            TypeSchedaMat schedaMat = (TypeSchedaMat)Objects.requireNonNull(bundle).getSerializable("SchedaMat");
            mType = (String)Objects.requireNonNull(bundle).getSerializable("SchedaType");
            mRiga = Objects.requireNonNull(schedaMat).Riga;
            // The fields are filled before the text watchers are attached below, so loading the
            // record does not start a search.
            cCa.setValue(schedaMat.Ca);
            cDesArt.setValue(schedaMat.DesArt);
            cUm.setValue(schedaMat.Um);
            cQt.setValue(schedaMat.Qt);
            mInSearch = false;
            mSetSearch = false;
            // For type S the list opens immediately: a single space is passed so search does not
            // take its empty-value exit.
            if (mType.equalsIgnoreCase("S")) search("Ca", " ");
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaMatDet:cBtnCancel",  e.getMessage());
        }

        // Assegna i gestori ai controlli
        cCa.cEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {search("Ca", s.toString());}
        });
        cDesArt.cEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {search("DesArt", s.toString());}
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String ca = (String)cCa.getValue();
                String desArt = (String)cDesArt.getValue();
                String um = (String)cUm.getValue();
                double qt = (double)cQt.getValue();

                try {
                    int caId = 0;

                    // Legge il codice articolo
                    if (!ca.isEmpty()) {
                        GoSqlDatabase sqlDb = new GoSqlDatabase(mThis);
                        GoSqlRecordset sqlRs = new GoSqlRecordset("", sqlDb);
                        sqlRs.read("SELECT CaId FROM Articoli WHERE Ca='" + ca.replace("'", "''") + "'");
                        if (sqlRs.isAfterLast()) {
                            caId = 0;
                        }
                        else {
                            caId = sqlRs.getInt("CaId");
                        }
                        sqlRs.close();
                        sqlDb.close();

                        // Se non lo trova
                        if (caId == 0) {
                            // When the message box is dismissed, focus returns to the code field
                            // and the activity stays open.
                            new GoMsgBox(mThis, "ARTICOLO NON PRESENTE",
                                    GoMsgBox.MsgBoxStyle.Ok,
                                    new GoMsgBox.OnMsgBoxResultListener() {
                                @Override
                                public void onMsgBoxResult(GoMsgBox.MsgBoxResult result) {
                                    cCa.cEditText.requestFocus();
                                }
                            });
                            return;
                        }
                    }

                    // Se l'articolo è vuoto
                    if (ca.isEmpty() && desArt.isEmpty()) {
                        cCa.cEditText.requestFocus();
                        return;
                    }

                    // Se la quantità è vuota
                    if (qt <= 0) {
                        cQt.cEditText.requestFocus();
                        return;
                    }

                    // Torna al programma chiamante
                    TypeSchedaMat schedaMat = new TypeSchedaMat(mRiga, caId, ca, desArt, um, qt);
                    // The reply carries "Name" = "SchedaMat" and the new record; setResult
                    // precedes finish so the caller receives it.
                    Intent data = new Intent();
                    data.putExtra("Name", "SchedaMat");
                    data.putExtra("SchedaMat", schedaMat);
                    setResult(RESULT_OK, data);
                    finish();
                }
                catch (Exception e) {
                    // Database and other failures are logged and the form stays open with no
                    // result set.
                    GoUtils.writeLog("ActivitySchedaMatDet:cBtnOk", e.getMessage());
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Returns RESULT_CANCELED with only the "Name" tag, the same reply as the back
                    // key.
                    Intent data = new Intent();
                    data.putExtra("Name", "SchedaMat");
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivitySchedaMatDet:cBtnCancel",  e.getMessage());
                }
            }
        });
    }

    /**********************************************************************************************
     *
     * Metodo search
     *
     ***********************************************************************************************/
    private void search(String fld, String val) {

        //Verifica se è arrivato per click nei risultati della ricerca
        if (mSetSearch) return;

        // Runs on every edit of the code or description field, with that field's name and text.
        // Empty text hides the panel; otherwise the matching articles go into a new adapter, and
        // the panel is hidden when nothing matches, or shown and given the adapter when something
        // does. With no matches the previous adapter stays on the hidden list.
        try {
            // Se la stringa è vuota..
            if (val.isEmpty()) {
                // ..nasconde i risultati della ricerca
                if (mInSearch) {
                    mInSearch = false;
                    // INVISIBLE hides the panel but keeps its layout space.
                    cSearch.setVisibility(View.INVISIBLE);
                }
                // Ed esce
                return;
            }

            // Legge la lista articoli
            ArticoliSrcAdapter adapter = new ArticoliSrcAdapter(mThis, R.id.scheda_mat_det_Articoli,
                    getArticoli(fld, val));

            // Se non ci sono risultati..
            if (adapter.getCount() == 0) {
                // ..nasconde i risultati della ricerca
                if (mInSearch) {
                    mInSearch = false;
                    cSearch.setVisibility(View.INVISIBLE);
                }
            }
            // Altrimenti riempie i risultati
            else {
                // Attiva i risultati della ricerca
                if (!mInSearch) {
                    // The panel is shown only on the change from hidden; the list gets a fresh
                    // adapter on every search with results.
                    mInSearch = true;
                    cSearch.setVisibility(View.VISIBLE);
                }
                // E riempie la lista
                cArticoli.setAdapter(adapter);
            }
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaMatDet:search", e.getMessage());
        }
    }

    /**
     * Copies a tapped result's code and description into the form, sets the quantity to 1 if it is
     * still 0, and hides the panel. mSetSearch is raised first so these field writes do not run
     * search again and reopen the list.
     */
    private void setSearch(TypeArticoliSrc src) {

        // Evita attivazione search
        mSetSearch = true;
        try {
            // Riempie i campi
            cCa.setValue(src.Ca);
            cDesArt.setValue(src.DesArt);
            if ((double)cQt.getValue() == 0) cQt.setValue(1d);

            // Nasconde la ricerca
            mInSearch = false;
            cSearch.setVisibility(View.INVISIBLE);
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaMatDet:setSearch", e.getMessage());
        }

        // Cleared after the catch, so it is reset even when filling the fields throws an
        // Exception; if it stayed true, later typing would never search.
        mSetSearch = false;
    }

    /**********************************************************************************************
     *
     * Metodo getArticoli
     *
     ***********************************************************************************************/
    private ArrayList<TypeArticoliSrc> getArticoli(String fld, String val) {

        // Returns the Articoli rows that match val on field fld and the service flag, sorted by
        // fld; on an error the rows read so far, possibly none, are returned and the error is
        // logged.
        ArrayList<TypeArticoliSrc> items = new ArrayList<>();

        try {
            // Legge la lista
            GoSqlDatabase sqlDb = new GoSqlDatabase(mThis);
            // The LIKE condition comes from GoUtils; when it returns nothing the service filter
            // opens the WHERE clause itself, otherwise it is joined with AND. For a non-S type
            // with no LIKE part the clause is " WHERE Servizio = 0".
            String where = "";
            where += GoUtils.getQueryWhereLike("", fld, val);
            where += (where.isEmpty() ? " WHERE " : " AND ");
            where += "Servizio = " + (mType.equalsIgnoreCase("S") ? "1" : "0");
            String query = "";
            query += "SELECT * ";
            query += "FROM   Articoli  ";
            query += where + " ";
            query += "ORDER BY " + fld;
            GoSqlRecordset sqlRs = new GoSqlRecordset("", sqlDb);
            sqlRs.read(query);
            // Rows are copied in query order, so the list shows them sorted by the searched field.
            while (!sqlRs.isAfterLast()) {
                items.add(new TypeArticoliSrc(
                        sqlRs.getInt("CaId"),
                        sqlRs.getString("Ca"),
                        sqlRs.getString("CaProd"),
                        sqlRs.getString("DesArt"),
                        sqlRs.getString("Um"),
                        sqlRs.getDecimal("QtEsi")));
                sqlRs.moveToNext();
            }
            sqlRs.close();
            sqlDb.close();
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaMatDet:getArticoli", e.getMessage());
        }

        return items;
    }

    /**********************************************************************************************
     *
     * Classe ArticoliSrcAdapter per i dati di ricerca
     *
     ***********************************************************************************************/
    public class ArticoliSrcAdapter extends ArrayAdapter<TypeArticoliSrc> {
        /**
         * The id passed here is the ListView's; getView below builds each row itself from
         * scheda_mat_det_row.
         */
        public ArticoliSrcAdapter(Context context, int lvId, ArrayList<TypeArticoliSrc> items) {
            super(context, lvId, items);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recupera il contesto e la view
            Context context = getContext();
            // A recycled row view is reused when the ListView supplies one; otherwise a row is
            // inflated without attaching it, because the ListView adds it.
            View cell = convertView;
            if (cell == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cell = inflater.inflate(R.layout.scheda_mat_det_row, parent, false);
            }

            // Prepara la classe
            TypeArticoliSrc item = getItem(position);
            // A null item leaves the row as inflated or as it was last bound.
            if (item == null) return cell;

            // Riempie la riga
            try {
                TextView textView;

                textView = cell.findViewById(R.id.scheda_mat_det_row_Ca);
                textView.setText(item.Ca);

                textView = cell.findViewById(R.id.scheda_mat_det_row_CaProd);
                textView.setText(item.CaProd);

                textView = cell.findViewById(R.id.scheda_mat_det_row_DesArt);
                textView.setText(item.DesArt);

                textView = cell.findViewById(R.id.scheda_mat_det_row_QtEsi);
                textView.setText(GoUtils.getTextFromValue(item.QtEsi, GoUtils.EditType.NUMBERDEC,2, false, false));

                // The listener is set on every bind, replacing the one from the row's earlier use,
                // so a recycled row always selects its current item.
                cell.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setSearch(item);
                    }
                });
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivitySchedaMatDet:getView", e.getMessage());
            }

            // Finito
            return cell;
        }
    }

    /**********************************************************************************************
     *
     * Gestisce il tasto di ritorno
     *
     ***********************************************************************************************/
    public void onBackPressed() {
        // Back gives the same canceled reply, with the "Name" tag, as the cancel button.
        try {
            Intent data = new Intent();
            data.putExtra("Name", "SchedaMat");
            setResult(RESULT_CANCELED, data);
            finish();
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaMatDet:onBackPressed", e.getMessage());
        }
    }
}
