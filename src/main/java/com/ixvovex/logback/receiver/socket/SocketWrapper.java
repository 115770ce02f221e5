/*
 * Reads serialized logging events from one client socket, admitting only classes on an allow list,
 * and replays them through the matching local Logback logger. Logback events pass through as they
 * are, log4j 1.x events are converted by EventConvertor, and other objects are logged and skipped.
 * The loop runs until reading fails, which is how a dropped connection ends it, and the finally
 * block then closes the socket.
 */
package com.ixvovex.logback.receiver.socket;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketWrapper implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(SocketWrapper.class);

	/**
	 * Exact class names admitted in addition to the whole ch.qos.logback.classic.spi package; see
	 * isAllowedClass.
	 */
	private static final Set<String> ALLOWED_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"ch.qos.logback.classic.Level",
			"org.apache.log4j.spi.LoggingEvent",
			"org.apache.log4j.spi.LocationInfo",
			"org.apache.log4j.spi.ThrowableInformation",
			"org.apache.log4j.Level",
			"org.apache.log4j.Priority",
			"org.slf4j.helpers.BasicMarker",
			"java.lang.Object",
			"java.lang.String",
			"java.lang.StackTraceElement",
			"java.util.HashMap",
			"java.util.Hashtable",
			"java.util.ArrayList",
			"java.util.concurrent.CopyOnWriteArrayList",
			"java.util.Collections$UnmodifiableMap",
			"java.util.Collections$EmptyMap")));

	private final Socket socket;

	SocketWrapper(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void run() {
		try {

			ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Each class descriptor in the stream is checked before its class is loaded,
					// so an unlisted type ends the connection with InvalidClassException.
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not allowed in logging event stream");
					}
					return super.resolveClass(desc);
				}
			};

			while (socket.isConnected() && !socket.isClosed()) {

				final Object ob = ois.readObject(); // might throw when connection
													// drops
				ILoggingEvent event = null;
				if (ob instanceof ILoggingEvent) {

					event = (ILoggingEvent) ob;

				} else if (ob instanceof LoggingEvent) {

					event = EventConvertor.convertEvent((LoggingEvent) ob);

				} else {
					logger.warn("ignoring unknown event type {}", ob);
				}

				if (event != null) {

					// The cast assumes Logback is the SLF4J binding; otherwise the
					// ClassCastException ends the connection.
					ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(event
							.getLoggerName());
					// callAppenders does not apply the logger's level, so the effective level is
					// checked here first; for example, a DEBUG event for a logger set to INFO is
					// dropped.
					if (event.getLevel().isGreaterOrEqual(logbackLogger.getEffectiveLevel())) {
						logbackLogger.callAppenders(event);
					}

				} else {
					logger.warn("Unknown event", ob);
				}
			}

		} catch (Exception e) {
			logger.error("An exception has occurred ", e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				logger.warn("socket exception caught - socket closed");
			}
		}

	}

	private static boolean isAllowedClass(String name) {
		String className = name;
		// Array descriptors carry one "[" per dimension and wrap object element types as "L...;",
		// so "[Ljava.lang.StackTraceElement;" reduces to java.lang.StackTraceElement, while a
		// primitive array such as "[I" reduces to a single letter and is refused.
		while (className.startsWith("[")) {
			className = className.substring(1);
		}
		if (className.startsWith("L") && className.endsWith(";")) {
			className = className.substring(1, className.length() - 1);
		}
		return className.startsWith("ch.qos.logback.classic.spi.") || ALLOWED_CLASSES.contains(className);
	}

}
