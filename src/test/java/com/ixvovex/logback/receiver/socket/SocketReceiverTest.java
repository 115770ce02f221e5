/*
 * Starts a SocketReceiver on a free port before each test and shuts it down after. The tests send
 * log4j 1.x and logback events through real sockets and check that they reappear in local logback
 * loggers. They also check that a stream holding a disallowed class is refused, and that the
 * receiver's state goes from NEW to ACTIVE to STOPPED and stays there. A ListAppender added to the
 * logger of the same name catches the local output. await polls because replay happens on the
 * receiver's threads.
 */
package com.ixvovex.logback.receiver.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.net.SocketAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.log4j.MDC;
import org.apache.log4j.spi.LocationInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class SocketReceiverTest {

	private int port;

	private SocketReceiver receiver;

	@BeforeEach
	void startReceiver() throws Exception {
		// Opening port 0 and closing it again gives a port number that is free at that moment.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		receiver = new SocketReceiver(port);
		receiver.start();
		// start can return before the listener accepts, so connecting is retried until it
		// succeeds.
		await(() -> {
			try (Socket probe = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterEach
	void shutdown() {
		receiver.shutdown();
	}

	/**
	 * The test expects replayed events in the default context's logger of the same name. Level
	 * INFO there lets a replayed DEBUG event be dropped.
	 */
	private static List<ILoggingEvent> localEvents(String loggerName) {
		Logger logger = (Logger) LoggerFactory.getLogger(loggerName);
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender(appender);
		logger.setLevel(Level.INFO);
		return appender.list;
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 seconds, then asserts once more so that a timeout
	 * fails the test.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void replaysLog4jEventsIntoTheLocalLogger() throws Exception {
		List<ILoggingEvent> events = localEvents("remote.log4j");
		org.apache.log4j.net.SocketAppender client = new org.apache.log4j.net.SocketAppender("localhost", port);
		// Location info makes the client send caller data, which is checked below as this test
		// method's name.
		client.setLocationInfo(true);
		org.apache.log4j.Logger remote = org.apache.log4j.Logger.getLogger("remote.log4j");
		remote.addAppender(client);
		long before = System.currentTimeMillis();
		MDC.put("request", "42");
		// The local INFO level filters out this event, so exactly two events are expected.
		remote.debug("below the local level");
		remote.info("hello");
		// FATAL is expected to arrive as logback ERROR, since logback has no FATAL.
		remote.fatal("down");
		MDC.remove("request");
		await(() -> events.size() == 2);
		client.close();
		ILoggingEvent hello = events.get(0);
		assertEquals("hello", hello.getMessage());
		assertEquals(Thread.currentThread().getName(), hello.getThreadName());
		// The replayed event keeps the client's time, thread name and MDC, not values from the
		// receiving side.
		assertTrue(hello.getTimeStamp() >= before && hello.getTimeStamp() <= System.currentTimeMillis());
		assertEquals("42", hello.getMDCPropertyMap().get("request"));
		assertEquals("replaysLog4jEventsIntoTheLocalLogger", hello.getCallerData()[0].getMethodName());
		assertEquals(Level.ERROR, events.get(1).getLevel());
	}

	@Test
	void replaysLogbackEventsIntoTheLocalLogger() throws Exception {
		List<ILoggingEvent> events = localEvents("remote.logback");
		LoggerContext clientContext = new LoggerContext();
		SocketAppender client = new SocketAppender();
		client.setContext(clientContext);
		client.setRemoteHost("localhost");
		client.setPort(port);
		client.start();
		clientContext.getLogger("remote.logback").addAppender(client);
		clientContext.getLogger("remote.logback").warn("from logback");
		await(() -> events.size() == 1);
		client.stop();
		assertEquals(Level.WARN, events.get(0).getLevel());
		assertEquals("from logback", events.get(0).getFormattedMessage());
	}

	@Test
	void refusesAStreamWithAClassOutsideTheAllowlist() throws Exception {
		List<ILoggingEvent> events = localEvents("remote.refused");
		// Errors that SocketWrapper logs are caught as well. The refusal is recognised by a
		// throwable message starting with the refused class name.
		List<ILoggingEvent> errors = localEvents(SocketWrapper.class.getName());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(stream)) {
			// The Date comes first and is outside the allowlist, so the log4j event written after
			// it must never be replayed.
			out.writeObject(new Date());
			out.writeObject(new org.apache.log4j.spi.LoggingEvent("", org.apache.log4j.Logger.getLogger(
					"remote.refused"), org.apache.log4j.Level.ERROR, "after the date", null));
		}
		try (Socket client = new Socket("localhost", port)) {
			client.getOutputStream().write(stream.toByteArray());
			await(() -> errors.stream()
					.anyMatch(e -> String.valueOf(e.getThrowableProxy().getMessage()).startsWith("java.util.Date")));
			// The receiver closes its end: end of stream, or a reset where it left bytes unread.
			client.setSoTimeout(10000);
			try {
				// Either end of stream or a reset counts as closed. The 10 s read timeout makes a
				// receiver that keeps the connection open fail the test rather than hang it.
				assertEquals(-1, client.getInputStream().read());
			} catch (SocketException reset) {
			}
		}
		assertTrue(events.isEmpty());
	}

	@Test
	void startsOnceAndStopsForGood() throws Exception {
		// Once an event is replayed, the listener waits in accept() for the next connection.
		List<ILoggingEvent> events = localEvents("remote.stopped");
		org.apache.log4j.net.SocketAppender client = new org.apache.log4j.net.SocketAppender("localhost", port);
		org.apache.log4j.Logger.getLogger("remote.stopped").addAppender(client);
		org.apache.log4j.Logger.getLogger("remote.stopped").info("before the stop");
		await(() -> events.size() == 1);
		client.close();
		this.receiver.shutdown();
		// The stopped receiver lets go of its port once its listener has left accept().
		await(() -> {
			try (ServerSocket again = new ServerSocket(port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// Port 0 here, since this receiver only serves the state checks.
		SocketReceiver receiver = new SocketReceiver(0);
		assertEquals(SocketReceiver.State.NEW, receiver.getState());
		receiver.start();
		assertEquals(SocketReceiver.State.ACTIVE, receiver.getState());
		receiver.shutdown();
		assertEquals(SocketReceiver.State.STOPPED, receiver.getState());
		// start after shutdown does not revive the receiver.
		receiver.start();
		assertEquals(SocketReceiver.State.STOPPED, receiver.getState());
	}

	@Test
	void convertsCustomLevelsToOffAndUnknownLinesToZero() {
		// An anonymous subclass is used because log4j's Level constructor is protected. The level
		// value 15000 matches no standard log4j level, so it converts to OFF.
		assertEquals(Level.OFF, EventConvertor.convertLevel(new org.apache.log4j.Level(15000, "CUSTOM", 7) {
		}));
		// A line number of "?" cannot be parsed and is expected to become 0.
		assertEquals(0, EventConvertor.convertLocationInformation(new LocationInfo("A.java", "A", "run", "?"))[0]
				.getLineNumber());
	}
}
