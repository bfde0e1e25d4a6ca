/*
 * Pairs an Event with a Task so that pairs sort by their event alone.
 */
package cattura.scheduler.model.vos;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.Task;

public class EventWithTask implements Comparable<EventWithTask>{
    private final Event _event;
    private final Task _task;

    public EventWithTask(Event event, Task task) {
        _event = event;
        _task = task;
    }

    public Task getTask(){
        return _task;
    }

    public Event getEvent(){
        return _event;
    }

    @Override
    public int compareTo(EventWithTask eventWithTask) {
        // Ordering comes only from Event's compareTo, so pairs with equal events compare as equal
        // even when their tasks differ.
        return this.getEvent().compareTo(eventWithTask.getEvent());
    }
}
