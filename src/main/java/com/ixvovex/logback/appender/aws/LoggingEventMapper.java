/*
 * Turns a logback event into a single JSON object string. Its fields go into an insertion-ordered
 * map, so the keys come out as timestamp, level, thread, logger, message and mdc, followed by
 * exception only when the event carries a throwable. Jackson then serializes that map.
 */
package com.ixvovex.logback.appender.aws;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lays out an event as one JSON object, for {@link AwsAppender} without a pattern.
 */
class LoggingEventMapper {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private LoggingEventMapper() {
	}

	static String loggingEvent2Json(ILoggingEvent event) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("timestamp", event.getTimeStamp());
		json.put("level", event.getLevel().toString());
		json.put("thread", event.getThreadName());
		json.put("logger", event.getLoggerName());
		json.put("message", event.getFormattedMessage());
		json.put("mdc", event.getMDCPropertyMap());
		if (event.getThrowableProxy() != null) {
			json.put("exception", ThrowableProxyUtil.asString(event.getThrowableProxy()));
		}
		try {
			return MAPPER.writeValueAsString(json);
		} catch (JsonProcessingException e) {
			// A serialization failure is rethrown unchecked, so the appender calling this sees it
			// as a runtime error.
			throw new IllegalStateException(e);
		}
	}

}
