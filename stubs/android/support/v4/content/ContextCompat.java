// Stand-in for the Android Support Library's android.support.v4.content.ContextCompat:
// getColor reads the colour resource through the framework Context.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
    public static int getColor(Context pContext, int pId)
    {
        return pContext.getColor(pId);
    }
}
