/*
 * The main screen lists maintenance and assistance rows in two tabs and lets the user start a data
 * synchronization. Each tab is a PageFragment built by getFragments from one database query, and
 * PageAdapter feeds the fragments to the ViewPager. The sync button asks for confirmation, shows a
 * dialog that cannot be cancelled and calls SyncUtils.refreshSync. SyncReceiver is registered only
 * between onResume and onPause; it updates that dialog's text while the sync runs and rebuilds
 * both tabs when it ends or fails. Tapping a row opens ActivityScheda for a result, and the
 * returned Compilato and Firmato flags are written back onto the matching in-memory row.
 */
package it.solbevia.gemma;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.solbevia.common.GoMsgBox;
import it.solbevia.common.GoSqlDatabase;
import it.solbevia.common.GoSqlRecordset;
import it.solbevia.common.GoUtils;
import it.solbevia.sync.SyncUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityMain extends AppCompatActivity
{
	/**
	 * Holds the activity so the anonymous listeners below can reach it; it is set at the start of
	 * onCreate, before any listener can fire.
	 */
	private AppCompatActivity mThis;

	private ViewPager cViewPager;
	/**
	 * Non-null only between the user confirming a sync and the end or error broadcast.
	 * SyncReceiver uses its nullness to tell a sync started from this screen from any other sync.
	 */
	private AlertDialog cStatusSync;

	/**
	 * A new receiver is created on every onResume and unregistered in onPause, so broadcasts that
	 * arrive while the screen is paused are not seen here.
	 */
	private SyncReceiver mSyncReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mThis = this;
		setContentView(R.layout.main);

		TabLayout   cTabLayout      = findViewById(R.id.main_tab);
		Toolbar     cToolbar        = findViewById(R.id.main_tlb);

		TextView    cBtnImpianti    = findViewById(R.id.main_BtnImpianti);
		TextView    cBtnSincronizza = findViewById(R.id.main_BtnSincronizza);

		cViewPager                  = findViewById(R.id.main_pag);

		cStatusSync = null;

		try
		{
			// getFragments queries the database synchronously here. If anything in this block
			// throws, the pager is left without an adapter, but the two button listeners below are
			// still attached because they sit outside this try.
			cViewPager.setAdapter(new PageAdapter(getFragmentManager(), getFragments()));
			cTabLayout.setupWithViewPager(cViewPager);

			setSupportActionBar(cToolbar);
		}
		catch (Exception ex)
		{
			GoUtils.writeLog("ActivityMain:onCreate", ex.getMessage());
		}

		cBtnImpianti.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					mThis.startActivity(new Intent(mThis.getApplicationContext(), ActivityImpianti.class));
				}
				catch (Exception ex)
				{
					GoUtils.writeLog("ActivityMain:onCreate:cBtnImpianti:onClick", ex.getMessage());
				}
			}
		});

		cBtnSincronizza.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only a Yes answer starts the sync; No does nothing.
				new GoMsgBox(mThis, "VUOI ESEGUIRE LA SINCRONIZZAZIONE DEI DATI ?", GoMsgBox.MsgBoxStyle.YesNo, new GoMsgBox.OnMsgBoxResultListener()
				{
					@Override
					public void onMsgBoxResult(GoMsgBox.MsgBoxResult result)
					{
						if (result == GoMsgBox.MsgBoxResult.Yes)
						{
							try
							{
								// The dialog cannot be cancelled, so it stays until SyncReceiver
								// dismisses it on an end or error message. Meanwhile setStatusSync
								// replaces its text step by step.
								cStatusSync = new AlertDialog.Builder(mThis).setCancelable(false).setMessage("Collegamento con il server in corso").create();
								cStatusSync.show();
								// Progress and completion arrive through the
								// "it.solbevia.sync.gemma" broadcast handled by SyncReceiver.
								SyncUtils.refreshSync(mThis);
							}
							catch (Exception ex)
							{
								GoUtils.writeLog("ActivityMain:onCreate:cBtnSincronizza:onClick", ex.getMessage());
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			// Exits through GoUtils.exitFromApp, and super.onBackPressed is not called, so the
			// default back handling does not run.
			GoUtils.exitFromApp(mThis);
		}
		catch (Exception ex)
		{
			GoUtils.writeLog("ActivityMain:onBackPressed", ex.getMessage());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			mSyncReceiver = new SyncReceiver();
			registerReceiver(mSyncReceiver, new IntentFilter(SyncUtils.BROADCAST_ACTION));
		}
		catch (Exception ex)
		{
			GoUtils.writeLog("ActivityMain:onResume", ex.getMessage());
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			if (mSyncReceiver != null)
			{
				unregisterReceiver(mSyncReceiver);
			}
		}
		catch (Exception ex)
		{
			GoUtils.writeLog("ActivityMain:onPause", ex.getMessage());
		}
	}

	public class SyncReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// An int extra that is missing reads as 0, and a missing string reads as null.
			String  cItem       = intent.getStringExtra(SyncUtils.BROADCAST_ITEM);
			int     nMessage    = intent.getIntExtra(SyncUtils.BROADCAST_MESSAGE, 0);
			String  cError      = intent.getStringExtra(SyncUtils.BROADCAST_ERROR);
			int     nCount      = intent.getIntExtra(SyncUtils.BROADCAST_COUNT, 0);

			try
			{
				// Synchronization finished
				if ((nMessage == SyncUtils.SYNC_MESSAGE_END_VALID) || (nMessage == SyncUtils.SYNC_MESSAGE_END_INVALID))
				{
					// When this screen started the sync, the dialog gets a final message and is
					// closed. When it did not, only a valid end shows the toast. Either way both
					// tabs are rebuilt below.
					if (cStatusSync != null)
					{
						setStatusSync("Sincronizzazione terminata");
						cStatusSync.dismiss();
						cStatusSync = null;
					}
					else if (nMessage == SyncUtils.SYNC_MESSAGE_END_VALID)
					{
						Toast.makeText(context, "Sono stati riciveuti alcuni aggiornamenti dal server", Toast.LENGTH_LONG).show();
					}
					// The pager gets a fresh adapter because each fragment holds the row list it
					// was created with. New fragments are the only way the tabs re-read the
					// database after a sync.
					cViewPager.setAdapter(new PageAdapter(getFragmentManager(), getFragments()));
					if (cViewPager.getAdapter() != null)
					{
						cViewPager.getAdapter().notifyDataSetChanged();
					}
				}
				// Synchronization failed
				else if ((nMessage == SyncUtils.SYNC_MESSAGE_BEGIN_ERROR) || (nMessage == SyncUtils.SYNC_MESSAGE_COMMIT_ERROR) || (nMessage == SyncUtils.SYNC_MESSAGE_GET_ERROR) || (nMessage == SyncUtils.SYNC_MESSAGE_PUT_ERROR))
				{
					// Closes the dialog if this screen opened it, rebuilds the tabs from whatever
					// is now in the database, and then shows the error text from the broadcast. A
					// missing error extra appears as the text "null", because that is how Java
					// concatenates a null string.
					if (cStatusSync != null)
					{
						cStatusSync.dismiss();
						cStatusSync = null;
					}
					cViewPager.setAdapter(new PageAdapter(getFragmentManager(), getFragments()));
					if (cViewPager.getAdapter() != null)
					{
						cViewPager.getAdapter().notifyDataSetChanged();
					}
					Toast.makeText(context, "Si \u00e8 verificato un errore nella sincronizzazione con il server: " + cError, Toast.LENGTH_LONG).show();
				}
				// Synchronization step in progress
				else if ((nMessage == SyncUtils.SYNC_MESSAGE_BEGIN) || (nMessage == SyncUtils.SYNC_MESSAGE_GET_BEGIN))
				{
					// An item name not listed here leaves the dialog text unchanged. A null item
					// makes the string switch throw a NullPointerException, which the catch below
					// logs.
					switch (cItem)
					{
						case "getBegin":
							// Only the begin and commit steps show the count carried in the
							// broadcast.
							setStatusSync("Sincronizzazione dal server - Inizializza dati (" + nCount + ")");
							break;
						case "getCommit":
							setStatusSync("Sincronizzazione dal server - Conferma dati (" + nCount + ")");
							break;
						case "getReset":
							setStatusSync("Reset del terminale");
							break;
						case "getDipendenti":
							setStatusSync("Sincronizzazione dal server - Dipendenti");
							break;
						case "getArticoli":
							setStatusSync("Sincronizzazione dal server - Articoli");
							break;
						case "getMateriali":
							setStatusSync("Sincronizzazione dal server - Materiali");
							break;
						case "getSchede":
							setStatusSync("Sincronizzazione dal server - Schede");
							break;
						case "getSchedeRig":
							setStatusSync("Sincronizzazione dal server - Righe schede");
							break;
						case "getSchedeRigCbo":
							setStatusSync("Sincronizzazione dal server - Righe schede extra");
							break;
						case "getImpianti":
							setStatusSync("Sincronizzazione dal server - Impianti");
							break;
						case "getImpiantiCfg":
							setStatusSync("Sincronizzazione dal server - Impianti configurazione");
							break;
						case "getImpiantiSke":
							setStatusSync("Sincronizzazione dal server - Impianti schede");
							break;
						case "getImpiantiSkeVal":
							setStatusSync("Sincronizzazione dal server - Impianti valori schede");
							break;
						case "getRasTes":
							setStatusSync("Sincronizzazione dal server - RAS testate");
							break;
						case "getRasRig":
							setStatusSync("Sincronizzazione dal server - RAS schede");
							break;
						case "getRasInt":
							setStatusSync("Sincronizzazione dal server - RAS interventi");
							break;
						case "getRasLav":
							setStatusSync("Sincronizzazione dal server - RAS lavori");
							break;
						case "getRasMat":
							setStatusSync("Sincronizzazione dal server - RAS materiali");
							break;
						case "putSkeVal":
							setStatusSync("Sincronizzazione al server - Valori schede");
							break;
						case "putRasLav":
							setStatusSync("Sincronizzazione al server - Interventi lavori");
							break;
						case "putRasMat":
							setStatusSync("Sincronizzazione al server - Interventi materiali");
							break;
						case "putRasInt":
							setStatusSync("Sincronizzazione al server - Interventi");
							break;
					}
				}
			}
			catch (Exception ex)
			{
				GoUtils.writeLog("ActivityMain:onReceive", ex.getMessage());
			}
		}

		/* PRIVATE */

		private void setStatusSync(String message)
		{
			// Does nothing when no dialog is open, so progress from a sync that was not started
			// here changes nothing on screen.
			if (cStatusSync != null)
			{
				cStatusSync.setMessage(message);
			}
		}
	}

	/**
	 * Makes two passes, one per tab, and each pass becomes one PageFragment. Pass 0 gives the
	 * maintenance rows and pass 1 the assistance rows, matching the titles in
	 * PageAdapter.getPageTitle. If an exception is thrown, the fragments built before it are
	 * returned, so the list can hold fewer than two.
	 */
	private ArrayList<Fragment> getFragments()
	{
		ArrayList<Fragment> aFragments = new ArrayList<>();

		try
		{
			ArrayList<TypeRasRig> aRasRig;

			GoSqlDatabase cDb = new GoSqlDatabase(mThis);
			// One recordset is reused for both queries through read.
			GoSqlRecordset cCur = new GoSqlRecordset("", cDb);

			for (int i = 0; i <= 1; i++)
			{
				String cSQL = "";

				aRasRig = new ArrayList<>();

				if (i == 0)
				{
					cSQL += "SELECT RasTes.DocId, ";
					cSQL += "       RasTes.Anno, ";
					cSQL += "       RasTes.JSeqDoc, ";
					cSQL += "       RasTes.YDoc, ";
					cSQL += "       RasTes.DDoc, ";
					cSQL += "       RasTes.DesCliente, ";
					cSQL += "       RasTes.DesSintetica, ";
					cSQL += "       RasTes.DesProblema, ";
					cSQL += "       RasInt.DesIntervento, ";
					// The IFNULL defaults take effect only in the second query, which uses a LEFT
					// JOIN. Here every join is INNER, so a RasRig row lacking its RasTes, RasInt
					// or Impianti match is not listed at all.
					cSQL += "       IFNULL(Impianti.ImpiantoId,  0)             ImpiantoId, ";
					cSQL += "       IFNULL(Impianti.YImpianto,   0)             YImpianto, ";
					cSQL += "       IFNULL(Impianti.DesImpianto, '')            DesImpianto, ";
					cSQL += "       IFNULL(Impianti.Marca,       '')            Marca, ";
					cSQL += "       IFNULL(Impianti.Modello,     '')            Modello, ";
					cSQL += "       IFNULL(Impianti.Matricola1,  '')            Matricola1, ";
					cSQL += "       IFNULL(Impianti.Matricola2,  '')            Matricola2, ";
					// Maintenance rows carry the real RasRig id. getView treats any non-zero
					// RigaManId as a maintenance row and picks its layout from that.
					cSQL += "       RasRig.RigaId AS RigaManId, ";
					cSQL += "       RasInt.RigaId AS RigaIntId, ";
					cSQL += "       RasRig.SchedaId, ";
					cSQL += "       RasInt.JTecnico, ";
					cSQL += "       RasInt.Compilato, ";
					cSQL += "       RasInt.Firmato ";
					cSQL += "FROM   RasRig ";
					cSQL += "INNER  JOIN RasTes ";
					cSQL += "ON     RasTes.DocId = RasRig.DocId ";
					cSQL += "INNER  JOIN RasInt ";
					cSQL += "ON     RasInt.RigaManId = RasRig.RigaId ";
					cSQL += "INNER  JOIN Impianti ";
					cSQL += "ON     Impianti.ImpiantoId = RasRig.ImpiantoId ";
					cSQL += "ORDER BY RasTes.DDoc, RasTes.YDoc, RasRig.Riga";
				}
				else
				{
					cSQL += "SELECT RasTes.DocId, ";
					cSQL += "       RasTes.Anno, ";
					cSQL += "       RasTes.JSeqDoc, ";
					cSQL += "       RasTes.YDoc, ";
					cSQL += "       RasTes.DDoc, ";
					cSQL += "       RasTes.DesCliente, ";
					cSQL += "       RasTes.DesSintetica, ";
					cSQL += "       RasTes.DesProblema, ";
					cSQL += "       RasInt.DesIntervento, ";
					cSQL += "       IFNULL(Impianti.ImpiantoId,  0)             ImpiantoId, ";
					cSQL += "       IFNULL(Impianti.YImpianto,   0)             YImpianto, ";
					cSQL += "       IFNULL(Impianti.DesImpianto, '')            DesImpianto, ";
					cSQL += "       IFNULL(Impianti.Marca,       '')            Marca, ";
					cSQL += "       IFNULL(Impianti.Modello,     '')            Modello, ";
					cSQL += "       IFNULL(Impianti.Matricola1,  '')            Matricola1, ";
					cSQL += "       IFNULL(Impianti.Matricola2,  '')            Matricola2, ";
					// Assistance rows are forced to RigaManId 0 and SchedaId 0. That makes getView
					// use the assistance layout, and it makes onActivityResult match these rows on
					// RigaIntId alone.
					cSQL += "       0             AS RigaManId, ";
					cSQL += "       RasInt.RigaId AS RigaIntId, ";
					cSQL += "       0             AS SchedaId, ";
					cSQL += "       RasInt.JTecnico, ";
					cSQL += "       RasInt.Compilato, ";
					cSQL += "       RasInt.Firmato ";
					cSQL += "FROM   RasInt ";
					cSQL += "INNER  JOIN RasTes ";
					cSQL += "ON     RasTes.DocId = RasInt.DocId ";
					cSQL += "LEFT   JOIN Impianti ";
					cSQL += "ON     Impianti.ImpiantoId = RasInt.ImpiantoId ";
					// Only interventions not attached to a maintenance line are selected, so no
					// RasInt row appears in both tabs.
					cSQL += "WHERE  RasInt.RigaManId = 0 ";
					cSQL += "ORDER BY RasTes.DDoc, RasTes.YDoc, RasInt.Riga";
				}
				cCur.read(cSQL);
				while (!cCur.isAfterLast())
				{
					// Each record becomes one TypeRasRig, kept in the query's DDoc, YDoc, Riga
					// order.
					aRasRig.add(new TypeRasRig(cCur.getInt("Anno"), cCur.getString("JSeqDoc"), cCur.getInt("YDoc"), cCur.getInt("DDoc"),
							cCur.getString("DesCliente"), cCur.getString("DesSintetica"), cCur.getString("DesProblema"), cCur.getString("DesIntervento"),
							cCur.getInt("ImpiantoId"), cCur.getInt("YImpianto"), cCur.getString("DesImpianto"), cCur.getString("Marca"),
							cCur.getString("Modello"), cCur.getString("Matricola1"), cCur.getString("Matricola2"),
							cCur.getInt("RigaManId"), cCur.getInt("RigaIntId"), cCur.getInt("SchedaId"), cCur.getString("JTecnico"),
							cCur.getBoolean("Compilato"), cCur.getBoolean("Firmato")));
					cCur.moveToNext();
				}
				// The fragment is added even when the query returned nothing, so the pager still
				// gets two tabs and an empty list.
				aFragments.add(PageFragment.newInstance(aRasRig));
			}

			cCur.close();
			cDb.close();
		}
		catch (Exception ex)
		{
			GoUtils.writeLog("ActivityMain:getFragments", ex.getMessage());
		}

		return(aFragments);
	}

	/**
	 * Serves a fixed fragment list. Position 0 is titled MANUTENZIONI and every other position
	 * ASSISTENZE.
	 */
	public static class PageAdapter extends FragmentStatePagerAdapter
	{
		List<Fragment> mFragments;

		public PageAdapter(FragmentManager fragmentManager, List<Fragment> fragments)
		{
			super(fragmentManager);
			this.mFragments = fragments;
		}

		@Override
		public Fragment getItem(int position)
		{
			return (this.mFragments.get(position));
		}

		@Override
		public int getCount()
		{
			return (this.mFragments.size());
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return (position == 0 ? "MANUTENZIONI" : "ASSISTENZE");
		}
	}

	public static class PageFragment extends Fragment
	{
		/**
		 * Adapter position of the last tapped row, or -1 until a row is tapped. onActivityResult
		 * uses it to remove the highlight that onClick set.
		 */
		private int mPosition = -1;
		private ListView cListView = null;
		private ArrayList<TypeRasRig> mRasRig;

		public static PageFragment newInstance(ArrayList<TypeRasRig> aRasRig)
		{
			PageFragment  fragment = new PageFragment();

			try
			{
				Bundle args = new Bundle();
				// The rows travel in the fragment's arguments bundle as a Serializable, and
				// onCreate reads them back under the same "RasRig" key.
				args.putSerializable("RasRig", aRasRig);
				fragment.setArguments(args);
			}
			catch (Exception ex)
			{
				GoUtils.writeLog("ActivityMain:Fragment:newInstance", ex.getMessage());
			}
			return (fragment);
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			try
			{
				// This is an unchecked cast of whatever was stored under "RasRig". If the
				// arguments are missing, the exception is logged and mRasRig stays null.
				mRasRig = (ArrayList<TypeRasRig>) getArguments().getSerializable("RasRig");
			}
			catch (Exception ex)
			{
				GoUtils.writeLog("ActivityMain:Fragment:onCreate", ex.getMessage());
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView;
			// requireNonNull throws when the fragment is inflated without a parent container.
			Context cContext = Objects.requireNonNull(container).getContext();

			rootView = inflater.inflate(R.layout.main_pag, container, false);

			try
			{
				cListView = rootView.findViewById(R.id.main_pag_list);
				// The adapter wraps mRasRig itself, so removing or changing entries in mRasRig
				// changes what the list shows once notifyDataSetChanged is called. The resource
				// argument is a view id, but getView below does its own inflating.
				cListView.setAdapter(new RasRigAdapter(cContext, R.id.main_pag_list, mRasRig));
			}
			catch (Exception ex)
			{
				GoUtils.writeLog("ActivityMain:Fragment:onCreateView", ex.getMessage());
			}

			return (rootView);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);

			try
			{
				// If ActivityScheda returns no Intent, data is null and this line throws. The
				// catch then logs it, and the row highlight and flags stay unchanged.
				int     nRigaManId  = data.getIntExtra("RigaManId", 0);
				int     nRigaIntId  = data.getIntExtra("RigaIntId", 0);
				int     nSchedaId   = data.getIntExtra("SchedaId", 0);
				boolean bCompilato  = data.getBooleanExtra("Compilato", false);
				boolean bFirmato    = data.getBooleanExtra("Firmato", false);

				// mPosition is an adapter position, but getChildAt takes an index among the
				// visible children, so the first visible position is subtracted; e.g. position 12
				// with the list scrolled to 10 clears child 2. If the row has scrolled out of
				// view, getChildAt returns null and there is nothing to clear.
				if (mPosition != -1)
				{
					// mPosition is a position in the adapter, but getChildAt takes an index among
					// the visible rows. So the first visible position is subtracted: with
					// mPosition 12 and the list scrolled to 10, child 2 is cleared. If the row has
					// scrolled out of view, getChildAt returns null and there is nothing to clear.
					View cRowView = cListView.getChildAt(mPosition - cListView.getFirstVisiblePosition());
					if (cRowView != null)
						cRowView.setBackgroundColor(Color.TRANSPARENT);
				}

				RasRigAdapter    cItemAdapter   = (RasRigAdapter)cListView.getAdapter();

				// A row matches when all three ids are equal. For example, an assistance result
				// with RigaManId 0, RigaIntId 57 and SchedaId 0 matches only the row whose
				// RigaIntId is 57. Only the first match is updated.
				for (int i = 0; i < mRasRig.size(); i++)
				{
					TypeRasRig		cItemRasRig = mRasRig.get(i);

					if ((nRigaManId == cItemRasRig.RigaManId) && (nRigaIntId == cItemRasRig.RigaIntId) && (nSchedaId == cItemRasRig.SchedaId))
					{
						cItemRasRig.Compilato = bCompilato;
						cItemRasRig.Firmato = bFirmato;
						mRasRig.set(i, cItemRasRig);
						break;
					}
				}
				// Redraws the rows so the compiled and signed icons reflect the returned flags.
				// This runs even when no row matched.
				cItemAdapter.notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				GoUtils.writeLog("ActivityMain:Fragment:onActivityResult", ex.getMessage());
			}
		}

		public class RasRigAdapter extends ArrayAdapter<TypeRasRig>
		{
			/**
			 * Inside the anonymous listeners, this refers to the listener, so the adapter is
			 * captured here for the long-click delete.
			 */
			final RasRigAdapter mRasRigAdapter = this;

			public RasRigAdapter(Context context, int resource, ArrayList<TypeRasRig> aRasRig)
			{
				super(context, resource, aRasRig);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Context     cContext    = getContext();
				View        cRowView    = convertView;
				TypeRasRig  RasRig  = getItem(position);

				if (RasRig != null)
				{
					// The layout is chosen per row from RigaManId: any non-zero value means a
					// maintenance row.
					if (RasRig.RigaManId != 0)		// È una riga di manutenzione
					{
						if (cRowView == null)
						{
							cRowView = LayoutInflater.from(cContext).inflate(R.layout.main_row_man, parent, false);
						}

						try
						{
							TextView    cDesCliente     = cRowView.findViewById(R.id.main_row_man_DesCliente);
							TextView    cDesImpianto    = cRowView.findViewById(R.id.main_row_man_DesImpianto);
							TextView    cMarca          = cRowView.findViewById(R.id.main_row_man_Marca);
							TextView    cModello        = cRowView.findViewById(R.id.main_row_man_Modello);
							TextView    cMatricola1     = cRowView.findViewById(R.id.main_row_man_Matricola1);
							TextView    cMatricola2     = cRowView.findViewById(R.id.main_row_man_Matricola2);
							ImageView   cImgCompilato   = cRowView.findViewById(R.id.main_row_man_ImgCompilato);
							ImageView   cImgFirmato     = cRowView.findViewById(R.id.main_row_man_ImgFirmato);

							cDesCliente.setText(RasRig.DesCliente);
							cDesImpianto.setText(Integer.toString(RasRig.YImpianto) + " - " + RasRig.DesImpianto);
							cMarca.setText(RasRig.Marca);
							cModello.setText(RasRig.Modello);
							cMatricola1.setText(RasRig.Matricola1);
							cMatricola2.setText(RasRig.Matricola2);
							if (RasRig.Compilato)
							{
								cImgCompilato.setImageResource(R.drawable.ic_compiled);
								DrawableCompat.setTint(cImgCompilato.getDrawable(), ContextCompat.getColor(cContext, R.color.Green));
							}
							else
							{
								// Resource 0 clears the image, which matters because a recycled
								// row view may still show the icon from the item it displayed
								// before.
								cImgCompilato.setImageResource(0);
							}
							if (RasRig.Firmato)
							{
								cImgFirmato.setImageResource(R.drawable.ic_signed);
								DrawableCompat.setTint(cImgFirmato.getDrawable(), ContextCompat.getColor(cContext, R.color.Green));
							}
							else
							{
								cImgFirmato.setImageResource(0);
							}
						}
						catch (Exception ex)
						{
							GoUtils.writeLog("ActivityMain:Fragment:getView:1", ex.getMessage());
						}
					}
					else	// È una riga di assistenza
					{
						try
						{
							if (cRowView == null)
							{
								cRowView = LayoutInflater.from(cContext).inflate(R.layout.main_row_int, parent, false);
							}

							TextView    cDesCliente     = cRowView.findViewById(R.id.main_row_int_DesCliente);
							TextView    cDesImpianto    = cRowView.findViewById(R.id.main_row_int_DesImpianto);
							TextView    cDesSintetica   = cRowView.findViewById(R.id.main_row_int_DesSintetica);
							TextView    cDesProblema    = cRowView.findViewById(R.id.main_row_int_DesProblema);

							cDesCliente.setText(RasRig.DesCliente);
							cDesImpianto.setText(Integer.toString(RasRig.YImpianto) + " - " + RasRig.DesImpianto);
							cDesSintetica.setText(RasRig.DesSintetica);
							cDesProblema.setText(RasRig.DesProblema + " " + RasRig.DesIntervento);

							ImageView   cImgCompilato   = cRowView.findViewById(R.id.main_row_int_ImgCompilato);
							ImageView   cImgFirmato     = cRowView.findViewById(R.id.main_row_int_ImgFirmato);
							
							if (RasRig.Compilato)
							{
								cImgCompilato.setImageResource(R.drawable.ic_compiled);
								DrawableCompat.setTint(cImgCompilato.getDrawable(), ContextCompat.getColor(cContext, R.color.Green));
							}
							else
							{
								cImgCompilato.setImageResource(0);
							}
							if (RasRig.Firmato)
							{
								cImgFirmato.setImageResource(R.drawable.ic_signed);
								DrawableCompat.setTint(cImgFirmato.getDrawable(), ContextCompat.getColor(cContext, R.color.Green));
							}
							else
							{
								cImgFirmato.setImageResource(0);
							}
						}
						catch (Exception ex)
						{
							GoUtils.writeLog("ActivityMain:Fragment:getView:2", ex.getMessage());
						}
					}
					// A final copy of the row view is needed so the click listener can highlight
					// it.
					final View rootView = cRowView;
					cRowView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								Context		cContext    = v.getContext();
								// Records the tapped position and highlights the row before
								// ActivityScheda opens. onActivityResult later uses mPosition to
								// make the background transparent again.
								mPosition = position;
								rootView.setBackgroundColor(ContextCompat.getColor(cContext, R.color.AliceBlue));
								Intent i = new Intent(cContext, ActivityScheda.class);
								i.putExtra("RigaManId", RasRig.RigaManId);
								i.putExtra("RigaIntId", RasRig.RigaIntId);
								i.putExtra("SchedaId", RasRig.SchedaId);
								i.putExtra("DesCliente", RasRig.DesCliente);
								// Sends the plant text in the same "YImpianto - DesImpianto" form
								// that the row shows.
								i.putExtra("DesImpianto", Integer.toString(RasRig.YImpianto) + " - " + RasRig.DesImpianto);
								i.putExtra("Marca", RasRig.Marca);
								i.putExtra("Modello", RasRig.Modello);
								i.putExtra("Matricola1", RasRig.Matricola1);
								i.putExtra("Matricola2", RasRig.Matricola2);
								i.putExtra("Modificabile", true);
								i.putExtra("Compilato", RasRig.Compilato);
								i.putExtra("Firmato", RasRig.Firmato);
								// Because this is the fragment's startActivityForResult, the
								// result comes back to this fragment's onActivityResult. That
								// method does not check the request code.
								startActivityForResult(i, GoUtils.DIALOG_UPDATE);
							}
							catch (Exception ex)
							{
								GoUtils.writeLog("ActivityMain:Fragment:getView:onClick", ex.getMessage());
							}
						}
					});
					cRowView.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)
						{
							// A compiled row cannot be deleted. Returning true in both branches
							// consumes the long press, so a click is not also delivered.
							if (RasRig.Compilato)
							{
								return (true);
							}
							else
							{
								new GoMsgBox(cContext, "Cancello la riga ?", GoMsgBox.MsgBoxStyle.YesNo, new GoMsgBox.OnMsgBoxResultListener()
								{
									@Override
									public void onMsgBoxResult(GoMsgBox.MsgBoxResult result)
									{
										if (result == GoMsgBox.MsgBoxResult.Yes)
										{
											try
											{
												// Removes the entry from the fragment's in-memory
												// list and redraws. No database call is made here,
												// so the next rebuild from getFragments can show the
												// row again.
												mRasRig.remove(RasRig);
												mRasRigAdapter.notifyDataSetChanged();
											}
											catch (Exception ex)
											{
												GoUtils.writeLog("ActivityMain:Fragment:getView:onLongClick", ex.getMessage());
											}
										}
									}
								});
								return (true);
							}
						}
					});
				}
				return (cRowView);
			}
		}
	}
}
