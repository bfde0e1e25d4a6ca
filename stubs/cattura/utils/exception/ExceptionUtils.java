// Stand-in for the capture agent host's ExceptionUtils.
package cattura.utils.exception;

import cattura.utils.data_structures.Either;

import java.util.concurrent.Callable;

public final class ExceptionUtils {

	private ExceptionUtils() {}

	/** Runs the call; its result becomes the value, a throw becomes the error. */
	public static <T> Either<T> asEither(Callable<T> call) {
		try {
			return Either.make(call.call());
		} catch (Exception exception) {
			return Either.error(exception);
		}
	}
}
