// Stand-in for the capture agent host's JSON helper, on Jackson.
package cattura.utils.parsing;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class JSON {

	public static final JSON JSON = new JSON();

	private final ObjectMapper _mapper = new ObjectMapper()
			.findAndRegisterModules()
			.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
			.enable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

	public <T> Either<T> parse(String text, Class<T> type) {
		return ExceptionUtils.asEither(() -> _mapper.readValue(text, type));
	}

	public Either<String> stringify(Object value) {
		return ExceptionUtils.asEither(() -> _mapper.writeValueAsString(value));
	}

	/** Converts a map or bean into the given type, as the JSON text of one would parse. */
	public <T> Either<T> convert(Object value, Class<T> type) {
		return ExceptionUtils.asEither(() -> _mapper.convertValue(value, type));
	}
}
