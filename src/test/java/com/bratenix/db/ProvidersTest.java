package com.bratenix.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.bratenix.init.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The asset and part content providers answer a query by URI with the rows. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private static String names(Uri uri, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {column}, null, null, column);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0)).append(';');
        }
        c.close();
        return out.toString();
    }

    @Test
    public void assetsAndPartsAreQueriedByUri() {
        AppStart.configure("", "", "pat", "secret");
        AppStart.sql("INSERT INTO MASSET (ASSET, NAME) VALUES ('7', 'Ladder'), ('8', 'Drill')");
        AppStart.sql("INSERT INTO TRPART (ID, PART) VALUES ('31', 'Bolt'), ('32', 'Nut')");

        assertEquals("Drill;Ladder;", names(MAssetProvider.CONTENT_URI, "NAME"));
        assertEquals("Ladder;", names(Uri.withAppendedPath(MAssetProvider.CONTENT_URI, "7"), "NAME"));
        assertEquals("Bolt;Nut;", names(TRPartProvider.CONTENT_URI, "PART"));
        assertEquals("Nut;", names(Uri.withAppendedPath(TRPartProvider.CONTENT_URI, "32"), "PART"));
    }

    @Test
    public void otherAppsCanReachBothProviders() {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        assertTrue(packages.resolveContentProvider(MAssetProvider.CONTENT_URI.getAuthority(), 0).exported);
        assertTrue(packages.resolveContentProvider(TRPartProvider.CONTENT_URI.getAuthority(), 0).exported);
    }

    @Test
    public void anUnknownUriIsRefusedAndWritesAreIgnored() {
        AppStart.configure("", "", "pat", "secret");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            resolver.query(Uri.parse("content://net.fizzl.pdroid.db.MAssetProvider/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("Unknown URI", expected.getMessage());
        }
        AppStart.sql("INSERT INTO TRPART (ID, PART) VALUES ('31', 'Bolt')");
        assertEquals(0, resolver.delete(TRPartProvider.CONTENT_URI, null, null));
        assertEquals(1, AppStart.count("SELECT * FROM TRPART"));
    }
}
