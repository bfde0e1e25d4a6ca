/*
 * Builds, for one capture task, a start action and a stop action that the scheduler runs at the
 * event's start and stop. The facade and the proxies are given through the fluent with* methods.
 * The actions read these fields when they run, not when they are built. The start action checks
 * the event again, stops a capture that cannot run alongside it, and fills in the capture request.
 * It then registers callbacks that update and save the task, and sends the start request. The stop
 * action finds the session and stops it only after a chain of checks passes.
 */
package cattura.scheduling.scheduler.model.builders;

import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.agents.configuration.model.proxies.capture.CaptureStateProxy;
import cattura.agents.configuration.model.proxies.capture.MediaPackageProxy;
import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.utils.time.Time;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class CaptureTaskActionBuilder {
    private static final Logger LOGGER = Logger.getLogger(CaptureTaskActionBuilder.class.getName());
    /**
     * Passed only to the start action, together with EVENT_START. The stop action gets no
     * tolerance.
     */
    private static final Duration EVENT_START_LATENESS_TOLERANCE = Duration.of(10, ChronoUnit.MINUTES);
    /**
     * Polling interval while waiting for the current capture to end.
     */
    private static final Duration TIME_BEFORE_SCHEDULED_CAPTURE_TO_STOP_ANY_CURRENT_CAPTURE = Duration.of(2, ChronoUnit.SECONDS);
    /**
     * Upper bound on blocking for the request after the start notification is sent.
     */
    private static final Duration START_WAIT = Duration.of(1, ChronoUnit.MINUTES);

    /**
     * These fields are read inside the lambdas, so a value set after buildActionsForTask still
     * applies to actions that were already built.
     */
    private Facade _facade;
    private SchedulerProxy _schedulerProxy;
    private CaptureSessionProxy _captureSessionProxy;
    private MediaPackageProxy _mediaPackageProxy;
    private CaptureStateProxy _captureStateProxy;

    public CaptureTaskActionBuilder withFacade(Facade facade) {
        _facade = facade;
        return this;
    }

    public CaptureTaskActionBuilder withSchedulerProxy(SchedulerProxy schedulerProxy) {
        _schedulerProxy = schedulerProxy;
        return this;
    }

    public CaptureTaskActionBuilder withCaptureSessionProxy(CaptureSessionProxy captureSessionProxy) {
        _captureSessionProxy = captureSessionProxy;
        return this;
    }

    public CaptureTaskActionBuilder withMediaPackageProxy(MediaPackageProxy mediaPackageProxy) {
        _mediaPackageProxy = mediaPackageProxy;
        return this;
    }

    public CaptureTaskActionBuilder withCaptureStateProxy(CaptureStateProxy captureStateProxy) {
        _captureStateProxy = captureStateProxy;
        return this;
    }

    public List<Task.Action> buildActionsForTask(CaptureTask task) {
        // The start action comes first and the stop action second. Each call builds a new request
        // and new actions.
        return ImmutableList.of(buildStartAction(task), buildStopAction(task));
    }

    private Task.Action buildStartAction(final CaptureTask task) {
        // The request object is created here, at build time, and is filled in only when the start
        // action runs.
        final CaptureRequest request = task.toCaptureRequest();
        return new Task.Action(CaptureTask.ActionTypes.START, () -> {
            LOGGER.log(Level.INFO, "Starting scheduled capture: [{0}]", new Object[]{task.getEventID()});
            // The event is looked up again at run time, so its title and times reflect any edits
            // made since the task was created.
            final Event event = _schedulerProxy.getEvent(task.getEventID());
            if (event == null || event == Event.Option.INVALID) {
                LOGGER.log(Level.WARNING, "Task [{0}] was scheduled to start now, but event is null!", new Object[]{task.getID()});
                return;
            }

            final MediaPackage eventMP = _schedulerProxy.getMediaPackageForEvent(event);
            // A valid media package, or a task already started or completed, means this event was
            // already captured. Returning here prevents a second capture.
            if (eventMP != MediaPackage.Option.INVALID || task.isStarted() || task.isCompleted()) {
                LOGGER.log(Level.INFO, "Event [{0} {1}]/Task [{2}] was scheduled to start now, but it was started early!", new Object[]{event.getID(), event.getTitle(), task.getID()});
                return;
            }

            /* Stop any current capture, if need be. */
            if (_captureSessionProxy.isCapturing() &&
                    !_captureSessionProxy.canCaptureConcurrently() &&
                    _schedulerProxy.getMediaPackageForEvent(event) == MediaPackage.Option.INVALID) {
                LOGGER.log(Level.INFO,
                        "Stopping the currently running capture in order to start event [{0}]/task [{1}].",
                        new Object[]{event.getTitle(), task.getID()});
                // The notification only asks the capture to stop. The loop below polls every 2
                // seconds with no upper bound, so this action blocks until capturing ends.
                _facade.sendNotification("REQUEST_STOP_CAPTURE");
                do {
                    Time.sleep(TIME_BEFORE_SCHEDULED_CAPTURE_TO_STOP_ANY_CURRENT_CAPTURE);
                } while (_captureSessionProxy.isCapturing());
            }

            // The metadata links the capture back to its event. scheduledEnd holds the stop time
            // in epoch milliseconds.
            request.setTitle(event.getTitle());
            request.setCreationTime(event.getStartTime());
            request.setMetadata("scheduled", true);
            request.setMetadata("scheduledID", event.getID());
            request.setMetadata("scheduledEnd", event.getStopTime().getTime());
            // When the capture starts, the callback binds the session and the media package found
            // by the session root, then clears any earlier error. Saving the task keeps the media
            // package ID that the stop action later uses to find the package.
            request.addStartCallback(session -> {
                task.setSession(session);
                final MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackageByRoot(session.getRoot());
                task.setMediaPackage(mediaPackage);
                task.setMediaPackageID(mediaPackage.getID());
                task.setStarted(true);
                task.setErrorMessage(null);
                _schedulerProxy.getScheduler().getTaskSource().saveTask(task);
            });
            request.addStopCallback(new Consumer<MediaProcessingModule.Session.NodeState>() {
                // The flag belongs to this callback instance, so only the first stop notification
                // marks the task completed, saves it and unschedules the event.
                private boolean _stopped = false; // ignore repeated stop notifications

                @Override
                public void accept(MediaProcessingModule.Session.NodeState state) {
                    if (_stopped) return;
                    _stopped = true;
                    task.setCompleted(true);
                    LOGGER.log(Level.INFO, "Scheduled capture [{0}] was stopped", new Object[]{request.getTitle()});
                    _schedulerProxy.getScheduler().getTaskSource().saveTask(task);
                    _schedulerProxy.unscheduleCapture(event);
                }
            });
            // A failure records the message and saves the task. The task is not marked completed.
            request.addFailureCallback(error -> {
                task.setErrorMessage(error.getLocalizedMessage());
                _schedulerProxy.getScheduler().getTaskSource().saveTask(task);
            });
            // The callbacks must be registered before this send so that none of them is missed.
            _facade.sendNotification("REQUEST_START_CAPTURE", request);
            try {
                // Waits up to 60,000 ms. On timeout only a warning is logged and the request is
                // not cancelled. An interrupt or an execution failure is rethrown unchecked.
                request.get(START_WAIT.toMillis(), TimeUnit.MILLISECONDS);
                LOGGER.log(Level.INFO, "Started scheduled capture: [{0}]", new Object[]{task.getEventID()});
            } catch (TimeoutException timeout) {
                LOGGER.log(Level.WARNING, "Scheduled capture [{0}] did not start within {1}", new Object[]{task.getEventID(), START_WAIT});
            } catch (InterruptedException | ExecutionException exception) {
                throw new RuntimeException(exception);
            }
        }, Task.Action.EVENT_START, EVENT_START_LATENESS_TOLERANCE);
    }

    private Task.Action buildStopAction(final CaptureTask task) {
        return new Task.Action(CaptureTask.ActionTypes.STOP, () -> {
            LOGGER.log(Level.INFO, "Stopping scheduled capture: [{0}]", new Object[]{task.getEventID()});
            // This relies on the media package ID saved by the start callback.
            final MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage(task.getMediaPackageID());
            if (mediaPackage == MediaPackage.Option.INVALID) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the MediaPackage is invalid.", new Object[]{task.getEventID()});
                return;
            }
            // When the task holds no session in memory, it is recovered from the capture state by
            // the media package root file.
            if (task.getSession() == null) {
                // Assumes the media package root is present.
                _captureStateProxy.getCaptureState().getSessionStateForFile(mediaPackage.getRoot().get()).ifPresent(state -> task.setSession(state.getSession()));
                if (task.getSession() == null) {
                    LOGGER.log(Level.INFO, "Cannot stop [{0}] because the session is NULL.", new Object[]{task.getEventID()});
                    return;
                }
            }
            // Each failing check below logs and returns without stopping. Only a session that has
            // started, has not stopped, and has a running capture module gets stopped.
            if (!task.getSession().isStarted()) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the the session was not started.", new Object[]{task.getEventID()});
                return;
            }
            if (task.getSession().isStopped()) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the session has already been stopped.", new Object[]{task.getEventID()});
                return;
            }
            if (task.getSession().getCaptureModule() == null) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the associated Media Processing Module is NULL.", new Object[]{task.getEventID()});
                return;
            }
            if (!task.getSession().getCaptureModule().isRunning()) {
                LOGGER.log(Level.INFO, "Cannot stop [{0}] because the associated Media Processing Module [PID {1}] is not running.", new Object[]{task.getEventID(), task.getSession().getCaptureModule().getPID()});
                return;
            }
            // The task is not marked completed here; the stop callback registered by the start
            // action does that.
            task.getSession().stop();
        }, Task.Action.EVENT_STOP);
    }
}
