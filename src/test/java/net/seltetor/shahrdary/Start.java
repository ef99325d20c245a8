package net.seltetor.shahrdary;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here, with Robolectric as the host: runs the stand-in report server, launches
 * the launcher activity that the manifest names, follows the activity it opens and prints what
 * that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppRun.fresh();
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = AppRun.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Screens that finish themselves after opening the next one, as the launcher does, are
        // followed until one stays open.
        while (screen.isFinishing()) {
            screen = AppRun.follow(screen);
        }
        StringBuilder shown = new StringBuilder(screen.getClass().getSimpleName() + ":\n");
        print(screen.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void print(View view, StringBuilder shown) {
        // Only visible text views are printed; an empty one shows its hint in brackets instead.
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            shown.append("  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
