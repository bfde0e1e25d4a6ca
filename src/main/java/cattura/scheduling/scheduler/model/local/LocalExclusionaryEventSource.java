/*
 * Keeps a set of date exclusions over a delegate event source and persists each one in a key-value
 * store under the key exclusion:<id>. The constructor loads every stored exclusion through the
 * superclass, so loading does not write them back. The public add and remove overrides update
 * memory first, then the store. Exclusions are stored as maps with day boundaries in epoch
 * milliseconds in the system default zone, and unserializeExclusion reverses that in the same
 * zone.
 */
package cattura.scheduling.scheduler.model.local;

import cattura.agents.configuration.model.proxies.DataStorageProxy;
import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.abstracts.EventSource;
import cattura.scheduling.scheduler.model.ExclusionaryEventSource;
import cattura.scheduling.scheduler.model.vos.LocalDateExclusion;
import cattura.scheduling.scheduler.utils.ICalendarRecurrenceUtils;

import com.google.common.collect.Maps;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LocalExclusionaryEventSource extends ExclusionaryEventSource<LocalDateExclusion> {
	
	private final DataStorageProxy.Store _store;
	
	public LocalExclusionaryEventSource(final DataStorageProxy.Store store, final EventSource delegate) {
		super(delegate);
		_store = store;
		refresh();
	}
	
	@Override
	public void addExclusion(LocalDateExclusion exclusion) {
		super.addExclusion(exclusion);
		storeExclusion(exclusion);
	}

	@Override
	public void removeExclusion(LocalDateExclusion exclusion) {
		super.removeExclusion(exclusion);
		unstoreExclusion(exclusion);
	}
	
	/**
	 * Removes only the first exclusion whose ID matches; an unknown ID changes nothing.
	 */
	public void removeExclusionWithId(final String id) {
		this.getExclusions().stream()
			.filter(exclusion->exclusion.getId().equals(id))
			.findFirst()
			.ifPresent(exclusion->removeExclusion(exclusion));
	}
	
	@Override
	protected List<Event> getEventsForExclusion(final LocalDateExclusion exclusion) {
		// Non-recurring exclusions are resolved here by a date-window query; recurring ones fall
		// back to the superclass.
		if (!(exclusion instanceof LocalDateExclusion.Recurring))
			return getEventsForSimpleExclusion(exclusion);
		else 
			return super.getEventsForExclusion(exclusion);
	}
	
	private List<Event> getEventsForSimpleExclusion(final LocalDateExclusion exclusion) {
		// The window runs from midnight at the start day to midnight after the end day, which
		// makes the end day inclusive. For example, a start day D and end day D+1 give the span
		// from midnight of D to midnight of D+2.
		return getEvents(
				new Date(exclusion.getStartDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
				new Date(exclusion.getEndDate().plusDays(1).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()));
	}
	
	private void refresh() {
		for (Object object : _store.select("exclusion:*"))
			super.addExclusion(unserializeExclusion(object));
	}
	
	@SuppressWarnings("unchecked")
	private void storeExclusion(final LocalDateExclusion exclusion) {
		_store.set("exclusion:"+exclusion.getId(), serializeExclusion(exclusion));
	}
	
	@SuppressWarnings("unchecked")
	private void unstoreExclusion(final LocalDateExclusion exclusion) {
		_store.remove("exclusion:"+exclusion.getId());
	}
	
	private Map<String, Object> serializeExclusion(final LocalDateExclusion exclusion) {
		Map<String, Object> serialized = Maps.newLinkedHashMap();
		serialized.put("id", exclusion.getId());
		serialized.put("label", exclusion.getLabel());
		serialized.put("startDate", exclusion.getStartDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// Only the end day's midnight is stored; the extra day is added at query time, not here.
		serialized.put("endDate", exclusion.getEndDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		// The recurrence key is written only for recurring exclusions, and its presence alone
		// chooses the type on load.
		if (exclusion instanceof LocalDateExclusion.Recurring)
			serialized.put("recurrence", ICalendarRecurrenceUtils.toString(((LocalDateExclusion.Recurring) exclusion).getRecurrence()));
		return serialized;
	}
	
	private LocalDateExclusion unserializeExclusion(final Object value) {
		if (value instanceof Map) {
			Map<String, Object> serialized = (Map<String, Object>)value;
			
			String id = (String)serialized.get("id");
			LocalDate startDate = timestampAsLocalDate((Number)serialized.get("startDate"));
			LocalDate endDate = timestampAsLocalDate((Number)serialized.get("endDate"));
			String label = (String)serialized.get("label");
			
			if (serialized.containsKey("recurrence"))
				return new LocalDateExclusion.Recurring(id, label, startDate, endDate, ICalendarRecurrenceUtils.fromString((String)serialized.get("recurrence")));
			else
				return new LocalDateExclusion(id, label, startDate, endDate);
		} else {
			// Any non-map value fails here, which during refresh aborts construction.
			throw new IllegalArgumentException("Cannot deserialize "+value);
		}
	}
	
	private static LocalDate timestampAsLocalDate(final Number timestamp) {
		return Instant.ofEpochMilli(timestamp.longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
