package com.ixvovex.logback.appender.decorator;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of {@link DecorateWithPropertyAppender}, in the order they were given.
 */
public class MDCProperties {

    private final List<Property> properties = new ArrayList<>();

    /**
     * Called by the configuration for each nested {@code <property>}.
     */
    public void addProperty(final Property property) {
        properties.add(property);
    }

    public List<Property> getProperties() {
        return properties;
    }

}
