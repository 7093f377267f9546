package app.pages.whiteboard_lecture.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

/** A crash left uncaught, through the handler that the app installs, and the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crash() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("board failed");
        });
        worker.start();
        worker.join();
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, crash.getFlags());
        String trace = crash.getStringExtra("trace");
        assertTrue(trace, trace.startsWith("java.lang.IllegalStateException: board failed\n\tat "));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private ViewGroup screen(Intent intent) {
        return (ViewGroup) ((ViewGroup) Robolectric.buildActivity(CrashActivity.class, intent)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String shown(ViewGroup root) {
        return ((TextView) ((ViewGroup) root.getChildAt(3)).getChildAt(0)).getText().toString();
    }

    @Test
    public void screen() {
        String trace = "java.lang.IllegalStateException: board failed\n\tat a.b(C.java:1)";
        ViewGroup root = screen(new Intent(app, CrashActivity.class).putExtra("trace", trace));
        assertEquals(trace, shown(root));
        root.getChildAt(1).performClick();
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals(trace, cm.getPrimaryClip().getItemAt(0).getText().toString());
        root.getChildAt(2).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app-site.example/", open.getDataString());

        assertEquals("(no details)", shown(screen(new Intent(app, CrashActivity.class))));
    }
}
