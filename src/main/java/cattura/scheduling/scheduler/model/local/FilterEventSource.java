/*
 * Wraps another event source and passes its behaviour through, except that events are run through
 * a predicate both when read and when scheduled. Both getEvents overloads and both schedule
 * overloads go through the private filter helper. Unschedule, configuration, options and the
 * source name are forwarded unchanged, so removals are never filtered.
 */
package cattura.scheduling.scheduler.model.local;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class FilterEventSource extends EventSource implements AutoCloseable {

    private final Predicate<Event> _filter;
    private final EventSource _delegate;

    public FilterEventSource(final Predicate<Event> filter, final EventSource delegate) {

        _filter = filter;
        _delegate = delegate;
    }

    @Override
    public boolean canWriteEvents() {
        return _delegate.canWriteEvents();
    }

    @Override
    public List<Event> getEvents() {
        return filter(_delegate.getEvents());
    }

    @Override
    public List<Event> getEvents(final Date start, final Date end) {
        return filter(_delegate.getEvents(start, end));
    }

    @Override
    public boolean configure(Map<String, Object> params) {
        return _delegate.configure(params);
    }

    @Override
    public Map<String, Class> getOptions() {
        return _delegate.getOptions();
    }

    @Override
    public String getSourceName() {
        return _delegate.getSourceName();
    }

    @Override
    public void unschedule(Event... events) {
        _delegate.unschedule(events);
    }

    @Override
    public void unschedule(Iterable<Event> events) {
        _delegate.unschedule(events);
    }

    /**
     * Routes varargs through the Iterable overload so they are filtered too. Events rejected by
     * the predicate are dropped silently and never reach the delegate.
     */
    @Override
    public List<Event> schedule(Event... events) {
        return schedule(Arrays.asList(events));
    }

    @Override
    public List<Event> schedule(final Iterable<Event> events) {
        // Copies the input into an immutable list first, because filter needs a List. The copy
        // also rejects null elements with a NullPointerException.
        return _delegate.schedule(filter(ImmutableList.copyOf(events)));
    }

    private List<Event> filter(final List<Event> events) {
        return events.stream()
                .filter(_filter)
                .collect(Collectors.toList());
    }

    @Override
    public void close() throws Exception {
        // Closing only reaches the delegate when it is AutoCloseable; otherwise nothing happens.
        if (_delegate instanceof AutoCloseable)
            ((AutoCloseable) _delegate).close();
    }
    
    public EventSource getDelegate() {
    	return _delegate;
    }
}
