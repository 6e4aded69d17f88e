// Stand-in for the Android Support Library's android.support.v13.app.FragmentStatePagerAdapter:
// pages are android.app.Fragment objects given by getItem and shown through the
// android.app.FragmentManager, added with the pager's own id as container (so onCreateView
// gets the pager as container) and removed when the page is left. Each change is its own
// transaction executed at once (commitNowAllowingStateLoss), so the old page's onStop runs
// before the new page's onCreateView.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends PagerAdapter
{
    private final FragmentManager mFragmentManager;

    public FragmentStatePagerAdapter(FragmentManager pFragmentManager)
    {
        mFragmentManager = pFragmentManager;
    }

    public abstract Fragment getItem(int pPosition);

    @Override
    public Object instantiateItem(ViewGroup pContainer, int pPosition)
    {
        Fragment tFragment = getItem(pPosition);

        // Una pagina rimasta nel contenitore (es. ripristinata dallo stato salvato) viene tolta prima
        Fragment tOld = mFragmentManager.findFragmentById(pContainer.getId());
        if (tOld != null && tOld != tFragment && tOld.isAdded())
        {
            mFragmentManager.beginTransaction().remove(tOld).commitNowAllowingStateLoss();
        }

        if (!tFragment.isAdded())
        {
            mFragmentManager.beginTransaction().add(pContainer.getId(), tFragment).commitNowAllowingStateLoss();
        }
        return tFragment;
    }

    @Override
    public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject)
    {
        Fragment tFragment = (Fragment) pObject;
        if (tFragment.isAdded())
        {
            mFragmentManager.beginTransaction().remove(tFragment).commitNowAllowingStateLoss();
        }
    }
}
