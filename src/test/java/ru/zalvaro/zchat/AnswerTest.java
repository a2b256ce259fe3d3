/*
 * Checks how MainActivity handles an answer intent like the one buildCallNotification puts on the
 * call notification. A fresh one raises 'zchat-answer-call' on the page and arms a single answer
 * for its caller; an old one, one without ts, or a show intent arms nothing.
 */
package ru.zalvaro.zchat;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerTest {
    /**
     * ts is set ageMs in the past, to stand for a notification built that long ago.
     */
    private static Intent answer(long ageMs, int from) {
        return new Intent(MainActivity.ACTION_ANSWER)
                .putExtra("ts", System.currentTimeMillis() - ageMs).putExtra("from", from);
    }

    @Test
    public void answerActionArmsAnswerForItsCaller() {
        MainActivity a = Host.launch(answer(0, 42)).get();
        assertTrue(Host.lastJs(a).contains("'zchat-answer-call',{detail:{from:42}}"));
        MainActivity.NativeBridge b = Host.bridge(a);
        // The armed answer matches only caller 42 and is used up once consumed, so the later plain
        // check finds nothing.
        assertFalse(b.consumePendingAnswerFor("7"));
        assertTrue(b.consumePendingAnswerFor("42"));
        assertFalse(b.consumePendingAnswer());
    }

    @Test
    public void staleOrMissingTsAndShowActionArmNothing() {
        // An answer 16 seconds old is treated as stale.
        MainActivity a = Host.launch(answer(16_000, 42)).get();
        MainActivity.NativeBridge b = Host.bridge(a);
        assertFalse(b.consumePendingAnswer());
        a.onNewIntent(new Intent(MainActivity.ACTION_ANSWER).putExtra("from", 42));
        assertFalse(b.consumePendingAnswer());
        a.onNewIntent(new Intent(MainActivity.ACTION_SHOW));
        assertFalse(b.consumePendingAnswer());
        // A 10-second-old answer with caller 0 is accepted, and the test expects it to match any
        // caller, here 7.
        a.onNewIntent(answer(10_000, 0));
        assertTrue(b.consumePendingAnswerFor("7"));
    }
}
