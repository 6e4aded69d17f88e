/*
 * Shows the rows of the local Impianti table, each paired with those of its ImpiantiSke sheets
 * that have no RasRig rows yet, and lets the user drill into them. onCreate reads everything at
 * once through getImpianti and hands the list to ImpiantiAdapter. Tapping a row highlights it,
 * using the shared mPosition and cListView fields, and fills the detail panel and its sheet list
 * through setDettaglio and SchedeAdapter. Tapping a sheet starts ActivityScheda for that SchedaId.
 * Every stage catches its own exceptions and writes them to the log, so a failure leaves the
 * screen partly filled instead of closing it.
 */
package it.solbevia.gemma;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.common.GoUtils;

import java.util.ArrayList;

/**
 * mThis holds the activity so the inner adapters can inflate layouts and find views in it.
 * mPosition is the list index of the highlighted row, and -1 means no row is highlighted.
 */
public class ActivityImpianti extends AppCompatActivity {

    //  OGGETTI PRIVATI
    private AppCompatActivity mThis;
    /**
     * Kept as a field so a row's click handler can reach the row that was highlighted before it
     * and clear it.
     */
    private ListView cListView;

    //  VARIABILI PRIVATE
    private int mPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //  CHIAMATA AL SUPER
        super.onCreate(savedInstanceState);

        //  ASSEGNAZIONI
        mThis = this;

        // If the layout or the read fails, the error is only logged and the activity stays open
        // with whatever was set before the failure.
        try {
            //  IMPOSTAZIONE DELLA VISTA
            setContentView(R.layout.impianti);

            //  ASSEGNAZIONI
            cListView = findViewById(R.id.impianti_Impianti);
            // getImpianti runs synchronously here, so the whole table and one detail query per row
            // are read before the list first draws. getView below never calls super, so the id
            // passed to the base adapter is never used to build rows.
            cListView.setAdapter(new ImpiantiAdapter(this, R.id.impianti_Impianti, getImpianti()));

        } catch (Exception ex) {
            GoUtils.writeLog("ActivityImpianti:onCreate", ex.getMessage());
        }
    }

    /**
     * Results from ActivityScheda, started with GoUtils.DIALOG_UPDATE, arrive here and are only
     * passed to super, so the list is not read again on return.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //  CHIAMATA AL SUPER
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the master list in one pass: for each Impianti row it runs a second query for that
     * row's sheets and attaches them. An empty table gives an empty list. After an exception, the
     * rows added before it are still returned.
     */
    private ArrayList<TypeImpianto> getImpianti() {
        //  VARIABILI LOCALI
        ArrayList<TypeImpianto> cImpianti = new ArrayList<>();

        try {
            //  VARIABILI LOCALI
            String cSQL;

            //  DICHIARAZIONI
            GoSqlDatabase cDatabase = new GoSqlDatabase(mThis);
            // Both recordsets share one database object. They start with an empty query and are
            // filled by each read call.
            GoSqlRecordset cRecordset = new GoSqlRecordset("", cDatabase);
            GoSqlRecordset cDetail = new GoSqlRecordset("", cDatabase);

            //  LEGGE I MASTRI
            cSQL  = "SELECT * ";
            cSQL += "FROM Impianti ";
            cSQL += "ORDER BY DesCliente, YImpianto";
            // After read, the recordset stands on its first row, and moveToNext at the end of the
            // loop advances it until isAfterLast ends the loop.
            cRecordset.read(cSQL);
            while (!cRecordset.isAfterLast()) {

                //  VARIABILI LOCALI
                ArrayList<TypeScheda> cScheda = new ArrayList<>();

                //  LEGGE IL DETTAGLIO
                cSQL  = "SELECT ImpiantiSke.SchedaId, ";
                cSQL += "       ImpiantiSke.ImpiantoId, ";
                cSQL += "       ImpiantiSke.YScheda, ";
                cSQL += "       ImpiantiSke.DScheda, ";
                cSQL += "       Schede.JScheda, ";
                cSQL += "       Schede.DesScheda, ";
                cSQL += "       Schede.TpScheda, ";
                cSQL += "       Schede.DesTpScheda, ";
                cSQL += "       Schede.Modificabile ";
                cSQL += "FROM   ImpiantiSke ";
                cSQL += "INNER  JOIN Schede ";
                cSQL += "ON     Schede.JScheda = ImpiantiSke.JScheda ";
                // The id is concatenated from getInt, so it always enters the query as a numeric
                // literal.
                cSQL += "WHERE  ImpiantiSke.ImpiantoId = " + cRecordset.getInt("ImpiantoId") + " ";
                // Drops any sheet that some RasRig row already points to. For example, a sheet
                // with two RasRig rows is left out, while one with none is listed.
                cSQL += "AND    NOT EXISTS (SELECT RasRig.RigaId ";
                cSQL += "                   FROM   RasRig ";
                cSQL += "                   WHERE  RasRig.SchedaId = ImpiantiSke.SchedaId) ";
                // Sheets are grouped by type and, within a type, the highest number comes first.
                // For example, type "2" sheets numbered 5 and 7 appear as 7, then 5.
                cSQL += "ORDER BY Schede.TpScheda, ImpiantiSke.YScheda DESC";
                // cDetail is reused for every master row, and each read replaces the previous
                // row's result set.
                cDetail.read(cSQL);
                while (!cDetail.isAfterLast()) {
                    //  AGGIUNGE LA SCHEDA
                    cScheda.add(new TypeScheda(cDetail.getInt("SchedaId"),
                            cDetail.getInt("ImpiantoId"),
                            cDetail.getString("JScheda"),
                            cDetail.getString("DesScheda"),
                            cDetail.getString("TpScheda"),
                            cDetail.getString("DesTpScheda"),
                            cDetail.getBoolean("Modificabile"),
                            cDetail.getInt("YScheda"),
                            cDetail.getInt("DScheda")));

                    //  PROSSIMA SCHEDA
                    cDetail.moveToNext();
                }

                //  AGGIUNGE L'IMPIANTO
                cImpianti.add(new TypeImpianto(cRecordset.getInt("ImpiantoId"),
                        cRecordset.getInt("YImpianto"),
                        cRecordset.getString("DesImpianto"),
                        cRecordset.getString("DesCliente"),
                        cRecordset.getString("Marca"),
                        cRecordset.getString("Modello"),
                        cRecordset.getString("Matricola1"),
                        cRecordset.getString("Matricola2"),
                        cRecordset.getString("Potenza"),
                        cRecordset.getString("Note"),
                        cScheda));

                //  PROSSIMO IMPIANTO
                cRecordset.moveToNext();
            }
            //  CHIUSURA FILES
            cRecordset.close();
            cDetail.close();
            cDatabase.close();

        } catch (Exception ex) {
            // A failure here still returns the rows collected so far, so the screen can show a
            // partial list.
            GoUtils.writeLog("ActivityImpianti:getImpianti", ex.getMessage());
        }

        //  RITORNA UN VALORE
        return cImpianti;
    }

    //  CLASSI PRIVATE
    public class ImpiantiAdapter extends ArrayAdapter<TypeImpianto> {
        //  COSTRUTTORE
        public ImpiantiAdapter(Context context, int textViewResourceId, ArrayList<TypeImpianto> objects) {
            super(context, textViewResourceId, objects);
        }

        /**
         * Binds one Impianti row, reusing convertView when the ListView supplies one. A new click
         * listener is set on every bind, so a recycled view always acts on the row it currently
         * shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            //  VIEW INFLATER
            if (convertView == null)
                convertView = LayoutInflater.from(mThis).inflate(R.layout.impianti_row, parent, false);

            //  DETERMINA L'ITEM DA UTILIZZARE
            final TypeImpianto item = getItem(position);
            // A null item leaves the view unbound and without a new click listener.
            if (item == null)
                return convertView;

            //  ALLA PROSSIMA PARTE LA VISTA (UNA VISTA RICICLATA PRENDE LO SFONDO DELLA SUA RIGA)
            final View rootView = convertView;
            // Only the row whose index equals mPosition is Beige. For example, with mPosition 3,
            // row 3 is highlighted and rows 2 and 4 are transparent. While mPosition is -1, no row
            // matches.
            rootView.setBackgroundColor(position == mPosition ? ContextCompat.getColor(mThis, R.color.Beige) : Color.TRANSPARENT);
            try {
                //  CAMPI DATABASE
                ((TextView) convertView.findViewById(R.id.impianti_row_YImpianto)).setText(String.valueOf(item.YImpianto));
                ((TextView) convertView.findViewById(R.id.impianti_row_DesImpianto)).setText(item.DesImpianto);
                ((TextView) convertView.findViewById(R.id.impianti_row_DesCliente)).setText(item.DesCliente);
                ((TextView) convertView.findViewById(R.id.impianti_row_Marca)).setText(item.Marca);
                ((TextView) convertView.findViewById(R.id.impianti_row_Modello)).setText(item.Modello);

            } catch (Exception ex) {
                GoUtils.writeLog("ActivityImpianti:getView", ex.getMessage());
            }

            //  GESTIONE DEL CLICK
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The previous row is found by its offset from the first visible row. For
                    // example, mPosition 10 with first visible 8 gives child 2. A row scrolled out
                    // of view gives a null child and is skipped, and its color is reset when it is
                    // rebound.
                    try {
                        //  AGGIORNA LA LIST VIEW (LA RIGA PRECEDENTE PUO' NON ESSERE PIU' VISIBILE)
                        if (mPosition != -1) {
                            View previous = cListView.getChildAt(mPosition - cListView.getFirstVisiblePosition());
                            if (previous != null)
                                previous.setBackgroundColor(Color.TRANSPARENT);
                        }

                        //  AGGIORNA LA POSIZIONE
                        mPosition = position;
                        // rootView, position and item are captured at bind time, so the highlight
                        // and the detail always match the row that was tapped.
                        rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.Beige));

                        //  VISUALIZZA IL DETTAGLIO
                        setDettaglio(item);

                    } catch (Exception ex) {
                        GoUtils.writeLog("ActivityImpianti:getView:onClick", ex.getMessage());
                    }
                }
            });

            //  RITORNA IL VIEW
            return convertView;
        }

        /**
         * Fills the activity's detail views from the chosen item, so the impianti layout must
         * contain these ids. Each call replaces the sheet list with a new adapter over
         * item.Scheda.
         */
        private void setDettaglio(TypeImpianto item) {
            try {
                //  CAMPI DATABASE
                ((TextView) mThis.findViewById(R.id.impianti_det_YImpianto)).setText(String.valueOf(item.YImpianto));
                ((TextView) mThis.findViewById(R.id.impianti_det_DesImpianto)).setText(item.DesImpianto);
                ((TextView) mThis.findViewById(R.id.impianti_det_DesCliente)).setText(item.DesCliente);
                ((TextView) mThis.findViewById(R.id.impianti_det_Marca)).setText(item.Marca);
                ((TextView) mThis.findViewById(R.id.impianti_det_Modello)).setText(item.Modello);
                ((TextView) mThis.findViewById(R.id.impianti_det_Matricola1)).setText(item.Matricola1);
                ((TextView) mThis.findViewById(R.id.impianti_det_Matricola2)).setText(item.Matricola2);
                ((TextView) mThis.findViewById(R.id.impianti_det_Potenza)).setText(item.Potenza);
                ((TextView) mThis.findViewById(R.id.impianti_det_Note)).setText(item.Note);

                //  VISUALIZZA LA LISTA DELLE SCHEDE
                ListView schede = findViewById(R.id.impianti_det_list);
                schede.setAdapter(new SchedeAdapter(mThis, R.id.impianti_det_list, item.Scheda));

            } catch (Exception ex) {
                GoUtils.writeLog("ActivityImpianti:setDettaglio", ex.getMessage());
            }
        }

        //  CLASSI PRIVATE
        public class SchedeAdapter extends ArrayAdapter<TypeScheda> {
            //  COSTRUTTORE
            public SchedeAdapter(Context context, int textViewResourceId, ArrayList<TypeScheda> objects) {
                super(context, textViewResourceId, objects);
            }

            /**
             * Binds one sheet row, choosing its background color from TpScheda and building three
             * description lines.
             */
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                //  VIEW INFLATER
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.impianti_det, parent, false);

                //  DETERMINA L'ITEM DA UTILIZZARE
                final TypeScheda item = getItem(position);
                if (item == null)
                    return convertView;

                try {
                    //  SCELTA DEL COLORE IN BASE AL TIPO
                    switch (item.TpScheda) {
                        case "2":
                            //  COLORE
                            convertView.setBackgroundColor(getResources().getColor(R.color.impianti_det_Tipo2, null));
                            break;
                        case "3":
                            //  COLORE
                            convertView.setBackgroundColor(getResources().getColor(R.color.impianti_det_Tipo3, null));
                            break;
                        case "4":
                            //  COLORE
                            convertView.setBackgroundColor(getResources().getColor(R.color.impianti_det_Tipo4, null));
                            break;
                        default:
                            //  COLORE
                            convertView.setBackgroundColor(getResources().getColor(R.color.impianti_det_Tipo1, null));
                            break;
                    }

                    //  IMPOSTAZIONE DEI CAMPI
                    String cDes1 = item.DesTpScheda;
                    // For example, DesScheda "Caldaia" with JScheda "A1" gives "Caldaia - A1".
                    String cDes2 = item.DesScheda + " - " + item.JScheda;
                    // YScheda 12 gives "N.12 del " followed by DScheda formatted by GoUtils as a
                    // date.
                    String cDes3 = "N." + Integer.toString(item.YScheda) + " del " + GoUtils.getTextFromValue(item.DScheda, GoUtils.EditType.DATE);

                    //  CAMPI DATABASE
                    ((TextView) convertView.findViewById(R.id.impianti_det_Des1)).setText(cDes1);
                    ((TextView) convertView.findViewById(R.id.impianti_det_Des2)).setText(cDes2);
                    ((TextView) convertView.findViewById(R.id.impianti_det_Des3)).setText(cDes3);

                } catch (Exception ex) {
                    GoUtils.writeLog("ActivityImpianti:getView", ex.getMessage());
                }

                //  GESTIONE DEL CLICK
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            //  PASSA IL CONTROLLO A SCHEDA
                            Context context = v.getContext();
                            // Only SchedaId and Modificabile come from the sheet. The two row ids
                            // are 0, the descriptive extras are empty strings, and Compilato and
                            // Firmato are false.
                            Intent scheda = new Intent(context, ActivityScheda.class);
                            //  DATI DA PASSARE
                            scheda.putExtra("RigaManId", 0);
                            scheda.putExtra("RigaIntId", 0);
                            scheda.putExtra("SchedaId", item.SchedaId);
                            //  DATI DA VISUALIZZARE
                            scheda.putExtra("DesCliente", "");
                            scheda.putExtra("DesImpianto", "");
                            scheda.putExtra("Marca", "");
                            scheda.putExtra("Modello", "");
                            scheda.putExtra("Matricola1", "");
                            scheda.putExtra("Matricola2", "");
                            scheda.putExtra("Modificabile", item.Modificabile);
                            //  COMPILATO / FIRMATO
                            scheda.putExtra("Compilato",false);
                            scheda.putExtra("Firmato",false);
                            //  AVVIA
                            startActivityForResult(scheda, GoUtils.DIALOG_UPDATE);

                        } catch (Exception ex) {
                            GoUtils.writeLog("ActivityImpianti:getView:onClick", ex.getMessage());
                        }
                    }
                });

                //  RITORNA IL VIEW
                return convertView;
            }
        }
    }
}
