/*
 * Collects metric events from callers into a bounded in-memory queue and sends them in batches as
 * JSON over HTTP POST. Static init stores credentials and the server URL, creates the queue, and
 * schedules EventConsumer on a thread pool; all of this state is static and shared. postEvent
 * validates each entry and queues it with at most a short wait, dropping it when the queue is
 * full. EventConsumer drains a batch, sendRequest wraps it with appId and appKey, and postRequest
 * serializes and posts it. init must run before postEvent, or events are rejected with an error.
 */
package com.fenmevio.agent2;

import com.google.gson.Gson;
import com.fenmevio.agent2.utils.ExecutorThreadPool;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MetricAgent {
    /**
     * Caller-facing event holder; toEvent passes the same map references to the MetricEventV2
     * setters.
     */
    public static class EventEntry {
        private String eventId;
        private Map<String, String> tags;
        private Map<String, Object> fields;

        public String getEventId() {
            return eventId;
        }

        public void setEventId(String eventId) {
            this.eventId = eventId;
        }

        public Map<String, String> getTags() {
            return tags;
        }

        public void setTags(Map<String, String> tags) {
            this.tags = tags;
        }

        public Map<String, Object> getFields() {
            return fields;
        }

        public void setFields(Map<String, Object> fields) {
            this.fields = fields;
        }

        /**
         * Only the id is checked, so null tag or field maps still count as valid.
         */
        public boolean isValid() {
            return eventId!=null && eventId.length() > 0;
        }

        public MetricEventV2 toEvent() {
            MetricEventV2 event = new MetricEventV2();
            event.setEventId(this.eventId);
            event.setTagMap(this.tags);
            event.setFieldMap(this.fields);
            return event;
        }
    }

    /**
     * Doubles as the initialization flag: isInit is true exactly while this is non-null.
     */
    private static ExecutorThreadPool threadPool;
    private static String appId;
    private static String appKey;
    private static String serverUrl;
    private static boolean debug = false;

    private static boolean isInit() {
        return null!=threadPool;
    }

    public static void setDebug(boolean d) {
        debug=d;
    }

    /**
     * Wraps the arguments in a MetricConfig so that all setup happens in one place; once
     * initialized, later calls are ignored even with different values.
     */
    public static void init(String appId, String appKey, String serverUrl) {
        if (isInit()) {
            return;
        }

        MetricConfig metricConfig = new MetricConfig();
        metricConfig.setAppId(appId);
        metricConfig.setAppKey(appKey);
        metricConfig.setServerUrl(serverUrl);
        init(metricConfig);
    }

    public static void init(MetricConfig metricConfig) {
        if (isInit()) {
            return;
        }

        appId = metricConfig.getAppId();
        appKey = metricConfig.getAppKey();
        String appendServerUrl = metricConfig.getServerUrl();
        if (appendServerUrl.endsWith("/")) {
            appendServerUrl = appendServerUrl.substring(0, appendServerUrl.length() - 1);
        }
        serverUrl = appendServerUrl;
        // A logger supplied by the config replaces the static default, and null restores a
        // DefaultLogger.
        logger = metricConfig.getLogger();
        if (logger == null) {
            logger = new DefaultLogger(MetricAgent.class);
        }

        eventQueueLimit = metricConfig.getBufferQueueSize();
        // LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException, so
        // the buffer size must be positive.
        eventQueue = new LinkedBlockingQueue<>(eventQueueLimit);
        postBatchSize = metricConfig.getPostBatchSize();

        // Uses at least one thread even if the config gives zero or a negative size.
        threadPool = new ExecutorThreadPool(Math.max(metricConfig.getThreadPoolSize(), 1));
        threadPool.start();
        threadPool.schedule(new EventConsumer(), 200, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Clearing threadPool makes isInit false, so postEvent rejects events and init may configure
     * the agent again.
     */
    public void destroy() {
        threadPool.stop();
        threadPool = null;
    }

    public static void postEvent(String eventId, Map<String, String> tagMap, Map<String, Object> fieldMap) {
        EventEntry entry = new EventEntry();
        entry.setEventId(eventId);
        entry.setTags(tagMap);
        entry.setFields(fieldMap);
        postEvent(entry);
    }

    /**
     * A null or empty list logs one error; otherwise each entry is validated and queued on its
     * own, so one bad entry does not block the others.
     */
    public static void postEvent(List<EventEntry> entries) {
        if (null == entries || entries.isEmpty()) {
            logger.error("MetricAgent: invalid entries.");
            return;
        }
        for(EventEntry entry : entries) {
            postEvent(entry);
        }
    }

    private static BlockingQueue<EventEntry> eventQueue;
    private static int eventQueueLimit;
    private static int postBatchSize;
    /**
     * The default logger exists from class loading, so errors logged before init still have a
     * destination.
     */
    private static AgentLogger logger = new DefaultLogger(MetricAgent.class);
    private static Gson gson = new Gson();

    private static void postEvent(EventEntry entry) {
        if (null == entry || !entry.isValid()) {
            logger.error("MetricAgent: invalid event.");
            return;
        }
        if (!isInit()) {
            logger.error("MetricAgent: not initialized.");
            return;
        }

        // The size check drops events at once when the queue is full, for example 1000 of 1000;
        // the check and the offer are not atomic, so the timed offer still handles races.
        int eventQueueSize = eventQueue.size();
        if (eventQueueSize >= eventQueueLimit) {
            logger.error("MetricAgent: event queue exceeded[{0}], new event discarded[{1}]",
                    eventQueueSize,
                    entry.getEventId());
            return;
        }

        try {
            // Waits at most 5 ms for space; false means the event was dropped.
            boolean offered = eventQueue.offer(entry, 5, TimeUnit.MILLISECONDS);
            if (!offered) {
                logger.error("MetricAgent: event queue is busy. event discarded[{0}]", entry.getEventId());
            }
            logger.debug("MetricAgent: post event: eventId={0}, result={1}", entry.getEventId(), offered);
        } catch (Throwable error) {
            logger.error("MetricAgent: Failed to insert event into queue: [{0}]", error, entry.getEventId());
        }
    }

    // Drains up to postBatchSize queued events and sends them as one request.
    private static class EventConsumer implements Runnable {
        @Override
        public void run() {
            List<EventEntry> entryList = new LinkedList<>();
            EventEntry entry = null;
            try {
                // Each poll waits up to 500 ms, and the loop ends on an empty queue or a full
                // batch. With a batch size of 100 and 250 queued, one run sends 100. A batch size
                // of 0 sends batches of one.
                while ((entry = eventQueue.poll(500, TimeUnit.MILLISECONDS)) != null) {
                    entryList.add(entry);
                    if (entryList.size()>=postBatchSize) break;
                }
            } catch (Exception ex) {
                // Entries already collected before the failure are still sent below.
                logger.error("Failed to get events from queue.");
            }
            if (entryList.size()>0) {
                sendRequest(entryList);
                logger.debug("MetricAgent: request sent: count={0}", entryList.size());
            }
        }
    }

    /**
     * A failed send is logged and the batch is dropped, with no retry or requeue.
     */
    private static void sendRequest(List<EventEntry> entries) {
        List<MetricEventV2> events = new ArrayList<>(entries.size());
        for(EventEntry entry : entries) {
            events.add(entry.toEvent());
        }
        MetricRequest request = new MetricRequest();
        request.setAppId(appId);
        request.setAppKey(appKey);
        request.setEvents(events);
        try {
            postRequest(request);
        } catch (Exception ex) {
            logger.error("MetricAgent: Failed to send request.", ex);
        }
    }

    private static void postRequest(MetricRequest request) throws Exception{
        String url = serverUrl + "/api/metric/batchpostevent/v1";
        String json = gson.toJson(request);
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        MetricResponse response = null;

        HttpURLConnection con = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            con.setRequestMethod("POST");
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the string length, so multibyte characters
            // are counted correctly.
            con.setRequestProperty("Content-Length", String.valueOf(data.length));
            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();

            OutputStream os = con.getOutputStream();
            os.write(data);
            os.flush();

            // Reading the status completes the exchange; a 200 body is parsed into MetricResponse,
            // other statuses are only logged, and neither case throws.
            int status = con.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                response = gson.fromJson(reader, MetricResponse.class);
            }
            else {
                logger.error("Request failed: status={0}", status);
            }
        } finally {
            // Runs even when writing or reading throws, and the exception then propagates to
            // sendRequest.
            con.disconnect();
        }
    }

    /**
     * Builds a form-encoded string in map iteration order, for example {a=1, b="x y"} gives
     * "a=1&b=x+y"; a null key or value makes URLEncoder throw.
     */
    private static String getPostDataString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
            }
            else {
                result.append("&");
            }

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
