package cattura.scheduling.scheduler.model;

import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.agents.configuration.model.vos.capture.helpers.media_package.MediaPackageHelper;
import cattura.scheduler.model.Scheduler;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.abstracts.TaskSource;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.model.vos.EventStatus;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * {@link Scheduler} subclass with additional methods for obtaining information
 * about event and task states in the recording agent world.
 * The tasks for the events are {@link CaptureTask}s.
 */
public class CaptureScheduler extends Scheduler {

	public static final String NAME = CaptureScheduler.class.getSimpleName();
	private static final Logger LOGGER = Logger.getLogger(NAME);
	private final MediaPackageProxy _mediaPackageProxy;
	private final CaptureStateProxy _captureStateProxy;
	private final CaptureSessionProxy _captureSessionProxy;

	public CaptureScheduler(EventSource $eventSource,
							TaskSource $taskSource,
							MediaPackageProxy $mediaPackageProxy,
							CaptureStateProxy $captureStateProxy,
							CaptureSessionProxy $captureSessionProxy) {
		super($eventSource, $taskSource);
		_mediaPackageProxy = $mediaPackageProxy;
		_captureStateProxy = $captureStateProxy;
		_captureSessionProxy = $captureSessionProxy;
	}

	/**
	 * Gets the {@link MediaPackage} for the given {@link Event}.
	 *
	 * @param $event The event to check.
	 * @return An {@link Optional} wrapping the media package for the event, or empty
	 * if the event has no valid {@link Event#getID() ID} or no task.
	 */
	public Optional<MediaPackage> getMediaPackageForEvent(Event $event) {
		// Return empty for events without true ids.
		if ($event.getID() == null) return Optional.empty();

		CaptureTask task = (CaptureTask) getTaskSource().getTaskForEvent($event);
		if (task == null) return Optional.empty();

		return Optional.ofNullable(_mediaPackageProxy.getMediaPackage(task.getMediaPackageID()));
	}

	/**
	 * Tries to schedule the given events.
	 *
	 * @param $events The events from the current {@link #getEventSource() event source}
	 *                to schedule.
	 * @return The result of the scheduling, empty if the scheduling was aborted.
	 */
	@Override
	public ScheduleResult schedule(Iterable<EventWithTask> $events) {
		// Every event is checked before any is handed to the base class, so one event that may not
		// be scheduled aborts the whole batch and nothing in it is scheduled.
		for (EventWithTask $event : $events) {
			// Immediately abort the scheduling if there are events we are absolutely not
			// allowed to schedule.
			// Example: Events in the past.
			if (!canAttemptToSchedule($event)) {
				// Return an empty ScheduleResult. This means that scheduling was aborted,
				// nothing more.
				return new ScheduleResult();
			}
		}
		return super.schedule($events);
	}

	@Override
	public void refreshTimer(Iterable<Event> $events) {
		super.refreshTimer($events);
		// Orphan checks run on every timer refresh, so recordings for events that were removed are
		// stopped at the next refresh.
		stopOrphanedRecordings();
	}

	/**
	 * @return The capture session for the {@link Event}, or empty if there is none.
	 */
	public Optional<MediaProcessingModule.Session> getSessionForEvent(Event $event) {
		MediaPackage mediaPackage = getMediaPackageForEvent($event).orElse(null);

		// Without a root file there is nothing to look up a session by in the capture state.
		if (mediaPackage == null || mediaPackage.getRoot().isPresent() == false) {
			return Optional.empty();
		}

		return _captureStateProxy.getCaptureState()
				.getSessionStateForFile(mediaPackage.getRoot().get())
				.map(CaptureStateProxy.SessionState::getSession);
	}

	/**
	 * @return <code>true</code> if the {@link Event} is currently being captured, otherwise returns <code>false</code>.
	 */
	public boolean eventIsOccurringNow(Event $event) {
		MediaProcessingModule.Session session = getSessionForEvent($event).orElse(null);
		if (session != null) {
			// A session counts as occurring only between its start and its termination.
			return session.isStarted() && session.isTerminated() == false;
		}
		return false;
	}

	/**
	 * The checks run in order and the first match wins. A missing task, a task error or a failed
	 * media package output gives FAILED before any progress state is looked at.
	 */
	public EventStatus getStatusForEvent(Event $event) {
		CaptureTask task = (CaptureTask) getTaskSource().getTaskForEvent($event);
		if (task == null) {
			LOGGER.log(Level.FINER, "[{0}] failed because task is null", $event.getID());
			return EventStatus.FAILED;
		}

		if (task.getErrorMessage() != null) {
			LOGGER.log(Level.FINER, "[{0}] failed because task has an error", $event.getID());
			return EventStatus.FAILED;
		}
		Date now = new Date();
		MediaPackage mediaPackage = getMediaPackageForEvent($event).orElse(null);
		boolean mediaPackageIsValid = mediaPackage != null && !(mediaPackage instanceof MediaPackage.Option);
		if (mediaPackageIsValid) {
			for (com.cattura.share.processor.data_provider.media_package.MediaPackage.Output output : mediaPackage.getOutputs().values()) {
				if (output.getStatus().isPresent() && output.getStatus().get().getType() == Processor.STATUS.TYPE.FAILED) {
					LOGGER.log(Level.FINER, "[{0}] failed because media package has an error", $event.getID());
					return EventStatus.FAILED;
				}
			}
		}

		if (task.isCompleted()) {
			return EventStatus.SUCCEEDED;
		} else if (task.isStarted() && !task.isCompleted() && eventIsOccurringNow($event)) {
			return EventStatus.CAPTURING;
		} else if (task.isStarted() && !task.isCompleted() && !mediaPackageIsValid) {
			LOGGER.log(Level.FINER, "[{0}] failed because started, not completed, media package is invalid", $event.getID());
			return EventStatus.FAILED;
		} else if (!task.isStarted() && $event.getStartTime().before(now)) {
			LOGGER.log(Level.FINER, "[{0}] failed because task never ran", $event.getID());
			return EventStatus.FAILED;
		} else if (new MediaPackageHelper(mediaPackage).getFailureReason().isPresent()) {
			LOGGER.log(Level.FINER, "[{0}] failed because media package failed", $event.getID());
			return EventStatus.FAILED;
		} else {
			return EventStatus.FUTURE;
		}
	}


	/**
	 * Stops recordings whose scheduled event no longer exists in the event source.
	 */
	public void stopOrphanedRecordings() {
		for (CaptureStateProxy.SessionState $state : _captureStateProxy.getCaptureState().getAllSessions()) {
			// Sessions without a scheduledID were not started by the scheduler and are left
			// running.
			final String scheduledId = (String) $state.getCaptureRequest().getMetadata("scheduledID");
			if (Strings.isNullOrEmpty(scheduledId)) continue;
			if (getEventSource().getEvent(scheduledId).isPresent() == false) {
				LOGGER.log(Level.INFO, "Stopping orphaned recording {0} (for event id {1})",
						new Object[]{$state.getCaptureRequest().getTitle(), scheduledId});
				$state.getSession().stop();
			}
		}
	}

	/**
	 * Performs pre-conflict-check logic to ensure that conflicts aren't generated for
	 * events whose status is failed or succeeded.
	 *
	 * @param $events The events to perform the collision check on.
	 * @return The events in the collision.
	 */
	@Override
	protected Multimap<Event, Event> findConflicts(List<EventWithTask> $events) {
		return super.findConflicts($events.stream()
				.filter($eventWithTask -> {
					Event $event = $eventWithTask.getEvent();
					// Events without an ID can have no task or status yet, so they always take
					// part in the conflict check.
					if ($event.getID() == null) {
						return true;
					}
					EventStatus status = getStatusForEvent($event);
					return status != EventStatus.FAILED
							&& status != EventStatus.SUCCEEDED;
				}).collect(Collectors.toList()));
	}

	@Override
	protected boolean doesConflict(Date $startTime, Date $stopTime, Event $event, Task $task) {
		// If the agent can record several sessions at once, no pair of events ever conflicts.
		if (_captureSessionProxy.canCaptureConcurrently()) {
			return false;
		}
		// A copy is used so that widening the start time never changes the event held by the event
		// source.
		LocalEvent conflictEvent = new LocalEvent();
		conflictEvent.setID($event.getID());
		conflictEvent.setStartTime($event.getStartTime());
		conflictEvent.setStopTime($event.getStopTime());

		MediaProcessingModule.Session session = getSessionForEvent($event).orElse(null);
		if (session != null && session.isStarted()) {
			if (session.isStopped()) {
				// If the session is stopped, then we needn't bother considering it in the conflict check.
				return false;
			}
			// A recording that started early widens the window used for the conflict check. For
			// example, an event planned for 10:00 whose session began at 9:55 is checked as
			// starting at 9:55.
			if (session.getStartTime().before(conflictEvent.getStartTime())) {
				conflictEvent.setStartTime(session.getStartTime());
			}
		}

		return super.doesConflict($startTime, $stopTime, conflictEvent, $task);
	}

	/**
	 * Check to see if the event can be attempted for scheduling.
	 *
	 * <p>
	 * An event can be attempted if the start time is before the stop time and:
	 * <ul>
	 * <li>The event exists in the schedule, the recording is in progress, the start time
	 * is unchanged and the current time is before the event's stop time, or</li>
	 * <li>Otherwise, the current time is before the event's start time</li>
	 * </ul>
	 *
	 * @param $event The event to check against the current schedule.
	 * @return <code>true</code> if the event can be attempted for scheduling,
	 * <code>false</code> otherwise.
	 */
	protected boolean canAttemptToSchedule(EventWithTask $event) {
		Date startTime = $event.getEvent().getStartTime();
		Date stopTime = $event.getEvent().getStopTime();

		// #1
		if (startTime.before(stopTime) == false) return false;
		Date now = new Date();

		// #2
		Event existingEvent = getEventSource().getEvent($event.getEvent().getID()).orElse(null);
		if (existingEvent != null && eventIsOccurringNow($event.getEvent())) {
			// An event that is already being recorded may only be rescheduled if its start time is
			// unchanged and its stop time is still ahead. Moving the start of a running recording
			// is refused.
			return startTime.equals(existingEvent.getStartTime()) && now.before(stopTime);
		}

		// #3
		return now.before(startTime);
	}
}
