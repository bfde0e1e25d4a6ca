/*
 * Internal, synchronous notification sent with the capture scheduler when it starts. It also
 * carries a callback that lets listeners hand additional event sources back to whoever raised the
 * event.
 */
package cattura.scheduling.scheduler.model.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.agents.configuration.model.vos.events.annotations.Internal;
import cattura.agents.configuration.model.vos.events.annotations.Synchronous;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.CaptureScheduler;

import java.beans.ConstructorProperties;
import java.util.function.Consumer;

import lombok.Data;

@Internal
@Synchronous
@Data
public class SchedulerStartEvent extends Event {
    private final CaptureScheduler _scheduler;
    private final Consumer<EventSource> _eventSourceRegisterer;

    /**
     * The source is passed straight to the supplied consumer. What registering it means is decided
     * by the code that built this event.
     */
    public void registerEventSource(EventSource eventSource) {
        _eventSourceRegisterer.accept(eventSource);
    }

    @ConstructorProperties({"scheduler", "eventSourceRegisterer"})
    public SchedulerStartEvent(CaptureScheduler scheduler, Consumer<EventSource> eventSourceRegisterer) {
        _scheduler = scheduler;
        _eventSourceRegisterer = eventSourceRegisterer;
    }
}
