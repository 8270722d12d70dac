/*
 * Logging contract for the metric agent, with debug, info, error, and error-with-cause levels.
 */
package com.fenmevio.agent2;

public interface AgentLogger {
    public void debug(String message, Object... args);
    public void info(String message, Object... args);
    public void error(String message, Object... args);
    public void error(String message, Throwable cause, Object... args);
}
