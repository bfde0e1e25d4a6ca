/*
 * Tests exclusions, switching and configuring event sources, and migrating settings, each with its
 * own HostFixture. SourcePlugin registers a read-only TestSource when the scheduler starts and
 * records which sources were configured and which events each sync carried. External is a
 * fixed-time event that the test pushes through TestSource.refresh. The host applies source
 * changes and captures in its own time, so the tests poll with await instead of asserting at once.
 */
package cattura.scheduling.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.ExternalEventSource;
import cattura.scheduling.scheduler.model.events.SchedulerEventSourceConfiguredEvent;
import cattura.scheduling.scheduler.model.events.SchedulerEventSourceSyncEvent;
import cattura.scheduling.scheduler.model.events.SchedulerStartEvent;
import cattura.scheduling.scheduler.model.local.FilterEventSource;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;

import com.cattura.share.processor.Processor;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.puremvc.java.multicore.patterns.facade.Facade;

/** Jobs 16, 17 and 18: exclusions, event sources and settings migration, through the example host. */
class SourcesJobsTest {

	static long at(LocalDate day, int hour) {
		// Local epoch millis for that hour; hour 0 gives local midnight, which the tests pass as
		// both start and end date of a one-day exclusion.
		return day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 s; the deadline is only checked after the condition is
		// false, and when it passes the test fails with "timed out".
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(50);
		}
	}

	@Test
	void job16ExclusionsAreKeptUnscheduleAndRefuseCaptures() throws Exception {
		// Two days ahead keeps every capture in the future. The other day is excluded only through
		// a yearly rule that starts one year before it.
		LocalDate day = LocalDate.now().plusDays(2), other = day.plusDays(1);
		try (HostFixture fixture = new HostFixture()) {
			// This capture is scheduled before any exclusion exists.
			String kept = fixture.createCapture("Kept", at(day, 10), 60);
			String id = (String) fixture.service("addExclusion", "label", "Holiday", "startDate", at(day, 0),
					"endDate", at(day, 0)).map().get("id");
			// Adding an exclusion over a day removes a capture already scheduled on it, so reading
			// it back gives 404.
			assertEquals(404, fixture.get("/api/v1/scheduler/events/" + kept).status);
			String yearly = (String) fixture.service("addExclusion", "label", "Yearly", "startDate",
					at(other.minusYears(1), 0), "endDate", at(other.minusYears(1), 0), "recurrence", "FREQ=YEARLY").map().get("id");

			// The exclusions have to be reloaded from the data folder after a restart.
			fixture.restart();
			assertEquals(2, fixture.service("getExclusions").list().size());
			for (LocalDate excluded : List.of(day, other)) {
				// A REST create on an excluded day is refused; the test only requires that the
				// status is not 200.
				assertNotEquals(200, fixture.post("/api/v1/scheduler/events", "presentationTitle", "No", "template",
						"lecture", "startTime", at(excluded, 14), "duration", 30).status);
				// The batch service still answers 200, but the empty event list checked after the
				// loop shows that it dropped the events.
				assertEquals(200, fixture.service("scheduleEvents", "events", List.of(Map.of("event", Map.of("title", "No",
						"startTime", at(excluded, 16), "stopTime", at(excluded, 17)), "task", Map.of("templateID", "lecture")))).status);
			}
			assertTrue(fixture.proxy().getEvents().isEmpty());

			// The exclusion is moved nine days later, which frees the day; removing the yearly one
			// frees the other day. The two captures below then succeed, since createCapture throws
			// on any status other than 200.
			fixture.service("updateExclusion", "id", id, "label", "Moved", "startDate", at(day.plusDays(9), 0),
					"endDate", at(day.plusDays(9), 0));
			fixture.service("removeExclusion", "id", yearly);
			List<Map<String, Object>> left = fixture.service("getExclusions").list();
			assertEquals(List.of("Moved"), left.stream().map(e -> e.get("label")).toList());
			fixture.createCapture("Day", at(day, 14), 30);
			fixture.createCapture("Other", at(other, 14), 30);
		}
	}

	/** Another plug-in that registers its own external source when the scheduler starts. */
	public static class SourcePlugin {
		/**
		 * The host injects its facade; onStart needs it to get the EnvironmentProxy for the new
		 * source.
		 */
		@Plugin.Inject.Facade
		private Facade _facade;
		/**
		 * Set when the scheduler starts; the test reads it later to push events and to check its
		 * config and whether it was closed.
		 */
		TestSource source;
		/**
		 * Callbacks add to this list while the test polls it. It holds source names from
		 * configured events and event collections from sync events, in arrival order.
		 */
		final List<Object> seen = new CopyOnWriteArrayList<>();

		@Processor.Subscribe(type = SchedulerStartEvent.class)
		public void onStart(SchedulerStartEvent event) {
			event.registerEventSource(source = new TestSource((EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME)));
		}

		@Processor.Subscribe(type = SchedulerEventSourceConfiguredEvent.class)
		public void onConfigured(SchedulerEventSourceConfiguredEvent event) {
			seen.add(event.getEventSource().getSourceName());
		}

		@Processor.Subscribe(type = SchedulerEventSourceSyncEvent.class)
		public void onSync(SchedulerEventSourceSyncEvent event) {
			seen.add(event.getEvents());
		}
	}

	static class TestSource extends ExternalEventSource implements AutoCloseable {
		Map<String, Object> config;
		/**
		 * Volatile, so a close() made by the host is seen by the test's polling thread.
		 */
		volatile boolean closed;

		TestSource(EnvironmentProxy environment) {
			super(environment);
		}

		@Override public String getSourceName() { return "test"; }
		/**
		 * A read-only source; once it is chosen, the test expects isWritable to answer "false".
		 */
		@Override public boolean canWriteEvents() { return false; }
		@Override public boolean configure(Map<String, Object> config) { this.config = config; return true; }
		@Override public void close() { closed = true; }

		@Override
		public CaptureTask createTaskForEvent(Event event) {
			CaptureTask task = new CaptureTask();
			task.setEventID(event.getID());
			task.setTemplateID("lecture");
			return task;
		}

		void refresh(Event... events) {
			// Sends the events to the source's subscribers; the plug-in's onSync then records what
			// they carried.
			notifySubscribers(List.of(events));
		}
	}

	static class External extends Event implements Serializable {
		final String _id;
		final Date _start, _stop;

		External(String id, long start, long stop) {
			_id = id;
			_start = new Date(start);
			_stop = new Date(stop);
		}

		@Override public String getID() { return _id; }
		@Override public String getGroupID() { return null; }
		@Override public String getTitle() { return "External " + _id; }
		@Override public String getOwner() { return null; }
		@Override public Date getStartTime() { return _start; }
		@Override public Date getStopTime() { return _stop; }
		@Override public String getSourceID() { return _id; }
	}

	@Test
	void job17ChoosesAndConfiguresEventSources() throws Exception {
		SourcePlugin plugin = new SourcePlugin();
		try (HostFixture fixture = new HostFixture(plugin)) {
			assertEquals("true", fixture.service("isWritable").body);
			// Configuring the built-in "local" source by name emits a configured event, which the
			// following await waits for.
			assertEquals("true", fixture.service("configureEventSource", "name", "local", "config", Map.of()).body);
			await(() -> plugin.seen.contains("local"));

			// The config is saved before the source is chosen, so switching to "test" hands it
			// {k=v}.
			fixture.postJSON("/settings/user", Map.of("event-source-config", Map.of("k", "v")));
			fixture.postJSON("/settings/user", Map.of("event-source", "test"));
			EventSource[] chosen = new EventSource[1];
			// The one-element array lets the lambda hand back the source it read. The scheduler
			// holds the chosen source as a FilterEventSource, which still reports the name "test".
			await(() -> plugin.seen.contains("test")
					&& (chosen[0] = fixture.proxy().getScheduler().getEventSource()).getSourceName().equals("test"));
			assertTrue(chosen[0] instanceof FilterEventSource);
			assertEquals(Map.of("k", "v"), plugin.source.config);
			assertEquals("false", fixture.service("isWritable").body);

			LocalDate day = LocalDate.now().plusDays(2);
			// This excludes the day on which x2 falls.
			fixture.service("addExclusion", "label", "Off", "startDate", at(day, 0), "endDate", at(day, 0));
			// Starting about 3 s from now lets x1 reach CAPTURING well inside the await's 20 s.
			long start = HostFixture.minutesFromNow(0.05);
			plugin.source.refresh(new External("x1", start, start + 60000), new External("x2", at(day, 9), at(day, 10)));
			// The sync event carries both events, including x2 on the excluded day, so the
			// exclusion is not applied at this stage.
			assertEquals(2, ((Set<?>) plugin.seen.get(plugin.seen.size() - 1)).size());
			// The scheduler's listing leaves out x2, so the exclusion is applied by the time
			// events are listed.
			assertEquals(List.of("x1"), fixture.get("/api/v1/scheduler/events?rangeStart=" + start + "&rangeEnd=" + at(day, 23))
					.field("id"));
			await(() -> "CAPTURING".equals(fixture.get("/api/v1/scheduler/events/x1").map().get("status")));
			// A new TestSource on the same EnvironmentProxy returns x1 and x2 in order, so what
			// was pushed can be read again from the environment without the exclusion applied.
			assertEquals(List.of("x1", "x2"), new TestSource((EnvironmentProxy) fixture.host().getFacade()
					.retrieveProxy(EnvironmentProxy.NAME)).getEvents().stream().map(Event::getID).toList());

			// An unknown source name makes the scheduler close the current source and go back to
			// "local".
			fixture.service("configureEventSource", "name", "unknown", "config", Map.of());
			await(() -> plugin.source.closed && fixture.proxy().getScheduler().getEventSource().getSourceName().equals("local"));
		}
	}

	@Test
	void job18MigratesLegacySettings() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			// Legacy event-source keys are stored in the system settings next to an unrelated key.
			fixture.postJSON("/settings/system", Map.of("event-source", "test", "event-source-config", Map.of("a", 1), "x", 2));
			// The migrate service returns the two event-source keys and removes them from the
			// system settings, leaving only x.
			assertEquals(Map.of("event-source", "test", "event-source-config", Map.of("a", 1)),
					fixture.service("settings.migrate").map());
			assertEquals(Map.of("x", 2), fixture.get("/settings/system").map());
		}
	}
}
