/*
 * Tests Scheduler.schedule directly on in-memory event and task sources. The cases are spans that
 * overlap or enclose a stored event against spans that only share an endpoint, a batch that holds
 * a clash inside itself, rescheduling an event under the same ID, and a source that refuses
 * writes. JUnit builds a new test instance for each method, so every test starts with an empty
 * source and its own scheduler.
 */
package cattura.scheduler.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.abstracts.TaskSource;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.local.LocalEvent;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The conflict rules of Scheduler.schedule, on the model's own EventSource and TaskSource. */
public class SchedulerConflictTest {

	private static final long HOUR = 3600_000L;
	/**
	 * One day ahead, so every test event lies in the future whatever hour offsets it uses.
	 */
	private static final long BASE = System.currentTimeMillis() + 24 * HOUR;

	/**
	 * Hours are offsets from BASE and may be fractional. For example, 9.5 adds 9.5 × 3,600,000 =
	 * 34,200,000 ms, and the cast truncates any sub-millisecond rest.
	 */
	public static LocalEvent event(String id, double fromHour, double toHour) {
		LocalEvent event = new LocalEvent();
		event.setID(id);
		event.setTitle("Event " + id);
		event.setStartTime(new Date(BASE + (long) (fromHour * HOUR)));
		event.setStopTime(new Date(BASE + (long) (toHour * HOUR)));
		return event;
	}

	static Task task() {
		// A task with no actions is enough for schedule to accept or refuse an event on its times
		// alone.
		return new Task() {
			@Override
			public List<Action> getActions() {
				return List.of();
			}
		};
	}

	private final EventSource _source = new EventSource();
	private final Scheduler _scheduler = new Scheduler(_source, new TaskSource());

	@Test
	void overlappingAndNestedEventsConflictWhileTouchingOnesDoNot() {
		assertTrue(_scheduler.schedule(event("1", 9, 10), task()).isSuccessful());

		Scheduler.ScheduleResult overlapping = _scheduler.schedule(event("2", 9.5, 10.5), task());
		assertFalse(overlapping.isSuccessful());
		assertFalse(overlapping.getConflicts().isEmpty());
		assertFalse(_scheduler.schedule(event("3", 9.25, 9.75), task()).isSuccessful());
		assertFalse(_scheduler.schedule(event("4", 8, 11), task()).isSuccessful());

		// Event 5 starts at 10, the hour at which event 1 stops, and event 6 stops at 9, the hour
		// at which event 1 starts. Shared endpoints are not conflicts.
		assertTrue(_scheduler.schedule(event("5", 10, 11), task()).isSuccessful());
		assertTrue(_scheduler.schedule(event("6", 8, 9), task()).isSuccessful());
		// Only the accepted events are stored, in the order they were scheduled; events 2, 3 and 4
		// were refused.
		assertEquals(List.of("1", "5", "6"), _source.getEvents().stream().map(Event::getID).toList());
		assertEquals(3, _scheduler.getEventsWithAssociatedTasks().size());
	}

	@Test
	void aConflictAnywhereInABatchSavesNothing() {
		// The clash is between events 2 (3 to 4) and 3 (3.5 to 5) inside the batch itself, yet
		// event 1 is not saved either.
		Scheduler.ScheduleResult result = _scheduler.schedule(
				new EventWithTask(event("1", 1, 2), task()),
				new EventWithTask(event("2", 3, 4), task()),
				new EventWithTask(event("3", 3.5, 5), task()));

		assertFalse(result.isSuccessful());
		assertFalse(result.getConflicts().isEmpty());
		assertTrue(_source.getEvents().isEmpty());
	}

	@Test
	void rescheduledEventDoesNotConflictWithItself() {
		_scheduler.schedule(event("1", 1, 2), task());
		// The new span of 1.5 to 2.5 overlaps the old 1 to 2, but the same ID counts as a change,
		// so the source still holds a single event.
		assertTrue(_scheduler.schedule(event("1", 1.5, 2.5), task()).isSuccessful());
		assertEquals(1, _source.getEvents().size());
	}

	@Test
	void aReadOnlySourceSavesNothing() {
		EventSource readOnly = new EventSource() {
			@Override
			public boolean canWriteEvents() {
				return false;
			}
		};
		Scheduler scheduler = new Scheduler(readOnly, new TaskSource());

		Scheduler.ScheduleResult result = scheduler.schedule(event("1", 1, 2), task());

		assertFalse(result.isSuccessful());
		assertTrue(readOnly.getEvents().isEmpty());
		// The task lookup gives null entries for the unsaved event, which shows no task was stored
		// either.
		assertTrue(scheduler.getTaskSource().getTasksForEvents(event("1", 1, 2)).stream().allMatch(t -> t == null));
	}
}
