package com.fenmevio.agent2;

import java.util.Map;

/**
 * One event as Gson writes it in a request: {"eventId":..., "tagMap":{...}, "fieldMap":{...}}.
 */
public class MetricEventV2 {
    private String eventId;
    private Map<String, String> tagMap;
    private Map<String, Object> fieldMap;

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setTagMap(Map<String, String> tagMap) {
        this.tagMap = tagMap;
    }

    public void setFieldMap(Map<String, Object> fieldMap) {
        this.fieldMap = fieldMap;
    }
}
