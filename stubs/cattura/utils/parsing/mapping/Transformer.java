// Stand-in for the capture agent host's Transformer: maps a map or bean to the given type.
package cattura.utils.parsing.mapping;

import cattura.utils.data_structures.Either;
import cattura.utils.parsing.JSON;

import java.util.function.Function;

public class Transformer<T> implements Function<Object, Either<T>> {

	private final Class<T> _type;

	public Transformer(Class<T> type) {
		_type = type;
	}

	@Override
	public Either<T> apply(Object value) {
		if (_type.isInstance(value)) {
			return Either.make(_type.cast(value));
		}
		return JSON.JSON.convert(value, _type);
	}
}
