package com.evvetia.library.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.support.v4.util.LruCache;

import com.evvetia.roamersim.R;
import com.evvetia.roamersim.RoamerTestCase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class UtilsTest extends RoamerTestCase {
    private final Locale mLocale = Locale.getDefault();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /** The locale goes back, and the flags cached from the test's own assets are let go. */
    @After
    public void restoreLocaleAndFlags() throws Exception {
        Locale.setDefault(mLocale);
        forgetFlags();
    }

    /** A missing country gets the placeholder flag; on a Turkish device "IT" and "it" get Italy's flag. */
    @Test
    public void countryFlags() throws Exception {
        assertNotNull(CountryUtils.getCountryFlagByISO(RuntimeEnvironment.getApplication(), null));

        final AssetManager flags = flagAssets();
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return flags;
            }
        };
        Locale.setDefault(new Locale("tr", "TR"));
        assertEquals(ITALY_WIDTH, CountryUtils.getCountryFlagByISO(context, "IT").getWidth());
        assertEquals(ITALY_WIDTH, CountryUtils.getCountryFlagByISO(context, "it").getWidth());
    }

    /** Spreading the letters of no text gives no text. */
    @Test
    public void spreadNoText() {
        assertNull(TextUtils.spreadCharacters(null, 1));
    }

    /** A number with its international prefix is placed in its own country, not in the fallback one. */
    @Test
    public void countryOfInternationalNumber() {
        assertEquals("US", NumberUtils.getCountryISO("+1 650 253 0000", "GB"));
    }

    /** Width of the image standing in for Italy's flag; the placeholder flag is 32 pixels wide. */
    private static final int ITALY_WIDTH = 48;

    /**
     * Flag assets of the placeholder and of Italy (the app's 48-pixel flag icon), as the app would
     * ship them; the flags cached from the app's assets are let go.
     */
    @SuppressWarnings("deprecation")
    private AssetManager flagAssets() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File apk = mFolder.newFile("flags.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            add(zip, "assets/img/country-flags/dummy_flag.png", app.getAssets().open("img/country-flags/dummy_flag.png"));
            add(zip, "assets/img/country-flags/it.png", app.getResources().openRawResource(R.drawable.ic_sl_flag));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        forgetFlags();
        return assets;
    }

    private static void forgetFlags() throws Exception {
        Field cache = CountryUtils.class.getDeclaredField("mCountryImageByCountryCodeCache");
        cache.setAccessible(true);
        ((LruCache<?, ?>) cache.get(null)).evictAll();
    }

    private static void add(ZipOutputStream zip, String name, InputStream content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[4096];
        for (int read; (read = content.read(buffer)) > 0; ) {
            zip.write(buffer, 0, read);
        }
        content.close();
    }
}
