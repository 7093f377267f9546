/*
 * Displays the error text from the "trace" intent extra in a vertical layout built in code: a
 * heading, a button that copies the text to the clipboard, a button that opens the site in an
 * outside viewer, and the text itself in a scrollable, selectable view.
 */
package app.pages.whiteboard_lecture.twa;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the error passed in the "trace" extra so it is readable on the phone.
 * The user screenshots it or taps Copy and sends it.
 */
public class CrashActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String err = getIntent().getStringExtra("trace");
        // A missing extra still yields a placeholder, so the layout never shows a null text.
        if (err == null) err = "(no details)";

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 48, 24, 24);

        TextView head = new TextView(this);
        head.setText("التطبيق وقف بسبب خطأ. صوّر الشاشة دي أو اضغط نسخ وابعتها.");
        head.setTextSize(17);
        root.addView(head);

        // The click lambda needs an effectively final copy, because err is reassigned above.
        final String fErr = err;
        Button copy = new Button(this);
        copy.setText("نسخ الخطأ");
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("error", fErr));
            Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();
        });
        root.addView(copy);

        Button open = new Button(this);
        open.setText("افتح الموقع في كروم");
        open.setOnClickListener(v -> {
            try {
                // Any failure to start a viewer, such as no app for the link, is swallowed, and
                // the button then does nothing.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-site.example/")));
            } catch (Throwable ignored) {}
        });
        root.addView(open);

        TextView det = new TextView(this);
        det.setText(err);
        det.setTextSize(11);
        // Selectable text lets the user copy part of the trace by hand.
        det.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(det);
        root.addView(sv);

        setContentView(root);
    }
}
