/*
 * Shared setup for card tests. start() sets up the card host and initializes the SDK with a
 * callback that records every connection state and every package/app message into lists that tests
 * assert on. connected() also creates the card, connects, and returns once the state reads 16.
 * await() moves Robolectric's main looper clock forward in steps while checking a condition, so
 * queued work runs while the test waits.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valrevia.card.SimCard;
import com.valrevia.card.SimCardHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** An app that uses the SDK, with the stand-in card; each test class runs in a JVM of its own. */
public abstract class CardTestBase {
    protected static final String NAME = "VALREVIA00A1";
    protected static final String PIN = "123456";

    /**
     * Both lists are filled by the callback and read by the tests and by await's timeout message.
     */
    protected final List<Integer> states = Collections.synchronizedList(new ArrayList<>());
    protected final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    protected final ValreviaSimCallback callback = new ValreviaSimCallback() {
        @Override
        public void onMsgBack(byte[] resp) {
        }

        @Override
        public void onMsgBack(String packageName, String appName) {
            messages.add(packageName + "/" + appName);
        }

        @Override
        public void onConnectionStateChange(int connState) {
            states.add(connState);
        }

        @Override
        public void onMsgWrite(int write) {
        }
    };
    protected Application app;
    protected ValreviaSim sim;
    protected SimCard card;

    protected ValreviaSim start() {
        app = RuntimeEnvironment.getApplication();
        SimCardHost.setUp(app);
        sim = ValreviaSim.initialize(app, callback);
        return sim;
    }

    protected ValreviaSim connected() {
        start();
        // The card must exist before connect; ConnectTest shows that with no card, a connect ends
        // in state 27 once its timeout passes. The card is kept in a field so tests can call
        // isLinked on it.
        card = new SimCard(app, NAME, PIN);
        sim.connect(NAME, PIN);
        await(() -> ValreviaSim.getConnectionState() == 16);
        return sim;
    }

    /** Runs the main looper, in steps of 10 ms of its clock, until the condition holds. */
    protected void await(BooleanSupplier condition) {
        // The 20 s limit is real time, while idle moves the looper clock. Each round takes at
        // least 2 ms of real time and 10 ms of looper time, and on timeout the assert fails and
        // prints the states seen.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out, states " + states, System.currentTimeMillis() < end);
            idle(10);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so await needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
