import ch.qos.logback.classic.LoggerContext;

import com.ixvovex.logback.appender.decorator.LoggingThreadLocalHolder;
import com.ixvovex.logback.receiver.socket.SocketReceiver;

import org.apache.log4j.net.SocketAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs through the appenders of example/logback.xml, locally and from a log4j 1.x client by way of SocketReceiver.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SocketReceiver receiver = new SocketReceiver(4560);
		receiver.start();
		// The receiver listens on a thread of its own.
		Thread.sleep(500);

		LoggingThreadLocalHolder.put("session", "s-1");
		Logger logger = LoggerFactory.getLogger("example.Local");
		logger.info("started");
		logger.warn("something to look at");

		SocketAppender client = new SocketAppender("localhost", 4560);
		org.apache.log4j.Logger remote = org.apache.log4j.Logger.getLogger("example.Remote");
		remote.addAppender(client);
		remote.info("hello from log4j");
		remote.error("an error from log4j");
		// The receiver replays them on the thread of the client's connection.
		Thread.sleep(1000);

		client.close();
		receiver.shutdown();
		((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
	}

}
