/*
 * Keeps CaptureTask rows in the database and a lazily loaded in-memory map of them keyed by id,
 * with actions rebuilt by the builder whenever a task is loaded or saved. Reads hand out copies,
 * so callers never hold the cached instances. Writes go to the database first, then update the
 * cache only if it is loading or already loaded. LOCK guards the cache, including its first load.
 */
package cattura.scheduling.scheduler.model.tasks;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.abstracts.TaskSource;
import cattura.scheduling.scheduler.model.builders.CaptureTaskActionBuilder;
import cattura.utils.data_structures.Cached;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CaptureTaskSource extends TaskSource {

    private final Object LOCK = new Object();
    private CaptureTaskActionBuilder _builder;
    private ORMProxy.ORM _database;
    /**
     * Runs on first access: loads all rows, attaches freshly built actions and keys each task by
     * id in query order.
     */
    private final Cached.Default<Map<Integer, Task>> _tasks = Cached.Default.make(() -> {
        synchronized (LOCK) {
            final Map<Integer, Task> tasks = Maps.newLinkedHashMap();
            for (CaptureTask task : _database.using(CaptureTask.class).queryForAll()) {
                task.setActions(_builder.buildActionsForTask(task));
                tasks.put(task.getID(), task);
            }
            return tasks;
        }
    });

    public CaptureTaskSource(ORMProxy.ORM database,
                             CaptureTaskActionBuilder builder) {
        _database = database;
        _builder = builder;
    }

    /**
     * Event ids are matched with List.contains, so the cost grows with events times cached tasks;
     * the copies share the session and media package of the cached tasks.
     */
    public List<Task> getTasksForEvents(List<Event> events) {
        List<String> eventIDs = Lists.newArrayList(Iterables.transform(events, event -> event.getID()));
        List<Task> tasks = Lists.newArrayList();
        synchronized (LOCK) {
            tasks.addAll(
                    _tasks.get().values().stream().filter(
                        task -> eventIDs.contains(task.getEventID())
                    ).map(
                        task -> new CaptureTask((CaptureTask) task)
                    ).collect(Collectors.toList())
            );
        }
        return tasks;
    }

    @Override
    public void removeTask(Task task) {
        assert task instanceof CaptureTask;
        CaptureTask captureTask = (CaptureTask) task;
        _database.using(CaptureTask.class).delete(captureTask);
        synchronized (LOCK) {
            // If the cache was never loaded, nothing is touched, because the next load reads the
            // database after this delete.
            _tasks.ifLoadingOrLoadedThen(tasks -> {
                tasks.remove(captureTask.getID());
            });
        }
    }

    @Override
    public void saveTask(Task task) {
        assert task instanceof CaptureTask;
        CaptureTask captureTask = (CaptureTask) task;

        // Id 0 means unsaved: every stored task for the same event is removed first so the new row
        // replaces them, then the insert fills in the generated id used as the cache key below.
        if (captureTask.getID() == 0) {
            this.deleteAllTasksForEventID(captureTask.getEventID());
            _database.using(CaptureTask.class).create(captureTask);
        } else {
            _database.using(CaptureTask.class).update(captureTask);
        }
        synchronized (LOCK) {
            // Actions are rebuilt from the saved fields, so the cache holds the task's current
            // schedule.
            captureTask.setActions(_builder.buildActionsForTask(captureTask));
            _tasks.ifLoadingOrLoadedThen(tasks -> {
                tasks.put(captureTask.getID(), task);
            });
        }
    }

    private void deleteAllTasksForEventID(String eventID) {
        // Queries by the eventID column, and removes each match through removeTask so the cache
        // drops it as well.
        List<CaptureTask> existingTasksForEvent = _database.using(CaptureTask.class).queryForEq("eventID", eventID);
        for (CaptureTask taskForEvent : existingTasksForEvent) {
            removeTask(taskForEvent);
        }
    }
}
