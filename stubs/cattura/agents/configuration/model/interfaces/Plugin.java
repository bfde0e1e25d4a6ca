// Stand-in for the capture agent host's Plugin interface and the annotations the host reads.
package cattura.agents.configuration.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

	/** Other class names the plug-in was known by. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	@interface AlsoKnownAs {
		String[] value();
	}

	/** Fields the host fills before the load method runs. */
	interface Inject {
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Info {}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface Facade {}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface SystemSettings {}

		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		@interface UserSettings {}
	}

	interface On {
		/** Run by the host once the fields are injected. */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		@interface Load {}
	}
}
