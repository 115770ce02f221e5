/*
 * Configures a fresh LoggerContext from /decorator.xml before each test and reads what the
 * ListAppender named LIST on logger tagged receives. The assertions show how the configured
 * loggers tagged, plain and thread reach that list. Events from tagged gain configured properties,
 * and events from thread gain the values held in LoggingThreadLocalHolder for the logging thread.
 */
package com.ixvovex.logback.appender.decorator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class DecoratingAppendersTest {

    private final LoggerContext context = new LoggerContext();

    private List<ILoggingEvent> appended;

    @BeforeEach
    void configure() throws Exception {
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(getClass().getResource("/decorator.xml"));
        // The list is kept by reference, so events appended later show up in appended.
        appended = ((ListAppender<ILoggingEvent>) context.getLogger("tagged").getAppender("LIST")).list;
    }

    @Test
    void addsConfiguredPropertiesAndLeavesTheEventAndMdcAlone() {
        MDC.put("user", "ann");
        try {
            context.getLogger("tagged").info("one");
            context.getLogger("plain").info("two");
            // The thread's MDC is unchanged after a decorated event.
            assertEquals("{user=ann}", MDC.getCopyOfContextMap().toString());
        } finally {
            MDC.clear();
        }
        Map<String, String> decorated = new HashMap<>();
        decorated.put("user", "decorated");
        decorated.put("application", "billing");
        decorated.put("stage", "test");
        // The configured properties join the MDC and replace user. The other two entries carry the
        // plain MDC, so two log calls leave three events on the list.
        assertEquals(decorated, appended.get(0).getMDCPropertyMap());
        assertEquals("one", appended.get(0).getFormattedMessage());
        assertEquals("{user=ann}", appended.get(1).getMDCPropertyMap().toString());
        assertEquals("{user=ann}", appended.get(2).getMDCPropertyMap().toString());
        assertEquals(3, appended.size());
    }

    @Test
    void addsValuesOfTheLoggingThreadOnly() throws Exception {
        LoggingThreadLocalHolder.put("tenant", "acme");
        // Only this thread holds tenant=acme, so the event from the other thread, and the one
        // logged after reset, both get an empty MDC.
        context.getLogger("thread").info("mine");
        Thread other = new Thread(() -> context.getLogger("thread").info("other"));
        other.start();
        other.join();
        LoggingThreadLocalHolder.reset();
        context.getLogger("thread").info("after reset");
        assertEquals("{tenant=acme}", appended.get(0).getMDCPropertyMap().toString());
        assertEquals("{}", appended.get(1).getMDCPropertyMap().toString());
        assertEquals("{}", appended.get(2).getMDCPropertyMap().toString());
    }
}
