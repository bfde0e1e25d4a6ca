/*
 * Keeps scheduled events in a database table of LocalEvent rows and mirrors them in an in-memory
 * list loaded from one full query. doSchedule and doUnschedule write to the database first and
 * patch the mirrored list only after the write reports at least one affected row. getEvents reads
 * only the mirror.
 */
package cattura.scheduling.scheduler.model.local;

import cattura.agents.configuration.model.proxies.ORMProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.utils.data_structures.Cached;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LocalEventSource extends EventSource {

    public static final String NAME = LocalEventSource.class.getSimpleName(),
                               SOURCE = "local";
    public final static Logger LOGGER = Logger.getLogger(NAME);

    private ORMProxy.ORM _database;
    /**
     * The supplier reads _database when it is invoked, not at field initialisation, so the query
     * runs against the table set up in the constructor.
     */
    private final Cached.Default<List<Event>> _events = Cached.Default.make(()->Collections.synchronizedList(Lists.newArrayList(_database.using(LocalEvent.class).queryForAll())));

    public LocalEventSource(ORMProxy.ORM database) {
        (_database=database).setup(LocalEvent.class);
    }

    @Override
    public List<Event> getEvents() {
        // A synchronized list still needs manual locking while it is streamed. The result holds
        // new LocalEvent instances, so callers never get the cached objects.
        synchronized (_events.get()) {
            return Collections.unmodifiableList(_events.get().stream().map(event->new LocalEvent(event)).collect(Collectors.toList()));
        }
    }

    @Override public boolean configure(Map<String, Object> params) { return true; }

    @Override public boolean canWriteEvents() { return true; }

    @Override public String getSourceName() { return SOURCE; }

    protected Event doSchedule(Event event) {
        if (event instanceof LocalEvent) {
            boolean successfullySaved = false;
            // No ID means a new row. Otherwise the existing row is updated, its old cached entry
            // is removed by ID, and a fresh copy is added below, so the cache holds one entry per
            // ID.
            if (event.getID() == null) {
                successfullySaved = _database.using(LocalEvent.class).create((LocalEvent) event) > 0;
            }
            else {
                successfullySaved = _database.using(LocalEvent.class).update((LocalEvent) event) > 0;
                if (successfullySaved) _events.ifLoadingOrLoadedThen(events->events.removeIf(otherEvent->otherEvent.getID().equals(event.getID())));
            }

            if (successfullySaved) {
                _events.ifLoadingOrLoadedThen(events->events.add(new LocalEvent(event)));
                return event;
            }
        }
        // Null signals failure, including any event that is not a LocalEvent.
        return null;
    }

    protected void doUnschedule(Event event) {
        if (event instanceof LocalEvent) {
            if (_database.using(LocalEvent.class).delete((LocalEvent) event) > 0)
                _events.ifLoadingOrLoadedThen(events->events.removeIf(otherEvent->otherEvent.getID().equals(event.getID())));
        }
    }
}
