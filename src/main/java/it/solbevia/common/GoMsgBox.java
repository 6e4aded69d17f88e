package it.solbevia.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Modal message box: the positive button gives Ok or Yes, the negative button gives No. The box
 * cannot be cancelled with back or a touch outside, so the listener always gets a result.
 */
public class GoMsgBox
{
    public enum MsgBoxStyle { Ok,YesNo }
    public enum MsgBoxResult { Ok,Yes,No }

    public interface OnMsgBoxResultListener
    {
        void onMsgBoxResult(MsgBoxResult pResult);
    }

    private final OnMsgBoxResultListener mListener;

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    public GoMsgBox(Context pContext,String pMessage)
    {
        // With no listener, the box only shows the message and the result is dropped.
        this(pContext,pMessage,MsgBoxStyle.Ok,null);
    }
    public GoMsgBox(Context pContext,String pMessage,MsgBoxStyle pStyle,OnMsgBoxResultListener pListener)
    {
        mListener=pListener;

        AlertDialog.Builder mBuilder=new AlertDialog.Builder(pContext);
        mBuilder.setMessage(pMessage);
        mBuilder.setCancelable(false);

        switch(pStyle)
        {
            case YesNo:
            {
                mBuilder.setPositiveButton("SI",getClickListener(MsgBoxResult.Yes));
                mBuilder.setNegativeButton("NO",getClickListener(MsgBoxResult.No));

                break;
            }
            default:
            {
                mBuilder.setPositiveButton("OK",getClickListener(MsgBoxResult.Ok));

                break;
            }
        }

        // show returns at once. The constructor does not wait, and the choice reaches the caller
        // only through the listener.
        mBuilder.show();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni private">
    private DialogInterface.OnClickListener getClickListener(final MsgBoxResult pResult)
    {
        return new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface pDialog,int pWhich)
            {
                // Closed before the listener runs, whatever the listener then does or throws.
                pDialog.dismiss();

                if(mListener!=null)
                    mListener.onMsgBoxResult(pResult);
            }
        };
    }
    // </editor-fold>
}
