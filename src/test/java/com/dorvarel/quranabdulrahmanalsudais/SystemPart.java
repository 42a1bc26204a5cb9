/*
 * Stands in for the system when code under test starts services, which Robolectric only records.
 * run drains the application's recorded starts in order, hands each to the registered service of
 * the same class name, and idles the main looper after each so the work it posts settles. await
 * and idleUntil repeat a step until a condition holds, with a ten-second limit.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Plays the system's part for services, whose starts Robolectric only records. */
final class SystemPart {
    /** Every recorded service start taken so far, run or not. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by class name, matched against the class name in each started intent's component.
     */
    private final Map<String, Object> services = new HashMap<>();
    /**
     * Raised once per start given to a Service, so each onStartCommand gets the next start id.
     */
    private int startId;

    /**
     * Takes who runs the starts: a created Service by onStartCommand, an IntentService class by
     * the work of a new one. Starts of other services are dropped.
     */
    SystemPart(Object... services) {
        for (Object service : services) {
            // A Class is keyed by its own name, an instance by its runtime class name.
            this.services.put(service instanceof Class ? ((Class<?>) service).getName() : service.getClass().getName(), service);
        }
    }

    /** Runs the main looper's work and each service start recorded so far. */
    void run() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(intent);
            Object service = services.get(intent.getComponent().getClassName());
            // A Service instance gets onStartCommand with flags 0; a registered Class is built as
            // a new IntentService for every start and handles the intent before the loop moves on.
            if (service instanceof Service) {
                ((Service) service).onStartCommand(intent, 0, ++startId);
            } else if (service != null) {
                Robolectric.buildIntentService(((Class<?>) service).asSubclass(IntentService.class), intent)
                    .create().handleIntent();
            }
            // Idling after each start lets starts made during it be recorded and picked up by the
            // same loop.
            idle();
        }
    }

    /** Runs the services and the main looper until the condition holds, for ten seconds at most. */
    void await(Callable<Boolean> condition) throws Exception {
        until(condition, this::run);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        until(condition, SystemPart::idle);
    }

    private static void until(Callable<Boolean> condition, Runnable step) throws Exception {
        // The deadline is ten seconds in nanoseconds; the step runs once before the first check,
        // then the condition is polled every 10 ms, and the assertion fails with "timed out" once
        // the deadline has passed.
        long end = System.nanoTime() + 10_000_000_000L;
        step.run();
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(10);
            step.run();
        }
    }

    /**
     * Runs only main-looper tasks already due; it does not advance the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
