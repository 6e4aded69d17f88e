// Stand-in for the Android Support Library's android.support.v13.app.FragmentStatePagerAdapter:
// here it shows its pages as FragmentPagerAdapter does (one fragment at a time inside the pager,
// the page left removed), which is all the code asks of it.
package android.support.v13.app;

import android.app.FragmentManager;

/**
 * Unlike the library's class, this keeps no saved state for pages that are left.
 */
public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapter
{
    public FragmentStatePagerAdapter(FragmentManager pFragmentManager)
    {
        super(pFragmentManager);
    }
}
