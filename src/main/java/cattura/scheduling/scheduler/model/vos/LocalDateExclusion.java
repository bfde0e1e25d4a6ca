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

import org.threeten.extra.Interval;

/**
 * Matches events overlapping an inclusive range of calendar days in the system default time zone.
 */
public class LocalDateExclusion implements Predicate<Event> {
	private final String _id;
	private final String _label;
	private final LocalDate _startDate;
	private final LocalDate _endDate;

	/**
	 * A single-day exclusion, with a random 32-character id.
	 */
	public LocalDateExclusion(String label, LocalDate date) {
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
		// Intervals are half-open, so an event ending exactly at the exclusion's first midnight
		// does not match.
		return asInterval().overlaps(eventToInterval(event));
	}

	/**
	 * The end is midnight after _endDate, so the last day is covered whole. For example, Monday to
	 * Tuesday spans 48 hours, from Monday 00:00 to Wednesday 00:00.
	 */
	protected Interval asInterval() {
		return Interval.of(_startDate.atStartOfDay(ZoneId.systemDefault()).toInstant(), _endDate.plus(1, ChronoUnit.DAYS).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * The event's stop time is the exclusive end of its interval.
	 */
	protected Interval eventToInterval(Event event) {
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
	public boolean equals(Object o) {
		if(o == this) {
			return true;
		}
		if(!(o instanceof LocalDateExclusion)) {
			return false;
		}
		LocalDateExclusion other = (LocalDateExclusion) o;
		if(!other.canEqual(this)) {
			return false;
		}
		Object thisId = getId();
		Object otherId = other.getId();
		if(thisId == null ? otherId != null : !thisId.equals(otherId)) {
			return false;
		}
		Object thisLabel = getLabel();
		Object otherLabel = other.getLabel();
		if(thisLabel == null ? otherLabel != null : !thisLabel.equals(otherLabel)) {
			return false;
		}
		Object thisStartDate = getStartDate();
		Object otherStartDate = other.getStartDate();
		if(thisStartDate == null ? otherStartDate != null : !thisStartDate.equals(otherStartDate)) {
			return false;
		}
		Object thisEndDate = getEndDate();
		Object otherEndDate = other.getEndDate();
		if(thisEndDate == null ? otherEndDate != null : !thisEndDate.equals(otherEndDate)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof LocalDateExclusion;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		Object id = getId();
		result = result * PRIME + (id == null ? 43 : id.hashCode());
		Object label = getLabel();
		result = result * PRIME + (label == null ? 43 : label.hashCode());
		Object startDate = getStartDate();
		result = result * PRIME + (startDate == null ? 43 : startDate.hashCode());
		Object endDate = getEndDate();
		result = result * PRIME + (endDate == null ? 43 : endDate.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "LocalDateExclusion(_id=" + getId() + ", _label=" + getLabel() + ", _startDate=" + getStartDate()
				+ ", _endDate=" + getEndDate() + ")";
	}

	/**
	 * An exclusion whose day range repeats according to a recurrence. Both ends are moved forward
	 * to occurrences of that recurrence.
	 */
	public static class Recurring extends LocalDateExclusion {
		private final Recurrence _recurrence;

		public Recurring(String label, LocalDate date, Recurrence recurrence) {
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

		/**
		 * Checks the first range first, then the earliest later occurrence found from the day
		 * before the event start. It returns false when the recurrence has no more occurrences.
		 */
		@Override
		public boolean test(Event event) {
			if(super.test(event)) {
				return true;
			}

			LocalDateExclusionIterator iterator = new LocalDateExclusionIterator(this);

			iterator.advanceTo(Date.from(event.getStartTime().toInstant().minus(1, ChronoUnit.DAYS)));

			if(!iterator.hasNext()) {
				return false;
			}

			return iterator.next().test(event);
		}

		/**
		 * Returns the first occurrence on or after midnight of date, in the default time zone. A
		 * date that is already an occurrence is kept as it is.
		 */
		private static LocalDate getFirstDateOfRecurrence(LocalDate date, Recurrence recurrence) {
			return DateTimeUtils.dateToLocalDateTime(new RecurrenceRule(recurrence).getDateIterator(new Date(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), TimeZone.getDefault()).next()).toLocalDate();
		}

		public Recurrence getRecurrence() {
			return _recurrence;
		}

		@Override
		public boolean equals(Object o) {
			if(o == this) {
				return true;
			}
			if(!(o instanceof Recurring)) {
				return false;
			}
			Recurring other = (Recurring) o;
			if(!other.canEqual(this) || !super.equals(o)) {
				return false;
			}
			Object thisRecurrence = getRecurrence();
			Object otherRecurrence = other.getRecurrence();
			if(thisRecurrence == null ? otherRecurrence != null : !thisRecurrence.equals(otherRecurrence)) {
				return false;
			}
			return true;
		}

		@Override
		protected boolean canEqual(Object other) {
			return other instanceof Recurring;
		}

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = super.hashCode();
			Object recurrence = getRecurrence();
			result = result * PRIME + (recurrence == null ? 43 : recurrence.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "LocalDateExclusion.Recurring(_recurrence=" + getRecurrence() + ")";
		}

		/**
		 * Walks the start and end occurrences of a recurring exclusion in parallel, producing one
		 * concrete range per step.
		 */
		private static class LocalDateExclusionIterator implements Iterator<LocalDateExclusion> {
			private String _id;

			private DateIterator _startIterator;
			private DateIterator _endIterator;

			/**
			 * The length of the first range, used to find ranges that began before the target date
			 * but may still reach it.
			 */
			private Period _totalPeriod;

			public LocalDateExclusionIterator(Recurring exclusion) {
				_id = exclusion.getId();

				_startIterator = getDateIterator(exclusion.getRecurrence(), exclusion.getStartDate());
				_endIterator = getDateIterator(exclusion.getRecurrence(), exclusion.getEndDate());

				_totalPeriod = Period.between(exclusion.getStartDate(), exclusion.getEndDate());
			}

			/**
			 * Moves the start iterator back by the range length so that a range which started
			 * earlier but is still running is not skipped.
			 */
			public void advanceTo(Date date) {
				Date startDate = Date.from(date.toInstant().atZone(ZoneId.systemDefault()).minus(_totalPeriod).toInstant());

				_startIterator.advanceTo(startDate);
				_endIterator.advanceTo(date);
			}

			@Override
			public boolean hasNext() {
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
				return new RecurrenceRule(recurrence).getDateIterator(new Date(date.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()), TimeZone.getDefault());
			}
		}
	}
}
