package com.pelvora.wnam.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Logback appender keeping the last events in memory for the logs screen. Events logged with
 * MDC ignore=true (meant for the log file only) are left out. Each new event is reported to the
 * log sender set by LogManager.
 */
public class MemoryAppender extends AppenderBase<ILoggingEvent> {

    private static volatile MemoryAppender instance;

    private final Deque<ILoggingEvent> events = new ArrayDeque<>();

    private int maxSize = 1000;

    private volatile Runnable logSender;

    public MemoryAppender() {
        instance = this;
    }

    /**
     * The appender configured in logback; without one, an appender is attached to the root
     * logger.
     */
    public static synchronized MemoryAppender getInstance() {
        if (instance == null) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            MemoryAppender appender = new MemoryAppender();
            appender.setContext(context);
            appender.setName("MEMORY");
            appender.start();
            context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).addAppender(appender);
        }
        return instance;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setLogSender(Runnable logSender) {
        this.logSender = logSender;
    }

    @Override
    protected void append(ILoggingEvent event) {
        if ("true".equals(event.getMDCPropertyMap().get("ignore"))) {
            return;
        }
        // Caller data must be taken on the logging thread, LogManager reads the line number later.
        event.getCallerData();
        synchronized (events) {
            events.addLast(event);
            while (events.size() > maxSize) {
                events.removeFirst();
            }
        }
        Runnable sender = logSender;
        if (sender != null) {
            sender.run();
        }
    }

    /**
     * The kept events, oldest first.
     */
    public List<ILoggingEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
