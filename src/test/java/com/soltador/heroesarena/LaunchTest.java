/*
 * Resolves the MAIN/LAUNCHER intent within the app's own package and checks that it names
 * HeroU3dMainActivity. It then builds that activity from the resolved intent and runs it through
 * setup(), as a tap on the icon would. Afterwards it checks the static flags U3DBridge ends up
 * with, that the context is the activity, the app version, and that onResume was logged.
 */
package com.soltador.heroesarena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.soltador.u3dplugin.U3DBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Android starts the manifest's launcher activity, as a person tapping the game's icon. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGameToOnResume() throws Exception {
        // Sends Robolectric's log to standard output, so the startup log can be read while the
        // test runs.
        ShadowLog.stream = System.out;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(HeroU3dMainActivity.class.getName(), found.get(0).activityInfo.name);

        ActivityController<HeroU3dMainActivity> controller = Robolectric.buildActivity(HeroU3dMainActivity.class,
                launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)).setup();
        HeroU3dMainActivity activity = controller.get();

        assertFalse(U3DBridge.isAppForAmazon);
        assertFalse(U3DBridge.is50mClient);
        assertFalse(U3DBridge.isHD);
        assertSame(activity, U3DBridge.getContext());
        assertEquals("1.0", U3DBridge.appVersion);
        assertTrue(TestSupport.logs("hero").contains("HeroU3dMainActivity onResume()."));
    }
}
