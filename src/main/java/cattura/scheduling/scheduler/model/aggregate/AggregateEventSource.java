/*
 * Combines several event sources so they act as one. Reads join the events of every delegate, in
 * the order the delegates were added. Writes go only to the first delegate that currently reports
 * it can write. Each call asks the delegates again whether they can write, so the chosen writer
 * can change between calls.
 */
package cattura.scheduling.scheduler.model.aggregate;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AggregateEventSource extends EventSource {

    /**
     * The insertion order decides the order of events in the read results and which delegate
     * findFirstWritable picks.
     */
    private final List<EventSource> _delegates = Lists.newArrayList();

    public AggregateEventSource(EventSource... sources) {
        for (EventSource source : sources) _delegates.add(source);
    }

    public void addEventSource(EventSource eventSource) {
        _delegates.add(eventSource);
    }

    @Override
    public boolean canWriteEvents() {
        return findFirstWritable().isPresent();
    }

    @Override
    public List<Event> getEvents() {
        // Duplicates are not removed, so an event returned by two delegates appears twice. With no
        // delegates the result is empty.
        return _delegates.stream()
                .map(EventSource::getEvents)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<Event> getEvents(Date start, Date end) {
        return _delegates.stream()
                .map(source -> source.getEvents(start, end))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<Event> schedule(Iterable<Event> events) {
        // If no delegate can write, nothing is scheduled and an immutable empty list is returned.
        // For example, two read-only sources give an empty list.
        return findFirstWritable()
                .map(eventSource -> eventSource.schedule(events))
                .orElse((List<Event>) Collections.EMPTY_LIST);
    }

    @Override
    public void unschedule(Iterable<Event> events) {
        // If no delegate can write, the events are silently left in place.
        findFirstWritable().ifPresent(eventSource -> eventSource.unschedule(events));
    }

    protected Optional<EventSource> findFirstWritable() {
        // The search stops at the first delegate whose canWriteEvents is true. Later delegates are
        // never asked.
        return _delegates.stream()
                .filter(EventSource::canWriteEvents)
                .findFirst();
    }
}
