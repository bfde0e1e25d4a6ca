// Stand-in for the capture agent host's Processor annotations and output status.
package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

	/** A method the host calls for each emitted event of the type, or of the simple class name. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface Subscribe {
		Class<?> type() default Void.class;

		String event() default "";
	}

	interface Factory {
		/** A method offered to other plug-ins by its name, or the method's name. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Service {
			String name() default "";

			String description() default "";

			@Retention(RetentionPolicy.RUNTIME)
			@Target(ElementType.PARAMETER)
			@interface Parameter {
				String name();
			}
		}
	}

	/** The status a processing step reports for an output. */
	final class STATUS {
		public enum TYPE { RUNNING, SUCCEEDED, FAILED }

		private final TYPE _type;
		private final String _message;

		public STATUS(TYPE type, String message) {
			_type = type;
			_message = message;
		}

		public TYPE getType() {
			return _type;
		}

		public String getMessage() {
			return _message;
		}
	}
}
