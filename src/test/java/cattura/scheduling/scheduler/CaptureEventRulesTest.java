/*
 * Checks the validation and error paths of the v1 scheduler API against one example host that all
 * the tests share. It covers the fields needed to create a capture, tag and metadata formats,
 * refusal of overlapping creates and updates, the range and status filters for listing, and
 * recurring groups. Nothing is deleted between tests, so each test uses future days or times that
 * the others do not.
 */
package cattura.scheduling.scheduler;

import static cattura.scheduling.scheduler.WebApiJobsTest.at;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules and error paths that scheduling, listing and changing captures and groups rest on. */
class CaptureEventRulesTest {

	/**
	 * Created once before all tests and closed after them, so captures made by one test stay for
	 * the rest.
	 */
	static HostFixture host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostFixture();
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	/**
	 * The arguments alternate field names and values.
	 */
	static HostFixture.Response create(Object... form) throws Exception {
		return host.post("/api/v1/scheduler/events", form);
	}

	/**
	 * The cast assumes the error value is a string. The message must contain the given text, which
	 * names the field or rule that failed.
	 */
	static void assertRefused(HostFixture.Response response, String errorPart) {
		assertEquals(400, response.status, response.body);
		assertTrue(((String) response.map().get("error")).contains(errorPart), response.body);
	}

	@Test
	void createNeedsKeysAKnownTemplateAndAFutureSpan() throws Exception {
		long start = at(LocalDate.now().plusDays(1), 6);
		// Each call drops or spoils one field: the title missing, an unknown template, neither
		// stop time nor duration, a zero duration, or a stop equal to the start, since the stop
		// must come after the start.
		assertRefused(create("template", "lecture", "startTime", start, "duration", 60), "presentationTitle");
		assertRefused(create("presentationTitle", "T", "template", "nope", "startTime", start, "duration", 60), "template");
		assertRefused(create("presentationTitle", "T", "template", "lecture", "startTime", start), "Stop time or duration");
		assertRefused(create("presentationTitle", "T", "template", "lecture", "startTime", start, "duration", 0), "not before");
		assertRefused(create("presentationTitle", "T", "template", "lecture", "startTime", start, "stopTime", start), "not before");
		// Recurrence keys go with groups alone, and a group needs both.
		assertRefused(create("presentationTitle", "T", "template", "lecture", "startTime", start, "duration", 60,
				"recurrenceEnd", start + 86400000, "days", "0"), "days");
		assertRefused(host.post("/api/v1/scheduler/groups", "presentationTitle", "G", "template", "lecture",
				"startTime", start, "duration", 60, "days", "0"), "recurrenceEnd");
		assertRefused(host.post("/api/v1/scheduler/groups", "presentationTitle", "G", "template", "lecture",
				"startTime", start, "duration", 60, "recurrenceEnd", "soon", "days", "0"), "recurrenceEnd");
		// 9 is not a valid day number, and the error quotes the rejected values in brackets.
		assertRefused(host.post("/api/v1/scheduler/groups", "presentationTitle", "G", "template", "lecture",
				"startTime", start, "duration", 60, "recurrenceEnd", start + 86400000, "days", "0,9"), "[9]");
		// A start five minutes in the past is refused; only the status is checked.
		assertEquals(400, create("presentationTitle", "T", "template", "lecture",
				"startTime", HostFixture.minutesFromNow(-5), "duration", 60).status);
		// A stop time can stand in for a duration, and it comes back unchanged in the reply.
		HostFixture.Response byStop = create("presentationTitle", "T", "template", "screen", "startTime", start, "stopTime", start + 1800000);
		assertEquals(200, byStop.status, byStop.body);
		assertEquals(start + 1800000, ((Number) byStop.map().get("stopTime")).longValue());
		assertEquals("screen", byStop.map().get("template"));
	}

	@Test
	void tagsAndMetadataTakeJsonOrPlainText() throws Exception {
		LocalDate day = LocalDate.now().plusDays(2);
		// Plain text takes comma-separated tags and name=value pairs joined by &, and those
		// metadata values stay strings. JSON metadata keeps its types, so x is the number 1 there.
		Map<String, Object> plain = create("presentationTitle", "P", "template", "lecture", "startTime", at(day, 6),
				"duration", 30, "tags", "a,b", "metadata", "x=1&y=2").map();
		assertEquals(List.of("a", "b"), plain.get("tags"));
		assertEquals("1", ((Map<?, ?>) plain.get("metadata")).get("x"));
		assertEquals("2", ((Map<?, ?>) plain.get("metadata")).get("y"));
		Map<String, Object> json = create("presentationTitle", "J", "template", "lecture", "startTime", at(day, 7),
				"duration", 30, "tags", "[\"a\",\"b\"]", "metadata", "{\"x\":1}").map();
		assertEquals(List.of("a", "b"), json.get("tags"));
		assertEquals(1, ((Map<?, ?>) json.get("metadata")).get("x"));
		// A JSON array of numbers is refused because tags must be strings.
		assertRefused(create("presentationTitle", "N", "template", "lecture", "startTime", at(day, 8),
				"duration", 30, "tags", "[1,2]"), "Tags");
	}

	@Test
	void overlappingCapturesAreRefused() throws Exception {
		LocalDate day = LocalDate.now().plusDays(3);
		host.createCapture("First", at(day, 6), 60);
		assertRefused(create("presentationTitle", "Overlap", "template", "lecture", "startTime", at(day, 6) + 1800000, "duration", 60), "not created");
		String next = host.createCapture("Touching", at(day, 7), 60);
		// A refused update must leave the event where it was, which the next line checks through
		// its start time.
		assertRefused(host.post("/api/v1/scheduler/events/" + next, "startTime", at(day, 6) + 1800000, "duration", 60), "not updated");
		assertEquals(at(day, 7), ((Number) host.get("/api/v1/scheduler/events/" + next).map().get("startTime")).longValue());
	}

	@Test
	void listingNeedsARangeAndAKnownStatus() throws Exception {
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		String id = host.createCapture("Listed", at(tomorrow, 9), 30);
		String events = "/api/v1/scheduler/events?";
		// Ranges can be given as words, as an ISO "start/end" interval built from two Instants, or
		// as millisecond bounds. With rangeStart alone the window is open at the end.
		assertTrue(host.get(events + "range=tomorrow").field("id").contains(id));
		assertFalse(host.get(events + "range=today").field("id").contains(id));
		String interval = Instant.ofEpochMilli(at(tomorrow, 8)) + "/" + Instant.ofEpochMilli(at(tomorrow, 10));
		// Exactly one capture, this one, lies in that window.
		assertEquals(List.of(id), host.get(events + "range=" + interval).field("id"));
		assertTrue(host.get(events + "rangeStart=" + at(tomorrow, 8)).field("id").contains(id));
		// An end bound before the capture's start leaves it out.
		assertFalse(host.get(events + "rangeStart=0&rangeEnd=" + at(tomorrow, 8)).field("id").contains(id));
		assertTrue(host.get(events + "range=tomorrow&status=upcoming").field("id").contains(id));
		assertTrue(host.get(events + "range=tomorrow&status=completed").list().isEmpty());
		// An unknown status value is refused, and a listing with no range at all is refused as
		// well.
		assertRefused(host.get(events + "range=tomorrow&status=bogus"), "filter");
		assertRefused(host.get("/api/v1/scheduler/events"), "range");
	}

	@Test
	void groupsTakeDayWordsKeepTheirEndAndLetMovedCapturesGo() throws Exception {
		// The next Monday plus five weeks keeps this group clear of the days other tests use.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(5);
		// The group days are Tuesday and Thursday, and recurrenceEnd falls ten days after the
		// Monday, on the Thursday of the following week. That gives Tue, Thu, Tue, Thu, four
		// events in all, and the last one starts exactly at recurrenceEnd.
		HostFixture.Response created = host.post("/api/v1/scheduler/groups", "presentationTitle", "Words", "template", "lecture",
				"startTime", at(monday, 10), "duration", 60, "recurrenceEnd", at(monday.plusDays(10), 10), "days", "tu,th");
		List<Map<String, Object>> events = created.list();
		assertEquals(4, events.size(), created.body);
		assertEquals(at(monday.plusDays(10), 10), events.stream().mapToLong(e -> ((Number) e.get("startTime")).longValue()).max().getAsLong());
		String group = (String) events.get(0).get("groupID");
		// The day words come back as numbers 1 and 3, so Monday counts as 0.
		assertEquals(List.of(1, 3), host.get("/api/v1/scheduler/groups/" + group).map().get("days"));

		Object moved = events.get(0).get("id");
		// Moving the first capture to monday + 5, a Saturday, takes it out of its group: its
		// groupID becomes null and the group lists the other three.
		assertEquals(200, host.post("/api/v1/scheduler/events/" + moved, "startTime", at(monday.plusDays(5), 10), "duration", 60).status);
		assertNull(host.get("/api/v1/scheduler/events/" + moved).map().get("groupID"));
		assertEquals(3, host.get("/api/v1/scheduler/groups/" + group + "/events").list().size());
	}
}
