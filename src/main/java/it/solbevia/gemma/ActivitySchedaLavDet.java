/*
 * Edits one work-sheet row of technician work and travel time. onCreate reads a TypeSchedaLav from
 * the "SchedaLav" intent extra, fills the form controls from it and wires the two buttons. OK
 * reads the controls back, stops at the first inconsistent value with a message box, recomputes
 * the hour and minute totals from any entered time ranges, and returns a new TypeSchedaLav with
 * RESULT_OK. Cancel and the back key both finish with RESULT_CANCELED and only the "Name" extra.
 * The row number read in onCreate is kept in a field and sent back unchanged in the returned
 * record.
 */
package it.solbevia.gemma;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import it.solbevia.common.GoControl;
import it.solbevia.common.GoMsgBox;
import it.solbevia.common.GoUtils;

import java.util.Objects;

public class ActivitySchedaLavDet extends AppCompatActivity {

    /**
     * Activity reference kept for the anonymous click listener, where this refers to the listener
     * rather than to a Context that GoMsgBox can use.
     */
    private AppCompatActivity mThis;
    private GoControl cJTecnico;
    private GoControl cDLavoro;
    private GoControl cOreLavoroIni1;
    private GoControl cOreLavoroFin1;
    private GoControl cOreLavoroIni2;
    private GoControl cOreLavoroFin2;
    private GoControl cOreLavoro;
    private GoControl cMinLavoro;
    private GoControl cOreViaggioIni1;
    private GoControl cOreViaggioFin1;
    private GoControl cOreViaggioIni2;
    private GoControl cOreViaggioFin2;
    private GoControl cOreViaggio;
    private GoControl cMinViaggio;
    private GoControl cKmViaggio;

    /**
     * Row number taken from the incoming record; it is set only in onCreate and copied into the
     * returned record, so it stays 0 if loading the extras fails.
     */
    private int mRiga;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inizializza
        mThis = this;
        setContentView(R.layout.scheda_lav_det);

        // Recupera i controlli
        cJTecnico = findViewById(R.id.scheda_lav_det_JTecnico);
        cDLavoro = findViewById(R.id.scheda_lav_det_DLavoro);
        cOreLavoroIni1 = findViewById(R.id.scheda_lav_det_OreLavoroIni1);
        cOreLavoroFin1 = findViewById(R.id.scheda_lav_det_OreLavoroFin1);
        cOreLavoroIni2 = findViewById(R.id.scheda_lav_det_OreLavoroIni2);
        cOreLavoroFin2 = findViewById(R.id.scheda_lav_det_OreLavoroFin2);
        cOreLavoro = findViewById(R.id.scheda_lav_det_OreLavoro);
        cMinLavoro = findViewById(R.id.scheda_lav_det_MinLavoro);
        cOreViaggioIni1 = findViewById(R.id.scheda_lav_det_OreViaggioIni1);
        cOreViaggioFin1 = findViewById(R.id.scheda_lav_det_OreViaggioFin1);
        cOreViaggioIni2 = findViewById(R.id.scheda_lav_det_OreViaggioIni2);
        cOreViaggioFin2 = findViewById(R.id.scheda_lav_det_OreViaggioFin2);
        cOreViaggio = findViewById(R.id.scheda_lav_det_OreViaggio);
        cMinViaggio = findViewById(R.id.scheda_lav_det_MinViaggio);
        cKmViaggio = findViewById(R.id.scheda_lav_det_KmViaggio);
        Button btnOk = findViewById(R.id.scheda_lav_det_BtnOk);
        Button btnCancel = findViewById(R.id.scheda_lav_det_BtnCancel);

        // Carica il record
        try {
            // requireNonNull turns a launch without extras into an exception that the catch below
            // logs; the form then keeps the controls' initial values.
            Bundle bundle = Objects.requireNonNull(getIntent().getExtras());
            TypeSchedaLav schedaLav = (TypeSchedaLav)bundle.getSerializable("SchedaLav");

            mRiga = Objects.requireNonNull(schedaLav).Riga;
            // Technician choices come from Dipendenti, with JDipendente as the stored value and
            // DesDipendente as the shown text in alphabetical order; the list is loaded before the
            // record's technician code is assigned.
            cJTecnico.setSpinnerItemsFromDb(this,
            "SELECT JDipendente, DesDipendente " +
                    "FROM Dipendenti " +
                    "ORDER BY DesDipendente ", "JDipendente", "DesDipendente"
            );
            cJTecnico.setValue(schedaLav.JTecnico);
            cDLavoro.setValue(schedaLav.DLavoro);

            cOreLavoroIni1.setValue(schedaLav.OreLavoroIni1);
            cOreLavoroFin1.setValue(schedaLav.OreLavoroFin1);
            cOreLavoroIni2.setValue(schedaLav.OreLavoroIni2);
            cOreLavoroFin2.setValue(schedaLav.OreLavoroFin2);
            // The stored work total is one value that GoUtils splits into the separate hour and
            // minute controls; OK joins them back with getGoTimeFromHM.
            cOreLavoro.setValue(GoUtils.getHourFromGoTime(schedaLav.OreLavoro));
            cMinLavoro.setValue(GoUtils.getMinuteFromGoTime(schedaLav.OreLavoro));

            cOreViaggioIni1.setValue(schedaLav.OreViaggioIni1);
            cOreViaggioFin1.setValue(schedaLav.OreViaggioFin1);
            cOreViaggioIni2.setValue(schedaLav.OreViaggioIni2);
            cOreViaggioFin2.setValue(schedaLav.OreViaggioFin2);
            cOreViaggio.setValue(GoUtils.getHourFromGoTime(schedaLav.OreViaggio));
            cMinViaggio.setValue(GoUtils.getMinuteFromGoTime(schedaLav.OreViaggio));
            cKmViaggio.setValue(schedaLav.KmViaggio);
        }
        catch (Exception e) {
            // A load failure is only logged, so the activity stays open and usable.
            GoUtils.writeLog("ActivitySchedaLavDet:onCreate", e.getMessage());
        }

        // Conferma i cambiamenti
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The totals are declared outside the later checks because the time ranges may
                // replace them with computed values.
                int oreLavoro;
                int minLavoro;
                int oreViaggio;
                int minViaggio;
                int totMinLav = 0;
                int totMinVia = 0;
                try {
                    // Recupera i dati dai controlli
                    String jTecnico = (String)cJTecnico.getValue();
                    // The spinner's display text is returned along with the code, so the caller
                    // gets the technician description without reading the table again.
                    String desTecnico = cJTecnico.getTextSpinner();
                    int dLavoro = (int)cDLavoro.getValue();

                    int oreLavoroIni1 = (int)cOreLavoroIni1.getValue();
                    int oreLavoroFin1 = (int)cOreLavoroFin1.getValue();
                    int oreLavoroIni2 = (int)cOreLavoroIni2.getValue();
                    int oreLavoroFin2 = (int)cOreLavoroFin2.getValue();
                    oreLavoro = (int)cOreLavoro.getValue();
                    minLavoro = (int)cMinLavoro.getValue();

                    int oreViaggioIni1 = (int)cOreViaggioIni1.getValue();
                    int oreViaggioFin1 = (int)cOreViaggioFin1.getValue();
                    int oreViaggioIni2 = (int)cOreViaggioIni2.getValue();
                    int oreViaggioFin2 = (int)cOreViaggioFin2.getValue();
                    oreViaggio = (int)cOreViaggio.getValue();
                    minViaggio = (int)cMinViaggio.getValue();
                    int kmViaggio = (int)cKmViaggio.getValue();

                    // Valida i dati
                    if (oreLavoroIni1 != 0 && oreLavoroIni1 > oreLavoroFin1) {
                        new GoMsgBox(mThis, "L'ORARIO DI LAVORO DEL MATTINO NON E' CORRETTO");
                        return;
                    }
                    if (oreLavoroIni2 != 0 && oreLavoroIni2 > oreLavoroFin2) {
                        new GoMsgBox(mThis, "L'ORARIO DI LAVORO DEL POMERIGGIO NON E' CORRETTO");
                        return;
                    }
                    // Typed totals must fit 0..99 hours and 0..59 minutes; kilometres below are
                    // limited to 0..9999.
                    if (oreLavoro < 0 || oreLavoro > 99 || minLavoro < 0 || minLavoro > 59) {
                        new GoMsgBox(mThis, "IL TOTALE DELLE ORE LAVORO NON E' CORRETTO");
                        return;
                    }

                    if (oreViaggioIni1 != 0 && oreViaggioIni1 > oreViaggioFin1) {
                        new GoMsgBox(mThis, "L'ORARIO DEL VIAGGIO DI ANDATA NON E' CORRETTO");
                        return;
                    }
                    if (oreViaggioIni2 != 0 && oreViaggioIni2 > oreViaggioFin2) {
                        new GoMsgBox(mThis, "L'ORARIO DEL VIAGGIO DI RITORNO NON E' CORRETTO");
                        return;
                    }
                    if (oreViaggio < 0 || oreViaggio > 99 || minViaggio < 0 || minViaggio > 59) {
                        new GoMsgBox(mThis, "IL TOTALE DELLE ORE VIAGGIO NON E' CORRETTO");
                        return;
                    }

                    if (kmViaggio < 0 || kmViaggio > 9999) {
                        new GoMsgBox(mThis, "I KM DEL VIAGGIO NON SONO CORRETTI");
                        return;
                    }

                    // Technician and date are not part of this check: at least one time, total or
                    // kilometre value must be non-zero.
                    if (oreLavoroIni1 == 0 && oreLavoroFin1 == 0 &&
                        oreLavoroIni2 == 0 && oreLavoroFin2 == 0 &&
                        oreLavoro == 0 && minLavoro == 0 &&
                        oreViaggioIni1 == 0 && oreViaggioFin1 == 0 &&
                        oreViaggioIni2 == 0 && oreViaggioFin2 == 0 &&
                        oreViaggio == 0 && minViaggio == 0 && kmViaggio == 0)
                    {
                        new GoMsgBox(mThis, "E' OBBLIGATORIO INSERIRE ALMENO UN DATO");
                        return;
                    }

                    //Calcola il totale delle ore lavoro dagli orari
                    if (!(oreLavoroIni1 == 0 && oreLavoroFin1 == 0)) {
                        totMinLav += (GoUtils.getHourFromGoTime(oreLavoroFin1) * 60) +
                                GoUtils.getMinuteFromGoTime(oreLavoroFin1) -
                                (GoUtils.getHourFromGoTime(oreLavoroIni1) * 60) -
                                GoUtils.getMinuteFromGoTime(oreLavoroIni1);
                    }
                    if (!(oreLavoroIni2 == 0 && oreLavoroFin2 == 0)) {
                        totMinLav += (GoUtils.getHourFromGoTime(oreLavoroFin2) * 60) +
                                GoUtils.getMinuteFromGoTime(oreLavoroFin2) -
                                (GoUtils.getHourFromGoTime(oreLavoroIni2) * 60) -
                                GoUtils.getMinuteFromGoTime(oreLavoroIni2);
                    }

                    //Calcola il totale delle ore viaggio dagli orari
                    if (!(oreViaggioIni1 == 0 && oreViaggioFin1 == 0)) {
                        totMinVia += (GoUtils.getHourFromGoTime(oreViaggioFin1) * 60) +
                                GoUtils.getMinuteFromGoTime(oreViaggioFin1) -
                                (GoUtils.getHourFromGoTime(oreViaggioIni1) * 60) -
                                GoUtils.getMinuteFromGoTime(oreViaggioIni1);
                    }
                    if (!(oreViaggioIni2 == 0 && oreViaggioFin2 == 0)) {
                        totMinVia += (GoUtils.getHourFromGoTime(oreViaggioFin2) * 60) +
                                GoUtils.getMinuteFromGoTime(oreViaggioFin2) -
                                (GoUtils.getHourFromGoTime(oreViaggioIni2) * 60) -
                                GoUtils.getMinuteFromGoTime(oreViaggioIni2);
                    }

                    // A non-zero total from the ranges replaces whatever was typed in the hour and
                    // minute fields; with no ranges the typed totals are kept. 225 minutes gives
                    // floor(225/60) = 3 hours and 225 - 180 = 45 minutes; using floor keeps the
                    // minutes within 0..59 even for a negative total.
                    if (totMinLav != 0) {
                        oreLavoro = (int)Math.floor(totMinLav / 60d);
                        minLavoro = totMinLav - (oreLavoro * 60);
                    }
                    if (totMinVia != 0) {
                        oreViaggio = (int)Math.floor(totMinVia / 60d);
                        minViaggio = totMinVia - (oreViaggio * 60);
                    }


                    // Torna al programma chiamante
                    TypeSchedaLav schedaLav = new TypeSchedaLav(
                            mRiga,
                            jTecnico,
                            desTecnico,
                            dLavoro,
                            oreLavoroIni1,
                            oreLavoroFin1,
                            oreLavoroIni2,
                            oreLavoroFin2,
                            GoUtils.getGoTimeFromHM(oreLavoro, minLavoro),
                            oreViaggioIni1,
                            oreViaggioFin1,
                            oreViaggioIni2,
                            oreViaggioFin2,
                            GoUtils.getGoTimeFromHM(oreViaggio, minViaggio),
                            kmViaggio);

                    // Both the OK and cancel replies carry "Name" = "SchedaLav"; only OK adds the
                    // edited record. setResult comes before finish so the result reaches the
                    // calling activity.
                    Intent data = new Intent();
                    data.putExtra("Name", "SchedaLav");
                    data.putExtra("SchedaLav", schedaLav);
                    setResult(RESULT_OK, data);
                    finish();
                }
                catch (Exception e) {
                    // Failures here, including a control value that does not cast to the expected
                    // type, are logged and leave the form open with no result set.
                    GoUtils.writeLog("ActivitySchedaLavDet:cBtnOk", e.getMessage());
                }
            }
        });

        // Annulla i cambiamenti
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Cancel sends only the "Name" tag with RESULT_CANCELED, the same reply the
                    // back key gives.
                    Intent data = new Intent();
                    data.putExtra("Name", "SchedaLav");
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivitySchedaLavDet:cBtnCancel", e.getMessage());
                }
            }
        });
    }

    /**********************************************************************************************
     *
     * Gestisce il tasto di ritorno
     *
     ***********************************************************************************************/
    public void onBackPressed() {
        // Replaces the default back handling so the caller receives the same canceled reply, with
        // the "Name" tag, as the cancel button.
        try {
            Intent data = new Intent();
            data.putExtra("Name", "SchedaLav");
            setResult(RESULT_CANCELED, data);
            finish();
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivitySchedaLavDet:onBackPressed", e.getMessage());
        }
    }

}
