package app.pages.whiteboard_lecture.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as the manifest starts it; Robolectric's WebView shadows play the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.pages.whiteboard_lecture.twa")
public class MainActivityTest {
    private static final String SITE = "https://app-site.example/";
    private Application app;
    private Activity activity;
    private WebView web;
    private View bar, overlay, retry;
    private TextView msg;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        root = (ViewGroup) root.getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bar = root.getChildAt(1);
        overlay = root.getChildAt(2);
        msg = (TextView) ((ViewGroup) overlay).getChildAt(0);
        retry = ((ViewGroup) overlay).getChildAt(1);
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void load() {
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        chrome().onProgressChanged(web, 40);
        assertEquals(40, ((android.widget.ProgressBar) bar).getProgress());
        assertTrue(msg.getText().toString().contains("40%"));
        client().onPageFinished(web, "https://other.example/");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        client().onPageFinished(web, SITE + "board");
        assertEquals(View.GONE, overlay.getVisibility());

        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trouble() {
        client().onReceivedError(web, request(SITE + "app.js", false), null);
        assertEquals(View.GONE, retry.getVisibility());
        client().onReceivedError(web, request(SITE, true), null);
        client().onPageFinished(web, SITE);   // the engine's error page for the failed load
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertTrue(msg.getText().length() > 0);

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        web.loadUrl("about:blank");
        retry.performClick();
        assertEquals(SITE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());

        // The watchdog: repeated progress at the same value does not count as progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        chrome().onProgressChanged(web, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(View.GONE, retry.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, retry.getVisibility());
        client().onPageFinished(web, SITE);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void links() {
        assertTrue(client().shouldOverrideUrlLoading(web, request("https://other.example/x", true)));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
        for (String stay : new String[] {SITE + "b", "blob:" + SITE + "1", "data:text/plain,x"})
            assertFalse(stay, client().shouldOverrideUrlLoading(web, request(stay, true)));
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://other.example/", false)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A page's capture request that records the answer it gets. */
    private static class Capture extends PermissionRequest {
        String answer;
        public Uri getOrigin() { return Uri.parse(SITE); }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void micAndCamera() {
        Capture first = new Capture();
        chrome().onPermissionRequest(first);
        assertNull(first.answer);
        assertEquals(android.Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(12, new String[] {"a"}, new int[] {0});
        assertEquals("granted", first.answer);

        Capture second = new Capture();
        chrome().onPermissionRequest(second);
        activity.onRequestPermissionsResult(12, new String[] {"a"}, new int[] {-1});
        assertEquals("denied", second.answer);

        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        Capture held = new Capture();
        chrome().onPermissionRequest(held);
        assertEquals("granted", held.answer);
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    /** Plays the WebView engine's part in reading a chooser's result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineChooserResult {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = EngineChooserResult.class)
    public void upload() {
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        assertTrue(chrome().onShowFileChooser(web, first::add, chooser()));
        assertTrue(chrome().onShowFileChooser(web, second::add, chooser()));
        assertEquals(1, first.size());
        assertNull(first.get(0));
        assertEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.parse("content://files/1");
        shadowOf(activity).callOnActivityResult(11, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, (Uri[]) second.get(0));
    }

    @Test
    public void downloads() {
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + "files/notes.pdf", "ua",
                "attachment; filename=\"notes.pdf\"", "application/pdf", 10);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(r).getDestination().toString().endsWith("/Download/notes.pdf"));
    }

    /** Like the WebView engine, refuses to be read from any thread but the UI thread. */
    @Implements(WebView.class)
    public static class UiThreadWebView extends ShadowWebView {
        @Implementation
        protected String getUrl() {
            if (Looper.myLooper() != Looper.getMainLooper())
                throw new IllegalStateException("WebView read off the UI thread");
            return super.getUrl();
        }
    }

    /** Calls the page's bridge on a thread of its own, as the engine's bridge thread does. */
    private Object bridge(String name, Object... args) throws Exception {
        Object b = shadowOf(web).getJavascriptInterface("AndroidAuth");
        for (Method m : b.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            Object[] r = new Object[1];
            Thread t = new Thread(() -> {
                try { r[0] = m.invoke(b, args); } catch (Exception e) { r[0] = e; }
            });
            t.start();
            t.join();
            shadowOf(Looper.getMainLooper()).idle();
            return r[0];
        }
        throw new NoSuchMethodException(name);
    }

    private String script() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    @Config(shadows = UiThreadWebView.class)
    public void token() throws Exception {
        assertEquals("1", bridge("version"));
        bridge("requestToken", "onToken", false);
        assertTrue(script(), script().contains("{\"ok\":false,\"error\":\"needs_ui\",\"needs_ui\":true}"));

        bridge("requestToken", "bad-name", false);
        assertTrue(script().contains("onToken"));

        bridge("requestToken", "onConsent", true);
        assertEquals(13, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(13, Activity.RESULT_CANCELED, null);
        assertTrue(script(), script().contains("onConsent") && script().contains("\"cancelled\""));

        bridge("requestToken", "onConsent2", true);
        Intent answer = new Intent()
                .putExtra("scopes", "https://www.googleapis.com/auth/drive.appdata")
                .putExtra("access_token", "tok-1");
        shadowOf(activity).callOnActivityResult(13, Activity.RESULT_OK, answer);
        String granted = "{\"ok\":true,\"access_token\":\"tok-1\",\"expires_in\":3000}";
        assertTrue(script(), script().contains("onConsent2") && script().contains(granted));

        bridge("requestToken", "silent", false);
        assertTrue(script(), script().contains("silent") && script().contains(granted));

        web.loadUrl("https://other.example/");
        bridge("requestToken", "offSite", false);
        assertFalse(script().contains("offSite"));
    }
}
