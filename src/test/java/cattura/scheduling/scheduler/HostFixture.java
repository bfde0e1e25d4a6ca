/*
 * Runs the example host in the same JVM for tests and lets them call it over HTTP. The constructor
 * creates a temporary data folder, then start() finds a free port and builds an ExampleHost on
 * that port with the given plug-ins. restart() closes the host and starts a new one on the same
 * folder, which lets tests check what survives. Every request goes through send(), which builds a
 * URI from the current port and wraps the status and text body in a Response that can parse the
 * body as JSON.
 */
package cattura.scheduling.scheduler;

import cattura.example.ExampleHost;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.utils.parsing.JSON;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The example host started in-process on a free port with a temporary data folder, called over HTTP. */
public class HostFixture implements AutoCloseable {

	/**
	 * Kept across restart(), so each new host opens the folder the previous one wrote to.
	 */
	public final File data;
	/**
	 * The same plug-in objects go to every host that start() builds, including after a restart.
	 */
	private final Object[] _plugins;
	private final HttpClient _client = HttpClient.newHttpClient();
	/**
	 * Set again by each start(); uri() reads it on every request, so calls made after a restart
	 * reach the new host.
	 */
	private int _port;
	private ExampleHost _host;

	public HostFixture(Object... plugins) throws Exception {
		data = Files.createTempDirectory("scheduler-host").toFile();
		_plugins = plugins;
		start();
	}

	private void start() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed by the try before the host
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			_port = socket.getLocalPort();
		}
		_host = new ExampleHost(data, _port, _plugins);
	}

	/** Stops the host and starts a new one on the same data folder. */
	public void restart() throws Exception {
		// The old host is closed first, then start() picks a new port and builds a fresh host on
		// the same data folder.
		_host.close();
		start();
	}

	public ExampleHost host() {
		return _host;
	}

	public SchedulerProxy proxy() {
		// Looked up on each call, so after restart() the proxy belongs to the current host.
		return (SchedulerProxy) _host.getFacade().retrieveProxy(SchedulerProxy.NAME);
	}

	public Response get(String path) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).GET());
	}

	public Response delete(String path) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).DELETE());
	}

	/** A form post of the given keys and values, in pairs. */
	public Response post(String path, Object... form) throws Exception {
		StringBuilder body = new StringBuilder();
		// The arguments must come in key/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the missing value. Only values are URL-encoded after
		// String.valueOf, so ("title", "a b", "n", 2) becomes "title=a+b&n=2".
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(form[i + 1]), StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public Response postJSON(String path, Object body) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JSON.JSON.stringify(body).getOrRethrow())));
	}

	/** Calls the plug-in's service with named parameters, in pairs. */
	public Response service(String name, Object... arguments) throws Exception {
		// A LinkedHashMap keeps the arguments' order in the JSON. Keys are cast to String, so a
		// non-string key throws ClassCastException.
		Map<String, Object> map = new java.util.LinkedHashMap<>();
		for (int i = 0; i < arguments.length; i += 2) {
			map.put((String) arguments[i], arguments[i + 1]);
		}
		return postJSON("/services/" + name, map);
	}

	/** Schedules a capture through the API; returns its id. */
	public String createCapture(String title, long startTime, double minutes) throws Exception {
		// The duration is sent in minutes, and the capture uses the "lecture" template.
		Response response = post("/api/v1/scheduler/events", "presentationTitle", title, "template", "lecture",
				"startTime", startTime, "duration", minutes);
		// Any status other than 200 fails the calling test, with the response body as the message.
		if (response.status != 200) {
			throw new AssertionError(response.body);
		}
		return (String) response.map().get("id");
	}

	private URI uri(String path) {
		return URI.create("http://127.0.0.1:" + _port + path);
	}

	private Response send(HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = _client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Response(response.statusCode(), response.body());
	}

	@Override
	public void close() throws Exception {
		_host.close();
	}

	public static long minutesFromNow(double minutes) {
		// For example, 0.05 minutes gives now plus 3000 ms; the cast drops any fraction of a
		// millisecond.
		return System.currentTimeMillis() + (long) (minutes * 60000);
	}

	public static final class Response {
		public final int status;
		public final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}

		@SuppressWarnings("unchecked")
		public Map<String, Object> map() {
			return JSON.JSON.parse(body, Map.class).getOrRethrow();
		}

		@SuppressWarnings("unchecked")
		public List<Map<String, Object>> list() {
			return JSON.JSON.parse(body, List.class).getOrRethrow();
		}

		public List<Object> field(String name) {
			// Gives one value per item in list order, for example every event's "id"; an item
			// without the key gives null.
			return list().stream().map(item -> item.get(name)).collect(Collectors.toList());
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
