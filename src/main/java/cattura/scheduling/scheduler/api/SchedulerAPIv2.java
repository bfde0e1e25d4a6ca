/*
 * Registers version 2 of the "scheduler" API group, with calendar endpoints only: parsing calendar
 * text into events and exporting the schedule as iCal text, both delegated to SchedulerPlugin.
 * Parsed events are returned through the inherited serializeEventsForAPI. The superclass gets a
 * null facade, and build is overridden, so none of the version-1 role or methods is registered by
 * this class.
 */
package cattura.scheduling.scheduler.api;

import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.SchedulerPlugin;
import cattura.scheduling.scheduler.model.proxies.SchedulerProxy;
import cattura.web.api.vos.APIBuilder;
import cattura.web.server.vos.Parameters;

import java.util.List;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SchedulerAPIv2 extends SchedulerAPI {
	
	/**
	 * Kept separately because the superclass fields are private; _group here is the version-2
	 * group.
	 */
	private APIBuilder _builder;
	private APIBuilder.APIGroup _group;
	private SchedulerPlugin _plugin;
	
	public SchedulerAPIv2(SchedulerPlugin plugin, SchedulerProxy proxy, APIBuilder builder) {
		// The superclass constructor still requests the version-1 group from the same builder.
		super(null, proxy, builder);
		_plugin = plugin;
		_builder = builder;
		_group = _builder.group(
			"scheduler", "Scheduler",
				"Methods to schedule captures and manage the schedule", 2
		);
	}
	
	/**
	 * Replaces the inherited build entirely, so the scheduler role and the version-1 methods are
	 * not registered here.
	 */
	@Override
	public void build() {
		buildCalendarImportExportAPI();
	}
	
	private void buildCalendarImportExportAPI() {
		_group.method("parseCalendar", "scheduler/calendar/parse", "Parse calendar data into a list of event objects.")
			.verb("post")
			.param("string", "calendarData", "Calendar data to parse")
			.handler(new APIBuilder.Handler() {
				public List handle(String calendarData) {
					List<EventWithTask> parsedEvents = _plugin.parseCalendarData(calendarData);
					// Each parsed event is serialized like a stored one, including a status lookup
					// through the proxy's scheduler.
					return serializeEventsForAPI(parsedEvents);
				}
			});
			
		APIBuilder.APIMethod exportCalendar = _group.method("exportCalendar", "scheduler/calendar/export/{format}", "Export calendar data into a format.")
			.verb("get")
			.param("string", "format", "format to export to")
			.param("string", "range", "optionally specify a range using words. "
				+ "Allowable values: yesterday, today, tomorrow, [last|this|next] [week|month|year]")
			.param("int", "rangeStart", "if not using the range parameter, lower bound of date range, "
				+ "expressed as milliseconds since the Unix epoch", 0)
			.param("int", "rangeEnd", "if not using the range parameter, upper bound of date range, "
				+ "expressed as milliseconds since the Unix epoch", 0);
		exportCalendar.handler((HttpRequest req, HttpResponse res, HttpControl ctrl) -> {
			Parameters parameters = exportCalendar.getParameters(req);
			
			String exportedData;
			// A range key in the request selects the text-range export; otherwise the numeric
			// bounds, whose defaults are 0, are passed on unchanged.
			if(parameters.containsKey("range")) {
				exportedData = _plugin.exportToIcal(parameters.getString("range"));
			}
			else {
				exportedData = _plugin.exportToIcal(parameters.getLong("rangeStart"), parameters.getLong("rangeEnd"));
			}
			
			// The exported text is sent as plain text with the default status.
			res.header("content-type", "text/plain").content(exportedData).end();
			
		});
	}
	
}
