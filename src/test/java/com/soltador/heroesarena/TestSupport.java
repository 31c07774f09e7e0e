package com.soltador.heroesarena;

import static org.junit.Assert.fail;

import com.soltador.gameserver.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests share: the game started as Android starts it, and what Unity and the logs got. */
public class TestSupport {
    public static HeroU3dMainActivity launch() {
        return Robolectric.buildActivity(HeroU3dMainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as work on other threads comes back. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What Unity's scripts were sent, as "Object.Method(text)". */
    public static List<String> unity() {
        return logs("Unity");
    }

    /** How many deliveries the game's server got. */
    public static long deliveries(GameServer server) {
        return server.requests.stream().filter(r -> r.startsWith("POST /deliver")).count();
    }

    public static void waitForLog(final String tag, final String message) throws Exception {
        waitFor(() -> logs(tag).contains(message));
    }
}
