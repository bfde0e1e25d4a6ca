package cattura.scheduler.model;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.abstracts.Task.Action;
import cattura.scheduler.model.abstracts.TaskSource;
import cattura.scheduler.model.vos.EventWithTask;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.Thread.UncaughtExceptionHandler;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;

import org.threeten.extra.Interval;

public class Scheduler {

	@SuppressWarnings("WeakerAccess")
	public static final String NAME = Scheduler.class.getSimpleName();

	@SuppressWarnings("WeakerAccess")
	private static final Logger LOGGER = Logger.getLogger(NAME);
	private EventSource _eventSource;
	private TaskSource _taskSource;
	private UncaughtExceptionHandler _exceptionHandler;
	/**
	 * Keyed by "eventID.actionType"; holds only futures added by scheduleAction and removed by
	 * unscheduleAction.
	 */
	private final Map<String, ScheduledFuture> _scheduled = new LinkedHashMap<>();

	private final ScheduledThreadPoolExecutor _executor =
			new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder().setDaemon(true)
					.setNameFormat(NAME + " thread")
					.build());

	public Scheduler(final EventSource $eventSource, final TaskSource $taskSource) {
		_eventSource = $eventSource;
		_taskSource = $taskSource;

		// A single thread runs every action in time order, so two actions never run concurrently
		// and a slow action delays later ones.
		_executor.setMaximumPoolSize(1);
		// Without this, cancelled futures would stay in the queue until their delay ran out.
		_executor.setRemoveOnCancelPolicy(true);
	}

	public void refreshTimer() {
		refreshTimer(_eventSource.getEvents());
	}

	public void refreshTimer(final Event... $events) {
		refreshTimer(Arrays.asList($events));
	}

	public void refreshTimer(final Iterable<Event> $events) {
		// Unscheduling first clears stale futures so the following schedule picks up changed times
		// or actions.
		for (final Event event : $events) {
			unscheduleTaskForEvent(event);
			scheduleTaskForEvent(event);
		}
	}

	/**
	 * Schedules a single event with task.
	 *
	 * @param $event
	 * 		The event to be scheduled.
	 * @param $task
	 * 		The task associated with the event.
	 *
	 * @return A {@link ScheduleResult} object with scheduled events or info on conflicts.
	 */
	public ScheduleResult schedule(final Event $event, final Task $task) {
		return schedule(Arrays.asList(new EventWithTask($event, $task)));
	}

	/**
	 * Schedules one or more {@link EventWithTask} objects.
	 *
	 * @param $events
	 * 		A list of <b>{@link EventWithTask}</b> objects to be scheduled.
	 *
	 * @return A {@link ScheduleResult} object with scheduled events or info on conflicts.
	 */
	public ScheduleResult schedule(final EventWithTask... $events) {
		return schedule(Arrays.asList($events));
	}

	/**
	 * Schedules a list of {@link EventWithTask} objects. This will overwrite any existing
	 * <b>Event</b> object with the same ID, while also updating any associated <b>Task</b> objects.
	 *
	 * @param $events
	 * 		A list of <b>{@link EventWithTask}</b> objects to be scheduled.
	 *
	 * @return A {@link ScheduleResult} object with scheduled events or info on conflicts.
	 */
	public ScheduleResult schedule(final Iterable<EventWithTask> $events) {
		final ScheduleResult result = new ScheduleResult();
		final List<Event> scheduledEvents = Lists.newArrayList();
		final List<EventWithTask> scheduledEventsWithTasks = Lists.newArrayList();

		// A read-only event source writes nothing and returns a result with no scheduled events,
		// so isSuccessful is false.
		if (_eventSource.canWriteEvents()) {
			// Validation covers the whole batch before any write, so a conflict anywhere means
			// none of the events is saved.
			final Multimap<Event, Event> conflicts = validateScheduleChanges($events);
			if (!conflicts.isEmpty()) {
				result.setConflicts(conflicts);
				return result;
			}

			for (final EventWithTask eventWithTask : $events) {
				for (final Event scheduledEvent : _eventSource.schedule(Arrays.asList(eventWithTask.getEvent()))) {
					scheduledEvents.add(scheduledEvent);
					// The task is linked to the ID the source returns, which can differ from the
					// ID on the submitted event.
					eventWithTask.getTask().setEventID(scheduledEvent.getID());

					_taskSource.saveTask(eventWithTask.getTask());
					scheduledEventsWithTasks.add(new EventWithTask(scheduledEvent,
							_taskSource.getTaskForEvent(scheduledEvent)));
				}
			}

			// Runs only over events the source returned, arming timers for their tasks.
			refreshTimer(scheduledEvents);
			result.setScheduledEvents(scheduledEventsWithTasks);
		}

		return result;
	}

	/**
	 * Unschedules a list of {@link EventWithTask} objects.
	 *
	 * @param $events
	 * 		The list of {@link EventWithTask} objects to be unscheduled.
	 *
	 * @return A list of all the {@link EventWithTask} objects that were unscheduled.
	 */
	public List<EventWithTask> unschedule(final EventWithTask... $events) {
		return unschedule(Arrays.asList($events));
	}

	/**
	 * Unschedules a list of {@link EventWithTask} objects.
	 *
	 * @param $events
	 * 		The list of {@link EventWithTask} objects to be unscheduled.
	 *
	 * @return A list of all the {@link EventWithTask} objects that were unscheduled.
	 */
	public List<EventWithTask> unschedule(final Iterable<EventWithTask> $events) {
		final List<EventWithTask> unscheduledEvents = Lists.newArrayList();

		for (final EventWithTask event : $events) {
			// Timers and the task are removed even when the event source is read-only.
			if (_eventSource.canWriteEvents()) {
				_eventSource.unschedule(Arrays.asList(event.getEvent()));
			}

			// The task is fetched before its actions are unscheduled, since unscheduling needs the
			// task to list the actions.
			final Task task = _taskSource.getTaskForEvent(event.getEvent());

			unscheduleTaskForEvent(event.getEvent());
			_taskSource.removeTask(task);

			unscheduledEvents.add(new EventWithTask(event.getEvent(), task));
		}

		return Collections.unmodifiableList(unscheduledEvents);
	}

	/**
	 * This will iterate over the list of actions defined for the associated <b>Task</b> and
	 * schedule future actions (in scheduler-source-agnostic format).
	 *
	 * @param $event
	 * 		The event to be scheduled.
	 * @param $actionTypes
	 * 		A list of action types to filter by. Only actions of these types will be acted upon.
	 * 		<b>Leave empty for no filter.</b>
	 */
	public void scheduleTaskForEvent(final Event $event, final String... $actionTypes) {
		for (final Action action : getActionsForEvent($event, Arrays.asList($actionTypes))) {
			scheduleAction($event, action);
		}
	}

	/**
	 * This will iterate over the list of actions for the <b>Task</b> and unschedule future actions (in
	 * scheduler-source-agnostic format).
	 *
	 * @param $event
	 * 		The <b>Event</b> for which the <b>Task</b> actions should be unscheduled.
	 * @param $actionTypes
	 * 		A list of action types to filter by. Only actions of these types will be acted upon.
	 * 		<b>Leave empty for no filter.</b>
	 */
	public void unscheduleTaskForEvent(final Event $event, final String... $actionTypes) {
		for (final Action action : getActionsForEvent($event, Arrays.asList($actionTypes))) {
			unscheduleAction($event, action);
		}
	}

	/**
	 * Immediately trigger a specific action type for an event.
	 *
	 * @param $event
	 * 		The event that has the action to be triggered.
	 * @param $actionType
	 * 		The type of the action to run.
	 */
	public void triggerAction(final Event $event, final String $actionType) {
		if ($event == null) {
			return;
		}

		try {
			// get(0) on an empty list throws, which the catch below turns into a warning; with
			// several actions of this type only the first runs.
			final Action action = getActionsForEvent($event, Arrays.asList($actionType)).get(0);
			if (action != null && action.getRunnable() != null) {
				// Runs on the caller's thread, not the scheduler thread, and exceptions here are
				// not passed to the handler.
				action.getRunnable().run();
				// remove scheduled task if it exists
				unscheduleAction($event, action);
			}
		} catch (final IndexOutOfBoundsException $failure) {
			LOGGER.warning("No action " + $actionType + " found for " + $event.getTitle());
		}
	}

	private void scheduleAction(final Event $event, final Action $action) {
		// Key is event ID plus action type, so one event holds at most one pending future per
		// action type.
		final String mapKey = $event.getID() + "." + $action.getType();
		// An already pending action is left as is; callers that want new timing must unschedule
		// first, as refreshTimer does.
		if (!_scheduled.containsKey(mapKey)) {
			final long latenessToleranceMillis = $action.getLatenessTolerance()
					.toMillis();
			// Negative when the action time is already past; the executor runs a negative delay
			// immediately, so a late action within tolerance fires at once.
			final long delayMillis = $action.getTime($event).getTime() - System.currentTimeMillis();
			// skip actions that are already later than their tolerance allows
			if (delayMillis < -latenessToleranceMillis) {
				return;
			}
			// The runnable is wrapped so an exception is logged and passed to the handler instead
			// of being stored silently in the future.
			_scheduled.put(mapKey, _executor.schedule(() -> {
				try {
					$action.getRunnable().run();
				} catch (final Exception $ex) {
					LOGGER.log(Level.WARNING,
							"Uncaught exception in " + $event.getID() + "." + $action.getType() + ": " + $ex.getClass()
									.getName(), $ex);
					final UncaughtExceptionHandler handler = getUncaughtExceptionHandler();
					if (handler != null) {
						handler.uncaughtException(Thread.currentThread(), $ex);
					}
				}
			}, delayMillis, TimeUnit.MILLISECONDS));
		}
	}

	private void unscheduleAction(final Event $event, final Action $action) {
		final String mapKey = $event.getID() + "." + $action.getType();
		if (_scheduled.containsKey(mapKey)) {
			// cancel(false) lets an action that is already running finish; the remove-on-cancel
			// policy drops the cancelled task from the executor queue.
			_scheduled.remove(mapKey).cancel(false);
		}
	}

	/**
	 * Validates a prospective schedule update by comparing it to the existing schedule and returning
	 * all conflicts that would occur.
	 *
	 * @param $updatedEvents
	 * 		A set of revised or new events to be scheduled.
	 *
	 * @return A multimap with a collection of conflicting events for every event that would be in
	 * conflict.
	 */
	public Multimap<Event, Event> validateScheduleChanges(final Iterable<EventWithTask> $updatedEvents) {
		// get date range for all our updated events, so that we don't compare events outside of the update range
		final Interval rangeToUpdate = getRangeForEvents($updatedEvents);
		// get the schedule as it exists now. we'll make our changes to this list.
		final List<EventWithTask> prospectiveSchedule =
				Lists.newArrayList(getEventsWithAssociatedTasks(Date.from(rangeToUpdate.getStart()),
						Date.from(rangeToUpdate.getEnd())));

		// loop through each updated event and update the 'fake' schedule with it
		for (final EventWithTask updatedEvent : $updatedEvents) {
			// The range was computed above by calling getEvent on each entry, so a null entry
			// fails there before reaching this check.
			Preconditions.checkNotNull(updatedEvent, "$updatedEvents includes a null EventWithTask");
			Preconditions.checkNotNull(updatedEvent.getEvent(),
					"$updatedEvents includes an EventWithTask with a null event");
			// only an updated event with an ID can replace an existing one
			if (updatedEvent.getEvent().getID() != null) {
				// remove any EventWithTask objects in our 'fake' schedule that match our updated event
				for (final EventWithTask existingEvent : ImmutableList.copyOf(prospectiveSchedule)) {
					if (Objects.equals(existingEvent.getEvent()
							.getID(), updatedEvent.getEvent()
							.getID())) {
						// match -- remove it
						prospectiveSchedule.remove(existingEvent);
					}
				}
			}
			// add our updated event to the 'fake' schedule
			prospectiveSchedule.add(updatedEvent);
		}

		// find any overlapping start and stop times
		return findConflicts(prospectiveSchedule);
	}

	public EventSource getEventSource() {
		return _eventSource;
	}

	public TaskSource getTaskSource() {
		return _taskSource;
	}

	/**
	 * Return a list of all <b>EventWithTask</b> objects, which pairs an Event with the associated Task.
	 * Note that there <b>must</b> be an associated <b>Task</b> object or the Event will <b>not</b> show
	 * up in this list.
	 *
	 * @return A list of <b>EventWithTask</b> objects.
	 */
	public List<EventWithTask> getEventsWithAssociatedTasks() {
		return getEventsWithAssociatedTasks(null, null);
	}

	/**
	 * Return a list of all <b>EventWithTask</b> objects, which pairs an Event with the associated Task.
	 * Note that there <b>must</b> be an associated <b>Task</b> object or the Event will <b>not</b> show
	 * up in this list.
	 *
	 * @param $start
	 * 		The earliest date of events to return.
	 * @param $end
	 * 		The latest date of events to return.
	 *
	 * @return A list of <b>EventWithTask</b> objects.
	 */
	public List<EventWithTask> getEventsWithAssociatedTasks(final Date $start, final Date $end) {
		if (_eventSource == null) {
			return Collections.emptyList();
		}
		final List<EventWithTask> eventsWithTasks = Lists.newArrayList();
		// Both bounds null means no range filter; only one null is passed to the ranged query as
		// given.
		final List<Event> events = $start == null && $end == null ? _eventSource.getEvents() :
				_eventSource.getEvents($start, $end);
		final List<Task> tasks = _taskSource == null ? Collections.emptyList() :
				_taskSource.getTasksForEvents(events);
		for (final Event event : events) {
			Optional<Task> task = Iterables.tryFind(tasks, new Predicate<Task>() {
				@Override
				public boolean apply(final Task $task) {
					if ($task == null || event == null) {
						return false;
					}
					// A task whose event ID is null throws here.
					return $task.getEventID()
							.equals(event.getID());
				}
			});
			if (task.isPresent()) {
				eventsWithTasks.add(new EventWithTask(event, task.get()));
			} else {
				// Events without a task are logged and left out of the result instead of failing
				// the call.
				LOGGER.warning("Event " + event.getTitle() + " (ID " + event.getID() + ") exists but there is no task associated with it!");
			}
		}
		return Collections.unmodifiableList(eventsWithTasks);
	}

	/**
	 * Return an <b>Optional</b> single <b>EventWithTask</b> object, which pairs an Event with its
	 * associated Task.
	 *
	 * @param $eventId
	 * 		The Event ID to return.
	 *
	 * @return An <b>Optional</b> <b>EventWithTask</b> object, if present.
	 */
	public java.util.Optional<EventWithTask> getEventWithAssociatedTask(final String $eventId) {
		return _eventSource.getEvent($eventId)
				.map($event -> new EventWithTask($event, _taskSource.getTaskForEvent($event)));
	}

	public UncaughtExceptionHandler getUncaughtExceptionHandler() {
		return _exceptionHandler;
	}

	public void setEventSource(final EventSource $eventSource) {
		// Timers for the new source's events are refreshed, but futures already pending for the
		// old source stay in place.
		_eventSource = $eventSource;
		refreshTimer();
	}

	public void setTaskSource(final TaskSource $taskSource) {
		_taskSource = $taskSource;
		refreshTimer();
	}

	public void setUncaughtExceptionHandler(final UncaughtExceptionHandler $handler) {
		_exceptionHandler = $handler;
	}

	protected Multimap<Event, Event> findConflicts(final List<EventWithTask> $events) {
		final Multimap<Event, Event> multimap = HashMultimap.create();

		// compare every event with every other one and find any overlapping start and stop times
		for (final EventWithTask first : $events) {
			for (final EventWithTask second : $events) {
				// don't compare with self
				if (first == second) {
					continue;
				}
				// ok, check for overlapping times. if we find them, lump them into a multimap of event conflicts
				if (doesConflict(first.getEvent()
						.getStartTime(), first.getEvent()
						.getStopTime(), second.getEvent(), second.getTask())) {
					multimap.put(first.getEvent(), second.getEvent());
				}
			}
		}

		return multimap;
	}

	protected boolean doesConflict(final Date $startTime, final Date $stopTime,
								   final Event $event, final Task $task) {
		final long startTime = $startTime.getTime();
		final long stopTime = $stopTime.getTime();
		final long otherEventStartTime = $event.getStartTime()
				.getTime();
		final long otherEventStopTime = $event.getStopTime()
				.getTime();
		// if our time range lies within the existing start and stop, it's a conflict
		if (startTime >= otherEventStartTime && stopTime <= otherEventStopTime) {
			return true;
		}
		// if our start time is between existing start and stop, it's a conflict
		if (startTime > otherEventStartTime && startTime < otherEventStopTime) {
			return true;
		}
		// if our stop time is between existing start and stop, it's a conflict
		if (stopTime > otherEventStartTime && stopTime < otherEventStopTime) {
			return true;
		}
		// if existing start time is within our time range, it's a conflict
		if (otherEventStartTime > startTime && otherEventStartTime < stopTime) {
			return true;
		}
		// check other end of time range
		if (otherEventStopTime > startTime && otherEventStopTime < stopTime) {
			return true;
		}
		return false;
	}

	private List<Action> getActionsForEvent(final Event $event, final List<String> $actionTypes) {
		if (_taskSource == null) {
			return Collections.emptyList();
		}
		final Task task = _taskSource.getTaskForEvent($event);
		if (task == null) {
			LOGGER.warning("Event " + $event.getTitle() + " (ID " + $event.getID() + " has no associated task), so returning empty list of actions");
			return Collections.emptyList();
		}
		// An empty type list means every action of the task is returned.
		return $actionTypes.isEmpty() ? task.getActions() :
				Lists.newArrayList(Iterables.filter(task.getActions(),
						new Predicate<Action>() {
							@Override
							public boolean apply(final Action $action) {
								return $actionTypes.contains($action.getType());
							}
						}));
	}

	private Interval getRangeForEvents(final Iterable<EventWithTask> $events) {
		// The range runs from the earliest start to the latest stop, for example events 9-10 and
		// 14-15 give 9-15.
		long rangeStart = Long.MAX_VALUE;
		// With no events the range would stay inverted, from Long.MAX_VALUE to 0, which
		// Interval.of rejects, so an empty range at the epoch is returned instead.
		long rangeEnd = 0;
		if (!$events.iterator().hasNext()) {
			return Interval.of(Instant.EPOCH, Instant.EPOCH);
		}
		for (final EventWithTask updatedEvent : $events) {
			final long eventStartTime = updatedEvent.getEvent()
					.getStartTime()
					.getTime();
			final long eventStopTime = updatedEvent.getEvent()
					.getStopTime()
					.getTime();

			if (eventStartTime < rangeStart) {
				rangeStart = eventStartTime;
			}
			if (eventStopTime > rangeEnd) {
				rangeEnd = eventStopTime;
			}
		}

		return Interval.of(Instant.ofEpochMilli(rangeStart), Instant.ofEpochMilli(rangeEnd));
	}

	@Data
	public static class ScheduleResult {

		/**
		 * A key/value map with conflicting values.
		 */
		private Multimap<Event, Event> _conflicts;

		/**
		 * A list of scheduled events.
		 */
		private List<EventWithTask> _scheduledEvents = Collections.emptyList();

		/**
		 * @return An <b>Optional</b> EventWithTask with the first item in the <b>scheduledEvents</b>
		 * list.
		 */
		public Optional<EventWithTask> getEvent() {
			// Guava Optional, unlike the java.util.Optional returned by
			// getEventWithAssociatedTask.
			return !_scheduledEvents.isEmpty() ? Optional.of(_scheduledEvents.get(0)) : Optional.<EventWithTask>absent();
		}

		/**
		 * A result with conflicts and a result from a read-only source both report false here.
		 */
		public boolean isSuccessful() {
			return !_scheduledEvents.isEmpty();
		}
	}
}
