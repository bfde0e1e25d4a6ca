/*
 * Runs real captures on the example host and follows them through the v1 events API and the
 * capture state proxy's sessions. A capture starts and stops on time, and one deleted while
 * running is stopped on the next timer refresh. Stored results survive a restart, and a missing
 * template marks the capture as failed. Starting a capture early stops the one already running, a
 * restart is postponed when a capture is near, and a template cannot be deleted while a capture
 * uses it. Sessions are tied to captures through the scheduledID metadata of their capture
 * requests.
 */
package cattura.scheduling.scheduler;

import static cattura.scheduling.scheduler.HostFixture.minutesFromNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** Jobs 11, 12, 19 and 20: captures run on time, start early, hold a restart, keep their template. */
class CaptureRunJobsTest {

	/**
	 * Polls every 100 ms for up to 20 s. A timeout fails the test with an AssertionError instead
	 * of hanging, and an exception thrown by the check ends the wait at once.
	 */
	static <T> T await(Supplier<Optional<T>> check) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			Optional<T> value = check.get();
			if (value.isPresent()) {
				return value.get();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static Map<String, Object> awaitStatus(HostFixture fixture, String id, String status) throws InterruptedException {
		// Supplier cannot throw checked exceptions, so any failure of the GET is rethrown as a
		// RuntimeException.
		return await(() -> {
			try {
				Map<String, Object> event = fixture.get("/api/v1/scheduler/events/" + id).map();
				return Optional.of(event).filter(e -> status.equals(e.get("status")));
			} catch (Exception exception) {
				throw new RuntimeException(exception);
			}
		});
	}

	/** The device's session for the capture of this id. */
	static Optional<CaptureStateProxy.SessionState> session(HostFixture fixture, String id) {
		CaptureStateProxy state = (CaptureStateProxy) fixture.host().getFacade().retrieveProxy(CaptureStateProxy.NAME);
		// Gives the first session whose request carries this capture's id, or empty if the capture
		// has not started one.
		return state.getCaptureState().getAllSessions().stream()
				.filter(s -> id.equals(s.getCaptureRequest().getMetadata("scheduledID"))).findFirst();
	}

	@Test
	void job11RunsCapturesOnTimeRecordsFailuresAndStopsOrphans() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			// minutesFromNow(0.05) is 3 s ahead, and 0.1 minutes is a 6 s capture.
			String id = fixture.createCapture("Run", minutesFromNow(0.05), 0.1);
			awaitStatus(fixture, id, "CAPTURING");
			var request = session(fixture, id).get().getCaptureRequest();
			Map<String, Object> event = fixture.get("/api/v1/scheduler/events/" + id).map();
			assertEquals("Run", request.getTitle());
			assertEquals(true, request.getMetadata("scheduled"));
			// The capture request carries the event's stop time as scheduledEnd.
			assertEquals(((Number) event.get("stopTime")).longValue(), request.getMetadata("scheduledEnd"));
			event = awaitStatus(fixture, id, "SUCCEEDED");
			assertTrue(session(fixture, id).get().getSession().isStopped());

			String orphan = fixture.createCapture("Orphan", minutesFromNow(0.05), 1);
			awaitStatus(fixture, orphan, "CAPTURING");
			assertEquals(200, fixture.delete("/api/v1/scheduler/events/" + orphan).status);
			// Deleting a running capture leaves its session going until refreshTimer runs, which
			// stops the session that no longer has an event.
			assertTrue(!session(fixture, orphan).get().getSession().isStopped());
			fixture.proxy().getScheduler().refreshTimer();
			assertTrue(session(fixture, orphan).get().getSession().isStopped());

			// After the restart, the status, the started and completed flags and the media package
			// id must match those seen before it.
			fixture.restart();
			Map<String, Object> stored = fixture.get("/api/v1/scheduler/events/" + id).map();
			assertEquals("SUCCEEDED", stored.get("status"));
			assertEquals(List.of(true, true), List.of(stored.get("started"), stored.get("completed")));
			assertNotNull(stored.get("mediaPackageID"));
			assertEquals(event.get("mediaPackageID"), stored.get("mediaPackageID"));

			long start = minutesFromNow(0.05);
			fixture.service("scheduleEvents", "events", List.of(Map.of(
					"event", Map.of("title", "Broken", "startTime", start, "stopTime", start + 6000),
					"task", Map.of("templateID", "no-such-template"))));
			// The scheduleEvents response is not read, so the new event's id is found by its title
			// through the proxy.
			String broken = fixture.proxy().getEvents().stream()
					.filter(e -> "Broken".equals(e.getTitle())).findFirst().get().getID();
			Map<String, Object> failed = awaitStatus(fixture, broken, "FAILED");
			// The error message must name the missing template.
			assertTrue(String.valueOf(failed.get("errorMessage")).contains("no-such-template"), failed.toString());
		}
	}

	@Test
	void job12StartsAFutureCaptureNowStoppingTheRunningOne() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			// "Running" goes from 3 s to 12 s and "Early" is due at about 13.2 s. Starting "Early"
			// now must end "Running" as SUCCEEDED and leave "Early" capturing.
			String running = fixture.createCapture("Running", minutesFromNow(0.05), 0.15);
			String early = fixture.createCapture("Early", minutesFromNow(0.22), 0.05);
			awaitStatus(fixture, running, "CAPTURING");
			assertEquals(200, fixture.post("/captures/" + early + "/start").status);
			assertEquals("SUCCEEDED", fixture.get("/api/v1/scheduler/events/" + running).map().get("status"));
			assertEquals("CAPTURING", fixture.get("/api/v1/scheduler/events/" + early).map().get("status"));
			assertEquals("Early", session(fixture, early).get().getCaptureRequest().getTitle());
			awaitStatus(fixture, early, "SUCCEEDED");
		}
	}

	@Test
	void job19HoldsARestartWhileACaptureIsNear() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			fixture.createCapture("Later", minutesFromNow(20), 10);
			// A capture 20 minutes away does not postpone a restart, while one 10 minutes away
			// does.
			assertEquals(false, fixture.post("/system/restart").map().get("postponed"));
			fixture.createCapture("Soon", minutesFromNow(10), 5);
			assertEquals(true, fixture.post("/system/restart").map().get("postponed"));
		}
	}

	@Test
	void job20KeepsATemplateInUse() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			long untemplated = minutesFromNow(30);
			// An empty task map gives a capture with no template. It is accepted, and it must not
			// block the template deletes below.
			assertEquals(200, fixture.service("scheduleEvents", "events", List.of(Map.of("task", Map.of(),
					"event", Map.of("title", "No template", "startTime", untemplated, "stopTime", untemplated + 60000)))).status);
			fixture.createCapture("Uses lecture", minutesFromNow(60), 30);
			// "lecture" is in use, so it is vetoed with a 409 whose reason names the capture.
			// "screen" is unused, so it is removed, and a second delete gets a 400 because the
			// template is gone.
			HostFixture.Response refused = fixture.delete("/templates/lecture");
			assertEquals(409, refused.status);
			assertTrue(String.valueOf(refused.map().get("error")).contains("Uses lecture"), refused.body);
			assertEquals(200, fixture.delete("/templates/screen").status);
			assertEquals(400, fixture.delete("/templates/screen").status);
		}
	}
}
