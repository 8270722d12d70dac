package com.fenmevio.agent2;

/**
 * What a 200 answer is parsed into; the agent reads none of it.
 */
public class MetricResponse {
}
