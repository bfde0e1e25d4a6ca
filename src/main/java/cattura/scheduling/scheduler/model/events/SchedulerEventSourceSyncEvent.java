/*
 * Internal user-interface notification that an event source was synchronized. It carries that
 * source with the resulting event and task pairs, which the base class snapshots into a set.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.vos.EventWithTask;

import java.util.List;

import lombok.Data;

@Internal(userInterfaceEvent = true)
@Data
public class SchedulerEventSourceSyncEvent extends ScheduledEventsEvent {
    private final EventSource _eventSource;

    public SchedulerEventSourceSyncEvent(EventSource eventSource, List<EventWithTask> events) {
        super(events);
        _eventSource = eventSource;
    }
}
