/*
 * Parses iCalendar text with Format.ICALENDAR and checks the result as EventWithTask lists: how
 * weekly and daily rules expand and where they stop, what an event without an end, title or
 * template becomes, and which free/busy blocks turn into events. The last test feeds text to
 * SchedulerPlugin.parseCalendarData, which must return nothing for text that is not a calendar.
 */
package cattura.scheduling.scheduler.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.SchedulerPlugin;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The iCalendar format's rules: recurrence limits, missing ends, free/busy blocks, unknown data. */
class FormatRulesTest {

	/**
	 * WEEK is seven days in milliseconds.
	 */
	static final long WEEK = 7 * 86400000L, START = 1894017600000L; // 2030-01-07T12:00Z, a Monday

	static List<EventWithTask> parse(String... lines) {
		// Wraps the lines in a calendar envelope with CRLF line ends; the trailing empty string
		// adds a final CRLF.
		return Format.ICALENDAR.parse(String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN",
				String.join("\r\n", lines), "END:VCALENDAR", ""));
	}

	static List<EventWithTask> weekly(String rule) {
		// A one-hour weekly event with template "screen" and tag "t"; rule text such as ";COUNT=4"
		// is appended to FREQ=WEEKLY.
		return parse("BEGIN:VEVENT", "SUMMARY:Course", "DTSTART:20300107T120000Z", "DTEND:20300107T130000Z",
				"X-CATTURA-TEMPLATE:screen", "X-CATTURA-TAGS:t", "RRULE:FREQ=WEEKLY" + rule, "END:VEVENT");
	}

	static long start(EventWithTask event) {
		return event.getEvent().getStartTime().getTime();
	}

	@Test
	void recurrenceEndsAtUntilAtCountOrAfterOneYear() {
		// UNTIL is inclusive: the 7th, 14th and 21st give three occurrences.
		List<EventWithTask> until = weekly(";UNTIL=20300121T120000Z");
		assertEquals(List.of(START, START + WEEK, START + 2 * WEEK), until.stream().map(FormatRulesTest::start).toList());
		for (EventWithTask copy : until) {
			assertEquals(start(copy) + 3600000, copy.getEvent().getStopTime().getTime());
			assertEquals("screen", ((CaptureTask) copy.getTask()).getTemplateID());
			assertEquals(List.of("t"), ((CaptureTask) copy.getTask()).getTags());
		}
		assertEquals(4, weekly(";COUNT=4").size());
		// With neither UNTIL nor COUNT, expansion runs for one year inclusive: 53 occurrences, the
		// last 52 weeks after the start.
		List<EventWithTask> year = weekly("");
		assertEquals(53, year.size());
		assertEquals(START + 52 * WEEK, start(year.get(52)));
	}

	@Test
	void eventWithoutSummaryOrEndStopsAtItsStartAndHasNoTaskWithoutTemplate() {
		// There is no DTEND, SUMMARY or template, only a tag; each of the two daily copies must
		// still come back.
		List<EventWithTask> events = parse("BEGIN:VEVENT", "DTSTART:20300107T120000Z",
				"RRULE:FREQ=DAILY;COUNT=2", "X-CATTURA-TAGS:t", "END:VEVENT");
		assertEquals(2, events.size());
		for (EventWithTask event : events) {
			assertEquals(start(event), event.getEvent().getStopTime().getTime());
			assertNull(event.getEvent().getTitle());
			assertNull(event.getTask());
		}
	}

	@Test
	void onlyBusyFreeBusyBlocksBecomeEvents() {
		// Only the second block, which starts at START and has no end, is expected to survive.
		List<EventWithTask> events = parse(
				"BEGIN:VFREEBUSY", "SUMMARY:Free", "DTSTART:20300107T080000Z", "DTEND:20300107T090000Z", "END:VFREEBUSY",
				"BEGIN:VFREEBUSY", "SUMMARY:Busy", "DTSTART:20300107T120000Z", "END:VFREEBUSY");
		assertEquals(1, events.size());
		assertEquals(START, start(events.get(0)));
		assertEquals(START, events.get(0).getEvent().getStopTime().getTime());
		assertNull(events.get(0).getTask());
	}

	@Test
	void dataNoFormatParsesGivesNoEvents() {
		SchedulerPlugin plugin = new SchedulerPlugin();
		assertTrue(plugin.parseCalendarData("SUMMARY:not a calendar").isEmpty());
		assertTrue(plugin.parseCalendarData("").isEmpty());
		// Leading whitespace before BEGIN:VCALENDAR does not stop the text from parsing into one
		// event.
		assertEquals(1, plugin.parseCalendarData("\n  BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:x\r\n"
				+ "DTSTART:20300107T120000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").size());
	}
}
