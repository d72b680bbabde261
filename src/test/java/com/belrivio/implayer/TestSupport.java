package com.belrivio.implayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.IptvServer;

/**
 * Shared by the tests: the stand-in server on a free port, and a bounded wait that idles the main
 * looper while background work (AsyncTasks, players, HTTP) finishes.
 */
final class TestSupport {

    static {
        // Retrofit delivers its callbacks on the main looper, as on a device, only when it takes the
        // VM for Android's; it decides once, when its Platform class loads.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private TestSupport() {
    }

    static IptvServer startServer() throws Exception {
        return IptvServer.start(0, new File("stubs/catalog.json"));
    }

    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
