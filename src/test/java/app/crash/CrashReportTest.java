package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A crash is reported by ACRA through EmailSenderFactoryACRA / CrashReportSender as an e-mail. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashIsMailedWithTheCompanyInItsSubject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null); // a new process: ACRA not yet started
        ACRA.init(app); // as PDroidApp.attachBaseContext
        AppStart.configure("", "", "pat", "secret");
        PDroidApp.setDeviceKey(PDroidApp.getDeviceKey());
        assertEquals("DR1001", FirebaseCrashlytics.getInstance().getUserId());
        assertEquals("ACME", FirebaseCrashlytics.getInstance().getCustomKeys().get("CompanyName"));

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@mail.example", null)), mailApp);

        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"), false);
        Intent sending = null;
        for (int i = 0; i < 100 && sending == null; i++) {
            Thread.sleep(50);
            sending = shadowOf(app).getNextStartedService();
        }
        assertEquals(SenderService.class.getName(), sending.getComponent().getClassName());
        Robolectric.buildIntentService(SenderService.class, sending).create().handleIntent();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("ACME Crash Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("contact@mail.example", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
    }
}
