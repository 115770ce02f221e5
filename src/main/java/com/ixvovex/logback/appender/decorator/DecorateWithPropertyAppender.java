package com.ixvovex.logback.appender.decorator;

import java.util.Map;

/**
 * Decorates logging events with properties, which should result in consistent inject values on every event.
 */
public class DecorateWithPropertyAppender extends AbstractLoggingEventAppender {

    private MDCProperties mdcProperties;

    public void setProperties(final MDCProperties mdcProperties) {
        this.mdcProperties = mdcProperties;
    }

    @Override
    protected void populateContextMap(Map<String, String> mdcMap) {
        // Without properties set, events pass through with no extra entries.
        if (mdcProperties != null) {
            for (Property p : mdcProperties.getProperties()) {
                // Later properties with the same name overwrite earlier ones and any existing
                // entry.
                mdcMap.put(p.getName(), p.getValue());
            }
        }
    }

}
