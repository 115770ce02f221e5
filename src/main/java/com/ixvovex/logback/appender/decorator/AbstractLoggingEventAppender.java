/*
 * Forwards each event to the appenders attached to it, with a widened MDC. append copies the
 * event's MDC map and lets the subclass add entries through populateContextMap. It then wraps the
 * event in a dynamic proxy that answers the two MDC getters with that copy and forwards every
 * other call to the original event. Every attachment method delegates to one
 * AppenderAttachableImpl, which both holds the children and loops over them.
 */
package com.ixvovex.logback.appender.decorator;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.spi.AppenderAttachable;
import ch.qos.logback.core.spi.AppenderAttachableImpl;

/**
 * Hands each event on to the attached appenders, its MDC extended by {@link #populateContextMap(Map)}.
 */
public abstract class AbstractLoggingEventAppender extends AppenderBase<ILoggingEvent> implements AppenderAttachable<ILoggingEvent> {

    private final AppenderAttachableImpl<ILoggingEvent> appenders = new AppenderAttachableImpl<>();

    /**
     * Adds entries to a copy of the event's MDC map.
     */
    protected abstract void populateContextMap(Map<String, String> mdcMap);

    @Override
    protected void append(ILoggingEvent event) {
        // The map is copied so that populateContextMap can write to it even when the event's own
        // map is read-only, and so that the event's map stays as it was.
        Map<String, String> mdcMap = new HashMap<>(event.getMDCPropertyMap());
        // A key the subclass puts again replaces the MDC's value in the copy; in the decorator
        // test a configured user replaces user=ann.
        populateContextMap(mdcMap);
        // The same event in all else, so neither it nor the thread's MDC is changed.
        ILoggingEvent decorated = (ILoggingEvent) Proxy.newProxyInstance(ILoggingEvent.class.getClassLoader(),
                new Class<?>[] { ILoggingEvent.class }, (proxy, method, args) ->
                        method.getName().equals("getMDCPropertyMap") || method.getName().equals("getMdc")
                                ? mdcMap : method.invoke(event, args));
        // Every attached appender receives the same proxy; with none attached, the event goes
        // nowhere.
        appenders.appendLoopOnAppenders(decorated);
    }

    @Override
    public void addAppender(Appender<ILoggingEvent> newAppender) {
        appenders.addAppender(newAppender);
    }

    @Override
    public Iterator<Appender<ILoggingEvent>> iteratorForAppenders() {
        return appenders.iteratorForAppenders();
    }

    @Override
    public Appender<ILoggingEvent> getAppender(String name) {
        return appenders.getAppender(name);
    }

    @Override
    public boolean isAttached(Appender<ILoggingEvent> appender) {
        return appenders.isAttached(appender);
    }

    @Override
    public void detachAndStopAllAppenders() {
        appenders.detachAndStopAllAppenders();
    }

    @Override
    public boolean detachAppender(Appender<ILoggingEvent> appender) {
        return appenders.detachAppender(appender);
    }

    @Override
    public boolean detachAppender(String name) {
        return appenders.detachAppender(name);
    }

}
