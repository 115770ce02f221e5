package com.ixvovex.logback.appender.decorator;

import java.util.Map;

/**
 * Decorates logging events with properties, stemming from the thread local.
 */
public class DecorateWithThreadLocalAppender extends AbstractLoggingEventAppender {

    @Override
    protected void populateContextMap(Map<String, String> mdcMap) {
        // get() never returns null, and entries already in the map with the same key are
        // overwritten.
        mdcMap.putAll(LoggingThreadLocalHolder.get());
    }

}
