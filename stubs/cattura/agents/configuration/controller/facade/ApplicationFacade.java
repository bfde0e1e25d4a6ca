// Stand-in for the capture agent host's ApplicationFacade: a PureMVC facade that delivers emitted
// events to the loaded plug-ins' @Processor.Subscribe methods.
package cattura.agents.configuration.controller.facade;

import com.cattura.share.processor.Processor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class ApplicationFacade extends Facade {

	private static final Logger LOGGER = Logger.getLogger(ApplicationFacade.class.getSimpleName());

	private final List<Object> _plugins = new CopyOnWriteArrayList<>();

	public ApplicationFacade(String key) {
		super(key);
	}

	public void addPlugin(Object plugin) {
		_plugins.add(plugin);
	}

	public List<Object> getPlugins() {
		return List.copyOf(_plugins);
	}

	/** What EMIT_EVENT does: each subscriber of the event's type, or of its simple class name, gets it. */
	public void emit(Object event) {
		LOGGER.info("Event " + event.getClass().getSimpleName());
		for (Object plugin : _plugins) {
			for (Method method : plugin.getClass().getMethods()) {
				Processor.Subscribe subscribe = method.getAnnotation(Processor.Subscribe.class);
				if (subscribe == null || !(subscribe.type().isInstance(event)
						|| subscribe.event().equals(event.getClass().getSimpleName()))) {
					continue;
				}
				try {
					if (method.getParameterCount() == 0) {
						method.invoke(plugin);
					} else {
						method.invoke(plugin, event);
					}
				} catch (InvocationTargetException exception) {
					handleException(exception.getCause());
				} catch (IllegalAccessException exception) {
					handleException(exception);
				}
			}
		}
	}

	/** What HANDLE_EXCEPTION does: the problem is logged. */
	public void handleException(Object problem) {
		if (problem instanceof Throwable) {
			LOGGER.log(Level.WARNING, "Exception: " + problem, (Throwable) problem);
		} else {
			LOGGER.warning(String.valueOf(problem));
		}
	}
}
