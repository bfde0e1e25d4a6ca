// Stand-in for the capture agent host's Settings: typed reads over a key-value map.
package cattura.utils.settings;

import cattura.utils.parsing.JSON;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface Settings {

	Optional<Object> get(String key);

	Set<String> keys();

	void set(String key, Object value);

	void unset(String key);

	void onUpdate(Consumer<Settings> listener);

	default Optional<String> getString(String key) {
		return get(key).filter(value -> value instanceof String || value instanceof Number || value instanceof Boolean)
				.map(String::valueOf);
	}

	default Optional<Long> getLong(String key) {
		return getDouble(key).map(Double::longValue);
	}

	default Optional<Double> getDouble(String key) {
		return get(key).flatMap(value -> {
			if (value instanceof Number) {
				return Optional.of(((Number) value).doubleValue());
			}
			try {
				return Optional.of(Double.parseDouble(String.valueOf(value).trim()));
			} catch (NumberFormatException unreadable) {
				return Optional.empty();
			}
		});
	}

	default Optional<Boolean> getBoolean(String key) {
		return get(key).flatMap(value -> {
			if (value instanceof Boolean) {
				return Optional.of((Boolean) value);
			}
			String text = String.valueOf(value).trim();
			if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
				return Optional.of(Boolean.parseBoolean(text));
			}
			return Optional.empty();
		});
	}

	/** A value of the type as it is, JSON text parsed into it, or a map or bean converted to it. */
	default <T> Optional<T> getAs(String key, Class<T> type) {
		return get(key).flatMap(value -> {
			if (type.isInstance(value)) {
				return Optional.of(type.cast(value));
			}
			if (value instanceof String) {
				return JSON.JSON.parse((String) value, type).asOptional();
			}
			return JSON.JSON.convert(value, type).asOptional();
		});
	}

	class Default implements Settings {
		private final Map<String, Object> _values = new ConcurrentHashMap<>();
		private final CopyOnWriteArrayList<Consumer<Settings>> _listeners = new CopyOnWriteArrayList<>();

		public Default() {}

		public Default(Map<String, Object> values) {
			values.forEach((key, value) -> {
				if (value != null) {
					_values.put(key, value);
				}
			});
		}

		@Override
		public Optional<Object> get(String key) {
			return Optional.ofNullable(_values.get(key));
		}

		@Override
		public Set<String> keys() {
			return Collections.unmodifiableSet(_values.keySet());
		}

		@Override
		public void set(String key, Object value) {
			_values.put(key, value);
			_listeners.forEach(listener -> listener.accept(this));
		}

		@Override
		public void unset(String key) {
			_values.remove(key);
		}

		@Override
		public void onUpdate(Consumer<Settings> listener) {
			_listeners.add(listener);
		}
	}
}
