/*
 * Sends each Logback event as one record to an AWS CloudWatch Logs stream. start() checks the
 * group and stream names, resolves the region, builds a client that creates the group and stream
 * when absent, and prepares either a pattern layout or JSON output. It then seeds the sequence
 * token with a probe message, and only after all of these steps succeed does super.start() mark
 * the appender started. Every later append() formats the event, calls putLogEvents with the last
 * stored token and keeps the token returned, so sends share lastSequenceToken and depend on
 * running one after another.
 */
package com.ixvovex.logback.appender.aws;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.internal.StaticCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.logs.AWSLogsClient;
import com.amazonaws.services.logs.model.CreateLogGroupRequest;
import com.amazonaws.services.logs.model.CreateLogStreamRequest;
import com.amazonaws.services.logs.model.InputLogEvent;
import com.amazonaws.services.logs.model.InvalidSequenceTokenException;
import com.amazonaws.services.logs.model.PutLogEventsRequest;
import com.amazonaws.services.logs.model.PutLogEventsResult;
import com.amazonaws.services.logs.model.ResourceAlreadyExistsException;

import java.util.Collections;

public class AwsAppender extends AppenderBase<ILoggingEvent> {

	private String accessKey;

	private String secretKey;

	private String regionName;

	private String logGroupName;

	private String logStreamName;

	private String pattern;

	private AWSLogsClient awsLogsClient;

	private PatternLayout patternLayout;

	/**
	 * Token CloudWatch Logs expects with the next putLogEvents call; it is null until start()
	 * seeds it, then replaced after each successful send.
	 */
	private String lastSequenceToken;

	public AwsAppender() {
	}

	@Override
	public void start() {

		// Each early return skips super.start(), leaving the appender unstarted, so AppenderBase
		// drops events instead of calling append().
		if (logGroupName == null) {
			addError("logGroupName was not specified");
			return;
		}

		if (logStreamName == null) {
			addError("logStreamName cannot be empty");
			return;
		}

		Region region = getRegion();

		if (region == null) {
			addError("regionName was empty and could not determine current region from environment");
			return;
		}

		awsLogsClient = constructAWSLogsClient(region);

		if (!startPatternLayout()) {
			addError("Exiting because pattern was not valid");
			return;
		}

		// Initialize last token
		try {
			// The probe goes out with a null token: on a new stream it succeeds and sendMessage
			// stores the returned token; on a stream that already holds events the call is
			// rejected and the exception carries the expected token.
			sendMessage("Getting the next expected sequenceToken for AwsLogsAppender");
		} catch (InvalidSequenceTokenException e) {
			lastSequenceToken = e.getExpectedSequenceToken();
		}

		super.start();
	}

	private Region getRegion() {
		// An explicit regionName wins; otherwise the region comes from the environment, and a null
		// result there stops start().
		if (regionName != null) {
			return Region.getRegion(Regions.fromName(regionName));
		} else {
			return Regions.getCurrentRegion();
		}
	}

	private AWSLogsClient constructAWSLogsClient(Region region) {

		final AWSLogsClient awsLogsClient = new AWSLogsClient(constructCredentials());
		awsLogsClient.setRegion(region);

		// Create the log group if it doesn't exist
		CreateLogGroupRequest createLogGroupRequest = new CreateLogGroupRequest(logGroupName);
		// ResourceAlreadyExistsException is the normal case when the group or stream was created
		// earlier, so it is only logged as info; any other exception propagates out of start().
		try {
			awsLogsClient.createLogGroup(createLogGroupRequest);
		} catch (ResourceAlreadyExistsException e) {
			addInfo("Log group already exists", e);
		}

		// Create the stream if it doesn't exist
		CreateLogStreamRequest createLogStreamRequest = new CreateLogStreamRequest(logGroupName, logStreamName);
		try {
			awsLogsClient.createLogStream(createLogStreamRequest);
		} catch (ResourceAlreadyExistsException e) {
			addInfo("Log stream already exists", e);
		}

		return awsLogsClient;
	}

	private boolean startPatternLayout() {
		if (pattern != null) {
			addInfo("Using pattern " + pattern);
			patternLayout = new PatternLayout();
			patternLayout.setPattern(pattern);
			// The layout needs a context, so a fresh LoggerContext is used when the appender has
			// none.
			patternLayout.setContext(getContext() != null ? getContext() : new LoggerContext());
			patternLayout.start();
			// An invalid pattern leaves the layout unstarted, which makes start() give up.
			return patternLayout.isStarted();
		} else {
			addInfo("Pattern is empty, will output JSON");
			return true;
		}
	}

	private AWSCredentialsProvider constructCredentials() {
		// Static credentials need both keys; if either is null, the host's instance profile
		// supplies credentials.
		return accessKey == null || secretKey == null ? new InstanceProfileCredentialsProvider() : new StaticCredentialsProvider(
				new BasicAWSCredentials(accessKey, secretKey));
	}

	@Override
	protected void append(ILoggingEvent eventObject) {
		// Every failure is caught and reported to the context status, so a failed send loses only
		// that event and leaves lastSequenceToken unchanged.
		try {
			sendMessage(toStringMessage(eventObject), eventObject.getTimeStamp());
		} catch (Exception e) {
			addError("Error while sending a message", e);
		}
	}

	private String toStringMessage(ILoggingEvent eventObject) {
		if (patternLayout != null) {
			return patternLayout.doLayout(eventObject);
		} else {
			return LoggingEventMapper.loggingEvent2Json(eventObject);
		}
	}

	private void sendMessage(String message) {
		sendMessage(message, System.currentTimeMillis());
	}

	private void sendMessage(String message, long timestamp) {
		InputLogEvent inputLogEvent = new InputLogEvent().withTimestamp(timestamp).withMessage(message);
		PutLogEventsRequest putLogEventsRequest = new PutLogEventsRequest(logGroupName, logStreamName,
				Collections.singletonList(inputLogEvent));
		// Each request carries exactly one event, stamped with the event's own time or, for the
		// probe, the current time; storing the returned token right away chains it into the next
		// request.
		putLogEventsRequest.setSequenceToken(lastSequenceToken);
		PutLogEventsResult putLogEventsResult = awsLogsClient.putLogEvents(putLogEventsRequest);
		lastSequenceToken = putLogEventsResult.getNextSequenceToken();
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public void setLogGroupName(String logGroupName) {
		this.logGroupName = logGroupName;
	}

	public void setLogStreamName(String logStreamName) {
		this.logStreamName = logStreamName;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

}
