/*
 * Decides whether an event falls on excluded calendar days, acting as a Predicate over events. A
 * plain exclusion covers whole local days from its start date through its end date in the system
 * time zone and matches any event whose time span overlaps that range. The nested Recurring
 * variant repeats that range by a recurrence rule: it snaps its dates onto the rule and first
 * tests the stored range. It then uses a private iterator that steps start and end occurrences
 * together to find the occurrence nearest the event, and tests that single range.
 */
package cattura.scheduling.scheduler.model.vos;

import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.scheduler.utils.DateTimeUtils;
import cattura.utils.string.StringUtilities;

import java.beans.ConstructorProperties;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;

import org.threeten.extra.Interval;

@EqualsAndHashCode
public class LocalDateExclusion implements Predicate<Event> {
	private final String _id;
	private final String _label;
	private final LocalDate _startDate;
	private final LocalDate _endDate;

	public LocalDateExclusion(String label, LocalDate date) {
		// The same date is used as both ends, so the exclusion covers one whole day; the ID is a
		// random 32-character string.
		this(StringUtilities.createRandomString(32), label, date, date);
	}

	public LocalDateExclusion(String label, LocalDate startDate, LocalDate endDate) {
		this(StringUtilities.createRandomString(32), label, startDate, endDate);
	}

	@ConstructorProperties({"id", "label", "startDate", "endDate"})
	public LocalDateExclusion(String id, String label, LocalDate startDate, LocalDate endDate) {
		_id = id;
		_label = label;
		_startDate = startDate;
		_endDate = endDate;
	}

	@Override
	public boolean test(Event event) {
		// Matches when the two intervals share some instant; because intervals exclude their end,
		// an event ending exactly at the midnight where the exclusion starts does not match.
		return asInterval().overlaps(eventToInterval(event));
	}

	protected Interval asInterval() {
		// The end is the midnight after _endDate so the last day is fully covered; a
		// Monday-to-Wednesday exclusion spans Monday 00:00 up to but not including Thursday 00:00.
		return Interval.of(_startDate.atStartOfDay(ZoneId.systemDefault()).toInstant(), _endDate.plus(1, ChronoUnit.DAYS).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	protected Interval eventToInterval(Event event) {
		// Interval.of rejects an event whose stop time is before its start time.
		return Interval.of(event.getStartTime().toInstant(), event.getStopTime().toInstant());
	}

	public String getId() {
		return _id;
	}

	public String getLabel() {
		return _label;
	}

	public LocalDate getStartDate() {
		return _startDate;
	}

	public LocalDate getEndDate() {
		return _endDate;
	}

	@Override
	public String toString() {
		return "LocalDateExclusion(_id=" + getId() + ", _label=" + getLabel() + ", _startDate=" + getStartDate()
				+ ", _endDate=" + getEndDate() + ")";
	}

	@EqualsAndHashCode(callSuper = true)
	public static class Recurring extends LocalDateExclusion {
		private final Recurrence _recurrence;

		public Recurring(String label, LocalDate date, Recurrence recurrence) {
			// The given date is replaced by the first date the rule yields starting from that day,
			// so the stored dates lie on the recurrence.
			super(label, getFirstDateOfRecurrence(date, recurrence));

			_recurrence = recurrence;
		}

		public Recurring(String label, LocalDate startDate, LocalDate endDate, Recurrence recurrence) {
			super(label, getFirstDateOfRecurrence(startDate, recurrence), getFirstDateOfRecurrence(endDate, recurrence));

			_recurrence = recurrence;
		}

		public Recurring(String id, String label, LocalDate startDate, LocalDate endDate, Recurrence recurrence) {
			super(id, label, getFirstDateOfRecurrence(startDate, recurrence), getFirstDateOfRecurrence(endDate, recurrence));

			_recurrence = recurrence;
		}

		@Override
		public boolean test(Event event) {
			// Covers the first occurrence, which is the stored range itself, before searching
			// later ones.
			if(super.test(event)) {
				return true;
			}

			LocalDateExclusionIterator iterator = new LocalDateExclusionIterator(this);

			// Starting one day before the event leaves room for an occurrence whose day began
			// before the event's start time; only the one occurrence returned next is tested.
			iterator.advanceTo(Date.from(event.getStartTime().toInstant().minus(1, ChronoUnit.DAYS)));

			if(!iterator.hasNext()) {
				return false;
			}

			return iterator.next().test(event);
		}

		private static LocalDate getFirstDateOfRecurrence(LocalDate date, Recurrence recurrence) {
			return DateTimeUtils.dateToLocalDateTime(new RecurrenceRule(recurrence).getDateIterator(new Date(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), TimeZone.getDefault()).next()).toLocalDate();
		}

		public Recurrence getRecurrence() {
			return _recurrence;
		}

		@Override
		public String toString() {
			return "LocalDateExclusion.Recurring(_recurrence=" + getRecurrence() + ")";
		}

		private static class LocalDateExclusionIterator implements Iterator<LocalDateExclusion> {
			private String _id;

			private DateIterator _startIterator;
			private DateIterator _endIterator;

			/**
			 * Length of one occurrence; the start iterator is positioned this far before the end
			 * iterator so both land on the same occurrence.
			 */
			private Period _totalPeriod;

			public LocalDateExclusionIterator(Recurring exclusion) {
				_id = exclusion.getId();

				_startIterator = getDateIterator(exclusion.getRecurrence(), exclusion.getStartDate());
				_endIterator = getDateIterator(exclusion.getRecurrence(), exclusion.getEndDate());

				_totalPeriod = Period.between(exclusion.getStartDate(), exclusion.getEndDate());
			}

			public void advanceTo(Date date) {
				// Example: a weekly Friday-to-Sunday exclusion has a two-day period; for a target
				// of Saturday 15:00 the start iterator moves to Thursday 15:00 and yields the
				// Friday, the end iterator yields the Sunday.
				Date startDate = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).minus(_totalPeriod).toInstant());

				_startIterator.advanceTo(startDate);
				_endIterator.advanceTo(date);
			}

			@Override
			public boolean hasNext() {
				// Only the start iterator is checked; the two advance in step, one date each per
				// call to next.
				return _startIterator.hasNext();
			}

			@Override
			public LocalDateExclusion next() {
				return new LocalDateExclusion(
					_id,
					DateTimeUtils.dateToLocalDateTime(_startIterator.next()).toLocalDate(),
					DateTimeUtils.dateToLocalDateTime(_endIterator.next()).toLocalDate()
				);
			}

			private static DateIterator getDateIterator(Recurrence recurrence, LocalDate date) {
				// Starts at local midnight of the date in the system zone, matching how asInterval
				// measures days.
				return new RecurrenceRule(recurrence).getDateIterator(new Date(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), TimeZone.getDefault());
			}
		}
	}
}
