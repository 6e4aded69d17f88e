/*
 * Broadcast receiver whose onReceive ignores the context and intent it receives and does nothing.
 */
package it.solbevia.gemma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver  extends BroadcastReceiver  {

    private static final String TAG = "SolbeVia";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
