/*
 * Hosts the site in a full-screen WebView under a top progress bar and a message overlay that
 * stays up until the site's main page finishes, or shows Retry after a failed or stalled load.
 * load() resets the shared flags and posts a watchdog on the UI Handler; the two WebView clients
 * update those flags, and showError() ends a failed cycle. A JavaScript bridge lets the site's
 * pages request a Drive app-data token through Google Identity Services, replying with JSON to a
 * page function named in the request. Permission, file-chooser and consent results return through
 * activity callbacks, matched by request code to one pending slot each.
 */
package app.pages.whiteboard_lecture.twa;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Thin WebView shell that loads the live site AND (when the page asks)
 * obtains a Google Drive access token natively via Google Identity
 * Services (silent when a grant exists).
 *
 * Security: a JS interface lives on this WebView, so it only ever executes
 * for our own https origin. Tokens are passed to the page as JSON inside
 * an evaluated script.
 */
public class MainActivity extends Activity {
    private static final String HOST = "app-site.example";
    private static final String URL = "https://" + HOST + "/";
    private static final String DRIVE_SCOPE =
            "https://www.googleapis.com/auth/drive.appdata";   // app's own private folder only
    /**
     * These codes let onActivityResult and onRequestPermissionsResult tell which pending request a
     * result belongs to.
     */
    private static final int REQ_FILE = 11, REQ_PERM = 12, REQ_AUTH = 13;

    private WebView web;
    private ProgressBar bar;
    private LinearLayout overlay;
    private TextView msg;
    private Button retry;
    /**
     * Created while the activity is constructed, so the watchdog runs on the UI thread and may
     * touch views directly.
     */
    private final Handler h = new Handler();

    /**
     * fileCb, pendingPerm and authCb each hold one outstanding request until its result arrives,
     * and are set back to null once it is answered.
     */
    private ValueCallback<Uri[]> fileCb;
    private PermissionRequest pendingPerm;
    private String authCb;          // callback name awaiting native auth
    /**
     * lastProgress and lastChange keep the last distinct progress value and the time it changed,
     * which the watchdog compares against the clock.
     */
    private int lastProgress = 0;
    private long lastChange = 0;
    /**
     * pageDone is set once the page loads or an error is shown; it stops the watchdog loop and
     * freezes the overlay text.
     */
    private boolean pageDone = false;
    private boolean loadFailed = false;   // main page failed; its own onPageFinished follows

    // Watchdog: if loading progress hasn't changed for ~90s
    // (bad network), show a retry instead of spinning forever.
    private final Runnable watchdog = new Runnable() {
        public void run() {
            // The check runs every 5 s after load(). For example, with progress stuck since 10 s
            // in, the check at 100 s sees exactly 90000 ms and reschedules, and the one at 105 s
            // shows the retry overlay.
            if (!pageDone && System.currentTimeMillis() - lastChange > 90000) {
                showError("التحميل بطيء أوي أو النت ضعيف. اضغط إعادة المحاولة.");
            } else if (!pageDone) {
                // Not stalled yet, so check again in 5 s; once pageDone is true nothing is posted
                // and the loop ends.
                h.postDelayed(this, 5000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        getWindow().setStatusBarColor(Color.parseColor("#0F766E"));

        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);

        FrameLayout root = new FrameLayout(this);
        // The overlay is added later, so it draws above the WebView and the bar.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // A 12-pixel horizontal bar pinned to the top shows page progress from 0 to 100.
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        FrameLayout.LayoutParams bp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 12);
        bp.gravity = Gravity.TOP;
        root.addView(bar, bp);

        // Offline/error overlay with a Retry button
        overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.parseColor("#E9FCF3"));
        overlay.setPadding(48, 48, 48, 48);
        msg = new TextView(this);
        msg.setTextSize(18);
        msg.setTextColor(Color.parseColor("#0B5A54"));
        msg.setGravity(Gravity.CENTER);
        overlay.addView(msg);
        retry = new Button(this);
        retry.setText("إعادة المحاولة");
        // Retry reruns the whole load cycle, including the flag reset and a fresh watchdog.
        retry.setOnClickListener(v -> load());
        overlay.addView(retry);
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Pages cannot read device files through file URLs.
        s.setAllowFileAccess(false);
        // Media may start playing without a tap on the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Without multiple-window support, window.open navigates this WebView, so
        // external links go through shouldOverrideUrlLoading below.
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(false);
        // Removes the WebView marker from the user agent, so the site receives a browser-style
        // agent string.
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, and this turns them on for this one.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Visible to every page as window.AndroidAuth; requestToken itself checks the current page
        // with onSite() before acting.
        web.addJavascriptInterface(new AuthBridge(), "AndroidAuth");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                if (!req.isForMainFrame()) return false;   // never reroute subframes
                Uri u = req.getUrl();
                String sc = u.getScheme();
                // Keep our site, and blob:/about:/data: pages in-webview
                if ("https".equals(sc) && HOST.equals(u.getHost())) return false;
                if ("blob".equals(sc) || "about".equals(sc) || "data".equals(sc)) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, u));
                    Toast.makeText(MainActivity.this, "فتح رابط خارجي: " + u.getHost(),
                            Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {}   // no app to handle it: drop it
                // Returning true keeps the WebView from loading the URL itself, whether or not an
                // outside app took it.
                return true;
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                // Only OUR own page dismisses the loading overlay, and not the error page that
                // follows a failed load.
                if (url != null && url.startsWith("https://" + HOST) && !loadFailed) {
                    pageDone = true;
                    overlay.setVisibility(View.GONE);
                }
                // The bar hides on every finished page, including error pages and other hosts.
                bar.setVisibility(View.GONE);
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Failures of images, scripts or frames are ignored; only the main document's
                // failure turns the overlay into an error with Retry.
                if (req.isForMainFrame()) {
                    loadFailed = true;
                    showError("مفيش اتصال بالنت أو الموقع مش بيفتح.");
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                bar.setProgress(p);
                // At 100 the bar hides, and any lower value, as on a reload, shows it again.
                bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
                if (p != lastProgress) {          // watchdog resets only on real progress
                    lastProgress = p;
                    lastChange = System.currentTimeMillis();
                }
                // Once pageDone is set, by success or by showError, progress updates no longer
                // overwrite the overlay text.
                if (!pageDone) msg.setText("جاري التحميل... " + p
                        + "%\nأول مرة بياخد وقت لأن الصفحة كبيرة (حوالي 10 ميجا)، بعد كده بيفتح أسرع.");
            }
            @Override
            public void onPermissionRequest(PermissionRequest req) {
                // Ask for the matching runtime permissions (mic/camera) before
                // granting the page's request.
                runOnUiThread(() -> {
                    // Audio capture maps to RECORD_AUDIO and video capture to CAMERA; other
                    // resource types add no permission.
                    ArrayList<String> wanted = new ArrayList<>();
                    for (String r : req.getResources()) {
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r))
                            wanted.add(android.Manifest.permission.RECORD_AUDIO);
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r))
                            wanted.add(android.Manifest.permission.CAMERA);
                    }
                    // For example, a page asking for audio and video while only CAMERA is held
                    // leaves need as RECORD_AUDIO alone.
                    ArrayList<String> need = new ArrayList<>();
                    for (String p : wanted)
                        if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                            need.add(p);
                    // With nothing left to ask, every resource the page requested is granted,
                    // including any with no mapped permission.
                    if (need.isEmpty()) {
                        req.grant(req.getResources());
                    } else {
                        // Held until onRequestPermissionsResult grants or denies it.
                        pendingPerm = req;
                        requestPermissions(need.toArray(new String[0]), REQ_PERM);
                    }
                });
            }
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A chooser still waiting is answered with null, meaning no files, before the new
                // callback takes the slot.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                try {
                    startActivityForResult(params.createIntent(), REQ_FILE);
                } catch (Throwable t) {
                    // Returning false after clearing the slot tells the WebView that this client
                    // did not handle the request.
                    fileCb = null;
                    return false;
                }
                return true;
            }
        });

        // File downloads → system Downloads via DownloadManager
        web.setDownloadListener((url, ua, disp, mime, len) -> {
            // If DownloadManager cannot take the URL, it is handed to an outside viewer instead. A
            // failure there is told to the user.
            try {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type, and the file is saved in the public Downloads folder with a
                // notification on completion.
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
                r.setMimeType(mime);
                r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disp, mime));
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            } catch (Throwable t) {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Throwable ignored) {
                    Toast.makeText(this, "مش قادر أنزل الملف ده.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        load();
    }

    /**
     * Starts a load cycle: clears both flags, shows the overlay without Retry, resets the stall
     * clock, picks a cache mode and loads the site. The watchdog is removed before it is posted
     * again, so repeated retries never leave two loops running.
     */
    private void load() {
        pageDone = false;
        loadFailed = false;
        overlay.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        msg.setText("جاري التحميل...");
        lastProgress = 0;
        lastChange = System.currentTimeMillis();

        boolean online = true;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            // No active network info, or any exception during the lookup, counts as online and
            // keeps the default cache mode.
            online = ni == null || ni.isConnected();
        } catch (Throwable ignored) {}
        // Offline → prefer the cached copy of the site.
        web.getSettings().setCacheMode(online
                ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        web.loadUrl(URL);
        h.removeCallbacks(watchdog);
        h.postDelayed(watchdog, 5000);
    }

    /**
     * Ends the cycle as failed, showing the message and Retry; setting pageDone keeps later
     * progress callbacks from replacing the message.
     */
    private void showError(String m) {
        pageDone = true;                       // stop the watchdog
        h.removeCallbacks(watchdog);
        overlay.setVisibility(View.VISIBLE);
        msg.setText(m);
        retry.setVisibility(View.VISIBLE);
    }

    // ---------- JS interface (only orders of our own https origin) ----------
    private class AuthBridge {
        /**
         * Returns the fixed string "1" to any page, without the onSite() check.
         */
        @JavascriptInterface
        public String version() { return "1"; }

        /**
         * The page passes the name of a global function that receives the JSON reply, and whether
         * a consent screen may be shown.
         */
        @JavascriptInterface
        public void requestToken(final String callback, final boolean interactive) {
            // Calls arrive off the UI thread, and the WebView may be read only on it. Requests made
            // while another page is loaded get no reply at all.
            runOnUiThread(() -> { if (onSite()) startAuth(callback, interactive); });
        }
    }

    // Both scheme AND host must match (a lookalike http:// page must not pass)
    private boolean onSite() {
        try {
            // Reads the URL on the UI thread when the request is handled, so the check applies to
            // the page showing at that moment.
            Uri u = Uri.parse(web.getUrl());
            return "https".equals(u.getScheme()) && HOST.equals(u.getHost());
        } catch (Throwable t) {
            // Any exception while parsing counts as off-site.
            return false;
        }
    }

    private void deliver(final String cb, final JSONObject resp) {
        // The name must be 1 to 64 letters, digits, underscores, dollar signs or dots; a null or
        // any other name drops the reply silently. For example, "onToken" passes and "f()" does
        // not.
        if (cb == null || !cb.matches("[A-Za-z0-9_$.]{1,64}")) return;
        // The name is JSON-quoted and used as a window property key, the reply is inlined as an
        // object literal, and anything the page function throws is caught inside the script.
        final String js = "(function(){try{var f=window[" + JSONObject.quote(cb) + "];"
                + "if(typeof f==='function')f(" + resp.toString() + ");}catch(e){}})();";
        // Posting to the UI thread lets deliver() be called from any thread.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Builds an object with ok set to false, the error text and needs_ui; any exception while
     * filling it is swallowed, so an object is always returned.
     */
    private JSONObject fail(String err, boolean needsUi) {
        JSONObject o = new JSONObject();
        try { o.put("ok", false).put("error", err).put("needs_ui", needsUi); }
        catch (Throwable ignored) {}
        return o;
    }

    /**
     * Reports ok, the access token from the result and a fixed expires_in of 3000, swallowing any
     * exception the same way as fail().
     */
    private JSONObject success(AuthorizationResult r) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true).put("access_token", r.getAccessToken()).put("expires_in", 3000);
        } catch (Throwable ignored) {}
        return o;
    }

    /**
     * Requests the Drive app-data scope. If no resolution is needed, the token goes back at once.
     * If one is needed, a non-interactive request gets needs_ui, and an interactive one opens the
     * consent screen and is answered later in onActivityResult. Errors thrown here or reported by
     * the task reply with ok false and the error text.
     */
    private void startAuth(final String cb, final boolean interactive) {
        try {
            AuthorizationRequest req = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(new Scope(DRIVE_SCOPE)))
                    .build();
            Identity.getAuthorizationClient(MainActivity.this).authorize(req)
                    .addOnSuccessListener(result -> {
                        if (result.hasResolution()) {
                            // Consent UI required — only open it when the page
                            // asked for an interactive request
                            if (!interactive) {
                                deliver(cb, fail("needs_ui", true));
                                return;
                            }
                            try {
                                // Stored so that onActivityResult knows which page function to
                                // answer.
                                authCb = cb;
                                startIntentSenderForResult(
                                        result.getPendingIntent().getIntentSender(),
                                        REQ_AUTH, null, 0, 0, 0);
                            } catch (Throwable t) {
                                deliver(cb, fail("resolution_failed: " + t, false));
                            }
                        } else {
                            deliver(cb, success(result));
                        }
                    })
                    .addOnFailureListener(e -> deliver(cb, fail(String.valueOf(e), false)));
        } catch (Throwable t) {
            deliver(cb, fail(String.valueOf(t), false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // For example, RECORD_AUDIO granted but CAMERA denied makes ok false, so the whole page
        // request is denied; an empty results array, as from an interrupted dialog, also denies.
        if (code == REQ_PERM && pendingPerm != null) {
            boolean ok = results.length > 0;
            for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) pendingPerm.grant(pendingPerm.getResources());
            else pendingPerm.deny();
            // Cleared so a later result for this code with no pending request is ignored.
            pendingPerm = null;
        }
    }

    @Override
    protected void onActivityResult(int code, int res, Intent data) {
        // The token is parsed from the returned intent; if parsing throws, a cancelled result is
        // reported as "cancelled" and any other as the exception text.
        if (code == REQ_AUTH) {
            String cb = authCb;
            // The slot is cleared before parsing, so it is free again whatever the outcome.
            authCb = null;
            try {
                AuthorizationResult r =
                        Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
                deliver(cb, success(r));
            } catch (Throwable t) {
                deliver(cb, fail(res == RESULT_CANCELED ? "cancelled" : String.valueOf(t), false));
            }
            return;
        }
        // Results for other codes, and file results with no waiting chooser, are ignored.
        if (code != REQ_FILE || fileCb == null) return;
        // parseResult turns a cancelled pick into null, which tells the page no file was chosen.
        fileCb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        fileCb = null;
    }

    @Override
    protected void onPause() {   // the OS may kill the process any time after this — flush now
        super.onPause();
        CookieManager.getInstance().flush();
    }

    @Override public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
}
