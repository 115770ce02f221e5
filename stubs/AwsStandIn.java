/*
 * A stand-in for AWS, not the service, on loopback: CloudWatch Logs' CreateLogGroup, CreateLogStream and
 * PutLogEvents over HTTPS in the JSON protocol of AWSLogsClient (events kept in memory, no signature
 * checked), and over HTTP the EC2 instance metadata that the SDK reads for the region and role credentials.
 * Run: java stubs/AwsStandIn.java logsPort metadataPort region role accessKeyId secretAccessKey
 * It prints the SDK's system properties that point a program at it, then each event it stores.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {

	private static final String CREDENTIALS = "/latest/meta-data/iam/security-credentials/";

	private final Map<String, Map<String, List<Map<String, Object>>>> groups = new HashMap<>();

	private final Map<String, String> tokens = new HashMap<>();

	private int lastToken;

	private final HttpServer metadata;

	private final File regions;

	public static void main(String[] args) throws Exception {
		AwsStandIn standIn = new AwsStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3],
				args[4], args[5]);
		for (String[] property : standIn.sdkProperties()) {
			System.out.println("-D" + property[0] + "=" + property[1]);
		}
	}

	/** Ports may be 0, for free ones. */
	public AwsStandIn(int logsPort, int metadataPort, String region, String role, String accessKeyId,
			String secretAccessKey) throws Exception {
		File keys = File.createTempFile("stand-in", ".p12");
		keys.delete();
		keys.deleteOnExit();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass",
				"stand-in").inheritIO().start().waitFor();
		char[] password = "stand-in".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer logs = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), logsPort), 0);
		logs.setHttpsConfigurator(new HttpsConfigurator(ssl));
		logs.createContext("/", exchange -> {
			String operation = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
			String reply = logs(operation.substring(operation.indexOf('.') + 1), (Map<?, ?>) new Json(body).value());
			reply(exchange, reply.startsWith("{\"__type\"") ? 400 : 200, "application/x-amz-json-1.1", reply);
		});
		logs.start();

		String credentials = "{\"AccessKeyId\":\"" + accessKeyId + "\",\"SecretAccessKey\":\"" + secretAccessKey
				+ "\",\"Token\":\"stand-in\",\"Expiration\":\""
				+ Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS) + "\"}";
		metadata = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), metadataPort), 0);
		metadata.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The token path answers any method, and no request is checked for the token. The EC2
			// metadata service, by contrast, issues a token only to a PUT that carries a TTL
			// header.
			String body = path.equals("/latest/api/token") ? "stand-in"
					: path.equals("/latest/dynamic/instance-identity/document") ? "{\"region\":\"" + region + "\"}"
					: path.equals(CREDENTIALS) ? role : path.equals(CREDENTIALS + role) ? credentials : null;
			reply(exchange, body == null ? 404 : 200, "text/plain", body == null ? "not found" : body);
		});
		metadata.start();

		int port = logs.getAddress().getPort();
		regions = new File(System.getProperty("java.io.tmpdir"), "aws-stand-in-regions-" + port + ".xml");
		regions.deleteOnExit();
		Files.write(regions.toPath(), ("<XmlRegionFile><Regions><Region><Name>" + region + "</Name><Endpoint>"
				+ "<ServiceName>logs</ServiceName><Http>false</Http><Https>true</Https><Hostname>localhost:" + port
				+ "</Hostname></Endpoint></Region></Regions></XmlRegionFile>").getBytes(StandardCharsets.UTF_8));
	}

	/** The SDK's own system properties, as name and value, that point it at this stand-in. */
	public String[][] sdkProperties() {
		return new String[][] { { "com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath() },
				{ "com.amazonaws.sdk.disableCertChecking", "true" },
				{ "com.amazonaws.sdk.ec2MetadataServiceEndpointOverride",
						"http://localhost:" + metadata.getAddress().getPort() } };
	}

	/** The events stored in a stream, each with its timestamp and message. */
	public synchronized List<Map<String, Object>> events(String group, String stream) {
		return new ArrayList<>(groups.get(group).get(stream));
	}

	@SuppressWarnings("unchecked")
	private synchronized String logs(String operation, Map<?, ?> request) {
		String group = (String) request.get("logGroupName");
		String stream = (String) request.get("logStreamName");
		Map<String, List<Map<String, Object>>> streams = groups.get(group);
		if (operation.equals("CreateLogGroup")) {
			if (streams != null) {
				return error("ResourceAlreadyExistsException", "");
			}
			groups.put(group, new HashMap<>());
			return "{}";
		}
		List<Map<String, Object>> events = streams == null ? null : streams.get(stream);
		if (operation.equals("CreateLogStream") && streams != null) {
			if (events != null) {
				return error("ResourceAlreadyExistsException", "");
			}
			streams.put(stream, new ArrayList<>());
			return "{}";
		}
		// Operations other than these three, such as DescribeLogStreams, get
		// ResourceNotFoundException here, while CloudWatch Logs answers them.
		if (events == null || !operation.equals("PutLogEvents")) {
			return error("ResourceNotFoundException", "");
		}
		String expected = tokens.get(group + "/" + stream);
		// A mismatched sequenceToken is refused here along with the expected one, while CloudWatch
		// Logs itself accepts and ignores sequence tokens.
		if (!Objects.equals(expected, request.get("sequenceToken"))) {
			return error("InvalidSequenceTokenException",
					",\"expectedSequenceToken\":" + (expected == null ? "null" : "\"" + expected + "\""));
		}
		// Events are stored as sent, without the order, batch-size and age checks that
		// PutLogEvents applies.
		for (Object event : (List<?>) request.get("logEvents")) {
			events.add((Map<String, Object>) event);
			System.out.println(group + " " + stream + " " + events.get(events.size() - 1));
		}
		tokens.put(group + "/" + stream, String.valueOf(++lastToken));
		return "{\"nextSequenceToken\":\"" + lastToken + "\"}";
	}

	private static String error(String type, String fields) {
		return "{\"__type\":\"" + type + "\",\"message\":\"" + type + "\"" + fields + "}";
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** Reads JSON: objects, arrays, strings, numbers and null. */
	private static final class Json {

		private final String text;

		private int at;

		Json(String text) {
			this.text = text;
		}

		Object value() {
			char c = skipSpace();
			if (c == '{' || c == '[') {
				Map<String, Object> object = new HashMap<>();
				List<Object> array = new ArrayList<>();
				for (at++; skipSpace() != (c == '{' ? '}' : ']');) {
					if (c == '[') {
						array.add(value());
					} else {
						String name = (String) value();
						skipSpace();
						at++;
						object.put(name, value());
					}
					if (skipSpace() == ',') {
						at++;
					}
				}
				at++;
				return c == '{' ? object : array;
			}
			if (c == '"') {
				StringBuilder string = new StringBuilder();
				for (at++; (c = text.charAt(at++)) != '"'; string.append(c)) {
					if (c == '\\') {
						c = text.charAt(at++);
						int escape = "bfnrt".indexOf(c);
						c = c == 'u' ? (char) Integer.parseInt(text.substring(at, at += 4), 16)
								: escape >= 0 ? "\b\f\n\r\t".charAt(escape) : c;
					}
				}
				return string.toString();
			}
			int start = at;
			while (",}] \t\r\n".indexOf(text.charAt(at)) < 0) {
				at++;
			}
			String number = text.substring(start, at);
			return number.equals("null") ? null : new BigDecimal(number);
		}

		private char skipSpace() {
			while (Character.isWhitespace(text.charAt(at))) {
				at++;
			}
			return text.charAt(at);
		}
	}
}
