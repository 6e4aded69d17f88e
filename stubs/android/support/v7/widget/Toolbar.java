// Stand-in for the Android Support Library's android.support.v7.widget.Toolbar:
// the framework android.widget.Toolbar, usable in layouts.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar
{
    public Toolbar(Context pContext)
    {
        super(pContext);
    }

    public Toolbar(Context pContext, AttributeSet pAttrs)
    {
        super(pContext, pAttrs);
    }
}
