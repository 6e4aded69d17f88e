package it.solbevia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: the finger draws black strokes on a white bitmap the size of the view. The
 * signature travels as the data-URI PNG text of GoUtils.convertBitmapToString; a blank pad gives
 * the PNG of a white bitmap (1x1 before the view has a size), never "" or null.
 */
public class GoSignature extends View
{
    private Bitmap mBitmap=null;
    private Canvas mCanvas=null;
    private final Path mPath=new Path();
    private final Paint mPaint=new Paint();
    private float mLastX;
    private float mLastY;

    // Signature given before the view has a size: drawn once onSizeChanged creates the bitmap
    private String mPendingString=null;
    private Bitmap mPendingBitmap=null;

    // <editor-fold defaultstate="collapsed" desc="Costruttori">
    public GoSignature(Context pContext)
    {
        super(pContext);

        init();
    }
    public GoSignature(Context pContext,AttributeSet pAttrs)
    {
        super(pContext,pAttrs);

        init();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni pubbliche">
    // null o "" equivale a nessuna firma
    public void setSignature(String pSignature)
    {
        if(pSignature==null || pSignature.isEmpty())
        {
            clearSignature();
            return;
        }

        Bitmap mSignature=null;
        try
        {
            mSignature=GoUtils.convertStringToBitmap(pSignature);
        }
        catch(Exception mEx)
        {
            GoUtils.writeLog("GoSignature:setSignature",mEx.getMessage());
        }

        mPath.reset();

        // Without a canvas the view has no size yet, so both the text and the decoded bitmap wait
        // for onSizeChanged.
        if(mCanvas!=null)
        {
            mCanvas.drawColor(Color.WHITE);
            if(mSignature!=null)
                drawFit(mSignature);
        }
        else
        {
            // If decoding failed the text is still kept. getSignature returns it unchanged until
            // the view is sized, and then the pad starts blank.
            mPendingString=pSignature;
            mPendingBitmap=mSignature;
        }

        invalidate();
    }
    public String getSignature()
    {
        // Once the view has a size the bitmap is always re-encoded, never the text given to
        // setSignature.
        if(mBitmap!=null)
            return GoUtils.convertBitmapToString(mBitmap);

        if(mPendingString!=null)
            return mPendingString;

        // Vuota e ancora senza dimensioni
        Bitmap mBlank=Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
        mBlank.eraseColor(Color.WHITE);

        return GoUtils.convertBitmapToString(mBlank);
    }
    public void clearSignature()
    {
        mPath.reset();
        mPendingString=null;
        mPendingBitmap=null;

        if(mCanvas!=null)
            mCanvas.drawColor(Color.WHITE);

        invalidate();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni protette">
    @Override
    protected void onSizeChanged(int pWidth,int pHeight,int pOldWidth,int pOldHeight)
    {
        super.onSizeChanged(pWidth,pHeight,pOldWidth,pOldHeight);

        // A zero size keeps the current bitmap and pending signature.
        if(pWidth<=0 || pHeight<=0)
            return;

        // The drawing so far (or the pending signature) is carried into the new bitmap
        Bitmap mOld=mBitmap!=null ? mBitmap : mPendingBitmap;

        // Every resize scales the previous drawing into the new bitmap, so repeated resizes
        // resample it each time.
        mBitmap=Bitmap.createBitmap(pWidth,pHeight,Bitmap.Config.ARGB_8888);
        mCanvas=new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);

        if(mOld!=null)
            drawFit(mOld);

        // Cleared after the transfer so getSignature reads the bitmap from now on.
        mPendingString=null;
        mPendingBitmap=null;
    }
    @Override
    protected void onDraw(Canvas pCanvas)
    {
        super.onDraw(pCanvas);

        if(mBitmap!=null)
            pCanvas.drawBitmap(mBitmap,0,0,null);

        // Tratto in corso, non ancora riportato nella bitmap
        pCanvas.drawPath(mPath,mPaint);
    }
    @Override
    public boolean onTouchEvent(MotionEvent pEvent)
    {
        // Before the first size there is no canvas to draw on, so touches are not taken.
        if(!isEnabled() || mCanvas==null)
            return false;

        float mX=pEvent.getX();
        float mY=pEvent.getY();

        switch(pEvent.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Il contenitore (es. ViewPager) non deve rubare il tratto
                if(getParent()!=null)
                    getParent().requestDisallowInterceptTouchEvent(true);

                mPath.reset();
                mPath.moveTo(mX,mY);
                mLastX=mX;
                mLastY=mY;

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Each segment ends halfway between the last two points, which smooths the line.
                // From (10,10) to (20,30) the curve ends at (15,20), with (10,10) as control
                // point.
                mPath.quadTo(mLastX,mLastY,(mX+mLastX)/2,(mY+mLastY)/2);
                mLastX=mX;
                mLastY=mY;

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                mPath.lineTo(mX,mY);
                // The finished stroke goes into the bitmap and the path is reset, so onDraw does
                // not draw it twice.
                mCanvas.drawPath(mPath,mPaint);
                mPath.reset();

                break;
            }
            default:
                // Other actions, like a second finger, are not consumed.
                return false;
        }

        invalidate();

        return true;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Funzioni private">
    private void init()
    {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp gives 6 pixels at density 2.
        mPaint.setStrokeWidth(3*getResources().getDisplayMetrics().density);
    }

    // Disegna la bitmap centrata nella vista mantenendo le proporzioni
    private void drawFit(Bitmap pBitmap)
    {
        // Needs mBitmap and mCanvas, so callers use it only once the view has a size. A 600x200
        // signature in a 300x300 view: scale min(0.5,1.5)=0.5, drawn 300x100 from top 100.
        float mScale=Math.min((float)mBitmap.getWidth()/pBitmap.getWidth(),(float)mBitmap.getHeight()/pBitmap.getHeight());
        float mWidth=pBitmap.getWidth()*mScale;
        float mHeight=pBitmap.getHeight()*mScale;
        float mLeft=(mBitmap.getWidth()-mWidth)/2;
        float mTop=(mBitmap.getHeight()-mHeight)/2;

        mCanvas.drawBitmap(pBitmap,null,new RectF(mLeft,mTop,mLeft+mWidth,mTop+mHeight),null);
    }
    // </editor-fold>
}
