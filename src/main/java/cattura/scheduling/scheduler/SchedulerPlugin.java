/*
 * Connects a capture scheduler to a PureMVC facade and exposes it as processor services. On load
 * it registers the scheduler proxy and the capture-event commands. Once plugins are found, it
 * records the scheduler's current event source, announces start with a callback that lets others
 * register more sources, applies the source chosen in user settings, and reapplies it on every
 * settings update. Event-source switches and timer refreshes run on one daemon thread, so they
 * happen in submission order. External sources push refreshed events back through a listener that
 * is ignored unless that source is the active one.
 */
package cattura.scheduling.scheduler;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.FileStorageProxy;
import cattura.agents.configuration.model.vos.FileStorageEntry;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import cattura.agents.configuration.model.vos.events.internal.DeleteLectureTemplateRequestEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentRestartEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduler.model.abstracts.Task;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.api.SchedulerAPI;
import cattura.scheduling.scheduler.api.SchedulerAPIv2;
import cattura.scheduling.scheduler.controller.commands.CaptureEventCommands;
import cattura.scheduling.scheduler.controller.commands.StartScheduledCaptureEarlyCommand;
import cattura.scheduling.scheduler.formats.Format;
import cattura.scheduling.scheduler.model.CaptureScheduler;
import cattura.scheduling.scheduler.model.ExternalEventSource;
import cattura.scheduling.scheduler.model.events.ScheduledEventsCreatedEvent;
import cattura.scheduling.scheduler.model.events.SchedulerEventSourceConfiguredEvent;
import cattura.scheduling.scheduler.model.events.SchedulerEventSourceSyncEvent;
import cattura.scheduling.scheduler.model.events.SchedulerStartEvent;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.local.LocalEventSource;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.model.vos.LocalDateExclusion;
import cattura.scheduling.scheduler.utils.DateTimeUtils;
import cattura.scheduling.scheduler.utils.ICalendarRecurrenceUtils;
import cattura.utils.data_structures.Either;
import cattura.utils.io.network.HTTP;
import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.mapping.Transformer;
import cattura.utils.settings.Settings;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.events.BuildAPIEvent;

import com.cattura.share.processor.Processor;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.threeten.extra.Interval;

@Plugin.AlsoKnownAs("com.cattura.agents.hardware.scheduler.SchedulerPlugin")
@PluginImplementation
public class SchedulerPlugin implements Plugin {
	private static final Logger LOGGER = Logger.getLogger(SchedulerPlugin.class.getName());
	public static final String NAME = SchedulerPlugin.class.getName();

	/**
	 * Keys read from user settings, and from system settings only during migration.
	 */
	private final static class SettingNames {
		public static final String EVENT_SOURCE = "event-source";
		public static final String EVENT_SOURCE_CONFIG = "event-source-config";
	}
	/**
	 * Used when the user has not chosen a source; configureEventSource also falls back to
	 * LocalEventSource.SOURCE when the chosen name has no registered entry.
	 */
	private final static class SettingDefaults {
		public static final String EVENT_SOURCE = "local";
	}

	/**
	 * Supplies the data store that onLoad hands to the SchedulerProxy.
	 */
	@Plugin.Inject.Info
	public PluginInfo.Configuration _info;
	@Plugin.Inject.Facade
	private Facade _facade;
	/**
	 * A single worker thread runs submitted tasks one at a time in order, so a timer refresh
	 * queued after a source switch runs against the new source; being a daemon, it does not keep
	 * the JVM alive.
	 */
	private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("Scheduler Plugin executor thread %d").build()));

	/**
	 * The default instances stand in until injection replaces them; system settings are only read
	 * and cleared by migrateSettings.
	 */
	@Plugin.Inject.SystemSettings
	private Settings _systemSettings = new Settings.Default();
	@Plugin.Inject.UserSettings
	private Settings _userSettings = new Settings.Default();

	/**
	 * Keyed by source name in insertion order; registering a second source with the same name
	 * replaces the first, and configureEventSource looks sources up here by name.
	 */
	private final Map<String, EventSource> _registeredEventSources = Maps.newLinkedHashMap();

	/**
	 * Must run before any other handler, because each one retrieves the SchedulerProxy from the
	 * facade by name; create and update requests share the same Save command.
	 */
	@Plugin.On.Load
	public void onLoad() {
		final SchedulerProxy proxy = new SchedulerProxy(_info.getDataStore());
		_facade.registerProxy(proxy);
		_facade.registerCommand("EARLY_START_SCHEDULED_CAPTURE", new StartScheduledCaptureEarlyCommand());
		_facade.registerCommand("UPDATE_CAPTURE_EVENT", new CaptureEventCommands.Save());
		_facade.registerCommand("CREATE_CAPTURE_EVENT", new CaptureEventCommands.Save());
		_facade.registerCommand("DELETE_CAPTURE_EVENT", new CaptureEventCommands.Delete());
		_facade.registerCommand("UPDATE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.Save());
		_facade.registerCommand("CREATE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.Save());
		_facade.registerCommand("DELETE_CAPTURE_EVENT_GROUP", new CaptureEventCommands.DeleteGroup());
	}

	/**
	 * The scheduler's own source is stored before configureEventSource runs, so the lookup there
	 * has at least that entry; if neither the chosen name nor LocalEventSource.SOURCE is
	 * registered, MoreObjects.firstNonNull throws NullPointerException.
	 */
	@Processor.Subscribe(type=ConfiguratorPluginsFoundEvent.class)
	public void onPluginsFound() {
		final SchedulerProxy proxy =  (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);

		/* Register local event source and announce ourselves */
		final CaptureScheduler scheduler = proxy.getScheduler();
		final EventSource defaultEventSource = scheduler.getEventSource();
		_registeredEventSources.put(defaultEventSource.getSourceName(), defaultEventSource);
		// Passing registerEventSource as a callback lets listeners of the start event add sources,
		// which then become selectable by name.
		_facade.sendNotification("EMIT_EVENT", new SchedulerStartEvent(scheduler, this::registerEventSource));

		/* Initialize event source from settings */
		configureEventSource(getSelectedEventSourceName(), getEventSourceConfig());

		/* Watch for future user settings changes */
		_userSettings.onUpdate(settings -> {
			// Runs on every user settings update, even if the source settings did not change; for
			// the same source name that only queues a timer refresh and re-emits the configured
			// event.
			configureEventSource(getSelectedEventSourceName(), getEventSourceConfig());
		});
	}

	/**
	 * Copies the two event-source keys out of system settings into the returned map, then removes
	 * them, so a second call returns an empty map; keys that are absent are left out rather than
	 * stored as null.
	 */
	@Processor.Factory.Service(name="settings.migrate", description="Migrate legacy user settings")
	public Map<String, ?> migrateSettings() {
		Map<String, Object> config = Maps.newLinkedHashMap();
		_systemSettings.getString(SettingNames.EVENT_SOURCE).ifPresent((eventSource) -> config.put(SettingNames.EVENT_SOURCE, eventSource));
		_systemSettings.getAs(SettingNames.EVENT_SOURCE_CONFIG, Map.class).ifPresent((eventSourceConfig) -> config.put(SettingNames.EVENT_SOURCE_CONFIG, eventSourceConfig));
		_systemSettings.unset(SettingNames.EVENT_SOURCE);
		_systemSettings.unset(SettingNames.EVENT_SOURCE_CONFIG);
		return Collections.unmodifiableMap(config);
	}

	@Processor.Subscribe(type=ImminentRestartEvent.class)
	public void onSystemRestart(ImminentRestartEvent event) {
		final SchedulerProxy proxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		// Fifteen minutes is 900000 ms; if a capture is due within that window, the restart is
		// postponed instead of proceeding.
		if (proxy.willCaptureOccurInGivenTimespanMilliseconds(Duration.of(15, ChronoUnit.MINUTES).toMillis())) {
			event.postpone();
		}
	}

	/**
	 * Vetoes deletion on the first scheduled capture that starts after now and uses the template;
	 * captures that have already started, and tasks that are not CaptureTasks, do not block the
	 * deletion.
	 */
	@Processor.Subscribe(type=DeleteLectureTemplateRequestEvent.class)
	public void onLectureTemplateDeleteRequest(DeleteLectureTemplateRequestEvent requestEvent) {
		final SchedulerProxy proxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
		final TemplateGraph template = requestEvent.getTemplate();
		for (EventWithTask eventWithTask : proxy.getScheduler().getEventsWithAssociatedTasks()) {
			if (eventWithTask.getTask() instanceof CaptureTask) {
				final Event event = eventWithTask.getEvent();
				final CaptureTask task = (CaptureTask)eventWithTask.getTask();
				if (event.getStartTime().after(new Date()) && template.getID().equals(task.getTemplateID())) {
					requestEvent.veto("Template \"" + template.getTitle() + "\" is already being used by scheduled event \"" + event.getTitle() + "\"");
					return;
				}
			}
		}

	}

	/**
	 * Subscribed by event name, so the argument arrives as Object and is cast; both API versions
	 * are built onto the same builder, and only v2 receives the plugin itself.
	 */
	@Processor.Subscribe(event="BuildAPIEvent")
	public void buildSchedulerAPI(final Object event) {
		APIBuilder builder = ((BuildAPIEvent)event).getBuilder();
		SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		new SchedulerAPI(_facade, schedulerProxy, builder).build();
		new SchedulerAPIv2(this, schedulerProxy, builder).build();
	}

	/**
	 * Registering does not activate a source; it only makes it available to configureEventSource.
	 * External sources get their refresh listener first, so the listener is in place before the
	 * source can be selected.
	 */
	public void registerEventSource(EventSource eventSource) {
		if (eventSource instanceof ExternalEventSource) {
			final ExternalEventSource externalEventSource = (ExternalEventSource)eventSource;
			externalEventSource.onEventsRefresh((events) -> {
				refreshTasksForExternalEventSource(events, externalEventSource);
			});
		}
		_registeredEventSources.put(eventSource.getSourceName(), eventSource);
	}

	/**
	 * Resolves the argument in order: an existing local file path, then an http or https URL, then
	 * a file-storage entry with that path. A failed HTTP fetch falls through to the storage
	 * lookup, and if nothing matches the result is an empty list.
	 */
	@Processor.Factory.Service(description="Parses calendar data stored in a file and returns a list of events with capture tasks.")
	public List<EventWithTask> parseCalendarFile(@Processor.Factory.Service.Parameter(name="calendarFile") final String calendarFile) {
		final FileStorageProxy fileStorage = (FileStorageProxy)_facade.retrieveProxy(FileStorageProxy.NAME);
		final File file = new File(calendarFile);
		if (file.exists()) {
			return parseCalendarData(new FileWrapper(file).read().getVal());
		} else {
			if (calendarFile.startsWith("http://") || calendarFile.startsWith("https://")) {
				HTTP http = new HTTP.Default();
				Either<String> data = http.get(calendarFile);
				if (data.hasValue()) {
					return parseCalendarData(data.getVal());
				}
			}
		}
		final FileStorageEntry fsEntry = fileStorage.findEntryByPath(calendarFile);
		if (fsEntry == null) {
			return Collections.emptyList();
		} else {
			return parseCalendarData(new FileWrapper(fsEntry.getFile()).read().getVal());
		}
	}

	/**
	 * Formats are tried in enum declaration order and the first one whose canParse accepts the
	 * data parses it; if none accepts it, an empty list is returned.
	 */
	@Processor.Factory.Service(description="Parses calendar data and returns a list of events with capture tasks.")
	public List<EventWithTask> parseCalendarData(@Processor.Factory.Service.Parameter(name="calendarData") final String calendarData) {
		for (Format format : Format.values()) {
			if (format.canParse(calendarData)) {
				return format.parse(calendarData);
			}
		}
		return Collections.emptyList();
	}

	@Processor.Factory.Service(description="Exports scheduler to iCalendar format.")
	public String exportToIcal() {
		SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		return Format.ICALENDAR.build(schedulerProxy.getScheduler().getEventsWithAssociatedTasks());
	}

	/**
	 * The range string is parsed by DateTimeUtils and getOrRethrow throws if it cannot be parsed;
	 * the interval ends are passed on as epoch milliseconds.
	 */
	@Processor.Factory.Service(description="Exports scheduler to iCalendar format.")
	public String exportToIcal(@Processor.Factory.Service.Parameter(name="range") String range) {
		final Interval interval = DateTimeUtils.intervalFromString(range).getOrRethrow();
		return exportToIcal(interval.getStart().toEpochMilli(), interval.getEnd().toEpochMilli());
	}

	@Processor.Factory.Service(description="Exports scheduler to iCalendar format.")
	public String exportToIcal(@Processor.Factory.Service.Parameter(name="from") final long from, @Processor.Factory.Service.Parameter(name="to") final long to) {
		SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		// Only events falling between the two epoch-millisecond bounds are exported, unlike the
		// no-argument overload, which exports every event.
		return Format.ICALENDAR.build(schedulerProxy.getScheduler().getEventsWithAssociatedTasks(new Date(from), new Date(to)));
	}

	/**
	 * Accepts EventWithTask instances or map-like objects holding both "event" and "task"; other
	 * objects are skipped silently. A conversion failure throws partway through, and items
	 * scheduled before it stay scheduled.
	 */
	@SuppressWarnings("unchecked")
	@Processor.Factory.Service(description="Adds the given events to the scheduler.")
	public void scheduleEvents(@Processor.Factory.Service.Parameter(name="events") List events) {
		SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);

		final List<EventWithTask> scheduledEvents = Lists.newArrayList();
		for (Object object : events) {
			if (object instanceof EventWithTask) {
				// The scheduling result's event is collected as a set, so an item that was not
				// scheduled adds nothing.
				for (EventWithTask scheduledEvent : schedulerProxy.getScheduler().schedule((EventWithTask)object).getEvent().asSet()) {
					scheduledEvents.add(scheduledEvent);
				}
			} else {
				final Map<String, Object> struct = new Transformer<Map>(Map.class).apply(object).getOrRethrow();
				if (struct.containsKey("event") && struct.containsKey("task")) {
					final LocalEvent event = new Transformer<LocalEvent>(LocalEvent.class).apply(struct.get("event")).getOrRethrow();
					final CaptureTask task = new Transformer<CaptureTask>(CaptureTask.class).apply(struct.get("task")).getOrRethrow();
					for (EventWithTask scheduledEvent : schedulerProxy.getScheduler().schedule(event, task).getEvent().asSet()) {
						scheduledEvents.add(scheduledEvent);
					}
				}
			}
		}

		// The created-events notification is sent only when at least one item was actually
		// scheduled.
		if (!scheduledEvents.isEmpty()) {
			_facade.sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(scheduledEvents));
		}
	}

	@Processor.Factory.Service(description="Return a list of exclusions.")
	public Set<LocalDateExclusion> getExclusions() {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		return schedulerProxy.getExclusions();
	}

	/**
	 * Epoch milliseconds become calendar dates in the system default time zone. For example, 0 ms
	 * in a zone five hours behind UTC gives 1969-12-31, not 1970-01-01.
	 */
	@Processor.Factory.Service(description="Add an exclusion date.")
	public LocalDateExclusion addExclusion(@Processor.Factory.Service.Parameter(name="label") String label, @Processor.Factory.Service.Parameter(name="startDate") Number startDate, @Processor.Factory.Service.Parameter(name="endDate") Number endDate) {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		final LocalDateExclusion exclusion = new LocalDateExclusion(
			label,
			Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate()
		);
		schedulerProxy.addExclusion(exclusion);
		return exclusion;
	}

	/**
	 * Same date conversion as the plain overload, plus a recurrence rule parsed from an
	 * iCalendar-style string.
	 */
	@Processor.Factory.Service(description="Add a recurring exclusion date.")
	public LocalDateExclusion addExclusion(@Processor.Factory.Service.Parameter(name="label") String label, @Processor.Factory.Service.Parameter(name="startDate") Number startDate, @Processor.Factory.Service.Parameter(name="endDate") Number endDate, @Processor.Factory.Service.Parameter(name="recurrence") String recurrence) {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		final LocalDateExclusion exclusion = new LocalDateExclusion.Recurring(
			label,
			Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			ICalendarRecurrenceUtils.fromString(recurrence)
		);
		schedulerProxy.addExclusion(exclusion);
		return exclusion;
	}

	/**
	 * An update is a remove followed by an add under the same id, so every field is replaced
	 * rather than merged.
	 */
	@Processor.Factory.Service(description="Update an exclusion with the given id.")
	public LocalDateExclusion updateExclusion(@Processor.Factory.Service.Parameter(name="id") String id, @Processor.Factory.Service.Parameter(name="label") String label, @Processor.Factory.Service.Parameter(name="startDate") Number startDate, @Processor.Factory.Service.Parameter(name="endDate") Number endDate) {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		removeExclusion(id);
		final LocalDateExclusion exclusion = new LocalDateExclusion(
			id,
			label,
			Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate()
		);
		schedulerProxy.addExclusion(exclusion);
		return exclusion;
	}

	/**
	 * Because the old entry is removed first, this overload can also turn a plain exclusion into a
	 * recurring one with the same id.
	 */
	@Processor.Factory.Service(description="Update an exclusion with the given id.")
	public LocalDateExclusion updateExclusion(@Processor.Factory.Service.Parameter(name="id") String id, @Processor.Factory.Service.Parameter(name="label") String label, @Processor.Factory.Service.Parameter(name="startDate") Number startDate, @Processor.Factory.Service.Parameter(name="endDate") Number endDate, @Processor.Factory.Service.Parameter(name="recurrence") String recurrence) {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		removeExclusion(id);
		final LocalDateExclusion exclusion = new LocalDateExclusion.Recurring(
			id,
			label,
			Instant.ofEpochMilli(startDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			Instant.ofEpochMilli(endDate.longValue()).atZone(ZoneId.systemDefault()).toLocalDate(),
			ICalendarRecurrenceUtils.fromString(recurrence)
		);
		schedulerProxy.addExclusion(exclusion);
		return exclusion;
	}

	@Processor.Factory.Service(description="Remove the exclusion with the given id.")
	public void removeExclusion(@Processor.Factory.Service.Parameter(name="id") String id) {
		final SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		schedulerProxy.removeExclusionWithId(id);
	}

	/**
	 * Reports on the source currently installed in the scheduler, not on the one selected in
	 * settings.
	 */
	@Processor.Factory.Service(description="Is the event source writable?")
	public boolean isWritable() {
		SchedulerProxy proxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		CaptureScheduler scheduler = proxy.getScheduler();
		return scheduler.getEventSource().canWriteEvents();
	}

	/**
	 * An unknown name falls back to the local source. The configuration is applied before anything
	 * is switched, and if configure rejects it, false is returned and the active source is left as
	 * it was. A true result only means the work was queued, because the switch itself runs later
	 * on the executor.
	 */
	@Processor.Factory.Service(description="Configure the event source. If the event source is being changed, and the old one can be closed, it will be. Returns true if the event source can be successfully configured.")
	public boolean configureEventSource(@Processor.Factory.Service.Parameter(name="name") String name, @Processor.Factory.Service.Parameter(name="config") Map<String, Object> config) {
		SchedulerProxy proxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		final CaptureScheduler scheduler = proxy.getScheduler();
		final EventSource currentEventSource = scheduler.getEventSource();
		final EventSource newEventSource = MoreObjects.firstNonNull(_registeredEventSources.get(name), _registeredEventSources.get(LocalEventSource.SOURCE));

		if (!newEventSource.configure(config)) {
			return false;
		}

		// Sources are compared by name, so reconfiguring the active source skips the swap and
		// close, and only refreshes the timer.
		if (currentEventSource.getSourceName().equals(newEventSource.getSourceName())) {
			_executor.submit(() -> {
				scheduler.refreshTimer();
			});
			// This event is sent right away, possibly before the queued timer refresh has run.
			_facade.sendNotification("EMIT_EVENT", new SchedulerEventSourceConfiguredEvent(newEventSource, config));
		} else {
			_executor.submit(() -> {
				// The proxy wraps the new source before the scheduler receives it; the old source
				// is closed only after the swap, so the scheduler never holds a closed source.
				scheduler.setEventSource(proxy.wrapAsExclusionEventSource(newEventSource));

				if (currentEventSource instanceof AutoCloseable) {
					try {
						LOGGER.log(Level.INFO, "Closing event source {0}", currentEventSource.getSourceName());
						((AutoCloseable) currentEventSource).close();
					} catch (Exception exception) {
						// Failures while closing are forwarded for handling rather than thrown, so
						// the configured event below is still emitted.
						_facade.sendNotification("HANDLE_EXCEPTION", exception);
					}
				}
				_facade.sendNotification("EMIT_EVENT", new SchedulerEventSourceConfiguredEvent(newEventSource, config));
				// Returning a value makes the lambda a Callable; the result is not read anywhere.
				return newEventSource;
			});
		}
		return true;
	}

	private String getSelectedEventSourceName() {
		return _userSettings.getString(SettingNames.EVENT_SOURCE).orElse(SettingDefaults.EVENT_SOURCE);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getEventSourceConfig() {
		// Returns an empty map when no configuration is stored, so configure always receives a
		// non-null map.
		return (Map<String, Object>)_userSettings.getAs(SettingNames.EVENT_SOURCE_CONFIG, Map.class).orElse(Collections.emptyMap());
	}

	/**
	 * Merges events pushed by an external source into the task store. Pushes from a source that is
	 * no longer active are dropped.
	 */
	private void refreshTasksForExternalEventSource(List<Event> events, ExternalEventSource eventSource) {
		SchedulerProxy schedulerProxy = (SchedulerProxy)_facade.retrieveProxy(SchedulerProxy.NAME);
		CaptureScheduler scheduler = schedulerProxy.getScheduler();

		if (!eventSource.getSourceName().equals(scheduler.getEventSource().getSourceName())) {
			return;
		}
		List<EventWithTask> eventsWithTasks = Lists.newArrayList();
		for (Event event : events) {
			// The existing task is looked up, and a fresh task is built from the event on every
			// pass, so the source's current values can be copied onto the existing task.
			Task task = scheduler.getTaskSource().getTaskForEvent(event);
			CaptureTask newTask = eventSource.createTaskForEvent(event);
			if (task == null) {
				task = newTask;
				if (task == null) {
					LOGGER.log(Level.WARNING, "External event {0} (from {1}) failed to generate a new task", new Object[]{event.getID(), event.getSourceID()});
				}
			} else if (newTask != null) {
				// Assumes every task already stored for an external event is a CaptureTask; the
				// cast throws otherwise.
				CaptureTask captureTask = (CaptureTask)task;
				captureTask.setTags(newTask.getTags());
				captureTask.setTemplateID(newTask.getTemplateID());
				captureTask.setPublishingOverrides(newTask.getPublishingOverrides());
				// A started capture keeps its own error message, while one that has not started
				// takes the source's current message.
				if (!captureTask.isStarted()) {
					captureTask.setErrorMessage(newTask.getErrorMessage());
				}
			}
			// Events the source could not build a task for are skipped entirely, even when an
			// existing task was found for them, so they are neither saved nor reported.
			if (newTask == null) continue;
			scheduler.getTaskSource().saveTask(task);
			eventsWithTasks.add(new EventWithTask(event, task));
		}
		// The timer is refreshed with the full pushed list, but the sync event carries only the
		// events whose tasks were saved.
		scheduler.refreshTimer(events);
		_facade.sendNotification("EMIT_EVENT", new SchedulerEventSourceSyncEvent(eventSource, eventsWithTasks));
	}
}
