package com.fenmevio.agent2;

import java.util.List;

/**
 * The request body as Gson writes it: {"appId":..., "appKey":..., "events":[...]}.
 */
public class MetricRequest {
    private String appId;
    private String appKey;
    private List<MetricEventV2> events;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setEvents(List<MetricEventV2> events) {
        this.events = events;
    }
}
