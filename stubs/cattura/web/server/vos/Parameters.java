// Stand-in for the capture agent host's request Parameters: the path's {names}, the query string,
// and a form or JSON body, with declared defaults where a value is absent.
package cattura.web.server.vos;

import cattura.utils.parsing.JSON;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.webbitserver.HttpRequest;

public class Parameters {

	private final Map<String, Object> _values = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public Parameters(HttpRequest request, Map<String, String> pathValues, Map<String, Object> defaults) {
		_values.putAll(defaults);
		for (String key : request.queryParamKeys()) {
			_values.put(key, request.queryParam(key));
		}
		String body = request.body();
		String type = String.valueOf(request.header("Content-Type"));
		if (body != null && (type.contains("json") || body.trim().startsWith("{"))) {
			_values.putAll(JSON.JSON.parse(body, Map.class).getOrRethrow());
		} else if (body != null && !body.isEmpty()) {
			for (String key : request.postParamKeys()) {
				_values.put(key, request.postParam(key));
			}
		}
		_values.putAll(pathValues);
	}

	public boolean containsKey(String key) {
		return _values.containsKey(key);
	}

	public Object get(String key) {
		return _values.get(key);
	}

	public String getString(String key) {
		Object value = _values.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public long getLong(String key) {
		Object value = _values.get(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
	}

	public Map<String, Object> asMap() {
		return Collections.unmodifiableMap(_values);
	}
}
