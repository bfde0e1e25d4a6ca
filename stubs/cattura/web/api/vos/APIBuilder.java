// Stand-in for the capture agent host's APIBuilder: groups of API methods, served on webbit as
// /api/v{version}/{path}.
package cattura.web.api.vos;

import cattura.utils.parsing.JSON;
import cattura.web.server.vos.Parameters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class APIBuilder implements HttpHandler {

	private static final String PATH_VALUES = "APIBuilder.pathValues";

	private final Map<String, APIGroup> _groups = new LinkedHashMap<>();

	/** The same name and version give the same group. */
	public synchronized APIGroup group(String name, String title, String description, int version) {
		return _groups.computeIfAbsent(name + "/" + version, key -> new APIGroup(version));
	}

	public JSON getJSON() {
		return JSON.JSON;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		String path = URI.create(request.uri()).getPath();
		APIMethod best = null;
		Map<String, String> bestValues = null;
		for (APIGroup group : List.copyOf(_groups.values())) {
			String prefix = "/api/v" + group._version + "/";
			if (!path.startsWith(prefix)) {
				continue;
			}
			for (APIMethod method : group._methods) {
				if (!method._verb.equalsIgnoreCase(request.method())) {
					continue;
				}
				for (String pattern : method._paths) {
					// A literal segment wins over a {name} segment.
					Map<String, String> values = pathValues(pattern, path.substring(prefix.length()));
					if (values != null && (best == null || values.size() < bestValues.size())) {
						best = method;
						bestValues = values;
					}
				}
			}
		}
		if (best == null) {
			control.nextHandler();
			return;
		}
		request.data(PATH_VALUES, bestValues);
		best._handler.handleHttpRequest(request, response, control);
	}

	/** The {name} values of a path that matches the pattern, or null. */
	private static Map<String, String> pathValues(String pattern, String path) {
		String[] patternParts = pattern.split("/");
		String[] pathParts = path.split("/");
		if (patternParts.length != pathParts.length) {
			return null;
		}
		Map<String, String> values = new LinkedHashMap<>();
		for (int i = 0; i < patternParts.length; i++) {
			if (patternParts[i].startsWith("{") && patternParts[i].endsWith("}")) {
				values.put(patternParts[i].substring(1, patternParts[i].length() - 1),
						java.net.URLDecoder.decode(pathParts[i], java.nio.charset.StandardCharsets.UTF_8));
			} else if (!patternParts[i].equals(pathParts[i])) {
				return null;
			}
		}
		return values;
	}

	public class APIGroup {
		private final int _version;
		private final List<APIMethod> _methods = new CopyOnWriteArrayList<>();

		APIGroup(int version) {
			_version = version;
		}

		public APIMethod method(String name, String path, String description) {
			return method(name, List.of(path), description);
		}

		public APIMethod method(String name, List<String> paths, String description) {
			APIMethod method = new APIMethod(_version, paths);
			_methods.add(method);
			return method;
		}
	}

	public static class APIMethod {
		private final int _version;
		private final List<String> _paths;
		private final List<String> _names = new ArrayList<>();
		private final Map<String, Object> _defaults = new LinkedHashMap<>();
		private String _verb = "post";
		private HttpHandler _handler;

		APIMethod(int version, List<String> paths) {
			_version = version;
			_paths = paths;
		}

		public APIMethod verb(String verb) {
			_verb = verb;
			return this;
		}

		public APIMethod param(String type, String name, String description) {
			_names.add(name);
			return this;
		}

		public APIMethod param(String type, String name, String description, Object defaultValue) {
			_defaults.put(name, defaultValue);
			return param(type, name, description);
		}

		public APIMethod handler(HttpHandler handler) {
			_handler = handler;
			return this;
		}

		public APIMethod handler(Handler handler) {
			return handler((request, response, control) -> handler.handle(this, request, response));
		}

		@SuppressWarnings("unchecked")
		public Parameters getParameters(HttpRequest request) {
			Object pathValues = request.data(PATH_VALUES);
			return new Parameters(request, pathValues == null ? Map.of() : (Map<String, String>) pathValues, _defaults);
		}
	}

	/**
	 * An API method's code: its one public handle(...) method takes the declared parameters in order,
	 * converted to its parameter types, and its result is answered as JSON.
	 */
	public abstract static class Handler {

		final void handle(APIMethod method, HttpRequest request, HttpResponse response) {
			int status = 200;
			Object answer;
			try {
				Method handle = Arrays.stream(getClass().getDeclaredMethods())
						.filter(candidate -> candidate.getName().equals("handle")).findFirst()
						.orElseThrow(() -> new IllegalStateException("No handle method in " + getClass()));
				handle.setAccessible(true);
				Parameters parameters = method.getParameters(request);
				Object[] arguments = new Object[handle.getParameterCount()];
				for (int i = 0; i < arguments.length; i++) {
					arguments[i] = convert(parameters, method._names.get(i), handle.getParameterTypes()[i]);
				}
				answer = handle.invoke(this, arguments);
			} catch (InvocationTargetException exception) {
				status = exception.getCause() instanceof IllegalArgumentException ? 400 : 500;
				answer = Map.of("error", String.valueOf(exception.getCause().getMessage()));
			} catch (IllegalArgumentException exception) {
				status = 400;
				answer = Map.of("error", String.valueOf(exception.getMessage()));
			} catch (ReflectiveOperationException | RuntimeException exception) {
				status = 500;
				answer = Map.of("error", String.valueOf(exception));
			}
			response.status(status).header("Content-Type", "application/json")
					.content(JSON.JSON.stringify(answer).getOrRethrow()).end();
		}

		private static Object convert(Parameters parameters, String name, Class<?> type) {
			Object value = parameters.get(name);
			if (type == long.class || type == int.class) {
				long number = value == null ? 0 : parameters.getLong(name);
				return type == long.class ? (Object) number : (Object) (int) number;
			}
			if (value == null || type.isInstance(value)) {
				return value;
			}
			if (type == String.class) {
				return JSON.JSON.stringify(value).getOrRethrow();
			}
			if (value instanceof String && List.class.isAssignableFrom(type)) {
				return JSON.JSON.parse((String) value, List.class).asOptional()
						.orElseGet(() -> Arrays.asList(((String) value).split(",")));
			}
			return JSON.JSON.parse(String.valueOf(value), type).getOrRethrow();
		}
	}
}
