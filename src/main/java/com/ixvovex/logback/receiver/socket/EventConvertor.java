/*
 * Maps a log4j 1.x LoggingEvent onto a Logback LoggingEvent so Logback loggers can dispatch it.
 * convertEvent copies thread, logger name, rendered message, timestamp and properties, and relies
 * on the two helpers for the level and for caller data.
 */
package com.ixvovex.logback.receiver.socket;

import static org.apache.log4j.Level.ALL_INT;
import static org.apache.log4j.Level.DEBUG_INT;
import static org.apache.log4j.Level.ERROR_INT;
import static org.apache.log4j.Level.FATAL_INT;
import static org.apache.log4j.Level.INFO_INT;
import static org.apache.log4j.Level.OFF_INT;
import static org.apache.log4j.Level.TRACE_INT;
import static org.apache.log4j.Level.WARN_INT;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;

class EventConvertor {

	private EventConvertor() {

	}
	
	public static Level convertLevel(org.apache.log4j.Level log4jLevel) {
		switch (log4jLevel.toInt()) {
		case ALL_INT:
			return Level.ALL;
		case TRACE_INT:
			return Level.TRACE;
		case DEBUG_INT:
			return Level.DEBUG;
		case INFO_INT:
			return Level.INFO;
		case WARN_INT:
			return Level.WARN;
		case ERROR_INT:
			return Level.ERROR;
		// Logback has no FATAL level, so log4j FATAL folds into ERROR.
		case FATAL_INT:
			return Level.ERROR;
		case OFF_INT:
			return Level.OFF;
		// Any level outside the listed constants, such as a custom log4j level, becomes OFF.
		default:
			return Level.OFF;
		}
	}

	static StackTraceElement[] convertLocationInformation(LocationInfo locationInfo) {

		if (locationInfo != null) {
			// log4j reports an unknown line as "?", which becomes 0 here; any other non-numeric
			// text makes Integer.parseInt throw NumberFormatException.
			return new StackTraceElement[] {
					new StackTraceElement(locationInfo.getClassName(), locationInfo.getMethodName(), locationInfo.getFileName(),
							Integer.parseInt(locationInfo.getLineNumber().equals("?") ? "0" : locationInfo.getLineNumber())) };
		} else {
			// A null location gives an empty caller-data array.
			return new StackTraceElement[] {};
		}
	}

	public static ILoggingEvent convertEvent(LoggingEvent log4jEvent) {

		ch.qos.logback.classic.spi.LoggingEvent logBackEvent = new ch.qos.logback.classic.spi.LoggingEvent();
		logBackEvent.setThreadName(log4jEvent.getThreadName());
		logBackEvent.setLevel(convertLevel(log4jEvent.getLevel()));
		logBackEvent.setMessage(log4jEvent.getRenderedMessage());
		logBackEvent.setLoggerName(log4jEvent.getLoggerName());
		logBackEvent.setTimeStamp(log4jEvent.getTimeStamp());
		// The log4j event properties serve as the Logback MDC map.
		logBackEvent.setMDCPropertyMap(log4jEvent.getProperties());

		logBackEvent.setCallerData(convertLocationInformation(log4jEvent.getLocationInformation()));

		return logBackEvent;
	}	
}
