package com.ixvovex.logback.appender.decorator;

/**
 * A name and a value added to the MDC of each event.
 */
public class Property {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

}
