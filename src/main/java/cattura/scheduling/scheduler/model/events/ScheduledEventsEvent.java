/*
 * Base for notifications that carry a set of scheduled event and task pairs. Subclasses only pass
 * the collection up. The set is typed as OTHER_INTERNAL and is exposed both directly and as a data
 * map for the user interface.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.EventType;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.scheduler.model.vos.EventWithTask;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@Internal(userInterfaceEvent = true)
public abstract class ScheduledEventsEvent extends Event {
    private Set<EventWithTask> _events = Collections.EMPTY_SET;

    protected ScheduledEventsEvent(Collection<EventWithTask> events) {
        super(EventType.OTHER_INTERNAL, null);
        // copyOf takes a snapshot, so later changes to the caller's collection are not seen.
        // Duplicates collapse into one entry, and null elements throw.
        _events = ImmutableSet.copyOf(events);
    }

    public void setEvents(Collection<EventWithTask> events) {
        _events = ImmutableSet.copyOf(events);
    }

    public Set<EventWithTask> getEvents() {
        return _events;
    }

    public Map<String, Object> getData() {
        // The pairs appear in the data map under the single key "events".
        return ImmutableMap.of("events", _events);
    }
}
