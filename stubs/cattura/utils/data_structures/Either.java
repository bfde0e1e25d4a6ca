// Stand-in for the capture agent host's Either: a value or an error.
package cattura.utils.data_structures;

import java.util.Optional;
import java.util.function.Consumer;

public final class Either<T> {

	/** A function that may throw; a throw becomes the error of the mapped Either. */
	public interface ThrowingFunction<A, B> {
		B apply(A value) throws Exception;
	}

	private final T _value;
	private final Throwable _error;

	private Either(T value, Throwable error) {
		_value = value;
		_error = error;
	}

	public static <T> Either<T> make(T value) {
		return new Either<>(value, null);
	}

	public static <T> Either<T> error(Throwable error) {
		return new Either<>(null, error);
	}

	public boolean hasValue() {
		return _error == null;
	}

	/** The value, or null when this holds an error. */
	public T getVal() {
		return _value;
	}

	public T getOrRethrow() {
		if (_error instanceof RuntimeException) {
			throw (RuntimeException) _error;
		}
		if (_error != null) {
			throw new RuntimeException(_error);
		}
		return _value;
	}

	public Optional<T> asOptional() {
		return hasValue() ? Optional.ofNullable(_value) : Optional.empty();
	}

	public T or(T other) {
		return hasValue() ? _value : other;
	}

	public <R> Either<R> map(ThrowingFunction<? super T, ? extends R> function) {
		if (!hasValue()) {
			return error(_error);
		}
		try {
			return make(function.apply(_value));
		} catch (Exception exception) {
			return error(exception);
		}
	}

	public Either<T> ifError(Consumer<Throwable> consumer) {
		if (!hasValue()) {
			consumer.accept(_error);
		}
		return this;
	}
}
