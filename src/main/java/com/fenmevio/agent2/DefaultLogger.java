/*
 * Adapts AgentLogger to java.util.logging by mapping debug to FINEST, info to INFO and both error
 * forms to SEVERE, with the varargs passed on as message parameters.
 */
package com.fenmevio.agent2;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class DefaultLogger implements AgentLogger {
    private final Logger logger;

    public DefaultLogger(Class<?> source) {
        // A null source falls back to an anonymous logger; otherwise the logger is looked up by
        // simple class name, so classes with the same simple name share one logger.
        this.logger = source == null ? Logger.getAnonymousLogger() : Logger.getLogger(source.getSimpleName());
    }

    @Override
    public void debug(String message, Object... args) {
        logger.logp(Level.FINEST, logger.getName(), null, message, args);
    }

    @Override
    public void info(String message, Object... args) {
        logger.logp(Level.INFO, logger.getName(), null, message, args);
    }

    @Override
    public void error(String message, Object... args) {
        logger.logp(Level.SEVERE, logger.getName(), null, message, args);
    }

    @Override
    public void error(String message, Throwable cause, Object... args) {
        // The record is built by hand because no logp overload takes both a Throwable and a
        // parameter array.
        LogRecord record = new LogRecord(Level.SEVERE, message);
        record.setSourceClassName(logger.getName());
        record.setParameters(args);
        record.setThrown(cause);
        logger.log(record);
    }

}
