/*
 * Stores at most one task per event ID in insertion order and resolves events to their tasks by
 * matching Event.getID() against Task.getEventID().
 */
package cattura.scheduler.model.abstracts;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TaskSource {
  private static final Logger LOGGER = Logger.getLogger(TaskSource.class.getSimpleName());

  /**
   * Saving a second task for the same event ID replaces the first; removal is likewise by event ID
   * only.
   */
  final Map<String, Task> _tasks = Maps.newLinkedHashMap();

  public void removeTask(Task task) {
    _tasks.remove(task.getEventID());
  }

  public void saveTask(Task task) {
    _tasks.put(task.getEventID(), task);
  }

  public List<Task> getTasksForEvents(List<Event> events) {
    // The result has one entry per input event, in the same order, with null where no task is
    // stored.
    return events.stream().map(event -> _tasks.get(event.getID())).collect(Collectors.toList());
  }

  public Task getTaskForEvent(Event event) {
    List<Task> tasks = getTasksForEvents(Arrays.asList(event));
    // events without a task map to null entries rather than an empty list
    if (tasks.isEmpty() || tasks.get(0) == null) {
      LOGGER.warning(
          event.getTitle() + " (ID " + event.getID() + ") does not have a task associated with it!");
      return null;
    }

    return tasks.get(0);
  }

  public final List<Task> getTasksForEvents(Event... events) {
    return getTasksForEvents(Arrays.asList(events));
  }
}
