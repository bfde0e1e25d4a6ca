/*
 * Drives the scheduler plug-in's calendar services end to end through an example host built by
 * HostFixture. It parses iCalendar text given in a request body, as a file path, as an HTTP URL
 * and as a stored file name. It exports scheduled captures as iCalendar, both over the web API and
 * through the /services route, and parses the exports back. It also schedules events through the
 * scheduleEvents service and a direct plug-in call, while a Recorder plug-in collects
 * ScheduledEventsCreatedEvent notifications. Each test opens its own fixture in
 * try-with-resources, so the host is closed even when an assertion fails.
 */
package cattura.scheduling.scheduler;

import static cattura.scheduling.scheduler.HostFixture.minutesFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.events.ScheduledEventsCreatedEvent;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.utils.parsing.JSON;

import com.cattura.share.processor.Processor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 13, 14 and 15: calendar parse, iCalendar export and event import, through the example host. */
class CalendarJobsTest {

	/**
	 * The calendar holds a single lecture with custom template and tag properties, a weekly
	 * seminar repeated three times, and a free/busy block. The trailing empty element makes the
	 * text end with CRLF.
	 */
	static final String ICS = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//test//EN",
			"BEGIN:VEVENT", "UID:a", "SUMMARY:Lecture", "DTSTART:20300108T090000Z", "DTEND:20300108T100000Z",
			"X-CATTURA-TEMPLATE:lecture", "X-CATTURA-TAGS:a,b", "END:VEVENT",
			"BEGIN:VEVENT", "UID:b", "SUMMARY:Seminar", "DTSTART:20300107T120000Z", "DTEND:20300107T130000Z",
			"RRULE:FREQ=WEEKLY;COUNT=3", "END:VEVENT",
			"BEGIN:VFREEBUSY", "UID:c", "SUMMARY:Busy", "DTSTART:20300109T080000Z", "DTEND:20300109T083000Z", "END:VFREEBUSY",
			"END:VCALENDAR", "");
	static final long DAY = 86400000L, SEMINAR = 1894017600000L; // 2030-01-07T12:00Z
	/**
	 * The five titles in start order are: the seminar on the 7th, the lecture on the 8th, the
	 * free/busy block on the 9th under a generated title, and the seminar repeats on the 14th and
	 * the 21st.
	 */
	static final List<String> PARSED = List.of("Seminar", "Lecture", "Private Event #1", "Seminar", "Seminar");

	@Test
	void job13ParsesCalendarDataFilesUrlsAndStoredFiles() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			HostFixture.Response parsed = fixture.post("/api/v2/scheduler/calendar/parse", "calendarData", ICS);
			List<Map<String, Object>> events = parsed.list();
			assertEquals(PARSED, parsed.field("title"), parsed.body);
			// The lecture's expected start is SEMINAR + DAY − 3 h, that is 12:00 on the 7th plus
			// one day minus three hours, which gives 09:00 on the 8th and matches its DTSTART. The
			// free/busy entry at index 2 is not checked for time.
			assertEquals(List.of(SEMINAR, SEMINAR + DAY - 3 * 3600000, SEMINAR + 7 * DAY, SEMINAR + 14 * DAY),
					List.of(events.get(0).get("startTime"), events.get(1).get("startTime"), events.get(3).get("startTime"),
							events.get(4).get("startTime")));
			// Each repeat keeps the one-hour length of the first seminar.
			assertEquals(SEMINAR + 14 * DAY + 3600000, events.get(4).get("stopTime"));
			assertEquals("lecture", events.get(1).get("template"));
			assertEquals(List.of("a", "b"), events.get(1).get("tags"));
			assertFalse(events.get(2).containsKey("template"));
			events.forEach(e -> assertTrue(e.containsKey("status"), parsed.body));

			// The file is written under the host's files folder, so the bare name "cal.ics" tried
			// below can be found there.
			File file = new File(fixture.data, "files/cal.ics");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), ICS);
			// Port 0 lets the system pick a free port, which is read back from getAddress when the
			// URL is built.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/cal.ics", exchange -> {
				byte[] body = ICS.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			try {
				for (String source : List.of(file.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/cal.ics", "cal.ics")) {
					List<Map<String, Object>> read = fixture.service("parseCalendarFile", "calendarFile", source).list();
					// parseCalendarFile returns wrapper objects that hold each event under
					// "event", unlike the parse endpoint above, which returns the events
					// themselves.
					assertEquals(PARSED, read.stream().map(e -> ((Map<?, ?>) e.get("event")).get("title")).toList(), source);
				}
			} finally {
				server.stop(0);
			}
			Files.writeString(file.toPath(), "not a calendar");
			// Text that is not a calendar gives an empty list rather than an error.
			assertEquals(List.of(), fixture.service("parseCalendarFile", "calendarFile", "cal.ics").list());
		}
	}

	@Test
	void job14ExportsCapturesInTheRangeAsICalendar() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			// The start is cut to whole seconds, so comparing exported and re-parsed times is
			// exact.
			long start = minutesFromNow(5) / 1000 * 1000; // iCalendar keeps whole seconds
			String id = fixture.createCapture("Export me", start, 1);
			// "Later" lies eight days on, outside "this week" and outside the from/to window
			// below.
			fixture.createCapture("Later", start + 8 * DAY, 1);
			// The window runs from one minute before the first capture's start to two minutes
			// after it.
			long from = start - 60000, to = start + 120000;
			List<String> exports = new ArrayList<>(List.of(
					fixture.get("/api/v2/scheduler/calendar/export/ical?range=this%20week").body,
					fixture.get("/api/v2/scheduler/calendar/export/ical?rangeStart=" + from + "&rangeEnd=" + to).body));
			for (HostFixture.Response r : List.of(fixture.service("exportToIcal", "range", "this week"),
					fixture.service("exportToIcal", "from", from, "to", to), fixture.service("exportToIcal"))) {
				exports.add(JSON.JSON.parse(r.body, String.class).getOrRethrow());
			}
			for (String ical : exports) {
				assertTrue(ical.startsWith("BEGIN:VCALENDAR"), ical);
				assertTrue(ical.contains("UID:" + id) && ical.contains("SUMMARY:Export me") && ical.contains("DTSTART:")
						&& ical.contains("DTEND:") && ical.contains("X-CATTURA-TEMPLATE:lecture") && ical.contains("X-CATTURA-TAGS:"), ical);
				List<Map<String, Object>> again = fixture.post("/api/v2/scheduler/calendar/parse", "calendarData", ical).list();
				// Only the fifth export, exportToIcal with no arguments, is expected to include
				// "Later" as well. The == check works because each string sits in the list once.
				assertEquals(ical == exports.get(4) ? 2 : 1, again.size(), ical);
				// createCapture was given a length of 1 minute, so the stop time is start + 60,000
				// ms.
				assertEquals(List.of("Export me", start, start + 60000),
						List.of(again.get(0).get("title"), again.get(0).get("startTime"), again.get(0).get("stopTime")));
			}
		}
	}

	/**
	 * Passed to HostFixture as an extra plug-in, so the host loads it after SchedulerPlugin. It
	 * collects each ScheduledEventsCreatedEvent it is sent.
	 */
	public static class Recorder {
		final List<ScheduledEventsCreatedEvent> created = new ArrayList<>();

		@Processor.Subscribe(type = ScheduledEventsCreatedEvent.class)
		public void onCreated(ScheduledEventsCreatedEvent event) {
			created.add(event);
		}
	}

	@Test
	void job15SchedulesEventsFromMapsAndEventWithTaskObjects() throws Exception {
		Recorder recorder = new Recorder();
		try (HostFixture fixture = new HostFixture(recorder)) {
			// Starting 4 s ahead lets "Soon", which is 3 s long, run and finish within the polling
			// deadline below, while the other two stay in the future.
			long start = System.currentTimeMillis() + 4000;
			HostFixture.Response response = fixture.service("scheduleEvents", "events", List.of(
					Map.of("event", Map.of("title", "Soon", "startTime", start, "stopTime", start + 3000),
							"task", Map.of("templateID", "lecture", "tags", List.of("x"))),
					Map.of("event", Map.of("title", "Later", "startTime", start + 60000, "stopTime", start + 120000),
							"task", Map.of("templateID", "screen", "tags", List.of()))));
			assertEquals(200, response.status, response.body);
			// One scheduleEvents call with two events yields a single notification that holds
			// both.
			assertEquals(1, recorder.created.size());
			assertEquals(2, recorder.created.get(0).getEvents().size());

			LocalEvent event = new LocalEvent();
			event.setTitle("Direct");
			event.setStartTime(new Date(start + 180000));
			event.setStopTime(new Date(start + 240000));
			CaptureTask task = new CaptureTask();
			task.setTemplateID("lecture");
			// The SchedulerPlugin instance is found among the facade's plug-ins so scheduleEvents
			// can be called on it directly. That call must yield a second notification.
			SchedulerPlugin plugin = (SchedulerPlugin) ((ApplicationFacade) fixture.host().getFacade()).getPlugins().stream()
					.filter(SchedulerPlugin.class::isInstance).findFirst().orElseThrow();
			plugin.scheduleEvents(List.of(new EventWithTask(event, task)));
			assertEquals(2, recorder.created.size());

			String list = "/api/v1/scheduler/events?rangeStart=" + (start - 1000) + "&rangeEnd=" + (start + 300000);
			HostFixture.Response listed = fixture.get(list);
			// Listed in start order: "Soon" at +4 s, "Later" at +64 s and "Direct" at +184 s.
			assertEquals(List.of("Soon", "Later", "Direct"), listed.field("title"), listed.body);
			assertEquals(List.of("lecture", "screen", "lecture"), listed.field("template"));
			// The list is polled every 200 ms for up to 20 s until the first capture reports
			// SUCCEEDED.
			long deadline = System.currentTimeMillis() + 20000;
			while (!"SUCCEEDED".equals(fixture.get(list).field("status").get(0)) && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
			}
			assertEquals(List.of("SUCCEEDED", "FUTURE", "FUTURE"), fixture.get(list).field("status"));
		}
	}
}
