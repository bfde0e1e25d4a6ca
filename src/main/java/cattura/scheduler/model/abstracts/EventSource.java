/*
 * Keeps an in-memory, insertion-ordered store of events keyed by their IDs and answers queries
 * over it. Every read goes through getEvents(), which copies the store, so the time-window and ID
 * lookups work on a snapshot. schedule and unschedule loop over their inputs and hand each event
 * to the protected doSchedule and doUnschedule hooks, where the map is actually changed. Option is
 * an inert source that reports nothing and ignores writes.
 */
package cattura.scheduler.model.abstracts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.threeten.extra.Interval;

public class EventSource {
  public static final String NAME = EventSource.class.getSimpleName();
  public static final Logger LOGGER = Logger.getLogger(NAME);

  /**
   * Re-scheduling an existing ID replaces the stored event but keeps its original position in
   * iteration order.
   */
  private Map<String, Event> _events = Maps.newLinkedHashMap();

  public boolean canWriteEvents() {
    return true;
  }

  public List<Event> getEvents() {
    return ImmutableList.copyOf(_events.values());
  }

  public List<Event> getEvents(Date start, Date end) {
    // Both ranges are half-open, so an event ending exactly at the window start is excluded: for a
    // 10:00 to 11:00 window, an event from 9:00 to 10:00 is dropped and one from 9:00 to 10:01 is
    // kept. Interval.of throws if an end precedes its start.
    final var interval = Interval.of(Instant.ofEpochMilli(start.getTime()),
                                     Instant.ofEpochMilli(end.getTime()));
    return getEvents().stream()
                      .filter(event -> interval.overlaps(
                                   Interval.of(Instant.ofEpochMilli(event.getStartTime().getTime()),
                                               Instant.ofEpochMilli(event.getStopTime().getTime()))
                              ))
                      .collect(Collectors.toList());
  }

  public Optional<Event> getEvent(String eventId) {
    if (eventId == null) {
      return Optional.empty();
    }
    return getEvents().stream().filter(e -> eventId.equals(e.getID())).findFirst();
  }

  public boolean configure(Map<String, Object> properties) { return true; }

  public Map<String, Class> getOptions() {
    return Collections.EMPTY_MAP;
  }

  public String getSourceName() { return "base"; }

  public List<Event> schedule(Event... events) {
    return schedule(Arrays.asList(events));
  }

  public List<Event> schedule(Iterable<Event> events) {
    List<Event> added = Lists.newArrayList();
    for (Event event : events) {
      added.add(doSchedule(event));
    }
    return Collections.unmodifiableList(added);
  }

  public void unschedule(Event... events) {
    unschedule(Arrays.asList(events));
  }

  public void unschedule(Iterable<Event> events) {
    for (Event event : events) {
      doUnschedule(event);
    }
  }

  protected Event doSchedule(Event event) {
    _events.put(event.getID(), event);
    return event;
  }

  protected void doUnschedule(Event event) {
    // Removal is by ID alone, so any stored event sharing that ID is dropped.
    _events.remove(event.getID());
  }

  /**
   * getEvent is not overridden but reads the empty getEvents(), and the varargs schedule and
   * unschedule reach the no-op Iterable overrides.
   */
  public static class Option extends EventSource {
    @Override public List<Event> getEvents() {
      return Collections.EMPTY_LIST;
    }

    @Override public List<Event> getEvents(Date start, Date end) {
      return Collections.EMPTY_LIST;
    }

    @Override public boolean configure(Map<String, Object> properties) {
      return false;
    }

    @Override public Map<String, Class> getOptions() {
      return Collections.EMPTY_MAP;
    }

    @Override public String getSourceName() {
      return "Option";
    }

    @Override public List<Event> schedule(Iterable<Event> events) {
      return Collections.EMPTY_LIST;
    }

    @Override public void unschedule(Iterable<Event> events) {}
  }
}
