// Stand-in for the Android Support Library's android.support.design.widget.TabLayout:
// a horizontal scrolling row with a TextView per page of the ViewPager, titled by the adapter's
// getPageTitle. A tap on a tab shows its page; the selected tab is bold, white on blue and
// isSelected(). The tabs follow the pager: new adapter, page change, notifyDataSetChanged.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabLayout extends HorizontalScrollView implements ViewPager.OnPagerChangeListener
{
    /**
     * Tab colours are fixed here for every tab and the selected tab is filled with a colour; the
     * library TabLayout takes its colours from style attributes and marks the selected tab with an
     * indicator line under it.
     */
    private static final int COLOR_SELECTED_BACK = 0xFF1565C0;
    private static final int COLOR_SELECTED_TEXT = Color.WHITE;
    private static final int COLOR_BACK = 0xFFE0E0E0;
    private static final int COLOR_TEXT = 0xFF212121;

    private final LinearLayout mStrip;
    private ViewPager mPager = null;

    public TabLayout(Context pContext)
    {
        this(pContext, null);
    }

    public TabLayout(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(pContext);
        mStrip.setOrientation(LinearLayout.HORIZONTAL);
        addView(mStrip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setupWithViewPager(ViewPager pPager)
    {
        if (mPager != null)
        {
            mPager.removeOnPagerChangeListener(this);
        }
        mPager = pPager;
        if (mPager != null)
        {
            mPager.addOnPagerChangeListener(this);
        }
        onPagerChanged(mPager);
    }

    // Allinea le schede al pager (numero, titoli, selezione); le schede esistenti sono riusate
    @Override
    public void onPagerChanged(ViewPager pPager)
    {
        PagerAdapter tAdapter = (mPager == null) ? null : mPager.getAdapter();
        int tCount = (tAdapter == null) ? 0 : tAdapter.getCount();

        while (mStrip.getChildCount() > tCount)
        {
            mStrip.removeViewAt(mStrip.getChildCount() - 1);
        }
        while (mStrip.getChildCount() < tCount)
        {
            mStrip.addView(createTab(mStrip.getChildCount()));
        }

        for (int i = 0; i < tCount; i++)
        {
            TextView tTab = (TextView) mStrip.getChildAt(i);
            boolean bSelected = (i == mPager.getCurrentItem());
            tTab.setText(tAdapter.getPageTitle(i));
            tTab.setSelected(bSelected);
            tTab.setTypeface(bSelected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            tTab.setTextColor(bSelected ? COLOR_SELECTED_TEXT : COLOR_TEXT);
            tTab.setBackgroundColor(bSelected ? COLOR_SELECTED_BACK : COLOR_BACK);
        }
    }

    private TextView createTab(final int pPosition)
    {
        float tDensity = getResources().getDisplayMetrics().density;
        TextView tTab = new TextView(getContext());
        tTab.setGravity(Gravity.CENTER);
        tTab.setSingleLine(true);
        tTab.setTextSize(14);
        tTab.setMinHeight((int) (48 * tDensity));
        tTab.setPadding((int) (16 * tDensity), (int) (12 * tDensity), (int) (16 * tDensity), (int) (12 * tDensity));
        tTab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        tTab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mPager != null)
                {
                    mPager.setCurrentItem(pPosition);
                }
            }
        });
        return tTab;
    }
}
