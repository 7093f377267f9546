/*
 * Subclasses the library launcher activity; both overrides only call the parent, so creation and
 * the launch URL behave exactly as inherited.
 */
package app.pages.whiteboard_lecture.twa;

import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }
}
