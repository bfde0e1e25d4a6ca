/*
 * Checks which events a LocalDateExclusion matches, both for a one-off span of days and for a
 * yearly recurrence. It also checks how ExclusionaryEventSource, the store-backed
 * LocalExclusionaryEventSource and FilterEventSource apply exclusions to other sources. Events are
 * built in the system time zone from one fixed day, and each gets a fresh numeric id from a shared
 * counter. The store-backed cases write into a new temporary folder and reopen the same file to
 * see what was persisted.
 */
package cattura.scheduling.scheduler.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.local.FilterEventSource;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.local.LocalExclusionaryEventSource;
import cattura.scheduling.scheduler.model.vos.LocalDateExclusion;
import cattura.scheduling.scheduler.utils.ICalendarRecurrenceUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules job 16 rests on: which events an exclusion covers, and how its sources hide them. */
class ExclusionRulesTest {

	/**
	 * Fixed so that results do not depend on today's date; every event and exclusion below is
	 * placed relative to it.
	 */
	static final LocalDate DAY = LocalDate.of(2031, 3, 12);

	static Date date(LocalDateTime time) {
		// Converts through the JVM's default zone, so DAY.atStartOfDay() is exactly local midnight
		// of DAY wherever the test runs.
		return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Static and never reset, so ids keep rising across all tests in one JVM and no two events
	 * share one.
	 */
	static int ids = 0;

	/** Local events need numeric ids; the title names them. */
	static LocalEvent event(String title, LocalDateTime start, LocalDateTime stop) {
		LocalEvent event = new LocalEvent();
		event.setID(String.valueOf(++ids));
		event.setTitle(title);
		event.setStartTime(date(start));
		event.setStopTime(date(stop));
		return event;
	}

	static List<String> titles(List<Event> events) {
		// Keeps the source's order, so the assertions check order as well as content.
		return events.stream().map(Event::getTitle).toList();
	}

	static EventSource source(Event... events) {
		// Called with no events, it gives an empty source.
		EventSource source = new EventSource();
		source.schedule(events);
		return source;
	}

	static DataStorageProxy.Store store() throws Exception {
		// Each call makes a new temporary folder, so stored exclusions never carry over between
		// tests.
		return new DataStorageProxy.Store(new File(Files.createTempDirectory("exclusions").toFile(), "store.json"));
	}

	@Test
	void aSimpleExclusionCoversWholeDaysOnly() throws Exception {
		// Both bounds are inclusive by the expectations below, so the exclusion covers all of DAY
		// and all of the day after.
		LocalDateExclusion exclusion = new LocalDateExclusion("x", DAY, DAY.plusDays(1));
		LocalEvent before = event("before", DAY.minusDays(1).atTime(22, 0), DAY.atStartOfDay());
		LocalEvent early = event("early", DAY.atStartOfDay(), DAY.atTime(0, 30));
		LocalEvent late = event("late", DAY.plusDays(1).atTime(23, 0), DAY.plusDays(2).atStartOfDay());
		LocalEvent after = event("after", DAY.plusDays(2).atStartOfDay(), DAY.plusDays(2).atTime(1, 0));
		LocalEvent across = event("across", DAY.minusDays(1).atTime(23, 0), DAY.atTime(1, 0));
		// Traced: before ends exactly at DAY's midnight, so false; early lies inside DAY, so true;
		// late runs from 23:00 on DAY+1 to midnight of DAY+2, so true; after starts at DAY+2's
		// midnight, so false; across runs from 23:00 the day before to 01:00 on DAY, so true.
		// Touching a bound at midnight does not count, but any overlap does.
		assertEquals(List.of(false, true, true, false, true),
				List.of(exclusion.test(before), exclusion.test(early), exclusion.test(late), exclusion.test(after), exclusion.test(across)));

		// Adding it to a source unschedules the same events and keeps the others.
		EventSource local = source(before, early, late, after, across);
		LocalExclusionaryEventSource excluder = new LocalExclusionaryEventSource(store(), local);
		excluder.addExclusion(exclusion);
		// The assertion also fixes the order of the remaining events, which is the order they were
		// scheduled in.
		assertEquals(List.of("before", "after"), titles(local.getEvents()));
	}

	@Test
	void aRecurringExclusionCoversLaterOccurrences() {
		// Start and stop are the same day, and the yearly rule repeats that single day from DAY
		// on.
		LocalDateExclusion yearly = new LocalDateExclusion.Recurring("y", DAY, DAY,
				ICalendarRecurrenceUtils.fromString("FREQ=YEARLY"));
		assertTrue(yearly.test(event("first", DAY.atTime(9, 0), DAY.atTime(10, 0))));
		assertTrue(yearly.test(event("later", DAY.plusYears(3).atTime(9, 0), DAY.plusYears(3).atTime(10, 0))));
		// One day after the third anniversary, so this checks that the rule does not spread to
		// neighbouring days.
		LocalEvent between = event("between", DAY.plusYears(3).plusDays(1).atTime(9, 0), DAY.plusYears(3).plusDays(1).atTime(10, 0));
		assertFalse(yearly.test(between));

		// A second exclusion with the same rule on another day is kept beside the first.
		ExclusionaryEventSource<LocalDateExclusion> excluder = new ExclusionaryEventSource<>(new EventSource());
		excluder.addExclusion(yearly);
		excluder.addExclusion(new LocalDateExclusion.Recurring("z", DAY.plusDays(1), DAY.plusDays(1),
				ICalendarRecurrenceUtils.fromString("FREQ=YEARLY")));
		assertEquals(2, excluder.getExclusions().size());
		// between falls on DAY+1's month and day three years on, so the second yearly exclusion,
		// kept as its own entry, now blocks it.
		assertFalse(excluder.canScheduleEvent(between));
	}

	@Test
	void storedExclusionsAreRemovedOnlyByTheirId() throws Exception {
		// The same file is reopened below through fresh sources, so the checks see what was
		// persisted and not just the in-memory list.
		File file = new File(Files.createTempDirectory("exclusions").toFile(), "store.json");
		LocalExclusionaryEventSource excluder = new LocalExclusionaryEventSource(new DataStorageProxy.Store(file), source());
		LocalDateExclusion exclusion = new LocalDateExclusion("x", DAY);
		excluder.addExclusion(exclusion);
		// An unknown id changes nothing, in memory or in the file.
		excluder.removeExclusionWithId("unknown");
		assertEquals(List.of(exclusion),
				List.copyOf(new LocalExclusionaryEventSource(new DataStorageProxy.Store(file), source()).getExclusions()));
		// Removing by the real id must empty both the live source and a source reopened from the
		// file.
		excluder.removeExclusionWithId(exclusion.getId());
		assertTrue(excluder.getExclusions().isEmpty());
		assertTrue(new LocalExclusionaryEventSource(new DataStorageProxy.Store(file), source()).getExclusions().isEmpty());
	}

	@Test
	void theFilterHidesExcludedEventsFromReadsAndWrites() {
		LocalEvent inside = event("inside", DAY.atTime(9, 0), DAY.atTime(10, 0));
		LocalEvent outside = event("outside", DAY.plusDays(1).atTime(9, 0), DAY.plusDays(1).atTime(10, 0));
		EventSource wrapped = source(inside, outside);
		// The exclusion is held by its own empty source, and the filter applies it to the separate
		// wrapped source.
		ExclusionaryEventSource<LocalDateExclusion> excluder = new ExclusionaryEventSource<>(new EventSource());
		excluder.addExclusion(new LocalDateExclusion("x", DAY));
		FilterEventSource filter = new FilterEventSource(excluder, wrapped);

		// Reads through the filter drop inside, while the wrapped source still holds it.
		assertEquals(List.of("outside"), titles(filter.getEvents()));
		// The ranged read from DAY to three days later hides it as well.
		assertEquals(List.of("outside"), titles(filter.getEvents(date(DAY.atStartOfDay()), date(DAY.plusDays(3).atStartOfDay()))));
		wrapped.unschedule(outside);
		// once outside is unscheduled, scheduling again (on DAY) together with outside is expected
		// to return only outside: the excluded event is refused and the other is passed through to
		// the wrapped source.
		assertEquals(List.of(outside), filter.schedule(event("again", DAY.atTime(12, 0), DAY.atTime(13, 0)), outside));
		// The wrapped source ends up with inside from the start and outside once more, while again
		// never reached it.
		assertEquals(List.of("inside", "outside"), titles(wrapped.getEvents()));
	}
}
