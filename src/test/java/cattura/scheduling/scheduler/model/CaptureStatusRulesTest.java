/*
 * Drives one capture scheduler inside a HostFixture through start and stop actions and through
 * edits to its stored task, and after each step checks which status getStatusForEvent reports. The
 * first test walks a single event from FUTURE through CAPTURING, FAILED and SUCCEEDED, then back
 * to FAILED, and each step depends on the state the step before left. The second test starts a
 * capture by notification and checks which scheduler actions leave it running and which stop it.
 * The helpers reach the task through the scheduler's task source and count sessions in the host's
 * capture state.
 */
package cattura.scheduling.scheduler.model;

import static cattura.scheduling.scheduler.HostFixture.minutesFromNow;
import static cattura.scheduling.scheduler.model.vos.EventStatus.CAPTURING;
import static cattura.scheduling.scheduler.model.vos.EventStatus.FAILED;
import static cattura.scheduling.scheduler.model.vos.EventStatus.FUTURE;
import static cattura.scheduling.scheduler.model.vos.EventStatus.SUCCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.scheduler.HostFixture;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;

import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.media_package.MediaPackage;

import java.util.Date;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/** The rules jobs 11 and 12 rest on: the order of the status checks and the start and stop actions' guards. */
class CaptureStatusRulesTest {

	/** Changes the stored task of the event and saves it, as the actions do. */
	static void change(CaptureScheduler scheduler, Event event, Consumer<CaptureTask> change) {
		// The cast assumes the task source hands back a CaptureTask for these events.
		CaptureTask task = (CaptureTask) scheduler.getTaskSource().getTaskForEvent(event);
		change.accept(task);
		scheduler.getTaskSource().saveTask(task);
	}

	static int sessions(HostFixture fixture) {
		CaptureStateProxy state = (CaptureStateProxy) fixture.host().getFacade().retrieveProxy(CaptureStateProxy.NAME);
		// Counts every session in the capture state, so a second start that opened its own session
		// would make this 2.
		return state.getCaptureState().getAllSessions().size();
	}

	@Test
	void statusChecksRunInOrderAndAStartedCaptureIsNotStartedAgain() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			CaptureScheduler scheduler = fixture.proxy().getScheduler();
			// The event starts an hour from now, so before any action runs its expected status is
			// FUTURE.
			Event event = fixture.proxy().getEvent(fixture.createCapture("A", minutesFromNow(60), 30));
			assertEquals(FUTURE, scheduler.getStatusForEvent(event));
			// A LocalEvent built from the event has its start moved one minute (60000 ms) into the
			// past, with no start action run; it must read FAILED while the original event stays
			// as it was for the steps below.
			LocalEvent late = new LocalEvent(event);
			late.setStartTime(new Date(System.currentTimeMillis() - 60000));
			assertEquals(FAILED, scheduler.getStatusForEvent(late), "a start that never ran");

			scheduler.triggerAction(event, "START_CAPTURE");
			assertEquals(CAPTURING, scheduler.getStatusForEvent(event));
			// A second start on an event that is already capturing must not open a new session, so
			// the session count stays 1.
			scheduler.triggerAction(event, "START_CAPTURE");
			assertEquals(1, sessions(fixture));
			assertEquals(CAPTURING, scheduler.getStatusForEvent(event));
			// The error is cleared again right after the check, so the stop below sees a task
			// without one.
			change(scheduler, event, task -> task.setErrorMessage("broken"));
			assertEquals(FAILED, scheduler.getStatusForEvent(event), "an error beats capturing");
			change(scheduler, event, task -> task.setErrorMessage(null));

			// A lost session is found again in the capture state by the media package's root.
			change(scheduler, event, task -> task.setSession(null));
			// With the task's session cleared, the stop must still end the capture, and the status
			// must then read SUCCEEDED.
			scheduler.triggerAction(event, "STOP_CAPTURE");
			assertEquals(SUCCEEDED, scheduler.getStatusForEvent(event));
			scheduler.triggerAction(event, "STOP_CAPTURE");
			assertEquals(SUCCEEDED, scheduler.getStatusForEvent(event), "a second stop does nothing");

			// Putting the output under a new key leaves the capture's own outputs in place, so the
			// media package holds them and this failed one together.
			MediaPackage.Output output = new MediaPackage.Output();
			output.setStatus(new Processor.STATUS(Processor.STATUS.TYPE.FAILED, "disk full"));
			fixture.proxy().getMediaPackageForEvent(event).getOutputs().put("failed", output);
			assertEquals(FAILED, scheduler.getStatusForEvent(event), "a failed output beats completed");

			// The media package still exists at this point, so the status can only come out FAILED
			// because the task is gone.
			scheduler.getTaskSource().removeTask(scheduler.getTaskSource().getTaskForEvent(event));
			assertEquals(FAILED, scheduler.getStatusForEvent(event), "no task");
		}
	}

	@Test
	void stopActionWithoutMediaPackageAndOrphanCheckLeaveOtherCapturesRunning() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			CaptureScheduler scheduler = fixture.proxy().getScheduler();
			Event future = fixture.proxy().getEvent(fixture.createCapture("Later", minutesFromNow(60), 30));
			CaptureRequest manual = new CaptureRequest();
			manual.setTemplateID("lecture");
			// This capture comes from a notification, not from the scheduler; manual.get() is used
			// later to ask whether it has stopped.
			fixture.host().getFacade().sendNotification("REQUEST_START_CAPTURE", manual);

			// Neither a stop for the future event nor a timer refresh may touch the manual
			// capture, and the event must stay FUTURE.
			scheduler.triggerAction(future, "STOP_CAPTURE");
			scheduler.refreshTimer();
			assertFalse(manual.get().isStopped(), "a capture the scheduler did not start is left running");
			assertEquals(FUTURE, scheduler.getStatusForEvent(future));

			// A start of the scheduled event while the manual capture runs is expected to stop
			// that capture and leave the event CAPTURING.
			scheduler.triggerAction(future, "START_CAPTURE");
			assertTrue(manual.get().isStopped(), "a scheduled start stops the running capture");
			assertEquals(CAPTURING, scheduler.getStatusForEvent(future));
		}
	}
}
