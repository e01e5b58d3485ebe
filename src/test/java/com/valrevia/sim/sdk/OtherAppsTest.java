/*
 * Checks the status broadcasts exchanged between apps: an ASK from another package must bring one
 * ANSWER that names this package, echoes the asker and gives the state. An ANSWER addressed to
 * this app must reach the callback as a state and a message. Robolectric's record of broadcasts
 * shows what was sent.
 */
package com.valrevia.sim.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsTest extends CardTestBase {
    private static final String ASK = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ASK";
    private static final String ANSWER = "com.valrevia.ACTION_NZSIM_SDK_CONNECT_STATUS_ANSWER";

    private List<Intent> answers() {
        // Robolectric records every broadcast, including the test's own, so only ANSWER actions
        // are kept, and this is read before the test sends one.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ANSWER.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void asksAreAnsweredAndAnswersReported() {
        connected();
        // the SDK's own ASK, sent on connect, gets no answer from itself
        assertTrue(answers().isEmpty());

        app.sendBroadcast(new Intent(ASK).putExtra("PACKAGENAME_ASK", "com.other.app"));
        idle(10);
        List<Intent> answers = answers();
        assertEquals(1, answers.size());
        assertEquals(app.getPackageName(), answers.get(0).getStringExtra("PACKAGENAME_ANSWER"));
        assertEquals("com.other.app", answers.get(0).getStringExtra("PACKAGENAME_ASK"));
        // 16 is the same state ExchangeTest waits for after connect.
        assertEquals(16, answers.get(0).getIntExtra("CONNECTION_STATUS", 0));
        // Answering an ASK adds no callback message.
        assertTrue(messages.isEmpty());

        // Cleared so the check below sees only states caused by the ANSWER.
        states.clear();
        app.sendBroadcast(new Intent(ANSWER).putExtra("PACKAGENAME_ASK", app.getPackageName())
                .putExtra("PACKAGENAME_ANSWER", "com.other.app").putExtra("APPNAME", "Other")
                .putExtra("CONNECTION_STATUS", 16));
        idle(10);
        assertEquals(Arrays.asList(28), states);
        // The message joins the answering package and APPNAME with a slash.
        assertEquals(Arrays.asList("com.other.app/Other"), messages);
    }
}
