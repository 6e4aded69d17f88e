package it.solbevia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SyncUtils {
    private static final String TAG = "SyncUtils";

    // The account name
    public static final String ACCOUNT = "gemma";
    // The account type
    public static final String ACCOUNT_TYPE = "it.solbevia.sync";
    // The authority for the sync adapter's content provider
    public static final String AUTHORITY = "it.solbevia.sync.gemma";
    /**
     * Same string as AUTHORITY; receivers filter progress broadcasts on this action.
     */
    public static final String BROADCAST_ACTION = "it.solbevia.sync.gemma";
    public static final String BROADCAST_ITEM = "item";
    public static final String BROADCAST_MESSAGE = "message";
    public static final String BROADCAST_COUNT = "count";
    public static final String BROADCAST_ERROR = "error";
    
    /**
     * Values put under BROADCAST_MESSAGE; receivers must use the same numbers, so keep them
     * stable.
     */
    public static final int SYNC_MESSAGE_END_VALID        = 1;
    public static final int SYNC_MESSAGE_END_INVALID      = 2;
    public static final int SYNC_MESSAGE_BEGIN            = 3;
    public static final int SYNC_MESSAGE_BEGIN_ERROR      = 4;
    public static final int SYNC_MESSAGE_COMMIT           = 5;
	public static final int SYNC_MESSAGE_COMMIT_ERROR     = 6;
	public static final int SYNC_MESSAGE_GET_BEGIN        = 7;
	public static final int SYNC_MESSAGE_GET_COMMIT       = 8;
	public static final int SYNC_MESSAGE_GET_ERROR        = 9;
	public static final int SYNC_MESSAGE_PUT_BEGIN        = 10;
	public static final int SYNC_MESSAGE_PUT_COMMIT       = 11;
	public static final int SYNC_MESSAGE_PUT_ERROR        = 12;
	
    
    /**
     * Set the periodic sync interval
     */
    public static void setSyncInterval(Context context, long syncInterval) {
        // If the account could not be created this is null, and no sync is set up.
        Account account = getSyncAccount(context);
        if (account == null)
            return;
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // syncInterval is in seconds, as addPeriodicSync expects; calling again with the same
        // extras replaces the period instead of adding a second schedule.
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, syncInterval);
    }


    /**
     * Trigger a sync
     */
    public static void refreshSync(Context context) {
        Account account = getSyncAccount(context);
        if (account == null)
            return;
        Bundle bundle = new Bundle();
        // Manual plus expedited asks the framework to run now, ahead of other queued syncs and
        // ignoring backoff.
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, AUTHORITY, bundle);
    }


    /**
     * Send a broadcast message
     */
    public static void sendBroadcast(Context context, String item, int message, String error, int count){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(BROADCAST_ITEM, item);
        intent.putExtra(BROADCAST_MESSAGE, message);
        intent.putExtra(BROADCAST_ERROR, error);
        intent.putExtra(BROADCAST_COUNT, count);
        context.sendBroadcast(intent);
    }


    public static void sendBroadcast(Context context, String item, int message){
        sendBroadcast(context, item, message,"", 0);
    }


    public static void sendBroadcast(Context context, String item, int message, String error){
        sendBroadcast(context, item, message, error, 0);
    }


    /**
     * Return the existing sync account or create it
     */
    private static Account getSyncAccount(Context context) {
        Account newAccount = new Account(
                ACCOUNT, ACCOUNT_TYPE);

        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        
        
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);

        // An existing account is reused so repeated calls never try to add a duplicate.
        if (accounts != null && accounts.length >= 1) {
            return accounts[0];
        }
        
        /**
         * Add the account and account type, no password or user data
         * If successful, return the Account object, otherwise report an error.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            // Account created
        } else {
            /*
             * The account exists or some other error occurred. 
             */
            Log.i(TAG, "CreateSyncAccount: Error creating account");
            // Callers get null here and then set up or request no sync.
            return null;
        }
    
        return newAccount;
    }
    
}
