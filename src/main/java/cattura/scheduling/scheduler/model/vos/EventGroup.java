/*
 * Stores a recurring series of events as a database row and expands it into individual events. The
 * weekday set is kept in two forms: the persisted _days column, a semicolon-joined list of
 * lowercase day names, and an in-memory Recurrence. setDays and setRecurrence each rewrite both
 * forms, while getRecurrence rebuilds the Recurrence from _days when only the column was loaded.
 * generateEvents walks that recurrence from the stored start time to the stored stop time and
 * gives each new event the base event's duration and owner.
 */
package cattura.scheduling.scheduler.model.vos;

import biweekly.property.RecurrenceRule;
import biweekly.util.DayOfWeek;
import biweekly.util.Frequency;
import biweekly.util.Recurrence;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduling.scheduler.model.local.LocalEvent;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@DatabaseTable(tableName = "EventGroup")
public class EventGroup {

    private static final Joiner DAY_JOINER = Joiner.on(';');
    private static final Splitter DAY_SPLITTER = Splitter.on(';');

    /**
     * Position in this list is the legacy day number, so Monday is 0 and Sunday is 6; the names
     * match DayOfWeek constant names once upper-cased.
     */
    private static final List<String> DAYS = ImmutableList.of("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");

    @DatabaseField(id = true, columnName = "id")
    private String _id;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * Held as epoch milliseconds; the Date getters and setters convert at the boundary, so a null
     * Date passed to a setter fails at getTime().
     */
    @DatabaseField(columnName = "startTime")
    private long _startTime;

    @DatabaseField(columnName = "stopTime")
    private long _stopTime;

    @DatabaseField(columnName = "titlePattern")
    private String _titlePattern;

    /**
     * Not a database column, so it is null after a row is loaded and getRecurrence falls back to
     * parsing _days.
     */
    private Recurrence _recurrence;

    @DatabaseField(columnName = "days")
    private String _days;

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public Date getStartTime() {
        return new Date(_startTime);
    }

    public void setStartTime(Date startTime) {
        _startTime = startTime.getTime();
    }

    public Date getStopTime() {
        return new Date(_stopTime);
    }

    public void setStopTime(Date stopTime) {
        _stopTime = stopTime.getTime();
    }

    public String getTitlePattern() {
        return _titlePattern;
    }

    public void setTitlePattern(String titlePattern) {
        _titlePattern = titlePattern;
    }

    /**
     * Goes through the recurrence, so for days "monday;wednesday" this returns {0, 2} in the
     * rule's BYDAY order.
     */
    public int[] getDays() {
        return recurrenceToLegacyDayInts(getRecurrence());
    }

    /**
     * Example: {0, 2} becomes "monday;wednesday" and a daily rule limited to Monday and Wednesday;
     * an index outside 0 to 6 throws from DAYS.get before either field changes.
     */
    public void setDays(int[] days) {
        String joinedDays = legacyDayIntsToLegacyDayString(days);
        _recurrence = legacyDaysToRecurrence(joinedDays);
        _days = joinedDays;
    }

    public Recurrence getRecurrence() {
        if(_recurrence != null) {
            return _recurrence;
        }
        // Parsed again on each call; the result is not stored in _recurrence.
        return legacyDaysToRecurrence(_days);
    }

    public void setRecurrence(Recurrence recurrence) {
        _recurrence = recurrence;
        // Only the BYDAY part reaches _days, so after a reload the rule is rebuilt as DAILY with
        // just those weekdays.
        _days = legacyDayIntsToLegacyDayString(recurrenceToLegacyDayInts(recurrence));
    }

    public List<Event> generateEvents(Event baseEvent) {
        ImmutableList.Builder<Event> group = ImmutableList.builder();

        // Every generated event gets this length; a base event from 9:00 to 10:30 gives 5,400,000
        // ms added to each occurrence start.
        long durationMillis = baseEvent.getStopTime().getTime() - baseEvent.getStartTime().getTime();

        Date recurrenceStart = new Date(_startTime);
        Date recurrenceEnd = new Date(_stopTime);
        DateIterator iterator = new RecurrenceRule(getRecurrence()).getDateIterator(recurrenceStart, TimeZone.getDefault());

        while(iterator.hasNext()) {
            Date date = iterator.next();

            // Occurrences come in ascending order, so the first one past the stop time ends the
            // loop; one exactly at the stop time is still kept.
            if(date.after(recurrenceEnd)) {
                break;
            }

            LocalEvent event = new LocalEvent();

            // Links each event back to this series; the title comes from the group and only the
            // owner from the base event.
            event.setGroupID(_id);
            event.setStartTime(date);
            event.setStopTime(new Date(date.getTime() + durationMillis));
            event.setTitle(_title);
            event.setOwner(baseEvent.getOwner());

            group.add(event);
        }

        return group.build();
    }

    private static Recurrence legacyDaysToRecurrence(String days) {
        // Each name is upper-cased into a DayOfWeek constant; an unknown name throws from valueOf.
        return new Recurrence.Builder(Frequency.DAILY)
                .byDay(DAY_SPLITTER.splitToList(days)
                        .stream()
                        .map(EventGroup::legacyDayStringToDayEnum)
                        .collect(Collectors.toList()))
                .build();
    }

    private static DayOfWeek legacyDayStringToDayEnum(String day) {
        return DayOfWeek.valueOf(day.toUpperCase());
    }

    private static int dayEnumToLegacyDayInt(DayOfWeek day) {
        // A day whose constant name is not in DAYS would give -1.
        return DAYS.indexOf(day.name().toLowerCase());
    }

    private static int[] recurrenceToLegacyDayInts(Recurrence recurrence) {
        return Ints.toArray(recurrence.getByDay()
                .stream()
                .map(byDay -> dayEnumToLegacyDayInt(byDay.getDay()))
                .collect(Collectors.toList()));
    }

    private static String legacyDayIntsToLegacyDayString(int[] days) {
        String[] dayNames = new String[days.length];
        for(int i = 0; i < days.length; i++) {
            dayNames[i] = DAYS.get(days[i]);
        }
        return DAY_JOINER.join(dayNames);
    }
}
