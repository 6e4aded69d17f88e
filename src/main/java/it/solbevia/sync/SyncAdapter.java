/*
 * Android sync adapter whose onPerformSync hands all of its work to SyncPlus. Each sync run builds
 * a fresh SyncPlus from the stored Context and the adapter's Volley request queue, then calls its
 * sync method.
 */
package it.solbevia.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

class SyncAdapter extends AbstractThreadedSyncAdapter {
	public static final String TAG = "SolbeVia";

	private RequestQueue mRequestQueue;

    private Context         mContext;
    private ContentResolver mContentResolver;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
        mContext = context;
		// One Volley queue is created per adapter instance and reused by every sync run, rather
		// than a new queue per run.
		mRequestQueue = Volley.newRequestQueue(context);
        mContentResolver = context.getContentResolver();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        SyncPlus sync = new SyncPlus(mContext, mRequestQueue);
        sync.sync();
	}
}
