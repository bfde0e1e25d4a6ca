/*
 * Owns the capture scheduler as a PureMVC proxy and manages recurring event groups built on top of
 * it. onRegister must run before anything else, since it prepares the CaptureTask and EventGroup
 * tables, applies the CaptureTask migrations and builds the scheduler. Until then _orm, _excluder
 * and _scheduler stay null. Group records are written through createOrUpdateEventGroupEntry and
 * cached in _eventGroups. Their events come from EventGroup.generateEvents and are scheduled one
 * task copy per event. The updateEvent overloads, unscheduleCapture and the loop in
 * deleteEventGroup hold LOCK, so these edits do not interleave.
 */
package cattura.scheduling.scheduler.model.proxies;

import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.scheduler.model.Scheduler;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.CaptureScheduler;
import cattura.scheduling.scheduler.model.builders.CaptureTaskActionBuilder;
import cattura.scheduling.scheduler.model.local.FilterEventSource;
import cattura.scheduling.scheduler.model.local.LocalEventSource;
import cattura.scheduling.scheduler.model.local.LocalExclusionaryEventSource;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.model.tasks.CaptureTaskSource;
import cattura.scheduling.scheduler.model.vos.EventGroup;
import cattura.scheduling.scheduler.model.vos.LocalDateExclusion;
import cattura.scheduling.scheduler.utils.DateTimeUtils;
import cattura.scheduling.scheduler.utils.TimeManagement;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class SchedulerProxy extends Proxy
{
	/**
	 * Serves both as the proxy's registration name and as the logger name.
	 */
	public static final String NAME = SchedulerProxy.class.getSimpleName();
	
	private static final Logger LOGGER = Logger.getLogger(NAME);
	
	/**
	 * Monitor for the event and task edits listed in the overview; createEventGroup and the
	 * scheduling step of updateEventGroup run outside it.
	 */
	private final Object LOCK = new Object();
	
	/**
	 * Supplied by the constructor and handed to the exclusion source in onRegister.
	 */
	private DataStorageProxy.Store _store;
	/**
	 * Exclusion-aware event source that the scheduler reads events through; also backs the
	 * exclusion methods below.
	 */
	private LocalExclusionaryEventSource _excluder;
	private CaptureScheduler _scheduler;
	private ORMProxy.ORM _orm;
	
	/**
	 * Maps group ID to Optional so that a lookup which found no record is cached as empty and is
	 * not re-queried until invalidated or overwritten. The builder sets no size limit or expiry.
	 */
	private Cache<String,Optional<EventGroup>> _eventGroups = CacheBuilder.newBuilder().build();
	
	public SchedulerProxy(final DataStorageProxy.Store $store)
	{
		super(NAME);
		_store = $store;
	}

	@Override
	public void onRegister()
	{
		// Tables are set up before the migrations below run against them.
		final ORMProxy database = (ORMProxy)getFacade().retrieveProxy(ORMProxy.NAME);
		database.setup(CaptureTask.class);
		database.setup(EventGroup.class);

		_orm = database.getORM();
		
		// Versioned CaptureTask migrations, numbered 1 to 3. Each one only adds columns and
		// returns true to report success.
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class,1) {
			@Override protected boolean migrate(final ORMProxy.ORM $orm) {
				final ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"errorMessage\" VARCHAR(255)",new String[0]);
				return true;
			}
		});
		
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class,2) {
			@Override protected boolean migrate(final ORMProxy.ORM $orm) {
				final ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"titlePattern\" VARCHAR(255)",new String[0]);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"metadata\" TEXT",new String[0]);
				return true;
			}
		});
		
		_orm.migrate(new ORMProxy.Migration.Default(CaptureTask.class,3) {
			@Override protected boolean migrate(final ORMProxy.ORM $orm) {
				final ORMProxy.ORM.UseTable<CaptureTask> table = $orm.using(CaptureTask.class);
				table.executeRaw("ALTER TABLE \"CaptureTask\" ADD COLUMN \"publishingOverrides\" TEXT",new String[0]);
				return true;
			}
		});
		
		final CaptureSessionProxy captureSessionProxy = (CaptureSessionProxy)getFacade().retrieveProxy(CaptureSessionProxy.NAME);
		final MediaPackageProxy mediaPackageProxy = (MediaPackageProxy)getFacade().retrieveProxy(MediaPackageProxy.NAME);
		final CaptureStateProxy captureStateProxy = (CaptureStateProxy)getFacade().retrieveProxy(CaptureStateProxy.NAME);	
		// Events come from the ORM, are filtered by the exclusion source, and reach the scheduler
		// through _excluder. The task action builder receives this proxy, so task actions can call
		// back into it.
		final LocalEventSource eventSource = new LocalEventSource(_orm);
		_excluder = new LocalExclusionaryEventSource(_store,eventSource);
		_scheduler = new CaptureScheduler(
				_excluder,
				new CaptureTaskSource(_orm,new CaptureTaskActionBuilder()
					.withFacade(getFacade())
					.withCaptureSessionProxy(captureSessionProxy)
					.withMediaPackageProxy(mediaPackageProxy)
					.withCaptureStateProxy(captureStateProxy)
					.withSchedulerProxy(this)),
				mediaPackageProxy,
				captureStateProxy,
				captureSessionProxy
		);

		// Throwables escaping the scheduler are forwarded as a HANDLE_EXCEPTION notification with
		// the throwable as its body.
		_scheduler.setUncaughtExceptionHandler(($thread,$throwable) -> sendNotification("HANDLE_EXCEPTION",$throwable));
	}
	
	/**
	 * Runs in one EventGroup batch: it stores a new group record, expands $event into the group's
	 * occurrences and schedules each occurrence. The result lists every event that any of the
	 * schedule calls reported as scheduled.
	 */
	public Scheduler.ScheduleResult createEventGroup(final Event $event, final CaptureTask $task, final Date $recurrenceEnd, final int... $days)
	{
		return _orm.using(EventGroup.class).callBatchTasks(() -> {
			// Builds a new group ID as the hex MD5 of the current nanosecond clock joined with the
			// event's identity hash.
			final String groupId = DigestUtils.md5Hex(String.valueOf(System.nanoTime()) + System.identityHashCode($event));
			final EventGroup group = createOrUpdateEventGroupEntry(groupId,$event.getTitle(),$event.getStartTime(),$recurrenceEnd,$days);
			final List<Event> events = group.generateEvents($event);
			final List<EventWithTask> createdEvents = Lists.newArrayList();
			for(Event event : events) {
				// Each occurrence gets its own copy of $task, so no two events share one task
				// object.
				for(EventWithTask createdEvent : _scheduler.schedule(event,new CaptureTask($task)).getScheduledEvents()) {
					createdEvents.add(createdEvent);
				}
			}
			final Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
			retval.setScheduledEvents(createdEvents);
			return retval;
		});
	}
	
	/**
	 * Reconciles an existing group with new parameters. It schedules occurrences the old group did
	 * not cover, moves kept occurrences to the new time of day, drops those now outside the range
	 * or days, and then re-saves every event still in the group.
	 */
	public Scheduler.ScheduleResult updateEventGroup(final Event $event, final CaptureTask $task, final String $groupId, final Date $recurrenceEnd, final int... $days)
	{
		return _orm.using(EventGroup.class).callBatchTasks(() -> {

			// Get desired start/end of events with days
			final Date recurrenceStart = $event.getStartTime();
			final List<Integer> dayList = new ArrayList<>();
			for(int day : $days) {
				dayList.add(day);
			}

			// First, modify the recurrence record to store new days
			final EventGroup group = createOrUpdateEventGroupEntry($groupId,$event.getTitle(),$event.getStartTime(),$recurrenceEnd,$days);

			// Get all events of the current group
			final List<Event> currentGroup = getAllEventsInGroup($groupId);

			// The group record was overwritten just above, so the old parameters are rebuilt from
			// the stored events. These come sorted by start, so get(0) is the earliest; the group
			// must have at least one event or get(0) throws.
			final Date oldRecurrenceStart = currentGroup.get(0).getStartTime();
			final Date oldRecurrenceEnd = getLatestOccuringEvent(currentGroup).getStartTime();
			final int[] oldDays = getDaysFromCaptureGroup(currentGroup);
			final List<Integer> oldDayList = new ArrayList<Integer>();
			for(int day : oldDays) {
				oldDayList.add(day);
			}

			// Next, get the new capture group based off the current one and parameters
			final List<Event> newCaptures = group.generateEvents($event);

			final List<EventWithTask> eventsToUpdate = Lists.newArrayList();

			// For each new event, skip it if it is already covered by the old group; otherwise schedule it.
			for(Event newCapture : newCaptures)
			{
				// The comparisons use calendar dates only. For example, if the old group covered
				// Mondays over a range and Wednesdays are now added, a new Wednesday inside that
				// range is scheduled, while a new Monday inside it is skipped because an old event
				// already covers it.
				if( !( beforeDate(newCapture.getStartTime(),oldRecurrenceStart)
						|| afterDate(newCapture.getStartTime(),oldRecurrenceEnd) )
								&& oldDayList.contains( TimeManagement.getDay(newCapture.getStartTime()) ) ) {
					continue;
				}
				eventsToUpdate.add( new EventWithTask(
						newCapture,
						new CaptureTask($task)
				));
			}

			// For each old capture, adjust the day/time or unschedule it.
			for( Event oldCapture : currentGroup ) {
				// An old event is dropped when its date falls outside the new start and end dates
				// or its weekday is no longer selected. It is removed from the event source and
				// its task is unscheduled.
				if(( beforeDate(oldCapture.getStartTime(),recurrenceStart)
						|| afterDate(oldCapture.getStartTime(),$recurrenceEnd) )
								|| !dayList.contains( TimeManagement.getDay(oldCapture.getStartTime()) )  ) {

					_scheduler.getEventSource().unschedule(oldCapture);
					_scheduler.unscheduleTaskForEvent(oldCapture);
					continue;
				}

				// If an old capture exists that is still in range.
				final long duration = $event.getStopTime().getTime() - $event.getStartTime().getTime();
				final Date newStartTime = TimeManagement.setMinutes(
						TimeManagement.setHours(oldCapture.getStartTime(),
								TimeManagement.getHours(recurrenceStart)),TimeManagement.getMinutes(recurrenceStart));
				final Date newStopTime = new Date(newStartTime.getTime() + duration);
				// A non-editable event is still rescheduled, but with its times unchanged.
				if(oldCapture instanceof Event.Editable) {
					final Event.Editable captureAsLocalEvent = (Event.Editable)oldCapture;
					captureAsLocalEvent.setTitle($event.getTitle());
					captureAsLocalEvent.setStartTime(newStartTime);
					captureAsLocalEvent.setStopTime(newStopTime);
					captureAsLocalEvent.setGroupID($groupId);
				}
				eventsToUpdate.add( new EventWithTask(
						oldCapture,
						new CaptureTask($task)
				));
			}

			// If scheduling fails, that result is returned as is; by then the group record has
			// already been updated.
			final Scheduler.ScheduleResult result = _scheduler.schedule(eventsToUpdate);
			if(!result.isSuccessful()) {
				return result;
			}
			
			final List<EventWithTask> eventsWithTasks = Lists.newArrayList();
			// Re-reads the group after scheduling and applies the stored title. Each editable
			// event is then persisted through updateEvent, which must produce a scheduled event
			// for get() to succeed.
			for(Event event : getAllEventsInGroup($groupId)) {
				if(event instanceof Event.Editable) {
					((Event.Editable)event).setTitle(group.getTitle());
					eventsWithTasks.add(updateEvent(event).getEvent().get());
				}
			}
			
			final Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
			retval.setScheduledEvents(eventsWithTasks);
			return retval;

		});
	}
	
	/**
	 * Deletes the group record and evicts it from the cache before touching events, so later
	 * getEventGroupByID calls do not see the deleted group. Returns each removed event paired with
	 * its former task.
	 */
	public List<EventWithTask> deleteEventGroup(final String $groupID) {
		return _orm.using(EventGroup.class).callBatchTasks(() -> {
			final ORMProxy database = (ORMProxy)getFacade().retrieveProxy(ORMProxy.NAME);
			database.using(EventGroup.class).deleteById($groupID);
			
			_eventGroups.invalidate($groupID);
			
			final List<EventWithTask> deletedEvents = Lists.newArrayList();
			
			synchronized(LOCK) {
				final List<Event> group = getAllEventsInGroup($groupID);
				for(Event event : group) {
					// The task is looked up before it is unscheduled and removed, so it can still
					// be returned with its event.
					final Task task = _scheduler.getTaskSource().getTaskForEvent(event);
					_scheduler.unscheduleTaskForEvent(event);
					_scheduler.getTaskSource().removeTask(task);
					_scheduler.getEventSource().unschedule(Arrays.asList(event));
					deletedEvents.add(new EventWithTask(event,task));
				}
			}
			
			return deletedEvents;
		});

	}
	
	public CaptureScheduler getScheduler() {
		return _scheduler;
	}
	
	/**
	 * A null ID returns empty without touching the cache, because Guava caches reject null keys.
	 */
	public Optional<EventGroup> getEventGroupByID(final String $groupID) {
		if($groupID==null) {
			return Optional.empty();
		}
		try {
			return _eventGroups.get($groupID,() -> {
				final ORMProxy database = (ORMProxy)getFacade().retrieveProxy(ORMProxy.NAME);
				// Guava cache loaders may not return null, so a missing record is stored as an
				// empty Optional.
				return Optional.ofNullable(database.using(EventGroup.class).queryForId($groupID));
			});
		}
		catch(ExecutionException $ex) {
			// The checked loader failure is rethrown unchecked, with the cause kept.
			throw new RuntimeException($ex);
		}
	}

	/**
	 * Scans the list once and returns null for an empty list. Because the test is strict, an equal
	 * start time keeps the first such event.
	 */
	public Event getLatestOccuringEvent(final List<Event> $events)
	{
		Event latestEvent = null;

		for(Event event : $events) {
			if(latestEvent != null) {
				if(!event.getStartTime().after(latestEvent.getStartTime())) {
					continue;
				}
			}
			latestEvent = event;
		}

		return latestEvent;
	}

	/**
	 * Filters every event in the source by group ID and returns an immutable copy sorted by start
	 * time. A null $groupID matches nothing, since equals(null) is false.
	 */
	public List<Event> getAllEventsInGroup(final String $groupID)
	{
		final List<Event> events = new ArrayList<>();

		for(Event event : _scheduler.getEventSource().getEvents()) {
			if( event.getGroupID() != null ) {
				if( event.getGroupID().equals($groupID)) {
					events.add(event);
				}
			}
		}
		
		final List<Event> sortedEvents = Lists.newArrayList(events);
		// The ascending order is what lets updateEventGroup treat get(0) as the group's earliest
		// event.
		Collections.sort(sortedEvents,($event1,$event2) -> $event1.getStartTime().compareTo($event2.getStartTime()));
		
		return ImmutableList.copyOf(sortedEvents);
	}
	
	/**
	 * Unlike getAllEventsInGroup, this keeps the scheduler's order and pairs each event with its
	 * task.
	 */
	public List<EventWithTask> getAllEventsInGroupWithAssociatedTasks(final String $groupID) {
		return _scheduler.getEventsWithAssociatedTasks().stream().filter(($eventWithTask) -> {
			
			final Event event = $eventWithTask.getEvent();
			return (event.getGroupID()!=null && event.getGroupID().equals($groupID));

		}).collect(Collectors.toList());
	}
	
	/**
	 *  Validates the event and, if the event source is writable, stores it and
	 *  keeps its tasks in sync with the stored event's ID.
	 *  Returns an empty result if validation reports problems.
	 */
	public Scheduler.ScheduleResult updateEvent(Event $event)
	{
		final Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
		// $event must implement Event.Editable, because this cast happens before any check.
		Event.Editable editableEvent = (Event.Editable) $event;

		synchronized (LOCK){
				// Validate.
			Event result = $event;
			
			// Check the change for conflicts.
			if( !_scheduler
					.validateScheduleChanges(Arrays.asList(new EventWithTask($event,null)))
					.isEmpty()	) {
				// Validation uses a null task, so only the event's own changes are checked; any
				// reported problem yields an empty result.
				return retval;
			}
			

			// An event that cannot be stored only has its timer refreshed and is returned with
			// whatever task it already has.
			if (!(_scheduler.getEventSource().canWriteEvents() && $event.getID() != null)) {
				// As we don't do any changes now, just update the timer. Otherwise, there is no way
				// to know when the event is going to occurs.
				_scheduler.refreshTimer(new Event[] { $event });
				retval.setScheduledEvents(Arrays.asList(new EventWithTask($event,
						_scheduler.getTaskSource().getTaskForEvent($event))));
				return retval;
			}

			// The event leaves its group when its weekday is not among the group's days or its
			// start falls outside the group's start and stop. Unlike beforeDate and afterDate,
			// these are exact-instant comparisons, so a start one minute before the group start
			// already detaches it.
			final Optional<EventGroup> group = getEventGroupByID($event.getGroupID());
			if(group.isPresent())
			{
				final List<Integer> days =  Ints.asList(group.get().getDays());
				final Date start = group.get().getStartTime();
				final Date end = group.get().getStopTime();

				if( !days.contains(TimeManagement.getDay($event.getStartTime())) ) {
					editableEvent.setGroupID(null);
				}
				else if( ( $event.getStartTime().before(start)
						|| $event.getStartTime().after(end) )) {
					editableEvent.setGroupID(null);
				}
			}

			// Make sure that the event is stored somewhere before doing any changes.
			result = _scheduler.getEventSource().schedule(new Event[] { $event }).get(0);
			
			// Make sure that tasks are synchronized with event id.
			final List<Task> tasks = _scheduler.getTaskSource().getTasksForEvents(new Event[] { $event });
			// Each task is pointed at the ID of the stored event returned by schedule and saved,
			// so task and event stay linked.
			for (final Task task : tasks) {
				task.setEventID(result.getID());
				_scheduler.getTaskSource().saveTask(task);
			}

			// The timer is refreshed only after storage, so it reads the saved times.
			_scheduler.refreshTimer(new Event[] { $event });
			retval.setScheduledEvents(Arrays.asList(new EventWithTask(result,
					_scheduler.getTaskSource().getTaskForEvent(result))));
		}

		return retval;
	}

	@Deprecated
	public Scheduler.ScheduleResult updateEvent(final Event $event, final Task $task, final boolean $clearMediaPackage, final boolean $checkConflict)
	{
		final Scheduler.ScheduleResult retval = new Scheduler.ScheduleResult();
		
		synchronized(LOCK) {
			
			// The event is only stored when the source is writable and the event already has an
			// ID; otherwise the original event is used for the task link below.
			Event result = $event;
			
			// Only store the event if the event source is writable and the event already has an ID.
			if(_scheduler.getEventSource().canWriteEvents() && $event.getID()!=null) {
				// The same group-detach rule as in the single-argument updateEvent applies here.
				Event.Editable editableEvent = (Event.Editable)$event;
				
				// Don't let the event continue to belong to the group if the time was changed
				// to something outside of the group parameters
				final Optional<EventGroup> group = getEventGroupByID($event.getGroupID());
				if(group.isPresent())
				{
					final List<Integer> days =  Ints.asList(group.get().getDays());
					final Date start = group.get().getStartTime();
					final Date end = group.get().getStopTime();
				
					if( !days.contains(TimeManagement.getDay($event.getStartTime())) ) {
						editableEvent.setGroupID(null);
					}
					else if( ( $event.getStartTime().before(start) 
							|| $event.getStartTime().after(end) )) {
						editableEvent.setGroupID(null);
					}
				}
				
				// When requested, a CaptureTask loses both its media package and that package's ID
				// before scheduling.
				if($task instanceof CaptureTask && $clearMediaPackage) {
					((CaptureTask)$task).setMediaPackage(null);
					((CaptureTask)$task).setMediaPackageID(null);
				}
				// A failed schedule returns an empty result and leaves $task unsaved.
				final Scheduler.ScheduleResult scheduleResult = _scheduler.schedule(new EventWithTask[] {new EventWithTask($event,$task)});
				if(!scheduleResult.isSuccessful()) {
					return retval;
				}
				result = scheduleResult.getEvent().get().getEvent();
			}
			
			// The task is saved on both paths and linked to either the stored event or the
			// original one.
			$task.setEventID(result.getID());
			_scheduler.getTaskSource().saveTask($task);		
			
			_scheduler.refreshTimer(Arrays.asList($event));
			
			retval.setScheduledEvents(Arrays.asList(new EventWithTask(result,_scheduler.getTaskSource().getTaskForEvent(result))));
			return retval;
		}
	}

	/**
	 * Only the event's task is unscheduled; the event itself stays in the event source.
	 */
	public void unscheduleCapture(final Event $event)
	{
		synchronized(LOCK) {
			_scheduler.unscheduleTaskForEvent($event);			
		}
	}

	/**
	 * Returns true if any event that has a task overlaps the window from now to now plus
	 * $timeToCheck milliseconds, with inclusive bounds. Events without a task are ignored.
	 */
	public boolean willCaptureOccurInGivenTimespanMilliseconds(final long $timeToCheck)
	{
		final Date now = new Date();
		final Date then = new Date(now.getTime() + $timeToCheck);
		
		for(EventWithTask eventAndTask : _scheduler.getEventsWithAssociatedTasks()) {
			final Event event = eventAndTask.getEvent();
			final Task task = eventAndTask.getTask();
			if(task!=null) {
				// Is the start of the window ("now") inside the event?
				if(!event.getStartTime().after(now) && !event.getStopTime().before(now)) {
					return true;
				}
				
				// Is the end of the window ("then") inside the event?
				if(!event.getStartTime().after(then) && !event.getStopTime().before(then)) {
					return true;
				}
				
				// Inverse checks: does the event start or stop inside the window,
				// e.g. an event shorter than the window?
				if(!now.after(event.getStartTime()) && !then.before(event.getStartTime())) {
					return true;
				}
				
				if(!now.after(event.getStopTime()) && !then.before(event.getStopTime())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void startCaptureEarly(final Event $event)
	{
		// Triggers the START action for $event immediately rather than waiting for its timer.
		_scheduler.triggerAction($event, CaptureTask.ActionTypes.START);
	}
	
	public Object getData() {
		// The proxy's data is the scheduler's current list of event and task pairs.
		return _scheduler.getEventsWithAssociatedTasks();
	}
	
	public MediaPackage getMediaPackageForEvent(final Event $event) {
		// A missing media package is reported as the INVALID sentinel, not as an empty value.
		return _scheduler.getMediaPackageForEvent($event).orElse(MediaPackage.Option.INVALID);
	}
	
	public List<Event> getEvents() {
		return _scheduler.getEventSource().getEvents();
	}
	
	public List<Event> getEvents(final long $start, final long $end) {
		// Both bounds are epoch milliseconds converted to Date for the event source.
		return _scheduler.getEventSource().getEvents(new Date($start),new Date($end));
	}
	
	public List<Event> getTodaysEvents() {
		// The span runs from today's local midnight to tomorrow's, in the system default zone.
		final LocalDate today = LocalDateTime.now().toLocalDate();
		final LocalDate tomorrow = today.plusDays(1);
		return getEvents(
				today.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				tomorrow.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
		);
	}
	
	public Event getEvent(final String $id) {
		// Linear search by ID; when nothing matches, Event.Option.INVALID is returned instead of
		// null.
		return Iterables.tryFind(getEvents(),($event) -> $event.getID().equals($id)).or(Event.Option.INVALID);
	}
	
	public Set<LocalDateExclusion> getExclusions() {
		// Exclusion reads and edits all go to the exclusion source built in onRegister.
		return _excluder.getExclusions();
	}
	
	public void addExclusion(final LocalDateExclusion $exclusion) {
		_excluder.addExclusion($exclusion);
	}
	
	public void removeExclusionWithId(final String $id) {
		_excluder.removeExclusionWithId($id);
	}
	
	public EventSource wrapAsExclusionEventSource(final EventSource $source) {
		// Wraps another source so that the same exclusions filter its events.
		return new FilterEventSource(_excluder,$source);
	}

	private int[] getDaysFromCaptureGroup(final List<Event> $events)
	{
		// A TreeSet gives the distinct weekdays in ascending order.
		final Set<Integer> days = new TreeSet<>();

		// Collect the distinct days of all events in the capture group, sorted.
		for(Event event : $events)
		{
			days.add(TimeManagement.getDay(event.getStartTime()));
		}

		final int intArray[] = new int[days.size()];
		int i = 0;
		for(Integer day : days) {
			intArray[i] = day;
			
			++i;
		}
		return intArray;
	}
	/**
	 * @param $groupId ID of group.
	 * @param $title Title of the group.
	 * @param $startTime Start time of the recurrence.
	 * @param $endTime End time of the recurrence.
	 * @param $days Days of the week the group occurs on.
	 * @return the stored group.
	 */
	private EventGroup createOrUpdateEventGroupEntry(
			final String $groupId,
			final String $title,
			final Date $startTime, 
			final Date $endTime,
			final int... $days)
	{
		final ORMProxy ormProxy = (ORMProxy)getFacade().retrieveProxy(ORMProxy.NAME);
		// An existing record is reused and its fields are overwritten; otherwise a new record is
		// created under $groupId.
		EventGroup group = ormProxy.using(EventGroup.class).queryForId($groupId);

		if (group == null) {
			group = new EventGroup();
		}

		group.setID($groupId);
		group.setTitle($title);
		group.setStartTime($startTime);
		group.setStopTime($endTime);
		group.setDays($days);

		ormProxy.using(EventGroup.class).createOrUpdate(group);
		// The written group replaces any cached entry, including a cached empty one, so later
		// lookups see the new values.
		_eventGroups.put($groupId,Optional.of(group));

		return group;
	}

	private static boolean beforeDate(
			final Date $first,
			final Date $second) {

		// Compares only calendar dates. For example, 01:00 and 23:00 on the same day are neither
		// before nor after each other.
		return DateTimeUtils.dateToLocalDateTime($first).toLocalDate()
				.isBefore(DateTimeUtils.dateToLocalDateTime($second).toLocalDate());
	}

	private static boolean afterDate(
			final Date $first,
			final Date $second) {

		return DateTimeUtils.dateToLocalDateTime($first).toLocalDate()
				.isAfter(DateTimeUtils.dateToLocalDateTime($second).toLocalDate());
	}
}
