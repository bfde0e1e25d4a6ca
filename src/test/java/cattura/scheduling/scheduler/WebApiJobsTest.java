/*
 * Runs jobs 1 to 10 against the example host through its REST API. Jobs 2 to 10 share one static
 * host and one Recorder, so each test uses its own day or week to keep its captures apart from the
 * others. Job 1 builds its own host so it can count start events exactly. Persistence is checked
 * with restart(). Armed timers are read by reflection from the scheduler's private "_scheduled"
 * map.
 */
package cattura.scheduling.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.scheduler.model.Scheduler;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.events.ScheduledEventsCreatedEvent;
import cattura.scheduling.scheduler.model.events.ScheduledEventsDeletedEvent;
import cattura.scheduling.scheduler.model.events.ScheduledEventsUpdatedEvent;
import cattura.scheduling.scheduler.model.events.SchedulerEventSourceConfiguredEvent;
import cattura.scheduling.scheduler.model.events.SchedulerStartEvent;
import cattura.web.server.interfaces.User;

import com.cattura.share.processor.Processor;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 10 through the example host, as a user calls them. */
public class WebApiJobsTest {

	/** A tiny plug-in recording what the scheduler emits; it offers the event source "mine". */
	public static class Recorder {
		/**
		 * Callbacks add while tests read, hence a copy-on-write list; entries keep their arrival
		 * order.
		 */
		final List<Object> events = new CopyOnWriteArrayList<>();

		@Processor.Subscribe(type = SchedulerStartEvent.class)
		public void started(SchedulerStartEvent event) {
			events.add(event);
			// Registers a source that only names itself "mine", so the tests can switch to it by
			// that name.
			event.registerEventSource(new EventSource() {
				@Override
				public String getSourceName() {
					return "mine";
				}
			});
		}

		/**
		 * Subscribed to Object, so every emitted event is recorded. Start events are skipped here
		 * because started() already adds them, which keeps their count at one.
		 */
		@Processor.Subscribe(type = Object.class)
		public void any(Object event) {
			if (!(event instanceof SchedulerStartEvent)) {
				events.add(event);
			}
		}

		<T> List<T> of(Class<T> type) {
			// Keeps arrival order and casts, for example of(ScheduledEventsCreatedEvent.class).
			return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
		}
	}

	/**
	 * Static, and handed again to each host after a restart, so recordings span the whole class.
	 */
	static final Recorder RECORDER = new Recorder();
	/**
	 * Replaced inside by restart() calls in tests; later tests use whichever host is current.
	 */
	static HostFixture host;

	@BeforeAll
	static void start() throws Exception {
		host = new HostFixture(RECORDER);
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	static long at(LocalDate day, int hour) {
		return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static LocalDate monday(int weeksAhead) {
		// next() is strictly after today, so on a Monday this gives the following Monday.
		// weeksAhead keeps each group test in its own weeks.
		return LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(weeksAhead);
	}

	/** The delay in ms of the armed timer of that event and action, or null when none is armed. */
	@SuppressWarnings("unchecked")
	static Long timer(String id, String action) throws Exception {
		Field field = Scheduler.class.getDeclaredField("_scheduled");
		field.setAccessible(true);
		// Timers are keyed as "<id>.<action>", for example "abc.START_CAPTURE"; a missing key
		// means no timer is armed.
		ScheduledFuture<?> future = ((Map<String, ScheduledFuture<?>>) field.get(host.proxy().getScheduler())).get(id + "." + action);
		// The remaining delay, which callers compare with start minus the current time.
		return future == null ? null : future.getDelay(TimeUnit.MILLISECONDS);
	}

	static DayOfWeek weekday(Object millis) {
		// JSON numbers may come back as Integer, Long or Double, hence the Number cast.
		return java.time.Instant.ofEpochMilli(((Number) millis).longValue()).atZone(ZoneId.systemDefault()).getDayOfWeek();
	}

	@Test
	void job1LoadsAndStartsThePlugin() throws Exception {
		// A separate host and recorder, so exactly one SchedulerStartEvent can be expected.
		Recorder recorder = new Recorder();
		try (HostFixture own = new HostFixture(recorder)) {
			assertTrue(own.proxy().getScheduler() != null);
			for (String command : List.of("EARLY_START_SCHEDULED_CAPTURE", "CREATE_CAPTURE_EVENT", "UPDATE_CAPTURE_EVENT",
					"DELETE_CAPTURE_EVENT", "CREATE_CAPTURE_EVENT_GROUP", "UPDATE_CAPTURE_EVENT_GROUP", "DELETE_CAPTURE_EVENT_GROUP")) {
				assertTrue(own.host().getFacade().hasCommand(command), command);
			}
			assertEquals(1, recorder.of(SchedulerStartEvent.class).size());
			await(() -> recorder.of(SchedulerEventSourceConfiguredEvent.class).stream()
					.anyMatch(event -> event.getEventSource().getSourceName().equals("local")));
			assertTrue(User.Role.get("SCHEDULER").isPresent());
			// A plain range query has to succeed, and the iCalendar export has to produce a
			// calendar, before any capture exists.
			assertEquals(200, own.get("/api/v1/scheduler/events?range=today").status);
			assertTrue(own.get("/api/v2/scheduler/calendar/export/ical?range=today").body.contains("BEGIN:VCALENDAR"));

			// The user setting chooses the source the Recorder registered; the switch is awaited
			// rather than asserted at once.
			own.postJSON("/settings/user", Map.of("event-source", "mine"));
			await(() -> own.proxy().getScheduler().getEventSource().getSourceName().equals("mine"));
			await(() -> recorder.of(SchedulerEventSourceConfiguredEvent.class).stream()
					.anyMatch(event -> event.getEventSource().getSourceName().equals("mine")));
		}
	}

	@Test
	void job2SchedulesOneCapture() throws Exception {
		// Tomorrow at 06:00 local time, always in the future.
		long start = at(LocalDate.now().plusDays(1), 6);
		HostFixture.Response created = host.post("/api/v1/scheduler/events", "presentationTitle", "Intro",
				"template", "lecture", "startTime", start, "duration", 60, "tags", "a,b");
		assertEquals(200, created.status, created.body);
		Map<String, Object> event = created.map();
		String id = (String) event.get("id");
		assertEquals("FUTURE", event.get("status"));
		assertEquals("lecture", event.get("template"));
		// Sixty minutes give a stop time of start plus 3,600,000 ms.
		assertEquals(start + 3600000, ((Number) event.get("stopTime")).longValue());
		assertTrue(RECORDER.of(ScheduledEventsCreatedEvent.class).stream()
				.anyMatch(e -> e.getEvents().stream().anyMatch(ewt -> id.equals(ewt.getEvent().getID()))));
		// The START_CAPTURE timer must fire within 5 s of the requested start; this allows for
		// time spent between creation and the check.
		assertTrue(Math.abs(timer(id, "START_CAPTURE") - (start - System.currentTimeMillis())) < 5000);

		host.restart();
		Map<String, Object> stored = host.get("/api/v1/scheduler/events/" + id).map();
		// After the restart, the form value "a,b" reads back as the list [a, b], and the timers
		// are armed again.
		assertEquals(List.of("a", "b"), stored.get("tags"));
		assertEquals("Intro", stored.get("title"));
		assertTrue(timer(id, "STOP_CAPTURE") != null);
	}

	@Test
	void job3ListsCapturesSortedFilteredAndLimited() throws Exception {
		LocalDate day = LocalDate.now().plusDays(2);
		host.createCapture("Late", at(day, 8), 30);
		String early = host.createCapture("Early", at(day, 6), 30);
		host.createCapture("Middle", at(day, 7), 30);
		// The captures are created in the order Late, Early, Middle. Sorting by start, filtering
		// to future and limiting to 2 must give Early, then Middle.
		HostFixture.Response listed = host.get("/api/v1/scheduler/events?rangeStart=" + at(day, 0)
				+ "&rangeEnd=" + at(day.plusDays(1), 0) + "&status=future&limit=2");
		assertEquals(List.of("Early", "Middle"), listed.field("title"), listed.body);
		assertEquals(early, listed.field("id").get(0));
	}

	@Test
	void job4ReadsOneCapture() throws Exception {
		String id = host.createCapture("Read me", at(LocalDate.now().plusDays(3), 6), 45);
		Map<String, Object> event = host.get("/api/v1/scheduler/events/" + id).map();
		assertEquals(id, event.get("id"));
		assertEquals("Read me", event.get("title"));
		assertEquals("lecture", event.get("template"));
		assertEquals("FUTURE", event.get("status"));
		// A capture created without a pattern reads back with "${title}".
		assertEquals("${title}", event.get("titlePattern"));
		HostFixture.Response missing = host.get("/api/v1/scheduler/events/nothing");
		assertEquals(404, missing.status);
		// A 404 still carries a JSON body with an "error" key.
		assertTrue(missing.map().containsKey("error"));
	}

	@Test
	void job5ChangesACapture() throws Exception {
		LocalDate day = LocalDate.now().plusDays(4);
		String id = host.createCapture("Before", at(day, 6), 60);
		// Changes every field at once; metadata is sent as a JSON string and reads back as a map.
		HostFixture.Response changed = host.post("/api/v1/scheduler/events/" + id, "presentationTitle", "After",
				"startTime", at(day, 8), "duration", 30, "template", "screen", "tags", "x", "metadata", "{\"k\":\"v\"}");
		assertEquals(200, changed.status, changed.body);
		assertTrue(RECORDER.of(ScheduledEventsUpdatedEvent.class).stream()
				.anyMatch(e -> e.getEvents().stream().anyMatch(ewt -> id.equals(ewt.getEvent().getID()))));
		// The START_CAPTURE timer must follow the new 08:00 start.
		assertTrue(Math.abs(timer(id, "START_CAPTURE") - (at(day, 8) - System.currentTimeMillis())) < 5000);

		host.restart();
		Map<String, Object> event = host.get("/api/v1/scheduler/events/" + id).map();
		assertEquals("After", event.get("title"));
		// Thirty minutes from 08:00 give a stop time of start plus 1,800,000 ms.
		assertEquals(at(day, 8) + 1800000, ((Number) event.get("stopTime")).longValue());
		assertEquals("screen", event.get("template"));
		assertEquals(List.of("x"), event.get("tags"));
		assertEquals("v", ((Map<?, ?>) event.get("metadata")).get("k"));
		// A change of the title alone keeps the times and the tags.
		Map<String, Object> renamed = host.post("/api/v1/scheduler/events/" + id, "presentationTitle", "Renamed").map();
		assertEquals(List.of("Renamed", at(day, 8), at(day, 8) + 1800000, List.of("x")), List.of(renamed.get("title"),
				((Number) renamed.get("startTime")).longValue(), ((Number) renamed.get("stopTime")).longValue(), renamed.get("tags")));
		// Updating an unknown id answers 400, not 404.
		assertEquals(400, host.post("/api/v1/scheduler/events/nothing", "presentationTitle", "x").status);
	}

	@Test
	void job6DeletesACapture() throws Exception {
		String id = host.createCapture("Gone", at(LocalDate.now().plusDays(5), 6), 60);
		HostFixture.Response deleted = host.delete("/api/v1/scheduler/events/" + id);
		assertEquals(200, deleted.status, deleted.body);
		assertEquals(id, deleted.map().get("id"));
		assertEquals(404, host.get("/api/v1/scheduler/events/" + id).status);
		// Deleting a capture also cancels its armed start timer.
		assertEquals(null, timer(id, "START_CAPTURE"));
		assertTrue(RECORDER.of(ScheduledEventsDeletedEvent.class).stream()
				.anyMatch(e -> e.getEvents().stream().anyMatch(ewt -> id.equals(ewt.getEvent().getID()))));
		// A second delete of the same id answers 400.
		assertEquals(400, host.delete("/api/v1/scheduler/events/" + id).status);
	}

	static HostFixture.Response createGroup(String title, LocalDate monday, String days) throws Exception {
		// The recurrence ends at 10:00 thirteen days after the Monday, which covers two full
		// weeks. Days are indices with 0 for Monday, so "0,2,4" gives Monday, Wednesday and
		// Friday, 3 × 2 = 6 captures.
		return host.post("/api/v1/scheduler/groups", "presentationTitle", title, "template", "lecture",
				"startTime", at(monday, 10), "duration", 60, "recurrenceEnd", at(monday.plusDays(13), 10), "days", days);
	}

	@Test
	void job7SchedulesARecurringGroup() throws Exception {
		HostFixture.Response created = createGroup("Course", monday(0), "0,2,4");
		assertEquals(200, created.status, created.body);
		List<Map<String, Object>> events = created.list();
		assertEquals(6, events.size());
		assertEquals(Set.of(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY),
				events.stream().map(event -> weekday(event.get("startTime"))).collect(Collectors.toSet()));
		// Every capture in a group carries the group's id.
		String group = (String) events.get(0).get("groupID");

		host.restart();
		assertEquals("Course", host.get("/api/v1/scheduler/groups/" + group).map().get("title"));
		List<Map<String, Object>> stored = host.get("/api/v1/scheduler/groups/" + group + "/events").list();
		assertEquals(6, stored.size());
		assertTrue(stored.stream().allMatch(event -> "lecture".equals(event.get("template"))));
	}

	@Test
	void job8ReadsAGroupAndItsCaptures() throws Exception {
		LocalDate monday = monday(2);
		// "1,3" gives Tuesdays and Thursdays over two weeks, four captures in all.
		List<Object> ids = createGroup("Seminar", monday, "1,3").field("id");
		String group = (String) host.get("/api/v1/scheduler/events/" + ids.get(0)).map().get("groupID");
		Map<String, Object> read = host.get("/api/v1/scheduler/groups/" + group).map();
		assertEquals("Seminar", read.get("title"));
		// Days read back as a list of integers, in the order they were sent.
		assertEquals(List.of(1, 3), read.get("days"));
		assertEquals(at(monday, 10), ((Number) read.get("startTime")).longValue());
		assertEquals(Set.copyOf(ids), Set.copyOf(host.get("/api/v1/scheduler/groups/" + group + "/events").field("id")));
	}

	@Test
	void job9ChangesAGroup() throws Exception {
		LocalDate monday = monday(4);
		List<Map<String, Object>> before = createGroup("Old", monday, "0,1").list();
		String group = (String) before.get(0).get("groupID");
		HostFixture.Response changed = host.post("/api/v1/scheduler/groups/" + group, "presentationTitle", "New",
				"startTime", at(monday, 14), "duration", 30, "recurrenceEnd", at(monday.plusDays(13), 14), "days", "1,3");
		assertEquals(200, changed.status, changed.body);
		List<Map<String, Object>> after = changed.list();
		assertEquals(4, after.size());
		for (Map<String, Object> event : before) {
			// Tuesday captures keep their ids and still read 200. Monday ones are deleted and read
			// 404. The Thursday ones are new, giving 2 + 2 = 4.
			boolean tuesday = weekday(event.get("startTime")) == DayOfWeek.TUESDAY;
			assertEquals(tuesday, after.stream().anyMatch(changedEvent -> changedEvent.get("id").equals(event.get("id"))));
			assertEquals(tuesday ? 200 : 404, host.get("/api/v1/scheduler/events/" + event.get("id")).status);
		}
		for (Map<String, Object> event : after) {
			assertEquals("New", event.get("title"));
			assertEquals("lecture", event.get("template"));
			// The hour is checked in the system zone, the same zone at() used.
			assertEquals(14, java.time.Instant.ofEpochMilli(((Number) event.get("startTime")).longValue()).atZone(ZoneId.systemDefault()).getHour());
		}
		assertEquals(Set.of(DayOfWeek.TUESDAY, DayOfWeek.THURSDAY),
				after.stream().map(event -> weekday(event.get("startTime"))).collect(Collectors.toSet()));
		assertEquals(List.of(1, 3), host.get("/api/v1/scheduler/groups/" + group).map().get("days"));
	}

	@Test
	void job10DeletesAGroup() throws Exception {
		// "2" gives one Wednesday in each of two weeks.
		List<Object> ids = createGroup("Doomed", monday(6), "2").field("id");
		String group = (String) host.get("/api/v1/scheduler/events/" + ids.get(0)).map().get("groupID");
		HostFixture.Response deleted = host.delete("/api/v1/scheduler/groups/" + group);
		assertEquals(200, deleted.status, deleted.body);
		for (Object id : ids) {
			assertEquals(404, host.get("/api/v1/scheduler/events/" + id).status);
			// A throwaway LocalEvent carrying only the id is enough to ask the task source for
			// that capture's task, which must be gone too.
			assertEquals(null, host.proxy().getScheduler().getTaskSource().getTaskForEvent(
					new cattura.scheduling.scheduler.model.local.LocalEvent() {{ setID((String) id); }}));
		}
		assertTrue(host.proxy().getEventGroupByID(group).isEmpty());
		assertTrue(host.get("/api/v1/scheduler/groups/" + group + "/events").list().isEmpty());
	}
}
