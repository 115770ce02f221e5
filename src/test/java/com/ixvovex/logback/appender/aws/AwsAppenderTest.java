package com.ixvovex.logback.appender.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AwsStandIn;

class AwsAppenderTest {

	private static final String METADATA = "com.amazonaws.sdk.ec2MetadataServiceEndpointOverride";

	private static final String FIRST = "Getting the next expected sequenceToken for AwsLogsAppender";

	private static AwsStandIn standIn;

	@BeforeAll
	static void startStandIn() throws Exception {
		// Both ports are 0, so free ones are taken. The region equals the one the appenders set,
		// and the role and keys serve the tests that pass no keys of their own.
		standIn = new AwsStandIn(0, 0, "eu-west-1", "role", "ROLEKEY", "role-secret");
		for (String[] property : standIn.sdkProperties()) {
			System.setProperty(property[0], property[1]);
		}
	}

	/**
	 * With keys false, the access key, secret key and region stay unset, so the appender has to
	 * find them through instance metadata.
	 */
	private static AwsAppender start(String group, String stream, String pattern, boolean keys) {
		AwsAppender appender = new AwsAppender();
		appender.setContext(new LoggerContext());
		appender.setLogGroupName(group);
		appender.setLogStreamName(stream);
		appender.setPattern(pattern);
		if (keys) {
			appender.setAccessKey("KEY");
			appender.setSecretKey("secret");
			appender.setRegionName("eu-west-1");
		}
		appender.start();
		return appender;
	}

	private static LoggingEvent event(String message, Throwable throwable) {
		LoggingEvent event = new LoggingEvent("", new LoggerContext().getLogger("app.Service"), Level.WARN, message,
				throwable, null);
		event.setTimeStamp(1234567L);
		event.setMDCPropertyMap(Collections.singletonMap("user", "ann"));
		return event;
	}

	private static List<String> stored(String group, String stream, String field) {
		return standIn.events(group, stream).stream().map(e -> e.get(field).toString()).collect(Collectors.toList());
	}

	private static boolean reported(AwsAppender appender, String text) {
		return appender.getContext().getStatusManager().getCopyOfStatusList().stream()
				.anyMatch(s -> s.getMessage().contains(text));
	}

	@Test
	void sendsEventsLaidOutByThePattern() {
		start("g1", "s1", "%level %logger - %msg", true).doAppend(event("hello", null));
		assertEquals(Arrays.asList(FIRST, "WARN app.Service - hello"), stored("g1", "s1", "message"));
		assertEquals("1234567", stored("g1", "s1", "timestamp").get(1));
	}

	@Test
	void sendsJsonWithoutPattern() throws Exception {
		// The quoted message and the exception check that the JSON layout escapes quotes and
		// includes the stack trace text.
		start("g2", "s2", null, true).doAppend(event("say \"hi\"", new IllegalStateException("boom")));
		JsonNode json = new ObjectMapper().readTree(stored("g2", "s2", "message").get(1));
		assertEquals("WARN", json.get("level").asText());
		assertEquals("app.Service", json.get("logger").asText());
		assertEquals(Thread.currentThread().getName(), json.get("thread").asText());
		assertEquals("say \"hi\"", json.get("message").asText());
		assertEquals("ann", json.get("mdc").get("user").asText());
		assertTrue(json.get("exception").asText().startsWith("java.lang.IllegalStateException: boom"));
	}

	@Test
	void restartTakesTheExpectedTokenAndTheStaleAppenderReports() {
		AwsAppender first = start("g3", "s3", "%msg", true);
		start("g3", "s3", "%msg", true).doAppend(event("from second", null));
		first.doAppend(event("from first", null));
		assertEquals(Arrays.asList(FIRST, "from second"), stored("g3", "s3", "message"));
		assertTrue(reported(first, "Error while sending a message"));
	}

	@Test
	void doesNotStartWhenASettingIsMissingOrWrong() {
		assertTrue(reported(start(null, "s", null, true), "logGroupName was not specified"));
		assertTrue(reported(start("g4", null, null, true), "logStreamName cannot be empty"));
		AwsAppender emptyPattern = start("g4", "s4", "", true);
		assertFalse(emptyPattern.isStarted());
		assertTrue(reported(emptyPattern, "pattern was not valid"));
		String metadata = System.getProperty(METADATA);
		// Port 1 on localhost has no metadata server, so finding the region fails. The old value
		// is put back in the finally block for the tests that follow.
		System.setProperty(METADATA, "http://localhost:1");
		try {
			AwsAppender noRegion = start("g4", "s4", null, false);
			assertFalse(noRegion.isStarted());
			assertTrue(reported(noRegion, "could not determine current region"));
		} finally {
			System.setProperty(METADATA, metadata);
		}
	}

	@Test
	void takesRegionAndCredentialsFromInstanceMetadata() {
		start("g5", "s5", "%msg", false).doAppend(event("on ec2", null));
		assertEquals(Arrays.asList(FIRST, "on ec2"), stored("g5", "s5", "message"));
	}
}
