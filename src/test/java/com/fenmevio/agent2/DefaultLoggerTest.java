/*
 * Checks that DefaultLogger hands the message and its arguments to java.util.logging unformatted,
 * so that the record's own formatting fills the {0}-style placeholders. It also checks that error
 * passes its cause on as the record's thrown value. The test catches the records with a handler
 * attached to the logger before any logging happens.
 */
package com.fenmevio.agent2;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class DefaultLoggerTest {
    @Test
    void fillsPlaceholders() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // The test only sees records if DefaultLogger logs to a logger named after the class's
        // simple name. Records sent to any other name miss the handler, and records.get(0) then
        // throws.
        Logger julLogger = Logger.getLogger(DefaultLoggerTest.class.getSimpleName());
        // Keeps the records off the console handlers the logger inherits from its parents.
        julLogger.setUseParentHandlers(false);
        julLogger.addHandler(handler);
        DefaultLogger logger = new DefaultLogger(DefaultLoggerTest.class);
        IOException cause = new IOException("down");
        // The Integer 2 and the String fill {0} and {1}, so the formatted record reads "sent 2 of
        // batch".
        logger.info("sent {0} of {1}", 2, "batch");
        logger.error("failed [{0}]", cause, "login");
        // Loggers from getLogger are shared across the JVM, so the handler is removed to keep
        // later tests from adding records to this list.
        julLogger.removeHandler(handler);

        SimpleFormatter formatter = new SimpleFormatter();
        assertEquals("sent 2 of batch", formatter.formatMessage(records.get(0)));
        assertEquals("failed [login]", formatter.formatMessage(records.get(1)));
        assertSame(cause, records.get(1).getThrown());
    }
}
