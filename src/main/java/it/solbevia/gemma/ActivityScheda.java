/*
 * Shows and edits one equipment form and, optionally, the service visit tied to it, using a local
 * SQL database as both source and destination. onCreate reads the form's visible pages and their
 * rows, each row's choice list and stored value, and the visit header, work rows and material
 * rows, all into static fields. It then hands a list of PaginaFragment pages to a ViewPager. Every
 * fragment and list adapter reads and edits those same static objects: the ASSISTENZA and FIRMA
 * pages copy their widgets back in their own onStop, and the work and material detail screens
 * report back through onActivityResult. Once loading has finished, the activity's onStop writes
 * the header, upserts form values, and rewrites work and material rows. Two switches hold the
 * Compilato and Firmato flags, which lock editing across the pages.
 */
package it.solbevia.gemma;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import it.solbevia.common.GoControl;
import it.solbevia.common.GoMsgBox;
import it.solbevia.common.GoSignature;
import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.common.GoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Nearly all state lives in static fields so that the static nested PaginaFragment and its
 * adapters can reach it without a reference to the activity; each onCreate replaces these fields,
 * so they describe the most recently created instance.
 */
public class ActivityScheda extends AppCompatActivity {

    /**
     * Serial-number strings taken from the extras; they are only shown in the header labels and
     * never saved.
     */
    private static String mMatricola1;
    private static String mMatricola2;

    // Parametri passati
    private AppCompatActivity mThis;
    /**
     * Nonzero turns on the Compilato/Firmato bar and switches form-row editability to the
     * flag-based rule in SchedaSkeAdapter; it also makes onStop save form values even when
     * mModificabile is false.
     */
    private static int mRigaManId;
    /**
     * Key for the RasInt, RasLav and RasMat rows; nonzero makes onCreate load them and
     * getFragments add the four fixed pages after the form pages.
     */
    private static int mRigaIntId;
    /**
     * SchedaId used both to read pages and rows through ImpiantiSke and as the SchedaId written to
     * ImpiantiSkeVal; zero skips the whole form section and the header labels.
     */
    private static int mSchedaId;
    /**
     * Visit header shared by every page; its Compilato flag disables the visit, work and material
     * widgets, and its Firmato flag disables the signature pages.
     */
    private static TypeSchedaInt mSchedaInt;
    /**
     * Form pages in display order; each page's IPagina equals its index here, which is how a
     * PaginaFragment of type "S" finds its rows.
     */
    private static ArrayList<TypeSchedaPag> mSchedaPag;
    /**
     * Work rows; the LAVORO page's adapter wraps this very list, so adds, replacements and
     * removals made here show up after notifyDataSetChanged.
     */
    private static ArrayList<TypeSchedaLav> mSchedaLav;
    /**
     * Material rows, shared with the MATERIALE page's adapter in the same way as mSchedaLav.
     */
    private static ArrayList<TypeSchedaMat> mSchedaMat;
    /**
     * Customer, site, brand and model texts from the extras; only displayed in the header when a
     * form is loaded.
     */
    private static String mDesCliente;
    private static String mDesImpianto;
    private static String mMarca;
    private static String mModello;
    /**
     * Editable flag from the caller; when mRigaManId is zero it alone decides whether form rows
     * can be edited, and it also lets onStop save form values.
     */
    private static boolean mModificabile;
    /**
     * Set once every stored row is loaded; onStop saves nothing before that, since it would rewrite
     * the rows from a partial load.
     */
    private boolean mLoaded = false;


    // Controlli video
    private ViewPager cViewPager = null;
    /**
     * Each image and switch pair mirrors one flag of mSchedaInt: the icon is tinted when the flag
     * is on, and is cleared by setting resource 0 when it is off.
     */
    private ImageView cImgCompilato = null;
    private Switch cSwcCompilato = null;
    private ImageView cImgFirmato = null;
    private Switch cSwcFirmato = null;

    /**
     * Reads the extras, loads everything into the static fields, builds the pager, then sets up
     * the Compilato/Firmato bar and its two listeners only for a service or visit form. Loading
     * must complete before the pager adapter is created, because the fragments read the lists as
     * soon as they build their views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Aggancio la pagina definita
        setContentView(R.layout.scheda);

        // Riferimento alla activity corrente
        mThis = this;

        // Definisco gli oggetti correlati
        TabLayout layout = findViewById(R.id.scheda_tab);
        // Container of the status bar; it starts hidden and is shown, with the pager laid out
        // below it, only when mRigaManId or mRigaIntId is nonzero.
        LinearLayout cLinearExt = findViewById(R.id.scheda_ext);
        cViewPager = findViewById(R.id.scheda_pag);
        cImgCompilato = findViewById(R.id.scheda_ImgCompilato);
        cSwcCompilato = findViewById(R.id.scheda_SwcCompilato);
        cImgFirmato = findViewById(R.id.scheda_ImgFirmato);
        cSwcFirmato = findViewById(R.id.scheda_SwcFirmato);

        // Any failure while loading is only logged; mLoaded then stays false, so onStop will not
        // overwrite the database from a partial load, and the pager may be left without an
        // adapter.
        try {

            // Recupero i parametri passati dall'Activity chiamante
            Bundle extras = getIntent().getExtras();

            // Valorizzo le variabili interne
            mRigaManId = extras.getInt("RigaManId");
            mRigaIntId = extras.getInt("RigaIntId");
            mSchedaId = extras.getInt("SchedaId");
            mDesCliente = extras.getString("DesCliente");
            mDesImpianto = extras.getString("DesImpianto");
            mMarca = extras.getString("Marca");
            mModello = extras.getString("Modello");
            mMatricola1 = extras.getString("Matricola1");
            mMatricola2 = extras.getString("Matricola2");
            mModificabile = extras.getBoolean("Modificabile");

            // Fresh objects replace whatever an earlier instance left in the static fields, so
            // nothing from a previous form leaks into this one.
            mSchedaInt = new TypeSchedaInt();
            mSchedaPag = new ArrayList<>();
            mSchedaLav = new ArrayList<>();
            mSchedaMat = new ArrayList<>();

            // Recupero i dati dalla scheda selezionata
            GoSqlDatabase tSqlDatabase = new GoSqlDatabase(mThis);
            // With no SchedaId there are no form pages, and the header labels keep their layout
            // text.
            if (mSchedaId != 0) {

                // Setto la label di intestazione
                ((TextView) findViewById(R.id.scheda_DesCliente)).setText(mDesCliente);
                ((TextView) findViewById(R.id.scheda_DesImpianto)).setText(mDesImpianto);
                ((TextView) findViewById(R.id.scheda_Marca)).setText(mMarca);
                ((TextView) findViewById(R.id.scheda_Modello)).setText(mModello);
                ((TextView) findViewById(R.id.scheda_Matricola1)).setText(mMatricola1);
                ((TextView) findViewById(R.id.scheda_Matricola2)).setText(mMatricola2);

                // Le pagine della scheda selezionata
                GoSqlRecordset rsPag = new GoSqlRecordset("", tSqlDatabase);
                // Page headers are the template's rows with TpRiga 'P', found through the form's
                // JScheda. The left join on ImpiantiCfg hides a row only when the site
                // configuration exists and Visibile is not 1; rows with no configuration stay
                // visible.
                String cSQL = "SELECT SchedeRig.RigaId, ";
                cSQL += "       SchedeRig.DesRiga ";
                cSQL += "FROM   ImpiantiSke ";
                cSQL += "INNER  JOIN SchedeRig ";
                cSQL += "ON     SchedeRig.JScheda   = ImpiantiSke.JScheda ";
                cSQL += "LEFT   JOIN ImpiantiCfg ";
                cSQL += "ON     ImpiantiCfg.ImpiantoId = ImpiantiSke.ImpiantoId ";
                cSQL += "AND    ImpiantiCfg.RigaId     = SchedeRig.RigaId ";
                cSQL += "WHERE  ImpiantiSke.SchedaId = " + Integer.toString(mSchedaId) + " ";
                cSQL += "AND    SchedeRig.TpRiga     = 'P' ";
                cSQL += "AND (  ImpiantiCfg.Visibile = 1 OR ImpiantiCfg.Visibile IS NULL) ";
                cSQL += "ORDER BY SchedeRig.Riga";
                rsPag.read(cSQL);
                // One pass per page; for each page, the inner loops load its rows and each row's
                // choice list before the page is appended.
                while (!rsPag.isAfterLast()) {

                    // Recupero i dati della pagina
                    int tRigaId = rsPag.getInt("RigaId");
                    // The index is taken before the add below, so for the third page
                    // mSchedaPag.size() is 2 and the page lands at index 2, matching IPagina.
                    TypeSchedaPag tPag = new TypeSchedaPag(mSchedaPag.size(), rsPag.getString("DesRiga"));

                    // Recupero le righe di scheda di competenza
                    GoSqlRecordset rsSke = new GoSqlRecordset("", tSqlDatabase);
                    GoSqlRecordset rsSkeCbo = new GoSqlRecordset("", tSqlDatabase);

                    // Rows of this page are the non-'P' rows whose RigaPagId points to the page
                    // row. The CASE turns a missing ImpiantiSkeVal row into an empty string, so a
                    // row never filled in starts with Value "".
                    cSQL = "SELECT ImpiantiSke.SchedaId, ";
                    cSQL += "       SchedeRig.RigaId, ";
                    cSQL += "       SchedeRig.DesRiga, ";
                    cSQL += "       SchedeRig.TpRiga, ";
                    cSQL += "       SchedeRig.TpControllo, ";
                    cSQL += "       SchedeRig.TpEdit, ";
                    cSQL += "       SchedeRig.Lunghezza, ";
                    cSQL += "       SchedeRig.NDecimali, ";
                    cSQL += "       SchedeRig.NrRigheMulti, ";
                    cSQL += "       CASE WHEN ImpiantiSkeVal.Value IS NULL THEN '' ELSE ImpiantiSkeVal.Value END AS Value ";
                    cSQL += "FROM   ImpiantiSke ";
                    cSQL += "INNER  JOIN SchedeRig ";
                    cSQL += "ON     SchedeRig.JScheda   = ImpiantiSke.JScheda ";
                    cSQL += "LEFT   JOIN ImpiantiCfg ";
                    cSQL += "ON     ImpiantiCfg.ImpiantoId = ImpiantiSke.ImpiantoId ";
                    cSQL += "AND    ImpiantiCfg.RigaId     = SchedeRig.RigaId ";
                    cSQL += "LEFT   JOIN ImpiantiSkeVal ";
                    cSQL += "ON     ImpiantiSkeVal.SchedaId = ImpiantiSke.SchedaId ";
                    cSQL += "AND    ImpiantiSkeVal.RigaId   = SchedeRig.RigaId ";
                    cSQL += "WHERE  ImpiantiSke.SchedaId =  " + Integer.toString(mSchedaId) + " ";
                    cSQL += "AND    SchedeRig.RigaPagId  =  " + Integer.toString(tRigaId) + " ";
                    cSQL += "AND    SchedeRig.TpRiga     <> 'P' ";
                    cSQL += "AND (  ImpiantiCfg.Visibile = 1 OR ImpiantiCfg.Visibile IS NULL) ";
                    cSQL += "ORDER BY SchedeRig.Riga";
                    rsSke.read(cSQL);
                    while (!rsSke.isAfterLast()) {

                        TypeSchedaSke tSke = new TypeSchedaSke(
                                rsSke.getInt("RigaId"),
                                rsSke.getString("DesRiga"),
                                rsSke.getString("TpRiga"),
                                rsSke.getString("TpControllo"),
                                rsSke.getString("TpEdit"),
                                rsSke.getInt("Lunghezza"),
                                rsSke.getInt("NDecimali"),
                                rsSke.getInt("NrRigheMulti"),
                                rsSke.getString("Value"));

                        // Choice options are read for every row, whatever its TpControllo, ordered
                        // by Riga; a row with no entries in SchedeRigCbo gets an empty list.
                        cSQL = "SELECT * ";
                        cSQL += "FROM   SchedeRigCbo ";
                        cSQL += "WHERE  RigaId = " + Integer.toString(rsSke.getInt("RigaId")) + " ";
                        cSQL += "ORDER BY Riga";
                        // Re-reading the same recordset replaces its previous result, so each
                        // row's inner loop starts at that row's first option.
                        rsSkeCbo.read(cSQL);
                        while (!rsSkeCbo.isAfterLast()) {
                            tSke.SchedaSkeCbo.add(new TypeSchedaSkeCbo(
                                    rsSkeCbo.getInt("RigaId"),
                                    rsSkeCbo.getInt("Riga"),
                                    rsSkeCbo.getString("DesCbo"),
                                    rsSkeCbo.getString("ValCbo")));
                            rsSkeCbo.moveToNext();
                        }
                        tPag.SchedaSke.add(tSke);
                        rsSke.moveToNext();
                    }
                    // Closed after the page's last row; the page is then appended so its position
                    // matches the IPagina chosen above.
                    rsSke.close();
                    rsSkeCbo.close();

                    mSchedaPag.add(tPag);
                    rsPag.moveToNext();
                }
                rsPag.close();
            }

            // Recupero i dati delle righe di intervento
            if (mRigaIntId != 0) {

                // La riga di intervento
                GoSqlRecordset rsInt = new GoSqlRecordset("", tSqlDatabase);
                // Only the first matching RasInt row is used; if there is none, the header fields
                // are left as constructed.
                String cSQL = "SELECT * FROM RasInt WHERE RigaId = " + Integer.toString(mRigaIntId);
                rsInt.read(cSQL);
                if (!rsInt.isAfterLast()) {
                    mSchedaInt.JTecnico = rsInt.getString("JTecnico");
                    mSchedaInt.DIntervento = rsInt.getInt("DIntervento");
                    mSchedaInt.DesIntervento = rsInt.getString("DesIntervento");
                    mSchedaInt.OreViaggio = rsInt.getInt("OreViaggio");
                    mSchedaInt.KmViaggio = rsInt.getInt("KmViaggio");
                    mSchedaInt.Note = rsInt.getString("Note");
                    mSchedaInt.FirmaCliente = rsInt.getString("FirmaCliente");
                    mSchedaInt.FirmaTecnico = rsInt.getString("FirmaTecnico");
                    mSchedaInt.Compilato = rsInt.getBoolean("Compilato");
                    mSchedaInt.Firmato = rsInt.getBoolean("Firmato");
                }
                rsInt.close();

                // Le righe di lavoro
                GoSqlRecordset rsLav = new GoSqlRecordset("", tSqlDatabase);

                // DesTecnico comes from Dipendenti and is only for display; onStop writes JTecnico
                // back but not the description.
                cSQL = "SELECT RasLav.Riga, ";
                cSQL += "       RasLav.DLavoro, ";
                cSQL += "       RasLav.JTecnico, ";
                cSQL += "       Dipendenti.DesDipendente AS DesTecnico, ";
                cSQL += "       RasLav.OreLavoroIni1, ";
                cSQL += "       RasLav.OreLavoroFin1, ";
                cSQL += "       RasLav.OreLavoroIni2, ";
                cSQL += "       RasLav.OreLavoroFin2, ";
                cSQL += "       RasLav.OreLavoro, ";
                cSQL += "       RasLav.OreViaggioIni1, ";
                cSQL += "       RasLav.OreViaggioFin1, ";
                cSQL += "       RasLav.OreViaggioIni2, ";
                cSQL += "       RasLav.OreViaggioFin2, ";
                cSQL += "       RasLav.OreViaggio, ";
                cSQL += "       RasLav.KmViaggio ";
                cSQL += "FROM   RasLav ";
                // The left join keeps work rows whose technician is not in Dipendenti, since onStop
                // rewrites the table only from what was loaded.
                cSQL += "LEFT   JOIN Dipendenti ";
                cSQL += "ON     Dipendenti.JDipendente = RasLav.JTecnico ";
                cSQL += "WHERE  RasLav.RigaId = " + Integer.toString(mRigaIntId) + " ";
                cSQL += "ORDER BY RasLav.Riga";
                rsLav.read(cSQL);
                while (!rsLav.isAfterLast()) {
                    // Rows are added in Riga order, and the constructor arguments follow the order
                    // Riga, JTecnico, DesTecnico, DLavoro, the four work times, the work total,
                    // the four travel times, the travel total, and km.
                    mSchedaLav.add(new TypeSchedaLav(
                            rsLav.getInt("Riga"),
                            rsLav.getString("JTecnico"),
                            rsLav.getString("DesTecnico"),
                            rsLav.getInt("DLavoro"),
                            rsLav.getInt("OreLavoroIni1"),
                            rsLav.getInt("OreLavoroFin1"),
                            rsLav.getInt("OreLavoroIni2"),
                            rsLav.getInt("OreLavoroFin2"),
                            rsLav.getInt("OreLavoro"),
                            rsLav.getInt("OreViaggioIni1"),
                            rsLav.getInt("OreViaggioFin1"),
                            rsLav.getInt("OreViaggioIni2"),
                            rsLav.getInt("OreViaggioFin2"),
                            rsLav.getInt("OreViaggio"),
                            rsLav.getInt("KmViaggio")));
                    rsLav.moveToNext();
                }
                rsLav.close();

                // Le righe di materiale
                GoSqlRecordset rsMat = new GoSqlRecordset("", tSqlDatabase);
                // Material rows in Riga order; Qt is read as a decimal and passed unchanged to
                // TypeSchedaMat.
                cSQL = "SELECT * ";
                cSQL += "FROM   RasMat ";
                cSQL += "WHERE  RigaId = " + Integer.toString(mRigaIntId) + " ";
                cSQL += "ORDER BY Riga";
                rsMat.read(cSQL);
                while (!rsMat.isAfterLast()) {
                    mSchedaMat.add(new TypeSchedaMat(
                            rsMat.getInt("Riga"),
                            rsMat.getInt("CaId"),
                            rsMat.getString("Ca"),
                            rsMat.getString("DesArt"),
                            rsMat.getString("Um"),
                            rsMat.getDecimal("Qt")));
                    rsMat.moveToNext();
                }
                rsMat.close();
            }

            // Chiudo il database
            tSqlDatabase.close();
            mLoaded = true;

            // Valorizzo la lista delle pagine
            cViewPager.setAdapter(new PagineAdapter(getFragmentManager(), getFragments()));
            layout.setupWithViewPager(cViewPager);
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivityScheda:onCreate:1", e.getMessage());
        }

        // Se non sono una scheda di Intervento
        if (mRigaManId == 0 && mRigaIntId == 0) {
            return;
        }

        // Inizializzo i controlli della barra intervento
        try {

            // Forzo il pannello esterno per poterlo gestire
            ((RelativeLayout.LayoutParams) cViewPager.getLayoutParams()).addRule(RelativeLayout.BELOW, cLinearExt.getId());
            cLinearExt.setVisibility(View.VISIBLE);
            cImgCompilato.setVisibility(View.VISIBLE);
            cSwcCompilato.setVisibility(View.VISIBLE);
            cImgFirmato.setVisibility(View.VISIBLE);
            cSwcFirmato.setVisibility(View.VISIBLE);

            // Valorizzo i controlli
            if (mSchedaInt.Compilato) {
                cImgCompilato.setImageResource(R.drawable.ic_compiled);
                DrawableCompat.setTint(cImgCompilato.getDrawable(), ContextCompat.getColor(mThis, R.color.Green));
            }
            else {
                cImgCompilato.setImageResource(0);
            }
            if (mSchedaInt.Firmato) {
                cImgFirmato.setImageResource(R.drawable.ic_signed);
                DrawableCompat.setTint(cImgFirmato.getDrawable(), ContextCompat.getColor(mThis, R.color.Red));
            }
            else {
                cImgFirmato.setImageResource(0);
            }

            cSwcCompilato.setChecked(mSchedaInt.Compilato);
            cSwcCompilato.setText(mSchedaInt.Compilato ? R.string.scheda_CompilatoOn : R.string.scheda_CompilatoOff);
            cSwcFirmato.setChecked(mSchedaInt.Firmato);
            cSwcFirmato.setText(mSchedaInt.Firmato ? R.string.scheda_FirmatoOn : R.string.scheda_FirmatoOff);

        }
        catch (Exception e) {
            GoUtils.writeLog("ActivityScheda:onCreate:2", e.getMessage());
        }

        // Gestione SWCCompilato
        cSwcCompilato.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {

                    // Se ho appena tolto il check ed è stata già firmata lascio tutto com'era
                    if (! isChecked && mSchedaInt.Firmato) {
                        new GoMsgBox(mThis, "LA SCHEDA NON PUO' NON COMPILATA SE E' STATA GIA' FIRMATA");
                        cSwcCompilato.setChecked(true);
                        return;
                    }

                    // Valorizzo lo stato
                    mSchedaInt.Compilato = isChecked;

                    // Devo impostare l'immagine e il colore
                    if (mSchedaInt.Compilato) {
                        cImgCompilato.setImageResource(R.drawable.ic_compiled);
                        DrawableCompat.setTint(cImgCompilato.getDrawable(), ContextCompat.getColor(mThis, R.color.Green));
                    }
                    else {
                        cImgCompilato.setImageResource(0);
                    }
                    cSwcCompilato.setText(mSchedaInt.Compilato ? R.string.scheda_CompilatoOn : R.string.scheda_CompilatoOff);

                    // Aggiorno i dati
                    cViewPager.setAdapter(new PagineAdapter(getFragmentManager(), getFragments()));
                    if (cViewPager.getAdapter() != null) {
                        cViewPager.getAdapter().notifyDataSetChanged();
                    }
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:cSwcCompilato", e.getMessage());
                }
            }
        });

        // Gestione SWCFirmato
        cSwcFirmato.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {

                    // Se ho appena applicato il check ma la sheda non è stata compilata annullo le modifiche
                    if (isChecked && (! mSchedaInt.Compilato)) {
                        new GoMsgBox(mThis, "LA SCHEDA NON PUO' ESSERE FIRMATA SE PRIMA NON E' STATA COMPILATA");
                        cSwcFirmato.setChecked(false);
                        return;
                    }

                    // Forzo lo stato
                    mSchedaInt.Firmato = isChecked;

                    // Devo impostare l'immagine e il colore
                    if (mSchedaInt.Firmato) {
                        cImgFirmato.setImageResource(R.drawable.ic_signed);
                        DrawableCompat.setTint(cImgFirmato.getDrawable(), ContextCompat.getColor(mThis, R.color.Red));
                        // La data di oggi va nel controllo se la pagina ASSISTENZA e' mostrata, altrimenti nell'intervento
                        GoControl cDIntervento = findViewById(R.id.scheda_int_DIntervento);
                        if (cDIntervento != null) {
                            cDIntervento.setValue(GoUtils.getGoDateNow());
                        }
                        else {
                            mSchedaInt.DIntervento = GoUtils.getGoDateNow();
                        }
                    }
                    else {
                        cImgFirmato.setImageResource(0);
                    }
                    cSwcFirmato.setText(mSchedaInt.Firmato ? R.string.scheda_FirmatoOn : R.string.scheda_FirmatoOff);

                    // Aggiorno i dati
                    cViewPager.setAdapter(new PagineAdapter(getFragmentManager(), getFragments()));
                    if (cViewPager.getAdapter() != null) {
                        cViewPager.getAdapter().notifyDataSetChanged();
                    }
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:cSwcFirmato", e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the ids and the two flags to the caller with RESULT_OK on every path that reaches
     * setResult; the caller receives the flags as they are in memory, before onStop writes them.
     */
    @Override
    public void onBackPressed() {

        try {

            // Creo un Intent ed imposto i vari dati
            Intent i = new Intent();
            i.putExtra("RigaManId", mRigaManId);
            i.putExtra("RigaIntId", mRigaIntId);
            i.putExtra("SchedaId", mSchedaId);
            i.putExtra("Modificabile", mModificabile);
            i.putExtra("Compilato", mSchedaInt.Compilato);
            i.putExtra("Firmato", mSchedaInt.Firmato);

            // Imposto il risultato e chiudo la finestra
            setResult(RESULT_OK, i);
            finish();
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivityScheda:onBackPressed", e.getMessage());
        }
    }

    /**
     * Writes everything held in memory back to the database. Visit header and widget values from
     * the ASSISTENZA and FIRMA pages are included only to the extent that those fragments have
     * already copied them into mSchedaInt.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!mLoaded)
            return;

        // Once loaded, everything held in memory is saved on every stop, including when the app
        // goes to the background, not only when leaving.
        try {

            // Base dati
            GoSqlDatabase tSqlDatabase = new GoSqlDatabase(mThis);

            // Aggiorno la riga di intervento
            if (mRigaIntId != 0) {
                // All header fields are written with insertupdate on RasInt, keyed by the RigaId
                // put first; the row is written only when a visit id exists.
                GoSqlRecordset rsInt = new GoSqlRecordset("RasInt", tSqlDatabase);
                rsInt.putInt("RigaId", mRigaIntId);
                rsInt.putString("JTecnico", mSchedaInt.JTecnico);
                rsInt.putInt("DIntervento", mSchedaInt.DIntervento);
                rsInt.putString("DesIntervento", mSchedaInt.DesIntervento);
                rsInt.putInt("OreViaggio", mSchedaInt.OreViaggio);
                rsInt.putInt("KmViaggio", mSchedaInt.KmViaggio);
                rsInt.putString("Note", mSchedaInt.Note);
                rsInt.putString("FirmaCliente", mSchedaInt.FirmaCliente);
                rsInt.putString("FirmaTecnico", mSchedaInt.FirmaTecnico);
                rsInt.putBoolean("Compilato", mSchedaInt.Compilato);
                rsInt.putBoolean("Firmato", mSchedaInt.Firmato);
                rsInt.insertupdate();
                rsInt.close();
            }

            // Aggiorno le righe di scheda se non sta in sola lettura
            if (mModificabile || mRigaManId != 0) {
                GoSqlRecordset rsSke = new GoSqlRecordset("ImpiantiSkeVal", tSqlDatabase);

                for (int nPag=0; nPag < mSchedaPag.size(); nPag++) {
                    for(int nSke = 0; nSke < mSchedaPag.get(nPag).SchedaSke.size(); nSke++) {
                        TypeSchedaSke tSke = mSchedaPag.get(nPag).SchedaSke.get(nSke);

                        // Only rows with an input control hold a value; title rows and any other
                        // TpControllo are skipped. Each saved value is the string produced by
                        // setItemValue, or the loaded one if it was never edited.
                        switch (tSke.TpControllo) {
                            case "TXT":
                            case "CBO":
                            case "CHK":
                                rsSke.putInt("SchedaId", mSchedaId);
                                rsSke.putInt("RigaId", tSke.RigaId);
                                rsSke.putString("Value", tSke.Value);
                                rsSke.insertupdate();
                                break;
                        }
                    }
                }
                rsSke.close();
            }

            // Aggiorno le righe di lavoro
            GoSqlRecordset rsLav = new GoSqlRecordset("RasLav", tSqlDatabase);
            // Work rows are rewritten by delete then insert, with Riga renumbered from the list
            // position. For example, rows 1, 2, 3 with row 2 removed in memory are saved as 1 and
            // 2. The in-memory Riga values are not renumbered until the next load.
            tSqlDatabase.execSQL("DELETE FROM RasLav WHERE RigaId=" + Integer.toString(mRigaIntId));
            for (int n = 0; n < mSchedaLav.size(); n++) {
                TypeSchedaLav tLav = mSchedaLav.get(n);
                rsLav.putInt("RigaId", mRigaIntId);
                rsLav.putInt("Riga", n + 1);
                rsLav.putString("JTecnico", tLav.JTecnico);
                rsLav.putInt("DLavoro", tLav.DLavoro);
                rsLav.putInt("OreLavoroIni1", tLav.OreLavoroIni1);
                rsLav.putInt("OreLavoroFin1", tLav.OreLavoroFin1);
                rsLav.putInt("OreLavoroIni2", tLav.OreLavoroIni2);
                rsLav.putInt("OreLavoroFin2", tLav.OreLavoroFin2);
                rsLav.putInt("OreLavoro", tLav.OreLavoro);
                rsLav.putInt("OreViaggioIni1", tLav.OreViaggioIni1);
                rsLav.putInt("OreViaggioFin1", tLav.OreViaggioFin1);
                rsLav.putInt("OreViaggioIni2", tLav.OreViaggioIni2);
                rsLav.putInt("OreViaggioFin2", tLav.OreViaggioFin2);
                rsLav.putInt("OreViaggio", tLav.OreViaggio);
                rsLav.putInt("KmViaggio", tLav.KmViaggio);
                rsLav.insert();
            }
            rsLav.close();

            // Aggiorno le righe di materiale
            GoSqlRecordset rsMat = new GoSqlRecordset("RasMat", tSqlDatabase);
            // Same delete-then-insert rewrite as the work rows, so removing a material row in
            // memory removes it from RasMat on the next stop.
            tSqlDatabase.execSQL("DELETE FROM RasMat WHERE RigaId=" + Integer.toString(mRigaIntId));
            for (int n=0; n<mSchedaMat.size(); n++) {
                TypeSchedaMat tMat = mSchedaMat.get(n);
                rsMat.putInt("RigaId", mRigaIntId);
                rsMat.putInt("Riga", n+1);
                rsMat.putInt("CaId", tMat.CaId);
                rsMat.putString("Ca", tMat.Ca);
                rsMat.putString("DesArt", tMat.DesArt);
                rsMat.putString("Um", tMat.Um);
                rsMat.putDecimal("Qt", tMat.Qt);
                rsMat.insert();
            }
            rsMat.close();

            // Chiudo il database
            tSqlDatabase.close();
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivityScheda:onStop", e.getMessage());
        }
    }

    // Creo una collezione di fragment corrispondente alle pagine delle schede
    private ArrayList<Fragment> getFragments() {
        ArrayList<Fragment> tFrags = new ArrayList<>();
        try {

            // Pagine delle schede
            for (TypeSchedaPag skePag : mSchedaPag) {
                tFrags.add(PaginaFragment.newInstance("S", skePag.DesPagina, skePag.IPagina));
            }

            // Ulteriori pagine dell'intervento
            if (mRigaIntId != 0) {
                tFrags.add(PaginaFragment.newInstance("I", "ASSISTENZA",0));
                tFrags.add(PaginaFragment.newInstance("L", "LAVORO", 0));
                tFrags.add(PaginaFragment.newInstance("M", "MATERIALE", 0));
                tFrags.add(PaginaFragment.newInstance("F", "FIRMA", 0));
            }
        }
        catch (Exception e) {
            GoUtils.writeLog("ActivityScheda:getFragments", e.getMessage());
        }
        return tFrags;
    }

    // Adapter specifico per il caricamento della collezione di pagine
    public static class PagineAdapter extends FragmentPagerAdapter {

        private List<Fragment> mFragments;

        public PagineAdapter(FragmentManager fm, List<Fragment> tFrags) {
            super(fm);
            mFragments = tFrags;
        }

        @Override
        public Fragment getItem(int position) { return mFragments.get(position); }

        @Override
        public int getCount() { return mFragments.size(); }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the DesPagina argument stored by PaginaFragment.newInstance; a
            // fragment without arguments would fail here.
            return mFragments.get(position).getArguments().getString("DesPagina");
        }
    }

    // Fragment specifico per gestire le singole pagine della collenzione di pagine
    public static class PaginaFragment extends Fragment {

        /**
         * Page type code ("S", "I", "L", "M" or "F") and, for "S", the index into mSchedaPag.
         */
        private String mTpPagina;
        private int mIPagina;

        // Controlli Pagina Intervento
        private GoControl cDIntervento = null;
        private GoControl cDesIntervento = null;
        private GoControl cNote = null;

        // Controlli RigaLavoro
        private ListView cLavoro = null;

        // Controlli RigaMateriale
        private ListView cMateriale = null;

        // Controlli RigaFirma
        private GoSignature cFirmaCliente = null;
        private GoSignature cFirmaTecnico = null;

        // Costruttore Fragment
        public static PaginaFragment newInstance(String tTpPagina, String tDesPagina, int tIPagina) {
            PaginaFragment frag = new PaginaFragment();
            Bundle bun = new Bundle();
            bun.putString("TpPagina", tTpPagina);
            bun.putString("DesPagina", tDesPagina);
            bun.putInt("IPagina", tIPagina);
            frag.setArguments(bun);
            return frag;
        }

         @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
             mTpPagina = getArguments().getString("TpPagina");
             mIPagina = getArguments().getInt("IPagina");
        }

        @Override
        public View onCreateView(LayoutInflater tInflater, ViewGroup tContainer, Bundle savedInstanceState) {
            View tRet = null;

            switch (mTpPagina) {
                case "S":
                    tRet = createViewScheda(tInflater, tContainer);
                    break;
                case "I":
                    tRet = createViewIntervento(tInflater, tContainer);
                    break;
                case "L":
                    tRet = createViewLavoro(tInflater, tContainer);
                    break;
                case "M":
                    tRet = createViewMateriale(tInflater, tContainer);
                    break;
                case "F":
                    tRet = createViewFirma(tInflater, tContainer);
                    break;
            }
            return tRet;
        }

        // Mostro una pagina dinamica della Scheda
        private View createViewScheda(LayoutInflater tInflater, ViewGroup tContainer) {
            Context tContext = tContainer.getContext();
            View tRet = tInflater.inflate(R.layout.scheda_ske, tContainer, false);

            // Carico la lista delle righe della pagina di scheda
            try {
                ListView cSke = tRet.findViewById(R.id.scheda_ske_list);
                SchedaSkeAdapter pStruttura = new SchedaSkeAdapter(tContext, R.id.scheda_ske_list,
                        mSchedaPag.get(mIPagina).SchedaSke);
                cSke.setAdapter(pStruttura);
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:createViewScheda", e.getMessage());
            }
            return tRet;
        }

        // Carico i dati statici di Intervento
        private View createViewIntervento(LayoutInflater tInflater, ViewGroup tContainer) {
            View tRet = tInflater.inflate(R.layout.scheda_int, tContainer, false);

            try {
                cDIntervento = tRet.findViewById(R.id.scheda_int_DIntervento);
                cDesIntervento = tRet.findViewById(R.id.scheda_int_DesIntervento);
                cNote = tRet.findViewById(R.id.scheda_int_Note);

                // Do lo stato di abilitazione al contenuto
                cDIntervento.setEnabled(! mSchedaInt.Compilato);
                cDesIntervento.setEnabled(! mSchedaInt.Compilato);
                cNote.setEnabled(! mSchedaInt.Compilato);

                // Alcuni campi li valorizzo da qua
                cDIntervento.setValue(mSchedaInt.DIntervento);
                cDesIntervento.setValue(mSchedaInt.DesIntervento);
                cNote.setValue(mSchedaInt.Note);
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:createViewIntervento", e.getMessage());
            }
            return tRet;
        }

        // Carico i dati statici di Lavoro
        private View createViewLavoro(LayoutInflater tInflater, ViewGroup tContainer) {
            Context tContext = tContainer.getContext();
            View tRet = tInflater.inflate(R.layout.scheda_lav, tContainer, false);
            cLavoro = tRet.findViewById(R.id.scheda_lav_List);
            Button cLavoroBtnIns = tRet.findViewById(R.id.scheda_lav_BtnIns);

            try {
                cLavoro.setEnabled(! mSchedaInt.Compilato);
                cLavoroBtnIns.setEnabled(! mSchedaInt.Compilato);

                // Carico i dati
                SchedaLavAdapter pStruttura = new SchedaLavAdapter(tContext, R.id.scheda_lav_List, mSchedaLav);
                cLavoro.setAdapter(pStruttura);
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:createViewLavoro", e.getMessage());
            }

            // Gestione eventi
            cLavoroBtnIns.setOnClickListener(new View.OnClickListener() {
                public void onClick(View tVisual) {

                    // No adapter means the setup above failed, so there is no list to compute the
                    // next row number from.
                    if (cLavoro.getAdapter() == null) {
                        return;
                    }

                    // Inizializzo la nuova riga di lavoro a partire dai dati dell'intervento
                    try {

                        // Calcolo il numero di riga da utilizzare
                        int nRiga = 0;
                        SchedaLavAdapter pStruttura = (SchedaLavAdapter)cLavoro.getAdapter();
                        for (int n=0; n<pStruttura.getCount(); n++) {
                            if (Objects.requireNonNull(pStruttura.getItem(n)).Riga > nRiga) {
                                nRiga = Objects.requireNonNull(pStruttura.getItem(n)).Riga;
                            }
                        }

                        // Inizializzo la riga di lavoro di default
                        TypeSchedaLav tSchedaLav = new TypeSchedaLav(++nRiga, mSchedaInt.JTecnico, "", GoUtils.getGoDateNow(),
                                0, 0, 0, 0, 0, 0, 0, 0, 0, mSchedaInt.OreViaggio, mSchedaInt.KmViaggio);

                        // Creo un Intent per lanciare la schermata
                        Intent intent = new Intent(getActivity(), ActivitySchedaLavDet.class);

                        // Inserisco la riga da aggiungere
                        intent.putExtra("SchedaLav", tSchedaLav);

                        // Parto con la nuova attività
                        startActivityForResult(intent, GoUtils.DIALOG_INSERT);
                    }
                    catch (Exception e) {
                        GoUtils.writeLog("ActivityScheda:cLavoroBtnInsArt", e.getMessage());
                    }
                }
            });
            return tRet;
        }

        // Carico i dati statici di Materiale
        private View createViewMateriale(LayoutInflater tInflater, ViewGroup tContainer) {
            Context tContext = tContainer.getContext();
            View tRet = tInflater.inflate(R.layout.scheda_mat, tContainer, false);
            cMateriale = tRet.findViewById(R.id.scheda_mat_List);
            Button cMaterialeBtnInsSer = tRet.findViewById(R.id.scheda_mat_BtnInsSer);
            Button cMaterialeBtnInsArt = tRet.findViewById(R.id.scheda_mat_BtnInsArt);

            try {

                // abilito la gestione
                cMateriale.setEnabled(! mSchedaInt.Compilato);
                cMaterialeBtnInsSer.setEnabled(! mSchedaInt.Compilato);
                cMaterialeBtnInsArt.setEnabled(! mSchedaInt.Compilato);

                // Carico la collezione
                SchedaMatAdapter pStruttura = new SchedaMatAdapter(tContext, R.id.scheda_mat_List, mSchedaMat);
                cMateriale.setAdapter(pStruttura);
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:createViewMateriale", e.getMessage());
            }

            // Gestione eventi
            cMaterialeBtnInsSer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View tVisual) {
                    try {

                        // Calcolo il numero di riga da utilizzare
                        SchedaMatAdapter pStruttura = (SchedaMatAdapter)cMateriale.getAdapter();
                        int nRiga = 0;
                        for (int n=0; n<pStruttura.getCount(); n++) {
                            if (Objects.requireNonNull(pStruttura.getItem(n)).Riga > nRiga) {
                                nRiga = Objects.requireNonNull(pStruttura.getItem(n)).Riga;
                            }
                        }

                        // Inizializzo la nuova riga di materiale
                        TypeSchedaMat tSchedaMat = new TypeSchedaMat(++nRiga, 0, "", "", "", 0);

                        // Creo un Intent per lanciare la schermata
                        Intent intent = new Intent(getActivity(), ActivitySchedaMatDet.class);

                        // Inserisco la riga da aggiungere
                        intent.putExtra("SchedaMat", tSchedaMat);
                        intent.putExtra("SchedaType", "S");

                        // Parto con la nuova attività
                        startActivityForResult(intent, GoUtils.DIALOG_INSERT);
                    } catch (Exception e) {
                        GoUtils.writeLog("ActivityScheda:cMaterialeBtnInsArt", e.getMessage());
                    }
                }
            });
            cMaterialeBtnInsArt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View tVisual) {
                    try {

                        // Calcolo il numero di riga da utilizzare
                        SchedaMatAdapter pStruttura = (SchedaMatAdapter)cMateriale.getAdapter();
                        int nRiga = 0;
                        for (int n=0; n<pStruttura.getCount(); n++) {
                            if (Objects.requireNonNull(pStruttura.getItem(n)).Riga > nRiga) {
                                nRiga = Objects.requireNonNull(pStruttura.getItem(n)).Riga;
                            }
                        }

                        // Inizializzo la nuova riga di materiale
                        TypeSchedaMat tSchedaMat = new TypeSchedaMat(++nRiga, 0, "", "", "", 0);

                        // Creo un Intent per lanciare la schermata
                        Intent intent = new Intent(getActivity(), ActivitySchedaMatDet.class);

                        // Inserisco la riga da aggiungere
                        intent.putExtra("SchedaMat", tSchedaMat);
                        intent.putExtra("SchedaType", "A");

                        // Parto con la nuova attività
                        startActivityForResult(intent, GoUtils.DIALOG_INSERT);
                    } catch (Exception e) {
                        GoUtils.writeLog("ActivityScheda:cMaterialeBtnInsArt", e.getMessage());
                    }
                }
            });
            return tRet;
        }

        // Carico i dati statici della pagina di firma
        private View createViewFirma(LayoutInflater tInflater, ViewGroup tContainer) {
            View tRet = tInflater.inflate(R.layout.scheda_fir, tContainer, false);

            // Valorizzo i controlli
            cFirmaCliente = tRet.findViewById(R.id.scheda_fir_FirmaCliente);
            cFirmaTecnico = tRet.findViewById(R.id.scheda_fir_FirmaTecnico);
            Button cFirmaClienteBtnDelete = tRet.findViewById(R.id.scheda_fir_BtnDelFirmaCliente);
            Button cFirmaTecnicoBtnDelete = tRet.findViewById(R.id.scheda_fir_BtnDelFirmaTecnico);

            try {

                // Aggrego lo stato
                cFirmaCliente.setEnabled(! mSchedaInt.Firmato);
                cFirmaTecnico.setEnabled(! mSchedaInt.Firmato);
                cFirmaClienteBtnDelete.setEnabled(! mSchedaInt.Firmato);
                cFirmaTecnicoBtnDelete.setEnabled(! mSchedaInt.Firmato);

                // La firma è il risultato della Intervento
                cFirmaCliente.setSignature(mSchedaInt.FirmaCliente);
                cFirmaTecnico.setSignature(mSchedaInt.FirmaTecnico);

                // Se le firme sono vuote inizializzo le variabili in lettura
                // in quanto in scrittura occorre che non siano nulle
                if (mSchedaInt.FirmaCliente.isEmpty()) {
                    cFirmaCliente.clearSignature();
                }
                if (mSchedaInt.FirmaTecnico.isEmpty()) {
                    cFirmaTecnico.clearSignature();
                }
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:createViewFirma", e.getMessage());
            }

            // Eventi
            cFirmaClienteBtnDelete.setOnClickListener(new View.OnClickListener() {
                // Clearing affects only the pad; mSchedaInt.FirmaCliente changes when this
                // fragment's onStop reads the pad back.
                public void onClick(View tVisual) {
                    cFirmaCliente.clearSignature();
                }
            });
            cFirmaTecnicoBtnDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View tVisual) {
                    cFirmaTecnico.clearSignature();
                }
            });
            return tRet;
        }

        // Risposta all'ActivityResult
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Estraggo il dato Name ed evemtualmente anche il ritorno
            try {
                switch (data.getStringExtra("Name")) {
                    case "SchedaLav":

                        // Devo gestire un dato di tipo lavoro ?
                        if (resultCode == RESULT_OK) {

                            // Recupero il dato in uscita
                            TypeSchedaLav tSchedaLav = (TypeSchedaLav) Objects.requireNonNull(data.getExtras()).getSerializable("SchedaLav");
                            if (tSchedaLav != null) {

                                SchedaLavAdapter pStruttura = (SchedaLavAdapter)cLavoro.getAdapter();

                                // Come mi comporto ?
                                switch (requestCode) {
                                    // Insert appends to the shared list, which the adapter already
                                    // wraps, so notifyDataSetChanged is enough to show the row.
                                    case GoUtils.DIALOG_INSERT: // Inserimento row
                                        mSchedaLav.add(tSchedaLav);
                                        break;
                                    // Update replaces the first row with the same Riga; the loop
                                    // bound is the adapter count, which equals the size of
                                    // mSchedaLav because both share one list. A Riga with no match
                                    // changes nothing.
                                    case GoUtils.DIALOG_UPDATE: // Aggiornamento riga esistente
                                        for (int n=0; n<pStruttura.getCount(); n++) {
                                            if (tSchedaLav.Riga == mSchedaLav.get(n).Riga) {

                                                // Aggiorno il valore nella collezione
                                                mSchedaLav.set(n, tSchedaLav);
                                                break;
                                            }
                                        }
                                        break;
                                }
                                pStruttura.notifyDataSetChanged();
                            }
                        }
                        cLavoro.requestFocus();
                        break;

                    case "SchedaMat":

                        // Devo gestire un dato di tipo materiale ?
                        if (resultCode == RESULT_OK) {

                            // Recupero il dato in uscita
                            TypeSchedaMat tSchedaMat = (TypeSchedaMat) Objects.requireNonNull(data.getExtras()).getSerializable("SchedaMat");
                            if (tSchedaMat != null) {

                                SchedaMatAdapter pStruttura = (SchedaMatAdapter)cMateriale.getAdapter();

                                // Come mi comporto ?
                                switch (requestCode) {
                                    case GoUtils.DIALOG_INSERT: // Inserimento row
                                        mSchedaMat.add(tSchedaMat);
                                        break;
                                    // Same matching by Riga as for work rows; an unmatched Riga
                                    // leaves mSchedaMat unchanged.
                                    case GoUtils.DIALOG_UPDATE: // Aggiornamento riga esistente
                                        for (int n=0; n<pStruttura.getCount(); n++) {
                                            if (tSchedaMat.Riga == mSchedaMat.get(n).Riga) {

                                                // Aggiorno il valore nella collezione
                                                mSchedaMat.set(n, tSchedaMat);
                                                break;
                                            }
                                        }
                                        break;
                                }
                                pStruttura.notifyDataSetChanged();
                            }
                        }
                        cMateriale.requestFocus();
                        break;
                }
            }
            catch (Exception e) {
                GoUtils.writeLog("ActivityScheda:onActivityResult", e.getMessage());
            }
        }

        // Rilasciando la pagina sputo gli elementi variabili
        @Override
        public void onStop() {
            super.onStop();
            switch (mTpPagina) {
                case "S": // Scheda dinamica, nienete da trasferire
                    break;
                case "I": // Scheda Intervento, la parte variabile da due posti
                    try {
                        // getValue returns an Object, and the cast unboxes it to int; a null value
                        // or a different type throws and is logged, leaving the remaining fields
                        // of this block uncopied.
                        mSchedaInt.DIntervento = (int) cDIntervento.getValue();
                        mSchedaInt.DesIntervento = (String) cDesIntervento.getValue();
                        mSchedaInt.Note = (String) cNote.getValue();
                    }
                    catch (Exception e) {
                        GoUtils.writeLog("ActivityScheda:onStop", e.getMessage());
                    }
                    break;
                case "L": // Scheda di dettaglio lavoro, reinizializzata ogni volta
                    break;
                case "M": // Scheda di dettaglio materiale, rinizializzata ogni volta
                    break;
                case "F": // Scheda di firma, valorizzo i campi derivanti dal risultato
                    try {
                        // The pads' current signatures replace the stored ones, including a
                        // cleared pad's value.
                        mSchedaInt.FirmaCliente = cFirmaCliente.getSignature();
                        mSchedaInt.FirmaTecnico = cFirmaTecnico.getSignature();
                    }
                    catch (Exception e) {
                        GoUtils.writeLog("ActivityScheda:onStop", e.getMessage());
                    }
                    break;
            }
        }

        // Classe che defisce l'adapter per il controllo dei materiali
        public class SchedaMatAdapter extends ArrayAdapter<TypeSchedaMat> {

            /**
             * Reference to this adapter for the anonymous dialog listener, where this would mean
             * the listener.
             */
            final SchedaMatAdapter mAdapter = this;

            public SchedaMatAdapter(Context tContext, int tILayout, ArrayList<TypeSchedaMat> tLista) {
                super(tContext, tILayout, tLista);
            }

            /**
             * Recycled row views are reused, and new click listeners are attached on every bind,
             * so each listener works on the item currently shown at that position.
             */
            @Override
            public View getView(int tIRiga, View tVisual, ViewGroup tContainer) {

                // Il contesto
                Context tContext = getContext();

                // Se la prima volta inizializzo la parte
                if (tVisual == null) {
                    tVisual = LayoutInflater.from(tContext).inflate(R.layout.scheda_mat_row, tContainer, false);
                }

                // Recupero il dato di riferimento
                TypeSchedaMat SchedaMat = getItem(tIRiga);
                if (SchedaMat == null) {
                    return tVisual;
                }

                // Intanto valorizzo i dati della scheda
                try {
                    ((TextView) tVisual.findViewById(R.id.scheda_mat_row_Ca)).setText(SchedaMat.Ca);
                    ((TextView) tVisual.findViewById(R.id.scheda_mat_row_DesArt)).setText(SchedaMat.DesArt);
                    ((TextView) tVisual.findViewById(R.id.scheda_mat_row_Qt)).setText(GoUtils.getTextFromValue(SchedaMat.Qt, GoUtils.EditType.NUMBERDEC, 2));
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:SchedaMatAdapter:getView", e.getMessage());
                }

                // Gestione dell'evento OnClick
                tVisual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tVisual) {

                        // Se la scheda è compilata non dò luogo ad attività
                        if (mSchedaInt.Compilato) {
                            return;
                        }

                        // Avvio le procedure
                        try {

                            // Creo un Intent per lanciare la schermata
                            Intent intent = new Intent(getActivity(), ActivitySchedaMatDet.class);

                            // Inserisco la riga da modificare
                            intent.putExtra("SchedaMat", SchedaMat);
                            // Existing rows are always opened with SchedaType "A", whichever
                            // button created them.
                            intent.putExtra("SchedaType", "A");

                            // Parto con la nuova attività
                            startActivityForResult(intent, GoUtils.DIALOG_UPDATE);
                        }
                        catch (Exception e) {
                            GoUtils.writeLog("ActivityScheda:SchedaMatAdapter:onClick", e.getMessage());
                        }
                    }
                });

                // Gestione dell'evento OnLongClick
                tVisual.setOnLongClickListener(new View.OnLongClickListener () {
                    @Override
                    public boolean onLongClick (View tVisual) {

                        // Se la scheda è compilata non dò luogo ad attività
                        if (mSchedaInt.Compilato) {
                            return true;
                        }

                        // Cancello la riga
                        new GoMsgBox(tContext, "Cancello la riga ?", GoMsgBox.MsgBoxStyle.YesNo, new GoMsgBox.OnMsgBoxResultListener() {
                            @Override
                            public void onMsgBoxResult(GoMsgBox.MsgBoxResult result) {
                                if (result == GoMsgBox.MsgBoxResult.Yes) {
                                    try {
                                        mSchedaMat.remove(SchedaMat);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    catch (Exception e) {
                                        GoUtils.writeLog("ActivityScheda:SchedaMatAdapter:onLongClick", e.getMessage());
                                    }
                                }
                            }
                        });
                        return true;
                    }
                });
                return tVisual;
            }
        }

        // Classe che defisce l'adapter per il controllo dea lavori
        public class SchedaLavAdapter extends ArrayAdapter<TypeSchedaLav> {

            final SchedaLavAdapter mAdapter = this;

            public SchedaLavAdapter(Context tContext, int tILayout, ArrayList<TypeSchedaLav> tLista) {
                super(tContext, tILayout, tLista);
            }

            @Override
            public View getView(int tIRiga, View tVisual, ViewGroup tContainer) {

                // Il contesto
                Context tContext = getContext();

                // Se la prima volta inizializzo la parte
                if (tVisual == null) {
                    tVisual = LayoutInflater.from(tContext).inflate(R.layout.scheda_lav_row, tContainer, false);
                }

                // Recupero il dato di riferimento
                TypeSchedaLav SchedaLav = getItem(tIRiga);
                if (SchedaLav == null) {
                    return tVisual;
                }

                // Intanto valorizzo i dati della scheda
                try {
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_DesTecnico)).setText(SchedaLav.DesTecnico);
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_DLavoro)).setText(GoUtils.getTextFromValue(SchedaLav.DLavoro, GoUtils.EditType.DATE));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreLavoroIni1)).setText(GoUtils.getTextFromValue(SchedaLav.OreLavoroIni1, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreLavoroFin1)).setText(GoUtils.getTextFromValue(SchedaLav.OreLavoroFin1, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreLavoroIni2)).setText(GoUtils.getTextFromValue(SchedaLav.OreLavoroIni2, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreLavoroFin2)).setText(GoUtils.getTextFromValue(SchedaLav.OreLavoroFin2, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreLavoro)).setText(GoUtils.getTextFromValue(SchedaLav.OreLavoro, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreViaggioIni1)).setText(GoUtils.getTextFromValue(SchedaLav.OreViaggioIni1, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreViaggioFin1)).setText(GoUtils.getTextFromValue(SchedaLav.OreViaggioFin1, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreViaggioIni2)).setText(GoUtils.getTextFromValue(SchedaLav.OreViaggioIni2, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreViaggioFin2)).setText(GoUtils.getTextFromValue(SchedaLav.OreViaggioFin2, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_OreViaggio)).setText(GoUtils.getTextFromValue(SchedaLav.OreViaggio, GoUtils.EditType.TIME));
                    ((TextView) tVisual.findViewById(R.id.scheda_lav_row_KmViaggio)).setText(GoUtils.getTextFromValue(SchedaLav.KmViaggio, GoUtils.EditType.NUMBERINT));
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:SchedaLavAdapter:getView", e.getMessage());
                }

                // Gestione dell'evento OnClick
                tVisual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View tVisual) {

                        // Se la scheda è compilata non dò luogo ad attività
                        if (mSchedaInt.Compilato) {
                            return;
                        }

                        // Avvio le procedure
                        try {

                            // Creo un Intent per lanciare la schermata
                            Intent intent = new Intent(getActivity(), ActivitySchedaLavDet.class);

                            // Inserisco la riga da modificare
                            intent.putExtra("SchedaLav", SchedaLav);

                            // Parto con la nuova attività
                            startActivityForResult(intent, GoUtils.DIALOG_UPDATE);
                        }
                        catch (Exception e) {
                            GoUtils.writeLog("ActivityScheda:SchedaLavAdapter:onClick", e.getMessage());
                        }
                    }
                });

                // Gestione dell'evento OnLongClick
                tVisual.setOnLongClickListener(new View.OnLongClickListener () {
                    @Override
                    public boolean onLongClick (View tVisual) {

                        // Se la scheda è compilata non dò luogo ad attività
                        if (mSchedaInt.Compilato) {
                            return true;
                        }

                        // Cancello la riga
                        new GoMsgBox(tContext, "Cancello la riga ?", GoMsgBox.MsgBoxStyle.YesNo, new GoMsgBox.OnMsgBoxResultListener() {
                            @Override
                            public void onMsgBoxResult(GoMsgBox.MsgBoxResult result) {
                                if (result == GoMsgBox.MsgBoxResult.Yes) {
                                    try {
                                        // Removes the row object from the shared mSchedaLav;
                                        // onStop's delete-then-insert then drops it from RasLav.
                                        mSchedaLav.remove(SchedaLav);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                    catch (Exception e) {
                                        GoUtils.writeLog("ActivityScheda:SchedaLavAdapter:onLongClick", e.getMessage());
                                    }
                                }
                            }
                        });
                        return true;
                    }
                });
                return tVisual;
            }
        }

        // Classe che defisce l'adapter per il controllo delle pagine
        public class SchedaSkeAdapter extends ArrayAdapter<TypeSchedaSke> {

            public SchedaSkeAdapter(Context tContext, int tILayout, ArrayList<TypeSchedaSke> tLista) {
                super(tContext, tILayout, tLista);
            }

            @Override
            public View getView(final int tIRiga, View tVisual, ViewGroup tContainer) {

                // Il contesto
                Context tContext = getContext();

                // Se la prima volta inizializzo la parte
                if (tVisual == null) {
                    tVisual = LayoutInflater.from(tContext).inflate(R.layout.scheda_ske_row, tContainer, false);
                }

                // Recupero il dato di riferimento
                TypeSchedaSke SchedaSke = getItem(tIRiga);
                if (SchedaSke == null) {
                    return tVisual;
                }

                // Intanto valorizzo i dati della scheda
                try {

                    final boolean mModificabileRow;

                    // Se la scheda è nuova è editabile, se lo stato non è né Compilato né Firmato ho facoltà di modificare
                    mModificabileRow = (mRigaManId==0 && mModificabile) || (mRigaManId!=0 && (! mSchedaInt.Compilato) && (! mSchedaInt.Firmato));

                    // Controlli video
                    TextView cTitolo = tVisual.findViewById(R.id.scheda_ske_row_Titolo);
                    GoControl cInputVisual = tVisual.findViewById(R.id.scheda_ske_row_Label);
                    GoControl cInputText = tVisual.findViewById(R.id.scheda_ske_row_TextBox);
                    GoControl cInputCheck = tVisual.findViewById(R.id.scheda_ske_row_CheckBox);
                    GoControl cInputCombo = tVisual.findViewById(R.id.scheda_ske_row_ComboBox);

                    // In base alla tipologia di riga agisco di conseguenza
                    if (SchedaSke.TpRiga.equalsIgnoreCase("T")) {
                        cTitolo.setText(SchedaSke.DesRiga);
                        setVisible(cTitolo, true);
                        setVisible(cInputVisual, false);
                        setVisible(cInputText, false);
                        setVisible(cInputCheck, false);
                        setVisible(cInputCombo, false);
                    }
                    else {
                        switch (SchedaSke.TpControllo) {
                            case "TXT": // AREA DI INPUT PER TESTO
                                if (mModificabileRow) {
                                    cInputText.setLabelText(SchedaSke.DesRiga);
                                    switch (SchedaSke.TpEdit) {
                                        case "N": // Numerico
                                            // A numeric row with NDecimali 2 gets a decimal editor
                                            // with 2 decimals, while NDecimali 0 gets an integer
                                            // editor; in both cases Lunghezza caps the length and
                                            // digits are grouped.
                                            if (SchedaSke.NDecimali != 0) {
                                                cInputText.setEditType(GoUtils.EditType.NUMBERDEC);
                                                cInputText.setDecimalNumbers(SchedaSke.NDecimali);
                                            }
                                            else {
                                                cInputText.setEditType(GoUtils.EditType.NUMBERINT);
                                            }
                                            cInputText.setMaxLength(SchedaSke.Lunghezza);
                                            cInputText.setGroupingNumbers(true);
                                            break;
                                        case "D": // Data
                                            cInputText.setEditType(GoUtils.EditType.DATE);
                                            break;
                                        default:  // Testuale
                                            // A nonzero NrRigheMulti selects left-aligned text
                                            // with max length 0 instead of the Lunghezza limit.
                                            if (SchedaSke.NrRigheMulti != 0) {
                                                cInputText.setEditType(GoUtils.EditType.TEXT);
                                                cInputText.setAlignX(GoControl.AlignHorizontalType.LEFT);
                                                cInputText.setMaxLength(0);
                                            }
                                            else {
                                                cInputText.setEditType(GoUtils.EditType.TEXT);
                                                cInputText.setMaxLength(SchedaSke.Lunghezza);
                                            }
                                            break;
                                    }
                                    // The value is converted from the stored string by
                                    // getItemValue, and the listener is then attached capturing
                                    // this position, so each edit goes straight to setItemValue.
                                    cInputText.setValue(getItemValue(tIRiga, false));
                                    cInputText.setEnabled(true);
                                    setVisible(cInputText, true);
                                    setVisible(cTitolo, false);
                                    setVisible(cInputVisual, false);
                                    setVisible(cInputCheck, false);
                                    setVisible(cInputCombo, false);

                                    // Gestione eventi per il controllo TXT
                                    cInputText.setOnValueChangedListener(new GoControl.OnValueChangedListener() {
                                        @Override
                                        public void onValueChanged(Object tNewVal, Object tOldVal) {
                                            setItemValue(tIRiga, tNewVal);
                                        }
                                    });
                                }
                                else {
                                    cInputVisual.setLabelText(SchedaSke.DesRiga);
                                    switch (SchedaSke.TpEdit) {
                                        case "N": // Numerico
                                            if (SchedaSke.NDecimali != 0) {
                                                cInputVisual.setEditType(GoUtils.EditType.NUMBERDEC);
                                                cInputVisual.setDecimalNumbers(SchedaSke.NDecimali);
                                            }
                                            else {
                                                cInputVisual.setEditType(GoUtils.EditType.NUMBERINT);
                                            }
                                            break;
                                        case "D": // Data
                                            cInputVisual.setEditType(GoUtils.EditType.DATE);
                                            break;
                                        default:  // Testuale
                                            cInputVisual.setEditType(GoUtils.EditType.TEXT);
                                            break;
                                    }
                                    cInputVisual.setValue(getItemValue(tIRiga, false));
                                    setVisible(cInputVisual, true);
                                    setVisible(cTitolo, false);
                                    setVisible(cInputText, false);
                                    setVisible(cInputCheck, false);
                                    setVisible(cInputCombo, false);
                                }
                                break;
                            case "CBO": // AREA DI INPUT PER COMBO
                                if (mModificabileRow) {

                                    // Creao l'elenco dei valori ammissibili
                                    ArrayList<GoControl.SpinnerItem> tListSpinner = new ArrayList<>();
                                    for (int nCbo = 0; nCbo < SchedaSke.SchedaSkeCbo.size(); nCbo++) {
                                        tListSpinner.add(new GoControl.SpinnerItem(
                                                SchedaSke.SchedaSkeCbo.get(nCbo).ValCbo,
                                                SchedaSke.SchedaSkeCbo.get(nCbo).DesCbo));
                                    }

                                    // Applico la logica della spinner
                                    cInputCombo.setLabelText(SchedaSke.DesRiga);
                                    cInputCombo.setSpinnerItems(tListSpinner);
                                    cInputCombo.setValue(getItemValue(tIRiga, false));
                                    setVisible(cInputCombo, true);
                                    setVisible(cTitolo, false);
                                    setVisible(cInputVisual, false);
                                    setVisible(cInputText, false);
                                    setVisible(cInputCheck, false);

                                    // Gestione per il controllo CBO
                                    cInputCombo.setOnValueChangedListener(new GoControl.OnValueChangedListener() {
                                        @Override
                                        public void onValueChanged(Object tNewVal, Object tOldVal) {
                                            setItemValue(tIRiga, tNewVal);
                                        }
                                    });
                                }
                                else {
                                    cInputVisual.setLabelText(SchedaSke.DesRiga);
                                    cInputVisual.setEditType(GoUtils.EditType.TEXT);
                                    // Read-only combo rows show the description matching the
                                    // stored code, obtained by getItemValue with tLabel true.
                                    cInputVisual.setValue(getItemValue(tIRiga, true));
                                    setVisible(cInputVisual, true);
                                    setVisible(cTitolo, false);
                                    setVisible(cInputText, false);
                                    setVisible(cInputCheck, false);
                                    setVisible(cInputCombo, false);
                                }
                                break;
                            case "CHK": // AREA DI INPUT PER CHECK
                                // Check rows always use the checkbox and switch read-only mode
                                // instead of swapping to the label control; the listener is
                                // attached either way.
                                cInputCheck.setLabelText(SchedaSke.DesRiga);
                                cInputCheck.setReadOnly(! mModificabileRow);
                                cInputCheck.setValue(getItemValue(tIRiga, false));
                                setVisible(cInputCheck, true);
                                setVisible(cTitolo, false);
                                setVisible(cInputVisual, false);
                                setVisible(cInputText, false);
                                setVisible(cInputCombo, false);

                                // Gestione per il controllo CHK
                                cInputCheck.setOnValueChangedListener(new GoControl.OnValueChangedListener() {
                                    @Override
                                    public void onValueChanged(Object tNewVal, Object tOldVal) {
                                        setItemValue(tIRiga, tNewVal);
                                    }
                                });
                                break;
                        }
                    }
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:SchedaSkeAdapter:getView", e.getMessage());
                }
                return tVisual;
            }

            // Set visible
            private void setVisible (View tControl, boolean tVisible) {
                if (tVisible) {
                    if (tControl.getVisibility() == View.INVISIBLE) {
                        tControl.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (tControl.getVisibility() == View.VISIBLE) {
                        tControl.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // Recupero il valore della riga in funzione del dato di riga
            private Object getItemValue(int tIRiga, boolean tLabel) {
                Object tRet = null;
                try {
                    TypeSchedaSke tSke = getItem(tIRiga);
                    if (tSke != null) {
                        switch (tSke.TpControllo) {
                            case "TXT":
                                switch (tSke.TpEdit) {
                                    case "N":
                                        if (tSke.NDecimali == 0) {
                                            tRet = GoUtils.getValueFromText(tSke.Value, GoUtils.EditType.NUMBERINT);
                                        }
                                        else {
                                            tRet = GoUtils.getValueFromText(tSke.Value, GoUtils.EditType.NUMBERDEC);
                                        }
                                        break;
                                    case "D":
                                        tRet = GoUtils.getValueFromText(tSke.Value, GoUtils.EditType.NUMBERINT);
                                        break;
                                    default:
                                        tRet = tSke.Value;
                                        break;
                                }
                                break;
                            case "CBO":
                                if (tLabel) {
                                    for (int nCbo = 0; nCbo < tSke.SchedaSkeCbo.size(); nCbo++) {
                                        if (tSke.Value.equalsIgnoreCase(tSke.SchedaSkeCbo.get(nCbo).ValCbo)) {
                                            return tSke.SchedaSkeCbo.get(nCbo).DesCbo;
                                        }
                                    }
                                }
                                else {
                                    tRet = tSke.Value;
                                }
                                break;
                            case "CHK":
                                tRet = tSke.Value.equalsIgnoreCase("1");
                                break;
                            default:
                                tRet = "";
                        }
                    }
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:SchedaSkeAdapter:getItemValue", e.getMessage());
                }
                return tRet;
            }

            // Imposto il valore di riga in funzione del dato di riga
            private void setItemValue(int tIRiga, Object tNewVal){
                try {
                    String tRet = "";
                    TypeSchedaSke tSke = getItem(tIRiga);
                    if (tSke != null) {
                        switch (tSke.TpControllo) {
                            case "TXT":
                                switch (tSke.TpEdit) {
                                    case "N":
                                        if (tSke.NDecimali == 0) {
                                            tRet = Integer.toString((Integer)tNewVal);
                                        }
                                        else {
                                            tRet = Double.toString((Double)tNewVal);
                                        }
                                        break;
                                    case "D":
                                        tRet = Integer.toString((Integer)tNewVal);
                                        break;
                                    default:
                                        tRet = (String)tNewVal;
                                        break;
                                }
                                break;
                            case "CBO":
                                tRet = (String)tNewVal;
                                break;
                            case "CHK":
                                tRet = (Boolean)tNewVal ? "1" : "0";
                                break;
                        }
                        // The row object is updated in place, and set stores that same object back
                        // at the same index of the page list the adapter wraps.
                        tSke.Value = tRet;
                        mSchedaPag.get(mIPagina).SchedaSke.set(tIRiga, tSke);
                    }
                }
                catch (Exception e) {
                    GoUtils.writeLog("ActivityScheda:SchedaSkeAdapter:setItemValue", e.getMessage());
                }
            }
        }
    }
}
