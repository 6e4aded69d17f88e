// Stand-in for the Android Support Library's android.support.v4.view.PagerAdapter:
// the common base of the pager adapters. A ViewPager attaches one page at a time with
// instantiateItem and takes it away with destroyItem; notifyDataSetChanged tells the pager
// (and through it its tabs) to follow the adapter again.
package android.support.v4.view;

import android.view.ViewGroup;

/**
 * There is no isViewFromObject here, which the library's PagerAdapter requires of every adapter.
 */
public abstract class PagerAdapter
{
    // Pager che mostra questo adapter (impostato da ViewPager.setAdapter)
    ViewPager mPager = null;

    public abstract int getCount();

    // Attacca la pagina pPosition al contenitore e la restituisce
    public abstract Object instantiateItem(ViewGroup pContainer, int pPosition);

    // Stacca dal contenitore la pagina data da instantiateItem
    public abstract void destroyItem(ViewGroup pContainer, int pPosition, Object pObject);

    public CharSequence getPageTitle(int pPosition)
    {
        return null;
    }

    public void notifyDataSetChanged()
    {
        if (mPager != null)
        {
            mPager.dataSetChanged();
        }
    }
}
