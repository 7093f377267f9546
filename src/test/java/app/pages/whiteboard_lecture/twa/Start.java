package app.pages.whiteboard_lecture.twa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=Start` does the Android launcher's part, and
 * `-Dstart.url=LINK` sends a link as Android would. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("start.url");
        Intent intent = url == null || url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        System.out.println("Started " + ri.activityInfo.name + " for " + intent.getAction() + " "
                + intent.getDataString());
        Activity a = Robolectric.buildActivity(
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(a.getWindow().getDecorView());
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) System.out.println("Handed on: " + next.getAction() + " "
                + next.getDataString() + " " + next.getExtras());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView)
            System.out.println("WebView loads: " + shadowOf((WebView) v).getLastLoadedUrl());
        else if (v instanceof TextView)
            System.out.println("Shows: " + ((TextView) v).getText());
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
