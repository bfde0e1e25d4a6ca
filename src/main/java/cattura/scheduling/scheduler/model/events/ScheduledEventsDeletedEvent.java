/*
 * Announces, to the user interface, that scheduled events were deleted. It carries their event and
 * task pairs, stored by ScheduledEventsEvent.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.vos.EventWithTask;

import java.util.Collection;

@Internal(userInterfaceEvent = true)
public class ScheduledEventsDeletedEvent extends ScheduledEventsEvent {
    public ScheduledEventsDeletedEvent(Collection<EventWithTask> events) {
        super(events);
    }
}
