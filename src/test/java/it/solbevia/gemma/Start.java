/*
 * Resolves the launcher activity through the package manager as a device would, builds it with
 * Robolectric, draws its decor view into a bitmap and walks the view tree depth first, printing
 * each text as it appears on screen.
 */
package it.solbevia.gemma;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the host (here Robolectric) opens the activity that the manifest names as launcher,
 * as a device does; its window is drawn into target/start.png and the texts on the screen are
 * printed. Left out of the default test run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // ANDROID_ID is fixed before the activity is built, so whatever the app reads from it is
        // the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("it.solbevia.gemma");
        // resolveActivity gives null when the manifest names no launcher activity for this
        // package, and the next line would then throw a NullPointerException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() runs create, start, postCreate, resume and visible, so the window is attached
        // and laid out before it is drawn below.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        View window = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, which a decor view that was never
        // laid out reports, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(window.getWidth(), 1), Math.max(window.getHeight(), 1), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(info.activityInfo.name + " -> " + png.getAbsolutePath());
        print(window);
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The transformation method is applied so the printout matches the screen: a password
            // field prints its masking characters, not the text it holds.
            CharSequence shown = text.getTransformationMethod() == null ? text.getText() : text.getTransformationMethod().getTransformation(text.getText(), text);
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
