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

    private final List<SEBusMessage> received = new ArrayList<>();

    private SEBusSubscription subscribe(String topic) {
        return SEBus.subscribe(topic, message -> received.add((SEBusMessage) message));
    }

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
        assertSame(message, received.get(0));

        SEBus.unSubscribe(subscription);
        SEBus.publish(new SEBusMessage("test.topic"));
        deliver();
        assertEquals(1, received.size());
    }

    @Test
    public void logsGoToTheLoggerTopicWithTheirLevel() {
        subscribe("selogger.log");

        SEBusLog.logVerbose("Tag", "verbose text", null);
        deliver();
        SEBusLog.logError("Tag", "error text", null);
        deliver();

        assertEquals(2, received.size());
        assertEquals("trace", received.get(0).getData().get("loglevel"));
        assertEquals("verbose text", received.get(0).getData().get("message"));
        assertEquals("Tag", received.get(0).getData().get("agentname"));
        assertEquals("error", received.get(1).getData().get("loglevel"));
    }

    @Test
    public void analyticsEventsGoToTheAnalyticsTopic() {
        subscribe("seanalytics.logevent");
        Bundle parameters = new Bundle();

        SEBusAnalytics.Companion.logEvent("agent", "login", parameters, null);
        deliver();

        assertEquals(1, received.size());
        assertEquals("login", received.get(0).getData().get("event"));
        assertEquals("agent", received.get(0).getData().get("agentname"));
        assertSame(parameters, received.get(0).getData().get("parameters"));
    }
}
