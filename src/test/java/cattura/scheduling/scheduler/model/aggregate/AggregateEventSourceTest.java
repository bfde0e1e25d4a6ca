/*
 * Builds an AggregateEventSource over plain EventSources, one of them made read-only by overriding
 * canWriteEvents, and checks merged reads, a ranged read, and which source schedule and unschedule
 * change. The event helper comes from SchedulerConflictTest and takes an id and two numbers.
 */
package cattura.scheduling.scheduler.model.aggregate;

import static cattura.scheduler.model.SchedulerConflictTest.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 21: reads merge every source; writes go to the first writable one. */
class AggregateEventSourceTest {

	private static EventSource readOnly(Event... events) {
		EventSource source = new EventSource() {
			@Override
			public boolean canWriteEvents() {
				return false;
			}
		};
		// The base source stores whatever it is given; only the flag says read-only.
		source.schedule(events);
		return source;
	}

	@Test
	void readsMergeAndWritesGoToTheFirstWritableSource() {
		EventSource first = readOnly(event("1", 1, 2));
		EventSource second = new EventSource();
		EventSource third = new EventSource();
		second.schedule(event("2", 3, 4));
		// The order is first and second from the constructor, then third added afterwards, and the
		// expected results depend on that order.
		AggregateEventSource aggregate = new AggregateEventSource(first, second);
		aggregate.addEventSource(third);

		assertEquals(List.of("1", "2"), aggregate.getEvents().stream().map(Event::getID).toList());
		Event first1 = first.getEvents().get(0);
		// The range ends one millisecond past event 1's stop, so event 1 lies inside it while
		// event 2 is expected to fall outside.
		assertEquals(List.of("1"), aggregate.getEvents(first1.getStartTime(), new Date(first1.getStopTime().getTime() + 1))
				.stream().map(Event::getID).toList());

		assertTrue(aggregate.canWriteEvents());
		// The read-only first source is passed over, and the write lands in second; third stays
		// empty even though it can also be written.
		assertEquals(1, aggregate.schedule(List.of(event("3", 5, 6))).size());
		assertEquals(List.of("2", "3"), second.getEvents().stream().map(Event::getID).toList());
		assertTrue(third.getEvents().isEmpty());
		assertEquals(1, first.getEvents().size());

		// A freshly built event with the same id and numbers is expected to remove the one
		// scheduled above, so matching does not rely on object identity.
		aggregate.unschedule(event("3", 5, 6));
		assertEquals(List.of("2"), second.getEvents().stream().map(Event::getID).toList());
	}

	@Test
	void nothingIsWrittenWhenNoSourceIsWritable() {
		EventSource only = readOnly(event("1", 1, 2));
		AggregateEventSource aggregate = new AggregateEventSource(only);

		assertFalse(aggregate.canWriteEvents());
		// With no writable source, schedule returns an empty list and the unschedule below leaves
		// the read-only source as it was.
		assertTrue(aggregate.schedule(List.of(event("2", 3, 4))).isEmpty());
		aggregate.unschedule(event("1", 1, 2));
		assertEquals(1, only.getEvents().size());
	}
}
