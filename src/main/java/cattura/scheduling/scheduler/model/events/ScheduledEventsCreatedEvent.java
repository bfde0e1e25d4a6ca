/*
 * Announces, to the user interface, that scheduled events were created. It carries their event and
 * task pairs, stored by ScheduledEventsEvent.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.vos.EventWithTask;

import java.util.Collection;

import lombok.Data;

@Internal(userInterfaceEvent = true)
@Data
public class ScheduledEventsCreatedEvent extends ScheduledEventsEvent {
    public ScheduledEventsCreatedEvent(Collection<EventWithTask> events) {
        super(events);
    }
}
