// Stand-in for the Android Support Library's android.support.v4.graphics.drawable.DrawableCompat:
// setTint calls the framework Drawable.setTint.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat
{
    public static void setTint(Drawable pDrawable, int pTint)
    {
        pDrawable.setTint(pTint);
    }
}
