// Stand-in for the capture agent host's Cached: a lazily loaded value.
package cattura.utils.data_structures;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface Cached<T> {

	T get();

	final class Default<T> implements Cached<T> {
		private final Supplier<T> _loader;
		private volatile boolean _loading = false;
		private volatile T _value;

		private Default(Supplier<T> loader) {
			_loader = loader;
		}

		public static <T> Default<T> make(Supplier<T> loader) {
			return new Default<>(loader);
		}

		@Override
		public synchronized T get() {
			if (!_loading) {
				_loading = true;
				_value = _loader.get();
			}
			return _value;
		}

		/** Acts only once loading began; an unloaded value is left to load later. */
		public void ifLoadingOrLoadedThen(Consumer<T> action) {
			if (_loading) {
				action.accept(get());
			}
		}
	}
}
