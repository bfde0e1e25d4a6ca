/*
 * Binds a list of actions to one event by its ID; each Action pairs a Runnable with a rule that
 * derives its run time from the event, a type label and a lateness tolerance.
 */
package cattura.scheduler.model.abstracts;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A task holds the {@link Action}s to run for the event it is bound to.
 */
@ToString
@EqualsAndHashCode
public abstract class Task {

  /**
   * Key that TaskSource stores and looks up the task by, matched against Event.getID().
   */
  private String _eventID;

  public void setEventID(String _eventID) {
    this._eventID = _eventID;
  }

  public abstract List<Action> getActions();

  public String getEventID() {
    return _eventID;
  }

  @ToString
  @EqualsAndHashCode
  public static class Action {
    /**
     * Ready-made time rules that fire an action at the event's start or stop.
     */
    public static final Function<Event, Date> EVENT_START = e -> e.getStartTime();
    public static final Function<Event, Date> EVENT_STOP = e -> e.getStopTime();
    private final Runnable _runnable;
    private final String _type;
    private final Function<Event, Date> _time;
    private final Duration _latenessTolerance;

    public Action(String type, Runnable runnable, Function<Event, Date> time) {
      this(type, runnable, time, Duration.ZERO);
    }

    public Action(String type, Runnable runnable, Function<Event, Date> time,
                  Duration latenessTolerance) {
      _type = type;
      _runnable = runnable;
      _time = time;
      _latenessTolerance = latenessTolerance;
    }

    /**
     * The time is derived from the event on each call, so later changes to the event's times are
     * picked up.
     */
    public Date getTime(Event event) {
      return _time.apply(event);
    }

    public Runnable getRunnable() {
      return _runnable;
    }

    public String getType() {
      return _type;
    }

    public Duration getLatenessTolerance() {
      return _latenessTolerance;
    }
  }

}
