package app.pages.whiteboard_lecture.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.Token;

import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** LauncherActivity and DelegationService as the manifest declares them, and R's ids. */
@RunWith(RobolectricTestRunner.class)
public class TrustedWebActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch(Intent intent) {
        Robolectric.buildActivity(LauncherActivity.class,
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launch() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/board/7"))
                .setPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Intent tab = launch(link);
        assertEquals("https://app-site.example/board/7", tab.getDataString());
        assertEquals(app.getColor(R.color.colorPrimary),
                tab.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        assertEquals(app.getString(R.string.launchUrl), launch(new Intent()).getDataString());
    }

    /** Answers as Android does, from the package's signatures; Robolectric has no answer. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class SigningCertificates extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String pkg, byte[] cert, int type) throws Exception {
            for (Signature s : getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures)
                if (Arrays.equals(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()), cert))
                    return true;
            return false;
        }
    }

    @Test
    @Config(shadows = SigningCertificates.class)
    public void delegation() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("0102")};
        browser.signingInfo = new SigningInfo();
        shadowOf(browser.signingInfo).setSignatures(browser.signatures);
        shadowOf(app.getPackageManager()).installPackage(browser);
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), browser.packageName);

        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .setPackage(app.getPackageName());
        assertEquals(DelegationService.class.getName(),
                app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        DelegationService service = Robolectric.buildService(DelegationService.class, bind).create().get();
        ITrustedWebActivityService api = ITrustedWebActivityService.Stub.asInterface(service.onBind(bind));
        Bundle channel = new Bundle();
        channel.putString("android.support.customtabs.trusted.CHANNEL_NAME", "News");
        assertThrows(SecurityException.class, () -> api.areNotificationsEnabled(channel));

        Token token = Token.create(browser.packageName, app.getPackageManager());
        new SharedPreferencesTokenStore(app).store(token);
        assertTrue(api.areNotificationsEnabled(channel)
                .getBoolean("android.support.customtabs.trusted.NOTIFICATION_SUCCESS"));
    }

    @Test
    public void ids() throws Exception {
        Resources res = app.getResources();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                int id = f.getInt(null);
                assertEquals(f.getName(), type.getSimpleName() + "/" + f.getName(),
                        res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
            }
        }
    }
}
