package app.asset;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.StrictMode;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratenix.R;
import com.bratenix.init.AppStart;
import com.bratenix.init.PDroidApp;

import server.CompanyServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Labels translated by the language digit of TRSN2.EXTRA1, and the company logo chosen by EXTRA1[5]. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static android.app.Activity eLog(String extra1) {
        AppStart.configure("R", "pat", "pat", "secret");
        PDroidApp.getSettings().setExtra1(extra1);
        PDroidApp.getSettings().saveOrInsert();
        AppStart.sql("INSERT INTO TRLANG (MSGID, ENGLISH, FRENCH, UK) VALUES ('00603', 'CHECK IN', 'ENREGISTREMENT', 'SIGN IN')");
        return AppStart.start();
    }

    private static int logo(android.app.Activity screen) {
        ImageView logo = (ImageView) screen.findViewById(R.id.imgLogo);
        return shadowOf(((BitmapDrawable) logo.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void theScreenShowsItsLabelsInTheDevicesLanguageAndTheCompanyLogo() {
        android.app.Activity screen = eLog("00200S");
        assertEquals("ENREGISTREMENT", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
        assertEquals(R.drawable.logosafetyalliance, logo(screen));
    }

    @Test
    public void aCompanysOwnLogoIsFetchedWithoutLiftingTheScreensThreadPolicy() throws Exception {
        CompanyServer server = new CompanyServer(tmp.getRoot()).start(0);
        System.setProperty("pdroid.central", server.getCentralUrl());
        try {
            StrictMode.ThreadPolicy onNetworkDeath = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build();
            StrictMode.setThreadPolicy(onNetworkDeath);   // the main thread's policy on a device
            android.app.Activity screen = eLog("00200C");
            assertEquals(R.drawable.pervidiloginlogo, logo(screen));   // the central server has no logo for it
            assertEquals(onNetworkDeath.toString(), StrictMode.getThreadPolicy().toString());
        } finally {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            System.clearProperty("pdroid.central");
            server.stop();
        }
    }

    @Test
    public void theLanguageDigitPicksTheColumnAndAMissingTermFallsBack() {
        eLog("008");
        assertEquals("SIGN IN", new Translator().translate("00603"));
        assertEquals("", new Translator().translate("99999"));
        assertEquals("ENGLISH", new Translator("x").getLanguageName());
        PDroidApp.getSettings().setExtra1("0");
        PDroidApp.getSettings().saveOrInsert();
        assertEquals("CHECK IN", new Translator().translate("00603"));
        assertEquals(R.drawable.pervidiloginlogo,
                shadowOf(CommonHelper.loadLogoBitmap(RuntimeEnvironment.getApplication())).getCreatedFromResId());
    }
}
