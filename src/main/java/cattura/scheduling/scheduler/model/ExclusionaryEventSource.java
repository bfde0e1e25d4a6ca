/*
 * Wraps another event source, passing every read, write and configuration call straight to it,
 * while keeping a set of exclusion predicates. Scheduling drops any event an exclusion matches
 * before the wrapped source sees it. Adding an exclusion first unschedules the already scheduled
 * events it matches, then stores it. The class is itself a predicate, true for events no exclusion
 * matches.
 */
package cattura.scheduling.scheduler.model;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Provides a simple way to exclude some events from scheduling. If an exclusion is added that
 * matches already scheduled events, those events will be unscheduled.
 */
public class ExclusionaryEventSource<P extends Predicate<Event>> extends EventSource implements Predicate<Event> {

	private final EventSource _delegate;
	/**
	 * A hash set, so an exclusion equal to one already held is stored once, and removal works by
	 * equality.
	 */
	private final Set<P> _exclusions = Sets.newHashSet();

	public ExclusionaryEventSource(EventSource $delegate) {
		_delegate = $delegate;
	}

	public Set<P> getExclusions() {
		return ImmutableSet.copyOf(_exclusions);
	}

	public void addExclusion(final P $filter) {
		// Existing matches are removed here; later matches are dropped by schedule instead.
		unscheduleExcludedEvents($filter);
		_exclusions.add($filter);
	}

	public void removeExclusion(final P $filter) {
		_exclusions.remove($filter);
	}

	@Override
	public List<Event> schedule(final Event... $events) {
		return schedule(Arrays.asList($events));
	}

	@Override
	public List<Event> schedule(final Iterable<Event> $events) {
		// Copies the events into a list, then keeps only unexcluded ones; with one exclusion
		// matching A, scheduling A and B passes only B on.
		return _delegate.schedule(ImmutableList.copyOf($events)
				.stream()
				.filter(this::canScheduleEvent)
				.collect(Collectors.toList()));
	}

	@Override
	public final boolean test(final Event $event) {
		return canScheduleEvent($event);
	}

	/**
	 * With no exclusions every event passes.
	 */
	public boolean canScheduleEvent(final Event $event) {
		for (final P exclusion : _exclusions) {
			if (exclusion.test($event)) return false;
		}
		return true;
	}

	@Override
	public boolean canWriteEvents() {
		return _delegate.canWriteEvents();
	}

	@Override
	public List<Event> getEvents() {
		return _delegate.getEvents();
	}

	@Override
	public List<Event> getEvents(Date $start, Date $end) {
		return _delegate.getEvents($start, $end);
	}

	@Override
	public boolean configure(Map<String, Object> $params) {
		return _delegate.configure($params);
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
	public void unschedule(Event... $events) {
		_delegate.unschedule($events);
	}

	@Override
	public void unschedule(Iterable<Event> $events) {
		_delegate.unschedule($events);
	}

	protected void unscheduleExcludedEvents(P $filter) {
		unschedule(getEventsForExclusion($filter));
	}

	protected List<Event> getEventsForExclusion(P $filter) {
		// Tests the filter against every event the wrapped source returns.
		return getEvents().stream().filter($filter).collect(Collectors.toList());
	}

}
