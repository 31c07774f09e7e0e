/*
 * Exercises LibInstallCheck and SimpleListenerTimer the way a caller does, on Robolectric's
 * application. The first test builds a fake APK and native library folder, then expects the ARM
 * library that is not installed to be copied into the cache_lib folder, with everything else left
 * out. The second test expects the timer to tick on the main thread and to stop ticking after
 * stop.
 */
package com.soltaDor.utils;

import static com.soltador.heroesarena.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The library's utilities as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void checkCachesTheApksArmLibrariesThatAreNotInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = tmp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Each entry holds its own name, so the assertion on the copied file can tell which
            // entry it came from.
            for (String name : new String[]{"lib/armeabi-v7a/libwebrtc.so", "lib/armeabi/libinstalled.so", "lib/x86/libx86.so", "assets/a.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        File nativeDir = tmp.newFolder("lib");
        // An ARM library that already sits in the native folder, which should not be copied.
        new File(nativeDir, "libinstalled.so").createNewFile();
        ApplicationInfo ai = app.getApplicationInfo();
        ai.publicSourceDir = apk.getPath();
        ai.nativeLibraryDir = nativeDir.getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
        File cache = app.getDir("cache_lib", 0);
        File stale = new File(cache, "libold.so");
        // A leftover library in the cache, which check should delete.
        stale.createNewFile();

        LibInstallCheck.check(app);
        // Check works in the background, and the test takes the version file as the sign that it
        // is done.
        waitFor(() -> new File(cache, "version").exists());
        assertEquals("lib/armeabi-v7a/libwebrtc.so", new String(Files.readAllBytes(new File(cache, "libwebrtc.so").toPath()), "UTF-8"));
        assertFalse(new File(cache, "libinstalled.so").exists());
        assertFalse(new File(cache, "libx86.so").exists());
        assertFalse(stale.exists());
    }

    @Test
    public void listenerTimerTicksOnTheMainThreadUntilStopped() throws Exception {
        List<Boolean> ticks = new ArrayList<Boolean>();
        // Each tick records whether it ran on the main looper.
        SimpleListenerTimer timer = new SimpleListenerTimer(t -> ticks.add(Looper.myLooper() == Looper.getMainLooper()));
        timer.schedule(0, 10);
        waitFor(() -> ticks.size() >= 2);
        timer.stop();
        // Runs the ticks posted before stop, so the count taken next is final.
        ShadowLooper.idleMainLooper();
        int count = ticks.size();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
        // No ticks should arrive in the 50 ms after stop.
        assertEquals(count, ticks.size());
        assertTrue(ticks.stream().allMatch(b -> b));
    }
}
