// Stand-in for the Android Support Library's android.support.v4.view.ViewPager:
// a FrameLayout that shows only the selected page of its adapter inside itself (no swiping).
// The page left is taken away before the new one is attached; a new adapter starts from page 0.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class ViewPager extends FrameLayout
{
    // Avvisato a ogni cambio di adapter, di pagina o di dati (usato da TabLayout)
    public interface OnPagerChangeListener
    {
        void onPagerChanged(ViewPager pPager);
    }

    private PagerAdapter mAdapter = null;
    private int mCurItem = 0;
    private Object mCurObject = null;
    private final ArrayList<OnPagerChangeListener> mListeners = new ArrayList<>();

    public ViewPager(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }

    // Toglie la pagina del vecchio adapter e mostra la prima del nuovo
    public void setAdapter(PagerAdapter pAdapter)
    {
        hidePage();
        if (mAdapter != null)
        {
            mAdapter.mPager = null;
        }
        mAdapter = pAdapter;
        mCurItem = 0;
        if (mAdapter != null)
        {
            mAdapter.mPager = this;
            showPage();
        }
        notifyListeners();
    }

    public PagerAdapter getAdapter()
    {
        return mAdapter;
    }

    public int getCurrentItem()
    {
        return mCurItem;
    }

    public void setCurrentItem(int pItem)
    {
        if (mAdapter == null)
        {
            return;
        }
        int tItem = Math.max(0, Math.min(pItem, mAdapter.getCount() - 1));
        if (tItem == mCurItem && mCurObject != null)
        {
            return;
        }
        hidePage();
        mCurItem = tItem;
        showPage();
        notifyListeners();
    }

    public void addOnPagerChangeListener(OnPagerChangeListener pListener)
    {
        if (!mListeners.contains(pListener))
        {
            mListeners.add(pListener);
        }
    }

    public void removeOnPagerChangeListener(OnPagerChangeListener pListener)
    {
        mListeners.remove(pListener);
    }

    // Chiamato da PagerAdapter.notifyDataSetChanged: pagina corrente limitata al numero di pagine e rimostrata
    void dataSetChanged()
    {
        hidePage();
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        showPage();
        notifyListeners();
    }

    private void hidePage()
    {
        if (mCurObject != null)
        {
            Object tOld = mCurObject;
            mCurObject = null;
            mAdapter.destroyItem(this, mCurItem, tOld);
        }
    }

    /**
     * Only the current page is ever attached. The library's ViewPager also keeps neighbouring
     * pages attached and lets the user swipe between them.
     */
    private void showPage()
    {
        if (mAdapter.getCount() > 0)
        {
            mCurObject = mAdapter.instantiateItem(this, mCurItem);
        }
    }

    private void notifyListeners()
    {
        for (OnPagerChangeListener tListener : new ArrayList<>(mListeners))
        {
            tListener.onPagerChanged(this);
        }
    }
}
