/*
 * Plain holder for the settings that MetricAgent.init(MetricConfig) takes: the app identity, the
 * server URL, the logger, and three sizes with defaults. The setters do no checking, so null, zero
 * or negative values pass through unchanged. MetricAgentTest exercises the logger, the queue size
 * and the batch size.
 */
package com.fenmevio.agent2;

/**
 * Settings for MetricAgent.init; a null logger falls back to DefaultLogger.
 */
public class MetricConfig {
    private String appId;
    private String appKey;
    private String serverUrl;
    private AgentLogger logger;
    /**
     * MetricAgentTest sets this to 1 and expects a second event posted while the first is still
     * queued to be discarded, with an error that names its eventId.
     */
    private int bufferQueueSize = 10000;
    /**
     * MetricAgentTest sets this to 2 and expects three queued events to reach the server as two
     * requests, holding 2 and then 1 events.
     */
    private int postBatchSize = 100;
    private int threadPoolSize = 1;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public AgentLogger getLogger() {
        return logger;
    }

    public void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    public int getBufferQueueSize() {
        return bufferQueueSize;
    }

    public void setBufferQueueSize(int bufferQueueSize) {
        this.bufferQueueSize = bufferQueueSize;
    }

    public int getPostBatchSize() {
        return postBatchSize;
    }

    public void setPostBatchSize(int postBatchSize) {
        this.postBatchSize = postBatchSize;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }
}
