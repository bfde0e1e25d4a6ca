/*
 * Announces, to the user interface, that scheduled events were updated. It carries their event and
 * task pairs, stored by ScheduledEventsEvent.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.vos.EventWithTask;

import java.util.Collection;

import lombok.Data;

@Internal(userInterfaceEvent = true)
@Data
public class ScheduledEventsUpdatedEvent extends ScheduledEventsEvent {
    public ScheduledEventsUpdatedEvent(Collection<EventWithTask> events) {
        super(events);
    }
}
