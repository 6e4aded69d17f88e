// Stand-in for the Android Support Library's android.support.v7.app.AlertDialog:
// the framework android.app.AlertDialog with a Builder for message and cancelable flag.
// show, setMessage and dismiss are those of the framework dialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog
{
    protected AlertDialog(Context pContext)
    {
        super(pContext);
    }

    public static class Builder
    {
        private final Context mContext;
        private CharSequence mMessage = null;
        private boolean mCancelable = true;

        public Builder(Context pContext)
        {
            mContext = pContext;
        }

        public Builder setCancelable(boolean pCancelable)
        {
            mCancelable = pCancelable;
            return this;
        }

        public Builder setMessage(CharSequence pMessage)
        {
            mMessage = pMessage;
            return this;
        }

        // Crea il dialogo (non lo mostra)
        public AlertDialog create()
        {
            // Only the message and the cancelable flag carry over; the library's Builder also sets
            // title, buttons and views.
            AlertDialog tDialog = new AlertDialog(mContext);
            tDialog.setMessage(mMessage);
            tDialog.setCancelable(mCancelable);
            return tDialog;
        }
    }
}
