/*
 * Handles notifications that create, update and delete scheduled capture events and recurring
 * groups of them. Each command turns the notification body into a Request, checks its post
 * settings, and answers through request.respond or request.fail instead of returning a value. Save
 * parses the post into dates, tags, assets, metadata and publishing options, then chooses one of
 * four helpers by notification name and by whether the recurrence keys are present. Each helper
 * builds or edits a LocalEvent and CaptureTask pair and hands it to the SchedulerProxy. Scheduler
 * results are announced through EMIT_EVENT notifications carrying created, updated or deleted
 * event objects, and the Post class holds the post key names all commands read.
 */
package cattura.scheduling.scheduler.controller.commands;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.agents.configuration.model.proxies.capture.CaptureTemplateProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.Request;
import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.scheduler.model.Scheduler;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.events.ScheduledEventsCreatedEvent;
import cattura.scheduling.scheduler.model.events.ScheduledEventsDeletedEvent;
import cattura.scheduling.scheduler.model.events.ScheduledEventsUpdatedEvent;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.utils.TimeManagement;
import cattura.utils.parsing.JSON;
import cattura.utils.settings.Settings;

import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * Places the commands used for manipulating and retrieving capture events inside of this class
 * so they can be easily found.
 */
public final class CaptureEventCommands {

    /**
     * Creates or updates capture events and capture event groups
     */
    public static class Save extends SimpleCommand {

        /**
         * The simple class name, "Save", which also names the logger and appears in the exception
         * thrown for an unusable notification body.
         */
        public static final String NAME = Save.class.getSimpleName();
        private static final Logger LOGGER = Logger.getLogger(NAME);
        /**
         * Fallback for tag strings that are not JSON; without omitEmptyStrings Guava keeps empty
         * pieces and surrounding spaces, so "a,,b" gives three tags, the middle one empty.
         */
        private static final Splitter TAG_SPLITTER = Splitter.on(',');
        /**
         * Splits strings such as "k=v&k2=v2"; Guava's MapSplitter throws IllegalArgumentException
         * for a piece without '=' or for a repeated key, and execute catches that to fail the
         * request.
         */
        private static final Splitter.MapSplitter METADATA_SPLITTER = Splitter.on('&').withKeyValueSeparator('=');

        /**
         * Execute the command. Tags given as a string are parsed as a JSON list, or else split by commas.
         * Metadata given as a string is parsed as a JSON map, or else split as key=value pairs joined by '&amp;'.
         *
         * @param notification A {@link Request} or a map of post values
         */
        @SuppressWarnings("unchecked") @Override public final void execute(final INotification notification) {

            Settings post;
            Request request = null;

            // A raw map body is wrapped in a new Request so the rest of the method answers through
            // one object either way. Any other body, null included, throws instead of failing,
            // because there is no request to fail.
            if (notification.getBody() instanceof Request) {
                request = (Request) notification.getBody();
            } else if (notification.getBody() instanceof Map) {
                request = new Request(new Settings.Default((Map<String, Object>) notification.getBody()));
            } else {
                throw new IllegalArgumentException("Invalid parameter passed into " + NAME);
            }

            post = request.getSettings();

            // Checked before any key lookup, since every later step reads its values through post.
            if (post == null) {
                request.fail(
                        new Exception("CreateCaptureEventCommand was called, but notification body was null!"));
                return;
            }

            // Creation is recognised by exact, case-sensitive name; every other name, including
            // both update names, is handled as an update from here on.
            boolean isCreatingEvent = Arrays.asList("CREATE_CAPTURE_EVENT", "CREATE_CAPTURE_EVENT_GROUP")
                    .contains(notification.getName());

            if (isCreatingEvent) {
                List<String> missingKeys = Lists.newArrayList();
                // Only title, template and start time are required up front; the stop time or
                // duration is checked later, once the start is known. All missing keys are
                // reported together, for example [presentationTitle, startTime].
                for (String key : Arrays.asList(Post.TITLE, Post.TEMPLATE, Post.START_TIME)) {
                    if (!post.keys().contains(key)) {
                        missingKeys.add(key);
                    }
                }
                if (!missingKeys.isEmpty()) {
                    request.fail(new IllegalArgumentException("CreateCaptureEventCommand was called, but the post was missing parameters: " + missingKeys));
                    return;
                }
            }

            Scheduler.ScheduleResult result;
            Event existingEvent = null;
            // Single-event updates must name an existing event, while group notifications skip
            // this lookup and pass their id to the proxy later. The proxy may answer with null or
            // with the INVALID marker, compared by identity, and either one ends the request.
            if (!isCreatingEvent && !notification.getName().contains("GROUP")) {
                String eventId = post.getString(Post.ID).orElse("");
                SchedulerProxy proxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
                existingEvent = proxy.getEvent(eventId);
                if (existingEvent == null || existingEvent == Event.Option.INVALID) {
                    request.fail(new Exception(notification.getName() + " was called, but event [" + eventId + "] was not found"));
                    return;
                }
            }

            // On update, an absent or unrecognised template name leaves template null, which both
            // update helpers read as keeping the current template; only creation insists on one.
            CaptureTemplateProxy templateProxy = (CaptureTemplateProxy) getFacade().retrieveProxy(CaptureTemplateProxy.NAME);
            String title = post.getString(Post.TITLE).orElse(null);
            TemplateGraph template = templateProxy.findTemplate(post.getString(Post.TEMPLATE).orElse(null)).orElse(null);

            if (isCreatingEvent && template == null) {
                request.fail(new Exception("CreateCaptureEventCommand was called, but no valid template was given"));
                return;
            }

            // On create, START_TIME is guaranteed present by the check above. On update it falls
            // back to the stored start, so a stop time or duration can be changed alone, and
            // without START_TIME the stop falls back to the stored stop. If neither is available,
            // startDate stays null and the stop time is ignored.
            Date startDate = null;
            if (post.keys().contains(Post.START_TIME)) {
                // START_TIME is milliseconds since the epoch; a value that cannot be read as a
                // long becomes -1, one millisecond before the epoch, instead of failing here.
                startDate = new Date(post.getLong(Post.START_TIME).orElse(-1L));
            } else if (existingEvent != null) {
                // Taking the stored start lets a single update without START_TIME still check a
                // new stop or duration against the event's real start.
                startDate = existingEvent.getStartTime();
            }
            String owner = null;
            Date stopDate = null;
            if (startDate != null) {

                if (post.keys().contains(Post.DURATION)) {
                    // DURATION is in minutes: 60000 ms per minute, so a duration of 1.5 adds 90000
                    // ms to the start time. The fractional product is cast to long, so
                    // sub-millisecond parts are dropped. DURATION wins over STOP_TIME when both
                    // are given. A DURATION that holds no readable number counts as zero, which
                    // the check below fails.
                    stopDate = new Date(startDate.getTime() + (long) (60000 * post.getDouble(Post.DURATION).orElse(0d)));
                } else if (post.keys().contains(Post.STOP_TIME)) {
                    // STOP_TIME is an absolute time in milliseconds, not an offset; an unreadable
                    // value becomes -1, which fails the start-before-stop check below for any
                    // start at or after the epoch.
                    stopDate = new Date(post.getLong(Post.STOP_TIME).orElse(-1L));
                } else if (!post.keys().contains(Post.START_TIME)) {
                    // Reached only on a single update without START_TIME, where startDate came
                    // from existingEvent, so existingEvent is non-null here and the stored window
                    // is kept as it is.
                    stopDate = existingEvent.getStopTime();
                } else {
                    // A START_TIME given with neither DURATION nor STOP_TIME is refused; the
                    // stored stop is reused only when the start is not being changed either.
                    request.fail(new Exception("Stop time or duration parameter must be given with start time"));
                    return;
                }

                // If the duration is negative or zero, return without scheduling anything
                if (!startDate.before(stopDate)) {
                    // Equal times fail as well: a start and stop both at 10:00 give a zero length,
                    // and before returns false for it.
                    request.fail(new Exception("Cannot schedule a whose start time [" + startDate + "] is not before stop time [" + stopDate + "]"));
                    return;
                }
            }

            // Tags may arrive as a list, a JSON array string, or a plain comma string; "a,b" that
            // fails JSON parsing becomes ["a", "b"]. Any other type, or no tags, gives null, which
            // create turns into an empty list and update leaves unchanged.
            List<String> tags = post.get(Post.TAGS)
                    .map(tagsValue -> {
                        // A list value is used as given; its elements are checked after the
                        // mapping.
                        if (tagsValue instanceof List) {
                            return (List) tagsValue;
                        } else if (tagsValue instanceof String) {
                            String tagsString = (String) tagsValue;
                            // A string that fails JSON parsing is split on commas instead, so
                            // parsing errors never fail the request at this step.
                            return JSON.JSON.parse(tagsString, List.class)
                                    .asOptional().orElseGet(() -> TAG_SPLITTER.splitToList(tagsString));
                        } else {
                            return null;
                        }
                    })
                    .orElse(null);
            // Every element must be a string, so a JSON array such as [1, 2] or a list holding
            // maps fails the whole request; an empty list passes and, on update, replaces the
            // stored tags with none.
            if (tags != null && ((List<?>) tags).stream().filter(tag -> !(tag instanceof String)).findAny().isPresent()) {
                request.fail(new Exception("Tags must be a comma-separated or JSON list of strings."));
                return;
            }
            // Unlike tags, a string that is not valid JSON gives null here instead of a split
            // list, and this is handled like absent assets.
            List<String> assets = post.get(Post.ASSETS).map(assetsValue -> {
                // Assets are not checked element by element, so a list of any values is passed on
                // as given.
                if (assetsValue instanceof List) {
                    return (List) assetsValue;
                } else if (assetsValue instanceof String) {
                    return JSON.JSON.parse((String) assetsValue, List.class).or(null);
                } else {
                    return null;
                }
            }).orElse(null);

            // Each publish flag is true when the key gives no value. Because both update helpers
            // write all four flags unconditionally, an update that omits a flag sets it back to
            // true instead of keeping the stored value.
            boolean publishSpeakerInfo = post.getBoolean(Post.PUBLISH_SPEAKER_INFO).orElse(true);
            boolean publishTOC = post.getBoolean(Post.PUBLISH_TOC).orElse(true);
            boolean publishSpeakerFiles = post.getBoolean(Post.PUBLISH_SPEAKER_FILES).orElse(true);
            boolean publishRedundantCopies = post.getBoolean(Post.PUBLISH_REDUNDANT_COPIES).orElse(true);

            // Read for single events as well as groups; null when absent, in which case creation
            // uses the "${title}" pattern and updates keep the stored one.
            String titlePattern = post.getString(Post.Group.TITLE_PATTERN).orElse(null);

            // Metadata given as a string is tried as JSON first, then split as key=value pairs
            // joined by '&'; for example "a=1&b=2" gives {a=1, b=2}. When absent, it stays null so
            // that updates keep the stored metadata. A string that is neither fails the request.
            Map<String, Object> metadata;
            try {
                metadata = post.get(Post.METADATA).map(metadataValue -> {
                    // A map value is taken as it is; a value of any other type, such as a number,
                    // gives null, the same as no metadata.
                    if (metadataValue instanceof Map) {
                        return (Map) metadataValue;
                    } else if (metadataValue instanceof String) {
                        String metadataString = (String) metadataValue;
                        return JSON.JSON.parse(metadataString, Map.class).asOptional()
                                .orElseGet(() -> METADATA_SPLITTER.split(metadataString).entrySet().stream()
                                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
                    } else {
                        return null;
                    }
                }).orElse(null);
            } catch (IllegalArgumentException e) {
                // Only the key=value fallback can throw here, since a JSON failure falls through
                // to it first; for example "a=1&b" reports the splitter's message about the piece
                // without '='.
                request.fail(new Exception("Metadata must be a JSON map or key=value pairs joined by '&': " + e.getMessage()));
                return;
            }

            // A map of maps; unlike metadata, a string that is not valid JSON gives null with no
            // error, and the inner values are not checked.
            Map<String, Map<String, Object>> publishingOverrides = post.get(Post.PUBLISHING_OVERRIDES).map(overridesValue -> {
                if (overridesValue instanceof Map) {
                    return (Map) overridesValue;
                } else if (overridesValue instanceof String) {
                    return JSON.JSON.parse((String) overridesValue, Map.class).or(null);
                } else {
                    return null;
                }
            }).orElse(null);

            // Group handling is chosen only when both recurrence keys are present. Without them, a
            // group notification falls through the single-event branches below, which match on
            // exact names, to the failure at the end.
            if (post.keys().containsAll(Arrays.asList(Post.Group.END_TIME, Post.Group.RECUR_DAYS))) {
                // Both values are known to be present from the containsAll check; an END_TIME that
                // cannot be read as a long fails the request.
                Optional<Long> recurrenceEndTime = post.getLong(Post.Group.END_TIME);
                if (!recurrenceEndTime.isPresent()) {
                    request.fail(new Exception(notification.getName() + " was called, but " + Post.Group.END_TIME + " was not a time in milliseconds"));
                    return;
                }
                Date recurrenceEnd = new Date(recurrenceEndTime.get());
                // A comma-separated list of day names, so two names joined by a comma give two
                // entries; String.split drops trailing empty pieces before each entry goes to
                // TimeManagement.getDay.
                String[] dayValues = post.getString(Post.Group.RECUR_DAYS).get().split(",");
                // A value made only of commas splits into an empty array and ends here; an empty
                // string instead gives one empty entry, which is left to getDay.
                if (dayValues.length == 0) {
                    request.fail(new Exception("CreateCaptureEventCommand was called, but no days were given"));
                    return;
                }
                int[] days = new int[dayValues.length];
                for (int i = 0; i < days.length; i++) {
                    // A negative result from getDay marks a name it does not recognise; the first
                    // such name fails the request, so none of the days are used.
                    days[i] = TimeManagement.getDay(dayValues[i]);
                    if (days[i] < 0) {
                        request.fail(new Exception(notification.getName() + " was called, but [" + dayValues[i] + "] is not a day"));
                        return;
                    }
                }
                // Group creation matches the name without regard to case, while the group update
                // branch below needs the exact name plus an ID.
                if (notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT_GROUP")) {
                    // startDate and stopDate are non-null on this path, because creation required
                    // START_TIME and then a stop time or duration.
                    result = createNewEventGroup(title, titlePattern, template, startDate, recurrenceEnd, stopDate, tags,
                            assets, days, owner, publishSpeakerInfo, publishSpeakerFiles, publishTOC,
                            publishRedundantCopies, metadata, publishingOverrides);
                    if (result.isSuccessful()) {
                        request.respond(result.getScheduledEvents());
                    } else {
                        request.fail(new Exception("Scheduled event \"" + title + "\" was not created successfully"));
                        sendNotification("HANDLE_EXCEPTION",
                                new IncidentReport("Scheduled event \"" + title + "\" was not created successfully"));
                    }
                } else if (notification.getName().equals("UPDATE_CAPTURE_EVENT_GROUP") && post.keys().contains(Post.ID)) {
                    // Present by the check in the condition. For group updates existingEvent is
                    // null, so without START_TIME both dates stay null and the helper leaves the
                    // template event's times unset.
                    String groupID = post.getString(Post.ID).get();
                    result = updateExistingEventGroup(groupID, title, titlePattern, template, startDate, recurrenceEnd, stopDate, tags,
                            assets, days, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata,
                            publishingOverrides);
                    if (result.isSuccessful()) {
                        request.respond(result.getScheduledEvents());
                    } else {
                        request.fail(new Exception("Scheduled event \"" + title + "\" was not updated successfully"));
                        sendNotification("HANDLE_EXCEPTION",
                                new IncidentReport("Scheduled event \"" + title + "\" was not updated successfully"));
                    }
                } else {
                    // Recurrence keys sent with a single-event name, or with a group update
                    // lacking an ID, end the request here instead of being ignored.
                    request.fail(new Exception(notification.getName() + " was called, but " + Post.Group.END_TIME + " and "
                            + Post.Group.RECUR_DAYS + " are only taken to create a group or to update one by its id"));
                }
            } else if (notification.getName().equalsIgnoreCase("CREATE_CAPTURE_EVENT")) {
                // Single creation, reached only when the recurrence keys are absent; template,
                // startDate and stopDate are all non-null by the earlier checks.
                result = createNewEvent(title, titlePattern, template, startDate, stopDate, tags,
                        assets, owner, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides);
                if (result.isSuccessful()) {
                    // A successful single create is answered with the one event, whereas the group
                    // branches answer with the whole list of scheduled events.
                    request.respond(result.getEvent().get());
                } else {
                    request.fail(new Exception("Scheduled event \"" + title + "\" was not created successfully"));
                    sendNotification("HANDLE_EXCEPTION",
                            new IncidentReport("Scheduled event \"" + title + "\" was not created successfully"));
                }
            } else if (notification.getName().equals("UPDATE_CAPTURE_EVENT") && post.keys().contains(Post.ID)) {
                // The empty Optional returned for an event that cannot be edited becomes null here
                // and fails in the same way as an unsuccessful result.
                result = updateExistingEvent(existingEvent, title, titlePattern, template, startDate, stopDate, tags,
                        assets, publishSpeakerInfo, publishSpeakerFiles, publishTOC, publishRedundantCopies, metadata, publishingOverrides).orElse(null);
                if (result != null && result.isSuccessful()) {
                    request.respond(result.getEvent().get());
                } else {
                    request.fail(new Exception("Scheduled event \"" + title + "\" was not updated successfully"));
                    sendNotification("HANDLE_EXCEPTION",
                            new IncidentReport("Scheduled event \"" + title + "\" was not updated successfully"));
                }
            } else {
                // Also reached by group notifications lacking either recurrence key, and by any
                // name that none of the branches above match.
                request.fail(new Exception(notification.getName() + " was called, but the post needs the parameters "
                        + Arrays.asList(Post.Group.END_TIME, Post.Group.RECUR_DAYS)));
            }
        }

        /**
         * Attempts to create a new capture event with the given parameters
         */
        @SuppressWarnings("unchecked")
        private Scheduler.ScheduleResult createNewEvent(final String title, final String titlePattern, final TemplateGraph template, final Date startDate,
                                                        final Date stopDate, final List<String> tags, final List assets, final String owner,
                                                        final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC,
                                                        final boolean publishRedundantCopies, final Map<String, Object> metadata,
                                                        final Map<String, Map<String, Object>> publishingOverrides) {

            // Create a new scheduling at the given time
            final SchedulerProxy schedulerProxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
            // The LocalEvent holds the time window, title and owner, while the CaptureTask holds
            // what to capture and publish; the scheduler receives the two together.
            final LocalEvent event = new LocalEvent();
            CaptureTask task = new CaptureTask();
            // Null tags or assets become empty lists, so a newly created task does not carry null
            // collections.
            task.setTags((tags != null) ? tags : Collections.EMPTY_LIST);
            task.setAssets((assets != null) ? assets : Collections.EMPTY_LIST);
            event.setStopTime(stopDate);
            event.setStartTime(startDate);
            // Not null on this path, as execute fails creation when no template was found.
            task.setTemplate(template.getID());
            task.setPublishingSpeakerFiles(publishSpeakerFiles);
            task.setPublishingRedundantCopies(publishRedundantCopies);
            task.setPublishingSpeakerInformation(publishSpeakerInfo);
            task.setPublishingTableOfContents(publishTOC);
            // Uses "${title}" as the pattern when no title pattern was posted.
            task.setTitlePattern(MoreObjects.firstNonNull(titlePattern, "${title}"));
            task.setMetadata(metadata);
            task.setPublishingOverrides(publishingOverrides);
            event.setTitle(title);
            event.setOwner(owner);
            Scheduler.ScheduleResult result = schedulerProxy.getScheduler().schedule(event, task);
            // One EMIT_EVENT is sent per scheduled event, each wrapping a one-element list; the
            // loop runs regardless of isSuccessful, so nothing is sent only when the result holds
            // no events.
            for (EventWithTask createdEvent : result.getScheduledEvents()) {
                getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(ImmutableList.of(createdEvent)));
            }
            return result;
        }

        /**
         * Attempts to create a number of new capture events with the given parameters in between the provided start and
         * stop dates, and recurring on the given days
         */
        @SuppressWarnings("unchecked")
        private Scheduler.ScheduleResult createNewEventGroup(final String title, final String titlePattern, final TemplateGraph template, final Date startDate,
                                                             final Date recurrenceEnd, final Date stopDate, final List<String> tags, final List assets, final int[] days,
                                                             final String owner, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC,
                                                             final boolean publishRedundantCopies, final Map<String, Object> metadata,
                                                             final Map<String, Map<String, Object>> publishingOverrides) {

            // Create a new scheduling at the given time
            final SchedulerProxy schedulerProxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
            // Builds the same event and task pair as createNewEvent; the proxy receives it
            // together with recurrenceEnd and the day numbers to create the group's events.
            final LocalEvent event = new LocalEvent();
            CaptureTask task = new CaptureTask();
            task.setTags((tags != null) ? tags : Collections.EMPTY_LIST);
            task.setAssets((assets != null) ? assets : Collections.EMPTY_LIST);
            event.setStopTime(stopDate);
            event.setStartTime(startDate);
            task.setTemplate(template.getID());
            task.setPublishingSpeakerFiles(publishSpeakerFiles);
            task.setPublishingRedundantCopies(publishRedundantCopies);
            task.setPublishingSpeakerInformation(publishSpeakerInfo);
            task.setPublishingTableOfContents(publishTOC);
            task.setTitlePattern(MoreObjects.firstNonNull(titlePattern, "${title}"));
            task.setMetadata(metadata);
            task.setPublishingOverrides(publishingOverrides);
            event.setTitle(title);
            event.setOwner(owner);
            Scheduler.ScheduleResult result = schedulerProxy.createEventGroup(event, task, recurrenceEnd, days);
            // Unlike single creation, the group is announced in one EMIT_EVENT holding the whole
            // list, and only when the result is successful.
            if (result.isSuccessful()) {
                getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsCreatedEvent(result.getScheduledEvents()));
            }
            return result;
        }

        /**
         * Attempts to update an existing capture event with the given parameters
         */
        @SuppressWarnings("unchecked")
        private Optional<Scheduler.ScheduleResult> updateExistingEvent(final Event event, final String title,
                                                                       final String titlePattern, final TemplateGraph template, final Date startDate, final Date stopDate,
                                                                       final List<String> tags, final List assets, final boolean publishSpeakerInfo, final boolean publishSpeakerFiles,
                                                                       final boolean publishTOC, final boolean publishRedundantCopies, final Map<String, Object> metadata,
                                                                       final Map<String, Map<String, Object>> publishingOverrides) {

            final SchedulerProxy schedulerProxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);

            // Only Editable events can be changed; any other kind returns empty, which execute
            // turns into a failed request.
            if (!(event instanceof Event.Editable)) {
                LOGGER.info("UpdateCaptureEventCommand was called, but CAPTURE_EVENT_ID was an invalid event ID!");
                return Optional.empty();
            }

            final Event.Editable localEvent = (Event.Editable) event;
            // The setters below act on the task object the scheduler's task source returned for
            // this event, before it is handed back through updateEvent.
            CaptureTask task = (CaptureTask) schedulerProxy.getScheduler().getTaskSource().getTaskForEvent(event);
            // Null arguments mean the value was not posted and leave the stored field unchanged;
            // the four publish flags have no such case and are always written.
            if (tags != null) {
                task.setTags(tags);
            }
            if (assets != null) {
                task.setAssets(assets);
            }
            if (startDate != null) {
                localEvent.setStartTime(startDate);
            }
            if (stopDate != null) {
                localEvent.setStopTime(stopDate);
            }
            if (template != null) {
                task.setTemplate(template.getID());
            }
            task.setPublishingSpeakerFiles(publishSpeakerFiles);
            task.setPublishingRedundantCopies(publishRedundantCopies);
            task.setPublishingSpeakerInformation(publishSpeakerInfo);
            task.setPublishingTableOfContents(publishTOC);
            if (metadata != null) {
                task.setMetadata(metadata);
            }
            if (publishingOverrides != null) {
                task.setPublishingOverrides(publishingOverrides);
            }
            if (titlePattern != null) {
                task.setTitlePattern(titlePattern);
            }
            if (title != null) {
                localEvent.setTitle(title);
            }
            Scheduler.ScheduleResult result = schedulerProxy.updateEvent(localEvent, task, false, true);
            // Each event in the result is announced in its own notification, as in createNewEvent,
            // without checking isSuccessful first.
            for (EventWithTask updatedEvent : result.getScheduledEvents()) {
                getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsUpdatedEvent(ImmutableList.of(updatedEvent)));
            }
            return Optional.of(result);
        }

        /**
         * Attempts to update an existing capture event group with the given parameters
         */
        @SuppressWarnings("unchecked")
        private Scheduler.ScheduleResult updateExistingEventGroup(final String groupID, final String title, final String titlePattern,
                                                                  final TemplateGraph template, final Date startDate,
                                                                  final Date recurrenceEnd, final Date stopDate, final List<String> tags, final List assets, final int[] days,
                                                                  final boolean publishSpeakerInfo, final boolean publishSpeakerFiles, final boolean publishTOC,
                                                                  final boolean publishRedundantCopies, final Map<String, Object> metadata,
                                                                  final Map<String, Map<String, Object>> publishingOverrides) {

            final SchedulerProxy schedulerProxy = (SchedulerProxy) getFacade().retrieveProxy(SchedulerProxy.NAME);
            // A partial template is built here: unset fields stay at their CaptureTask and
            // LocalEvent defaults, except the capture template, which stays the group's current one;
            // the proxy applies this template to the group identified by groupID.
            final LocalEvent event = new LocalEvent();
            CaptureTask task = new CaptureTask();
            if (tags != null) {
                task.setTags(tags);
            }
            if (assets != null) {
                task.setAssets(assets);
            }
            if (startDate != null) {
                event.setStartTime(startDate);
            }
            if (stopDate != null) {
                event.setStopTime(stopDate);
            }
            if (template != null) {
                // When no template was posted, the group's current one is read from the first
                // event the proxy lists for groupID; an empty group leaves the template at the
                // CaptureTask default.
                task.setTemplate(template.getID());
            } else {
                schedulerProxy.getAllEventsInGroupWithAssociatedTasks(groupID).stream().findFirst()
                        .ifPresent(current -> task.setTemplate(((CaptureTask) current.getTask()).getTemplateID()));
            }
            // As in the single update, the publish flags are always written, so the group receives
            // whatever execute derived, true for any flag not posted.
            task.setPublishingSpeakerFiles(publishSpeakerFiles);
            task.setPublishingRedundantCopies(publishRedundantCopies);
            task.setPublishingSpeakerInformation(publishSpeakerInfo);
            task.setPublishingTableOfContents(publishTOC);
            if (metadata != null) {
                task.setMetadata(metadata);
            }
            if (publishingOverrides != null) {
                task.setPublishingOverrides(publishingOverrides);
            }
            if (titlePattern != null) {
                task.setTitlePattern(titlePattern);
            }
            if (title != null) {
                event.setTitle(title);
            }
            // recurrenceEnd and days are passed as parsed; execute calls this only after both were
            // read and every day name was accepted.
            Scheduler.ScheduleResult result = schedulerProxy.updateEventGroup(event, task, groupID, recurrenceEnd, days);
            if (result.isSuccessful()) {
                // One notification carries all updated events, and it is sent only for a
                // successful result.
                getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsUpdatedEvent(result.getScheduledEvents()));
            }
            return result;
        }
    }

    /**
     * Removes a capture event.
     */
    public static final class Delete extends SimpleCommand {

        /**
         * The simple class name, "Delete", used for the logger and for the exception thrown for an
         * unusable body.
         */
        public static final String NAME = Delete.class.getSimpleName();
        private static final Logger LOGGER = Logger.getLogger(NAME);

        /**
         * Execute the command.
         *
         * @param notification A {@link Request} or a map of post values
         */
        @Override public final void execute(final INotification notification) {
            // Get a reference to the facade
            final ApplicationFacade facade = (ApplicationFacade) getFacade();

            Request request = null;

            // Same unwrapping as Save: a map body is wrapped in a new Request, and any other body,
            // null included, throws.
            if (notification.getBody() instanceof Request) {
                request = (Request) notification.getBody();
            } else if (notification.getBody() instanceof Map) {
                request = new Request(new Settings.Default((Map<String, Object>) notification.getBody()));
            } else {
                throw new IllegalArgumentException("Invalid parameter passed into " + NAME);
            }

            Settings post = request.getSettings();

            // The NullPointerException objects here only carry the failure message to the request;
            // nothing is thrown.
            if (post == null) {
                request.fail(
                        new NullPointerException("DeleteCaptureEventCommand was called, but notification body was null!"));
                return;
            } else if (!post.keys().contains(Post.ID)) {
                request.fail(new NullPointerException("DeleteCaptureEventCommand was called, but CAPTURE_EVENT_ID was null!"));
                return;
            }

            // Get the capture event and unschedule it
            final String captureID = post.getString(Post.ID).get();

            SchedulerProxy schedulerProxy = (SchedulerProxy) facade.retrieveProxy(SchedulerProxy.NAME);
            Event event = schedulerProxy.getEvent(captureID);

            // The proxy may return null or the INVALID marker for an unknown id, and both end the
            // request.
            if (event == null || event == Event.Option.INVALID) {
                request.fail(new IllegalArgumentException("DeleteCaptureEventCommand was called, but CAPTURE_EVENT_ID was an invalid event ID!"));
                return;
            } else {
                // The event is passed with a null task; the first entry of the list that
                // unschedule returns is the one announced and sent back to the caller.
                EventWithTask deletedEvent = schedulerProxy.getScheduler()
                        .unschedule(Arrays.asList(new EventWithTask(event, null)))
                        .get(0);

                getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsDeletedEvent(ImmutableList.of(deletedEvent)));
                request.respond(deletedEvent);
            }
        }
    }

    /**
     * Removes a capture event group.
     */
    public static final class DeleteGroup extends SimpleCommand {

        /**
         * The simple class name, "DeleteGroup", used for the logger and for the exception thrown
         * for an unusable body.
         */
        public static final String NAME = DeleteGroup.class.getSimpleName();
        private static final Logger LOGGER = Logger.getLogger(NAME);

        /**
         * Execute the command.
         *
         * @param notification A {@link Request} or a map of post values
         */
        @Override public final void execute(final INotification notification) {
            // Get a reference to the facade
            final ApplicationFacade facade = (ApplicationFacade) getFacade();

            Request request = null;

            if (notification.getBody() instanceof Request) {
                request = (Request) notification.getBody();
            } else if (notification.getBody() instanceof Map) {
                request = new Request(new Settings.Default((Map<String, Object>) notification.getBody()));
            } else {
                throw new IllegalArgumentException("Invalid parameter passed into " + NAME);
            }

            Settings post = request.getSettings();

            // If the notification body was null
            if (post == null) {
                request.fail(
                        new NullPointerException("DeleteCaptureEventGroupCommand was called, but notification body was null!"));
                return;
            } else if (!post.keys().contains(Post.ID)) {
                // Unlike Delete, there is no existence check here; the id goes straight to the
                // proxy.
                request.fail(new NullPointerException(
                        "DeleteCaptureEventGroupCommand was called, but CAPTURE_EVENT_GROUP_ID was null!"));
                return;
            }

            // Delete the events of the group and announce their removal
            final String groupID = post.getString(Post.ID).get();
            SchedulerProxy schedulerProxy = (SchedulerProxy) facade.retrieveProxy(SchedulerProxy.NAME);
            // The proxy returns the events it removed for this group id.
            List<EventWithTask> events = schedulerProxy.deleteEventGroup(groupID);

            // The returned list is not checked, so whatever it holds, including no events at all,
            // is announced and sent back as the response.
            getFacade().sendNotification("EMIT_EVENT", new ScheduledEventsDeletedEvent(events));
            request.respond(events);
        }
    }

    /**
     * Values for post variables for creating a scheduling.
     */
    private static final class Post {
        /**
         * The ID key serves both single events and groups; the notification name decides which one
         * it names.
         */
        public static final String ID = "id";
        public static final String TITLE = "presentationTitle";
        public static final String TEMPLATE = "template";
        public static final String SPEAKER = "speaker";
        /**
         * Minutes, fractions allowed, added to the start time; takes precedence over STOP_TIME
         * when both are posted.
         */
        public static final String DURATION = "duration";
        /**
         * Milliseconds since the epoch, like STOP_TIME; required when creating, optional when
         * updating.
         */
        public static final String START_TIME = "startTime";
        public static final String STOP_TIME = "stopTime";
        public static final String TAGS = "tags";
        public static final String ASSETS = "assets";
        public static final String PUBLISH_SPEAKER_INFO = "publishSpeakerInfo";
        public static final String PUBLISH_TOC = "publishTOC";
        public static final String PUBLISH_SPEAKER_FILES = "publishSpeakerFiles";
        public static final String PUBLISH_REDUNDANT_COPIES = "publishRedundantCopies";
        public static final String METADATA = "metadata";
        public static final String PUBLISHING_OVERRIDES = "publishingOverrides";

        /**
         * Values for post variables for creating a scheduling group.
         */
        private static final class Group {
            public static final String ID = Post.ID;
            public static final String TITLE = Post.TITLE;
            public static final String TEMPLATE = Post.TEMPLATE;
            public static final String SPEAKER = Post.SPEAKER;
            public static final String DURATION = Post.DURATION;
            public static final String START_TIME = Post.START_TIME;
            public static final String STOP_TIME = Post.STOP_TIME;
            /**
             * Milliseconds since the epoch; together with RECUR_DAYS its presence is what routes a
             * Save request to group handling.
             */
            public static final String END_TIME = "recurrenceEnd";
            public static final String RECUR_DAYS = "days";
            public static final String TAGS = Post.TAGS;
            public static final String ASSETS = Post.ASSETS;
            public static final String TITLE_PATTERN = "titlePattern";
        }
    }
}
