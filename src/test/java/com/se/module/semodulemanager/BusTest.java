/*
 * Robolectric tests of SEBus publishing and subscription. Each test subscribes a handler that
 * collects messages into received, publishes directly or through the log and analytics helpers,
 * then runs the main looper with deliver before asserting. Log and analytics messages are picked
 * out by their agentname, and their data keys (loglevel, message, event, parameters) are checked.
 */
package com.se.module.semodulemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.se.module.semodulemanager.bus.SEBus;
import com.se.module.semodulemanager.bus.SEBusSubscription;
import com.se.module.semodulemanager.bus.message.SEBusMessage;
import com.se.module.semodulemanager.bus.message.analytics.SEBusAnalytics;
import com.se.module.semodulemanager.bus.message.log.SEBusLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<SEBusMessage> received = new ArrayList<>();

    /**
     * Subscribes to a fresh topic: earlier tests' topics may hold a value, or a post that a reset
     * looper never delivered.
     */
    private SEBusSubscription subscribe(String topic) {
        SEBus.unRegister(topic);
        return SEBus.subscribe(topic, message -> received.add((SEBusMessage) message));
    }

    /**
     * Other code may publish on the same logger or analytics topic, so only messages whose
     * agentname matches are kept.
     */
    private List<SEBusMessage> from(String agent) {
        List<SEBusMessage> messages = new ArrayList<>();
        for (SEBusMessage message : received) {
            if (agent.equals(message.getData().get("agentname"))) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Runs every task pending on the main looper. The assertions only see messages after this
     * call.
     */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubscribedHandlerGetsEachMessageUntilItUnsubscribes() {
        SEBusSubscription subscription = subscribe("test.topic");
        HashMap<String, Object> data = new HashMap<>();
        data.put("key", "value");
        SEBusMessage message = new SEBusMessage("test.topic", data);

        SEBus.publish(message);
        deliver();
        assertEquals(1, received.size());
        // The handler receives the very object that was published, not a copy.
        assertSame(message, received.get(0));

        SEBus.unSubscribe(subscription);
        SEBus.publish(new SEBusMessage("test.topic"));
        deliver();
        // After unSubscribe, the second publish adds nothing, so the count stays at 1.
        assertEquals(1, received.size());
    }

    @Test
    public void logsGoToTheLoggerTopicWithTheirLevel() {
        subscribe("selogger.log");

        SEBusLog.logVerbose("BusTest", "verbose text", null);
        deliver();
        SEBusLog.logError("BusTest", "error text", null);
        deliver();

        List<SEBusMessage> logs = from("BusTest");
        assertEquals(2, logs.size());
        // A verbose log is published with loglevel "trace".
        assertEquals("trace", logs.get(0).getData().get("loglevel"));
        assertEquals("verbose text", logs.get(0).getData().get("message"));
        assertEquals("error", logs.get(1).getData().get("loglevel"));
    }

    @Test
    public void analyticsEventsGoToTheAnalyticsTopic() {
        subscribe("seanalytics.logevent");
        Bundle parameters = new Bundle();

        SEBusAnalytics.Companion.logEvent("BusTest", "login", parameters, null);
        deliver();

        List<SEBusMessage> events = from("BusTest");
        assertEquals(1, events.size());
        assertEquals("login", events.get(0).getData().get("event"));
        // The parameters Bundle arrives as the same instance that was passed in.
        assertSame(parameters, events.get(0).getData().get("parameters"));
    }
}
