// Stand-in for the capture agent host's ConfigSerializer: turns JSON text into a value.
package com.cattura.share.processor.data_provider.parsing;

import cattura.utils.parsing.JSON;
import cattura.utils.parsing.StringMimeType;

import java.util.Optional;

public interface ConfigSerializer {

	Optional<Object> elementFromString(StringMimeType text);

	class Default implements ConfigSerializer {
		@Override
		public Optional<Object> elementFromString(StringMimeType text) {
			if (!"application/json".equals(text.getMimeType())) {
				return Optional.empty();
			}
			return JSON.JSON.parse(text.getText(), Object.class).asOptional();
		}
	}
}
