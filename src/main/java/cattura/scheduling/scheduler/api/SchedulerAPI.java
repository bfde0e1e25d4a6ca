/*
 * Registers the version-1 "scheduler" HTTP API group: a scheduler role, then event-group
 * endpoints, then single-event endpoints, each with its declared parameters and a handler. The
 * read endpoints query a SchedulerProxy directly and return serialized maps. The create, update
 * and delete endpoints send a named notification through NotificationRequestHandler and convert an
 * EventWithTask or List result with serializeEventForAPI or serializeEventsForAPI. The constructor
 * only creates the group, so build must run afterwards to add the role and methods. Every event
 * reaches clients as the ordered map built by serializeEventForAPI, which merges event fields,
 * scheduler status and task bean properties.
 */
package cattura.scheduling.scheduler.api;

import cattura.agents.configuration.controller.facade.ApplicationFacade;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.properties.AccessControl;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;
import cattura.scheduling.scheduler.model.vos.EventGroup;
import cattura.scheduling.scheduler.model.vos.ExternalEvent;
import cattura.scheduling.scheduler.utils.DateTimeUtils;
import cattura.web.api.vos.APIBuilder;
import cattura.web.api.vos.NotificationRequestHandler;
import cattura.web.server.interfaces.User;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jodd.bean.BeanCopy;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.threeten.extra.Interval;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SchedulerAPI {
	
	/**
	 * Task bean property names that BeanCopy must not copy into a serialized event map; "class"
	 * keeps getClass() out, and "templateID" is already written under the "template" key.
	 */
	private static final List<String> SKIP_FIELD_NAMES = Arrays.asList(
		"eventID", "templateID", "actions", "event",
		"ID", "speakerID", "class"
	);
	
	/**
	 * Used by getEvents to retrieve the proxy and by every NotificationRequestHandler;
	 * SchedulerAPIv2 passes null here but never builds the handlers that use it.
	 */
	private ApplicationFacade _facade;
	/**
	 * Used by getEvent, the event-group read endpoints and serializeEventForAPI, which asks its
	 * scheduler for each event's status.
	 */
	private SchedulerProxy _proxy;
	private APIBuilder _builder;
	private APIBuilder.APIGroup _group;
	
	public SchedulerAPI(Facade facade, SchedulerProxy proxy, APIBuilder builder) {
		_facade = (ApplicationFacade) facade;
		_builder = builder;
		_proxy = proxy;
		// Version 1 of the "scheduler" group; SchedulerAPIv2 requests the same group name with
		// version 2.
		_group = _builder.group(
			"scheduler", "Scheduler",
				"Methods to schedule captures and manage the schedule", 1
		);
	}
	
	/**
	 * Registers the role before any method, then the group endpoints, then the event endpoints.
	 */
	public void build() {
		User.Role.add(AccessControl.SCHEDULER_ROLE, new User.Role("Scheduler", "view", "start capture", AccessControl.SCHEDULE_PERMISSION));
		buildEventGroupsAPI();
		buildEventsAPI();
	}
	
	private void buildEventsAPI() {
		APIBuilder.APIMethod getEvents = _group.method(
			"getEvents",
			ImmutableList.of(
				"scheduler/events",
				"scheduler"
			),
			"Get a set of scheduled captures matching certain criteria, sorted by start date ascending (i.e. earliest first)."
		).verb("get")
			.param("string", "speaker", "name or ID of speaker to filter (currently unused)")
			.param("string", "range", "optionally specify a range using words. "
				+ "Allowable values: yesterday, today, tomorrow, [last|this|next] [week|month|year]")
			.param("int", "rangeStart", "if not using the range parameter, lower bound of date range, "
				+ "expressed as milliseconds since the Unix epoch", -1)
			.param("int", "rangeEnd", "if not using the range parameter, upper bound of date range, "
				+ "expressed as milliseconds since the Unix epoch", -1)
			.param("int", "limit", "limit the number of entries returned", 0)
			.param("string", "status", "filter returned entries by status. "
				+ "Allowable values: future | upcoming, completed | success, failed | error");
		getEvents.handler(new APIBuilder.Handler() {
			// Resolves a time interval, fetches the events with their tasks inside it, sorts them,
			// optionally filters by status and truncates, then serializes each one.
			public List handle(
				String speaker, String rangeText, long rangeStart, long rangeEnd, long limit, String status
			) {
				// The -1 defaults mean "not given", so this rejects a request only when range text
				// and both bounds are all missing; rangeStart=0 with no rangeEnd passes.
				if(rangeText == null && (rangeStart < 0 && rangeEnd < 0)) {
					throw new IllegalArgumentException(
						"Please specify the range parameter or a valid (> 0) rangeStart/rangeEnd parameter"
					);
				}
				
				SchedulerProxy schedulerProxy = (SchedulerProxy) _facade.retrieveProxy(SchedulerProxy.NAME);
				// Range text wins over numeric bounds; a negative start clamps to epoch 0 and a
				// non-positive end becomes Long.MAX_VALUE, so rangeStart=-1, rangeEnd=1000 gives
				// the interval from 0 to 1000 ms.
				Interval range = rangeText != null
					? DateTimeUtils.intervalFromString(rangeText).getOrRethrow()
					: Interval.of(
						Instant.ofEpochMilli(Math.max(0, rangeStart)),
						Instant.ofEpochMilli(rangeEnd > 0 ? rangeEnd : Long.MAX_VALUE)
					);
					
				// sorted() uses EventWithTask's natural ordering, which the API description
				// promises is by start date ascending.
				Stream<EventWithTask> stream = schedulerProxy.getScheduler().getEventsWithAssociatedTasks(
					Date.from(range.getStart()), Date.from(range.getEnd())
				).stream().sorted();
				// The status filter runs before the limit, so limit=5 returns up to five matching
				// events rather than filtering the first five; an unknown status throws from
				// filterForStatus.
				if(!Strings.isNullOrEmpty(status)) {
					stream = stream.filter(filterForStatus(status));
				}
				// The default 0, or any negative value, leaves the result unbounded.
				if(limit > 0) {
					stream = stream.limit(limit);
				}
				
				return stream.map(SchedulerAPI.this::serializeEventForAPI).collect(Collectors.toList());
			}
		});
		
		APIBuilder.APIMethod createEvent = _group.method(
			"createEvent", ImmutableList.of("scheduler/events", "scheduler/create"), "Schedule a capture"
		).param("string", "presentationTitle", "the title of the presentation")
			.param("string", "template", "the id or name of the template to use")
			.param("string", "speaker", "the id or name of the speaker to use")
			.param("int", "duration", "the length of the capture, in minutes")
			.param("int", "startTime", "the time to start the capture, "
				+ "expressed as milliseconds since the Unix epoch")
			.param("list", "tags", "list of tags")
			.param("json", "metadata", "arbitrary metadata values to be attached to event")
			.param("json", "publishingOverrides", "map of values to be applied to publishing configurations, "
				+ "will override any configurations specified in template");
		// The work is done by whatever handles CREATE_CAPTURE_EVENT; a returned EventWithTask is
		// turned into the same map shape as getEvents entries, and any other value gets the
		// default conversion.
		createEvent.handler(new NotificationRequestHandler(_facade, "CREATE_CAPTURE_EVENT", createEvent, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof EventWithTask) {
					return serializeEventForAPI((EventWithTask) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
		
		APIBuilder.APIMethod updateEvent = _group.method(
			"updateEvent", ImmutableList.of("scheduler/events/{id}", "scheduler/{id}"), "Update a scheduled capture"
		).param("string", "id", "the id of the scheduled capture")
			.param("string", "presentationTitle", "the title of the presentation")
			.param("string", "template", "the id or name of the template to use")
			.param("string", "speaker", "the id or name of the speaker to use")
			.param("int", "duration", "the length of the capture, in minutes")
			.param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
			.param("list", "tags", "list of tags")
			.param("json", "assets", "list of assets to attach to the recording")
			.param("json", "metadata", "arbitrary metadata values to be attached to event")
			.param("json", "publishingOverrides", "map of values to be applied to publishing configurations, "
				+ "will override any configurations specified in template");
		// Same pattern as createEvent under UPDATE_CAPTURE_EVENT; this endpoint also accepts an
		// assets parameter.
		updateEvent.handler(new NotificationRequestHandler(_facade, "UPDATE_CAPTURE_EVENT", updateEvent, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof EventWithTask) {
					return serializeEventForAPI((EventWithTask) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
		
		APIBuilder.APIMethod getEvent = _group.method(
			"getEvent",
			ImmutableList.of(
				"scheduler/events/{id}",
				"scheduler/{id}"
			),
			"Get information about a scheduled capture. The return value "
				+ "resembles that returned from getEvents but with more details."
		).verb("get").param("string", "id", "the id of the scheduled capture");
		// A raw handler writes the response itself so it can answer 404 with a JSON error body.
		getEvent.handler((HttpRequest req, HttpResponse res, HttpControl ctrl) -> {
			String id = getEvent.getParameters(req).getString("id");
			Event event = _proxy.getEvent(id);
			CaptureTask task = (CaptureTask) _proxy.getScheduler().getTaskSource().getTaskForEvent(event);
			// Both a null result and the INVALID sentinel count as not found.
			if(event == null || event == Event.Option.INVALID) {
				res.header("Content-Type", "application/json").status(404).content(_builder.getJSON().stringify(ImmutableMap.of(
					"error", "Event with id [" + id + "] not found"
				)).getOrRethrow()).end();
			}
			else {
				// Status is left at its default; the body is a single serialized event with its
				// task, possibly null.
				res.header("Content-Type", "application/json").content(_builder.getJSON().stringify(
					serializeEventForAPI(new EventWithTask(event, task))
				).getVal()).end();
			}
		});
		
		// Only one path is registered here, unlike the other event endpoints, which have two.
		APIBuilder.APIMethod deleteEvent = _group.method(
			"deleteEvent", "scheduler/events/{id}", "Delete the event at the given id."
		).verb("delete").param("string", "id", "the id of the scheduled capture");
		// Runs through DELETE_CAPTURE_EVENT; an EventWithTask result is serialized like getEvent's
		// body.
		deleteEvent.handler(new NotificationRequestHandler(_facade, "DELETE_CAPTURE_EVENT", deleteEvent, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof EventWithTask) {
					return serializeEventForAPI((EventWithTask) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
	}
	
	/**
	 * Group create, update and delete go through notifications; the two read endpoints answer
	 * directly from the proxy.
	 */
	private void buildEventGroupsAPI() {
		/*
		 * Create scheduled event group
		 */
		APIBuilder.APIMethod createEvent = _group.method(
			"createEventGroup", ImmutableList.of("scheduler/groups", "scheduler/createGroup"), "Schedule a group of captures"
		).param("string", "presentationTitle", "the title of the presentation")
			.param("string", "template", "the id or name of the template to use")
			.param("string", "speaker", "the id or name of the speaker to use")
			.param("int", "duration", "the length of the capture, in minutes")
			.param("int", "startTime", "the time to start the capture, "
				+ "expressed as milliseconds since the Unix epoch")
			.param("int", "recurrenceEnd", "the date at which to stop scheduling, "
				+ "expressed as milliseconds since the Unix epoch")
			.param("string", "days", "a list of days (0-6, Monday-Sunday) as a comma-separated string")
			.param("list", "tags", "list of tags")
			.param("json", "assets", "list of assets to attach to the recording")
			.param("json", "metadata", "arbitrary metadata values to be attached to event")
			.param("json", "publishingOverrides", "map of values to be applied to publishing configurations, "
				+ "will override any configurations specified in template");
		// A List result is serialized element by element; each element is cast to EventWithTask
		// while mapping, so any other element type throws ClassCastException.
		createEvent.handler(new NotificationRequestHandler(_facade, "CREATE_CAPTURE_EVENT_GROUP", createEvent, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof List) {
					return serializeEventsForAPI((List) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
		
		/*
		 * Update scheduled event group
		 */
		APIBuilder.APIMethod updateEvent = _group.method(
			"updateEventGroup", "scheduler/groups/{id}", "Update a group of captures"
		).param("string", "id", "the id of the event group")
			.param("string", "presentationTitle", "the title of the presentation")
			.param("string", "template", "the id or name of the template to use")
			.param("string", "speaker", "the id or name of the speaker to use")
			.param("int", "duration", "the length of the capture, in minutes")
			.param("int", "startTime", "the time to start the capture, expressed as milliseconds since the Unix epoch")
			.param("int", "recurrenceEnd", "the date at which to stop scheduling, expressed as milliseconds since the Unix epoch")
			.param("string", "days", "a list of days (0-6, Monday-Sunday) as a comma-separated string")
			.param("list", "tags", "list of tags")
			.param("json", "assets", "list of assets to attach to the recording")
			.param("json", "metadata", "arbitrary metadata values to be attached to event")
			.param("json", "publishingOverrides", "map of values to be applied to publishing configurations, "
				+ "will override any configurations specified in template");
		// Same conversion as group creation, under UPDATE_CAPTURE_EVENT_GROUP.
		updateEvent.handler(new NotificationRequestHandler(_facade, "UPDATE_CAPTURE_EVENT_GROUP", updateEvent, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof List) {
					return serializeEventsForAPI((List) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
		
		/*
		 * Get scheduled event group
		 */
		_group.method("getEventGroup", "scheduler/groups/{id}", "Get information about a group")
			.verb("get")
			.param("string", "id", "id of group")
			.handler(new APIBuilder.Handler() {
				public EventGroup handle(String id) {
					// An unknown id yields null rather than an error status.
					return _proxy.getEventGroupByID(id).orElse(null);
				}
			});
			
		/*
		 * Get event group membership
		 */
		 _group.method("getEventsForGroup", "scheduler/groups/{id}/events", "Get a set of scheduled captures in the specified event group.")
			.verb("get")
			.param("string", "id", "id of group")
			.handler(new APIBuilder.Handler() {
				public List handle(String id) {
					// Returns every event of the group with its task, in the order the proxy gives
					// them.
					return serializeEventsForAPI(_proxy.getAllEventsInGroupWithAssociatedTasks(id));
				}
			});
		
		/*
		 * Delete scheduled event group
		 */
		APIBuilder.APIMethod deleteGroup = _group.method(
			"deleteEventGroup",
			"scheduler/groups/{id}",
			"Delete group of captures, and all events it contains"
		).verb("delete")
			.param("string", "id", "id of group");
		// Only an EventWithTask result is serialized specially; a List or anything else gets the
		// default conversion.
		deleteGroup.handler(new NotificationRequestHandler(_facade, "DELETE_CAPTURE_EVENT_GROUP", deleteGroup, _builder.getJSON()) {
			@Override
			protected Object prepareReturnValue(Object returnValue) {
				if(returnValue instanceof EventWithTask) {
					return serializeEventForAPI((EventWithTask) returnValue);
				}
				else {
					return super.prepareReturnValue(returnValue);
				}
			}
		});
	}
	
	/**
	 * Matches case-insensitively against three pairs of synonyms and throws for any other word;
	 * each predicate casts the task to CaptureTask and calls it, so it needs a non-null task.
	 */
	private Predicate<EventWithTask> filterForStatus(String status) {
		if(status.equalsIgnoreCase("future") || status.equalsIgnoreCase("upcoming")) {
			return eventWithTask -> {
				CaptureTask task = (CaptureTask) eventWithTask.getTask();
				// Upcoming means neither started nor completed.
				return !task.isStarted() && !task.isCompleted();
			};
		}
		else if(status.equalsIgnoreCase("completed") || status.equalsIgnoreCase("success")) {
			return eventWithTask -> {
				CaptureTask task = (CaptureTask) eventWithTask.getTask();
				// An error message keeps a finished task out of this set, even when it started and
				// completed.
				return task.isStarted() && task.isCompleted() && task.getErrorMessage() == null;
			};
		}
		else if(status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("error")) {
			return eventWithTask -> {
				CaptureTask task = (CaptureTask) eventWithTask.getTask();
				// Only the error message is checked, so a task that has not started still counts
				// as failed once it has an error message.
				return task.getErrorMessage() != null;
			};
		}
		else {
			throw new IllegalArgumentException("Invalid value for filter");
		}
	}
	
	/**
	 * Keeps the collection's iteration order.
	 */
	protected List<Map<Object, Object>> serializeEventsForAPI(Collection<EventWithTask> events) {
		return events.stream().map(this::serializeEventForAPI).collect(Collectors.toList());
	}
	
	protected Map<Object, Object> serializeEventForAPI(EventWithTask eventWithTask) {
		Event event = eventWithTask.getEvent();
		CaptureTask task = (CaptureTask) eventWithTask.getTask();
		// Insertion order is kept, so the fixed keys come first in the output.
		Map<Object, Object> retval = Maps.newLinkedHashMap();
		retval.put("id", event.getID());
		retval.put("startTime", event.getStartTime().getTime());
		retval.put("stopTime", event.getStopTime().getTime());
		retval.put("title", event.getTitle());
		retval.put("groupID", event.getGroupID());
		retval.put("editable", event.isEditable());
		retval.put("sourceID", event.getSourceID());
		retval.put("owner", event.getOwner());
		// Status comes from the scheduler for this event, not from the task fields.
		retval.put("status", _proxy.getScheduler().getStatusForEvent(event));
		
		// Without a task, such as getEvent for an event with no task, only event fields are
		// written.
		if(task != null) {
			retval.put("template", task.getTemplateID());
			// Copies the task's remaining bean properties into the same map after the fixed keys.
			BeanCopy.from(task)
				.exclude(SKIP_FIELD_NAMES.toArray(new String[0]))
				.toMap(retval)
				.copy();
		}
		
		// Only external events carry a URL and source name; their other properties are copied
		// last.
		if(event instanceof ExternalEvent) {
			ExternalEvent externalEvent = (ExternalEvent) event;
			retval.put("externalEventURL", externalEvent.getExternalEventURL());
			retval.put("sourceName", externalEvent.getSourceName());
			
			// Also, populate other fields, unless they have already been set above
			BeanCopy.from(event)
				.exclude("ID")
				.exclude(retval.keySet().toArray(new String[0]))
				.toMap(retval)
				.copy();
		}
		return retval;
	}
	
}
