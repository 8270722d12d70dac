/*
 * Drives the static MetricAgent end to end against the MetricCollector stub, which is started once
 * for all tests. Each test initializes the agent, posts events and polls the collector's stored
 * batches until the expected events arrive. It then destroys the agent and checks either the JSON
 * the collector received or the errors the agent logged.
 */
package com.fenmevio.agent2;

import collector.MetricCollector;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

// MetricAgent is process-wide, so each test destroys what it inits.
class MetricAgentTest {
    /**
     * Shared by every test and cleared before each one, so the batches it holds always belong to
     * the running test.
     */
    private static MetricCollector collector;

    private static class RecordingLogger implements AgentLogger {
        /**
         * Holds each error already formatted with MessageFormat, so a test can compare whole
         * strings. A copy-on-write list is used because the agent's background thread may add to
         * it while the test reads it.
         */
        final List<String> errors = new CopyOnWriteArrayList<>();

        public void debug(String message, Object... args) {
        }

        public void info(String message, Object... args) {
        }

        public void error(String message, Object... args) {
            errors.add(MessageFormat.format(message, args));
        }

        public void error(String message, Throwable cause, Object... args) {
            // Drops the cause and records only the formatted message.
            error(message, args);
        }
    }

    @BeforeAll
    static void startCollector() throws IOException {
        // Port 0 lets the OS pick a free port; url() reads the chosen port back.
        collector = new MetricCollector(0);
    }

    @AfterAll
    static void stopCollector() {
        collector.stop();
    }

    @BeforeEach
    void clearCollector() {
        collector.batches.clear();
    }

    // Waits up to 5 s for the collector to hold count events; returns them in arrival order.
    private static List<JsonObject> awaitEvents(int count) throws InterruptedException {
        List<JsonObject> events = new ArrayList<>();
        // Runs at most 100 passes of 50 ms each, about 5 s, and returns what has arrived even if
        // it is short of count.
        for (int i = 0; i < 100 && events.size() < count; i++) {
            Thread.sleep(50);
            // The list is rebuilt from all batches on each pass, so events seen on an earlier pass
            // are not counted twice.
            events.clear();
            for (JsonObject batch : collector.batches) {
                for (JsonElement event : batch.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
            }
        }
        return events;
    }

    @Test
    void postsEventsToTheServer() throws Exception {
        // The URL is given with a trailing slash here, while the other tests pass it without one.
        MetricAgent.init("app", "key", collector.url() + "/");
        MetricAgent.postEvent("login", Collections.singletonMap("host", "a"),
                Collections.<String, Object>singletonMap("count", 1));
        MetricAgent.EventEntry entry = new MetricAgent.EventEntry();
        entry.setEventId("logout");
        MetricAgent.postEvent(Collections.singletonList(entry));
        List<JsonObject> events = awaitEvents(2);
        new MetricAgent().destroy();

        assertEquals("app", collector.batches.get(0).get("appId").getAsString());
        assertEquals("key", collector.batches.get(0).get("appKey").getAsString());
        // A string comparison, so it depends on the keys coming out in the order eventId, tagMap,
        // fieldMap.
        assertEquals("{\"eventId\":\"login\",\"tagMap\":{\"host\":\"a\"},\"fieldMap\":{\"count\":1}}",
                events.get(0).toString());
        assertEquals("{\"eventId\":\"logout\"}", events.get(1).toString());
    }

    @Test
    void splitsQueuedEventsIntoBatches() throws Exception {
        MetricConfig config = new MetricConfig();
        config.setAppId("app");
        config.setAppKey("key");
        config.setServerUrl(collector.url());
        config.setPostBatchSize(2);
        MetricAgent.init(config);
        for (String eventId : new String[] {"a", "b", "c"}) {
            // Null tags and fields are accepted; only the eventId is sent.
            MetricAgent.postEvent(eventId, null, null);
        }
        awaitEvents(3);
        new MetricAgent().destroy();

        // With a batch size of 2, the three events arrive as one request of 2 and one of 1.
        assertEquals(2, collector.batches.size());
        assertEquals(2, collector.batches.get(0).getAsJsonArray("events").size());
        assertEquals(1, collector.batches.get(1).getAsJsonArray("events").size());
    }

    @Test
    void logsRejectedPostsAndFailedRequests() throws Exception {
        RecordingLogger logger = new RecordingLogger();
        MetricConfig config = new MetricConfig();
        // No appKey, so the collector answers 400.
        config.setAppId("app");
        config.setServerUrl(collector.url());
        config.setLogger(logger);
        // A queue of one: "a" fills it and "b" is discarded, provided the consumer has not drained
        // "a" before "b" is posted.
        config.setBufferQueueSize(1);
        MetricAgent.init(config);
        // The empty eventId, the null list and the empty list are each rejected and logged at
        // once, in the caller's thread.
        MetricAgent.postEvent("", null, null);
        MetricAgent.postEvent((List<MetricAgent.EventEntry>) null);
        MetricAgent.postEvent(Collections.<MetricAgent.EventEntry>emptyList());
        MetricAgent.postEvent("a", null, null);
        MetricAgent.postEvent("b", null, null);
        // Waits for five errors: the four rejections plus the 400 answer to the request carrying
        // "a".
        for (int i = 0; i < 100 && logger.errors.size() < 5; i++) {
            Thread.sleep(50);
        }
        new MetricAgent().destroy();
        // A post after destroy still reaches the configured logger, as the last expected error
        // shows.
        MetricAgent.postEvent("c", null, null);

        assertEquals(Arrays.asList("MetricAgent: invalid event.", "MetricAgent: invalid entries.",
                "MetricAgent: invalid entries.", "MetricAgent: event queue exceeded[1], new event discarded[b]",
                "Request failed: status=400", "MetricAgent: not initialized."), logger.errors);
    }

    // A fresh class loader gives a MetricAgent that no test has initialized; its posts must log,
    // not throw.
    @Test
    void rejectsPostsBeforeInit() throws Exception {
        URL[] urls = {MetricAgent.class.getProtectionDomain().getCodeSource().getLocation(),
                Gson.class.getProtectionDomain().getCodeSource().getLocation()};
        // The parent is the system loader's parent, so MetricAgent and Gson are loaded afresh from
        // their jars. The copy therefore starts with its own static state, which no test has
        // initialized.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())) {
            Class<?> agent = loader.loadClass(MetricAgent.class.getName());
            // An exception thrown inside the method would come back wrapped in
            // InvocationTargetException and fail the test.
            agent.getMethod("postEvent", String.class, Map.class, Map.class).invoke(null, "a", null, null);
            // The cast to Object makes null one argument to invoke, instead of a null varargs
            // array.
            agent.getMethod("postEvent", List.class).invoke(null, (Object) null);
        }
    }
}
