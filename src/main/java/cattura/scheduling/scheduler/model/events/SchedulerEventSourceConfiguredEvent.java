/*
 * Internal notification that pairs an event source with the configuration map it was set up with.
 * Both values are final and are set once in the constructor.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.abstracts.EventSource;

import java.beans.ConstructorProperties;
import java.util.Map;

import lombok.Data;

@Internal
@Data
public class SchedulerEventSourceConfiguredEvent extends Event {
    private final EventSource _eventSource;
    private final Map<String, Object> _configuration;

    /**
     * The annotation names the parameters eventSource and configuration, so bean-aware tools can
     * rebuild the object through this constructor.
     */
    @ConstructorProperties({"eventSource", "configuration"})
    public SchedulerEventSourceConfiguredEvent(EventSource eventSource, Map<String, Object> configuration) {
        _eventSource = eventSource;
        _configuration = configuration;
    }
}
