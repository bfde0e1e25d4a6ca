// Stand-in for the capture agent host's Synchronous event annotation: delivered before the sender goes on.
package cattura.agents.configuration.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Synchronous {
}
