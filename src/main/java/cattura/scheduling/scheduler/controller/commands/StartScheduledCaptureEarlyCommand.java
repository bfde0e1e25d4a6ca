package cattura.scheduling.scheduler.controller.commands;

import cattura.agents.configuration.model.proxies.capture.CaptureSessionProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.utils.time.Time;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Forcefully starts the capture event given in the notification body. If a capture is currently active, stop it and wait one second before
 * starting the specified event.
 *
 */
public class StartScheduledCaptureEarlyCommand extends SimpleCommand {

    public static final String NAME                    = StartScheduledCaptureEarlyCommand.class.getSimpleName();
    private static final Logger LOGGER                  = Logger.getLogger(NAME);

    /* (non-Javadoc)
     * @see org.puremvc.java.multicore.patterns.command.SimpleCommand#execute(org.puremvc.java.multicore.interfaces.INotification)
     */
    @Override
    public final void execute(final INotification $notification) {
        // Logged before the null check, so a null body is still recorded.
        LOGGER.info("Manual start of " + $notification.getBody());
        
        final SchedulerProxy scheduler = (SchedulerProxy) this.getFacade().retrieveProxy(SchedulerProxy.NAME);
        final CaptureSessionProxy capture = (CaptureSessionProxy) this.getFacade().retrieveProxy(CaptureSessionProxy.NAME);

        // A body that is not an Event throws ClassCastException here. A null body skips both the
        // stop and the start, so the command then only logs.
        final Event event = (Event) $notification.getBody();

        if (event != null) {
            /********************
             * Stop the active capture
             **/
            if (capture.isCapturing()) {
                capture.stop();
                // Holds off one second between stopping the active capture and starting the new
                // event. The pause is skipped when nothing was capturing.
                Time.sleep(Duration.of(1L, ChronoUnit.SECONDS));
            }

            /********************
             * Start the capture event
             **/
            scheduler.startCaptureEarly(event);
        }

        
    }

}
