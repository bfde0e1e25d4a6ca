package cattura.scheduling.scheduler.model;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.utils.ObjectCache;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * An {@link EventSource}, in the context of the recording agent, that obtains {@link Event}s
 * from an external source, which can be used to create new {@link CaptureTask}s.
 */
public abstract class ExternalEventSource extends EventSource {

	private static final Logger LOGGER = Logger.getLogger(ExternalEventSource.class.getName());

	private final EnvironmentProxy _environmentProxy;
	/**
	 * A copy-on-write set allows callbacks to be registered while notifications are running.
	 * Adding the same callback twice registers it only once.
	 */
	private final Set<Consumer<List<Event>>> _onEventsRefresh = new CopyOnWriteArraySet<>();
	/**
	 * The cache is created lazily and only once. Because the value is memoized, a null result from
	 * createCache means the cache is permanently disabled.
	 */
	private final Supplier<ObjectCache<List<Event>>> _objectCache = Suppliers.memoize(this::createCache);
	private List<Event> _cachedEvents;

	/**
	 * Creates a {@link CaptureTask} for a provided {@link Event}.
	 *
	 * @param $event The event to use to create a new task.
	 * @return The newly created capture task.
	 */
	public abstract CaptureTask createTaskForEvent(Event $event);

	/**
	 * @see #ExternalEventSource(EnvironmentProxy)
	 */
	public ExternalEventSource() {
		// With no environment, createCache returns null and events are never cached to disk.
		this(null);
	}

	/**
	 * @param $environment The {@link EnvironmentProxy} which provides information about
	 *                     the recording agent environment.
	 * @see EventSource#EventSource()
	 */
	public ExternalEventSource(EnvironmentProxy $environment) {
		_environmentProxy = $environment;

		// Create caching listener
		onEventsRefresh($events -> {
			ObjectCache<List<Event>> objectCache = _objectCache.get();
			if (objectCache == null) return;
			objectCache.save($events)
					.ifError($error -> {
						LogRecord warning = new LogRecord(Level.WARNING, "Unable to cache event source {0}");
						warning.setThrown($error);
						warning.setParameters(new Object[]{this.getSourceName()});
						LOGGER.log(warning);
					});
		});

		// Keeps the most recent refreshed list in memory so that getEvents does not reload it from
		// the cache.
		onEventsRefresh($events -> _cachedEvents = $events);
	}

	@Override
	public List<Event> getEvents() {
		// Before the first refresh, events are loaded from the on-disk cache if there is one. If
		// there is no cache, an empty list is returned.
		if (_cachedEvents == null) {
			ObjectCache<List<Event>> objectCache = _objectCache.get();
			if (objectCache != null) {
				_cachedEvents = objectCache.load().getVal();
			}
		}

		return Collections.unmodifiableList(MoreObjects.firstNonNull(_cachedEvents, Collections.emptyList()));
	}

	/**
	 * Register callbacks to be notified of refreshed events in the external event source.
	 *
	 * @param $callback The callback to be added.
	 * @return <code>this</code>
	 */
	public ExternalEventSource onEventsRefresh(Consumer<List<Event>> $callback) {
		_onEventsRefresh.add($callback);
		return this;
	}

	/**
	 * Notifies the {@link #onEventsRefresh(Consumer) event refresh subscribers}.
	 *
	 * @param $events The current events of the event source for the notifications.
	 */
	protected void notifySubscribers(Iterable<Event> $events) {
		// All subscribers receive the same immutable copy, so no callback can change the list the
		// others see.
		final List<Event> events = ImmutableList.copyOf($events);
		_onEventsRefresh.forEach($callback -> $callback.accept(events));
	}

	/**
	 * Creates the folder where cached data can be stored for this provider.
	 *
	 * @return A {@link File} representing the storage path.
	 */
	protected File getStoragePath() {
		// Each source gets its own directory, named after the source, under the storage directory.
		File file = new File(_environmentProxy.getStorageDirPath(), this.getSourceName());
		file.mkdirs();
		return file;
	}

	/**
	 * Creates a {@link ObjectCache} which can be used to store the
	 * events of this data provider.
	 *
	 * @return The object cache to use, or <code>null</code>.
	 */
	protected ObjectCache<List<Event>> createCache() {
		return _environmentProxy != null ? new ObjectCache.File<List<Event>>(
				new File(getStoragePath(), "cache")
		) : null;
	}

}
