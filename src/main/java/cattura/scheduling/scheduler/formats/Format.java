/*
 * Converts calendar text to and from lists of events paired with optional capture tasks. Format
 * declares parse, build and canParse, and keeps a static registry that callers read through
 * values() to pick a format whose canParse accepts their text. The one built-in iCalendar format
 * turns busy free-busy blocks into task-less private events and each VEVENT into an event with an
 * optional CaptureTask read from X-properties. It expands recurrence rules into separate
 * occurrences and returns everything sorted by start time. Building writes each event back as a
 * VEVENT, adding the task's fields as X-properties.
 */
package cattura.scheduling.scheduler.formats;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.component.VFreeBusy;
import biweekly.property.RawProperty;
import biweekly.property.Summary;
import biweekly.util.com.google.ical.compat.javautil.DateIterator;

import cattura.scheduler.model.abstracts.Event;
import cattura.scheduler.model.vos.EventWithTask;
import cattura.scheduling.scheduler.model.local.LocalEvent;
import cattura.scheduling.scheduler.model.tasks.CaptureTask;

import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Subclasses supply the three abstract operations; register extra ones with add so that values()
 * lists them.
 */
public abstract class Format {


    /********************
     * Registry
     **/
    private static final List<Format> FORMATS = Lists.newArrayList();
    /**
     * Registered first by the static block below, which runs after this field is set because
     * static initializers run in declaration order.
     */
    public  static final Format       ICALENDAR  = new Format() {

        // Matched exactly and case-sensitively against a free-busy SUMMARY; any other summary is
        // ignored.
        private static final String BUSY             = "Busy";
        // Compares only start times, so the sorted result orders events by start.
        private final Ordering<EventWithTask> _ordering     = Ordering.from(($event1, $event2) -> $event1.getEvent().getStartTime().compareTo($event2.getEvent().getStartTime()));

        /********************
         * Experimental X-properties carrying capture task data
         **/
        final class CatturaProperties {
            /**
             * Only TEMPLATE and TAGS are read back by parse; build also writes MEDIAPACKAGE and
             * ERROR.
             */
            static final String TEMPLATE     = "X-CATTURA-TEMPLATE";
            static final String SPEAKER      = "X-CATTURA-SPEAKER";

            static final String TAGS         = "X-CATTURA-TAGS";

            static final String MEDIAPACKAGE = "X-CATTURA-MEDIAPACKAGE";
            static final String ERROR        = "X-CATTURA-ERROR";
        }

        /* (non-Javadoc)
         * @see cattura.scheduling.scheduler.formats.Format#canParse(java.lang.String)
         */
        @Override
        public boolean canParse(final String $data) {
            // Leading whitespace is trimmed, so text with a blank first line still qualifies.
            return $data.trim().startsWith("BEGIN:VCALENDAR");
        }

        /* (non-Javadoc)
         * @see cattura.scheduling.scheduler.formats.Format#parse(java.lang.String)
         */
        @Override
        public List<EventWithTask> parse(final String $data) {
            final List<EventWithTask> events = Lists.newArrayList();
            
            // One string may hold several VCALENDAR blocks; each is read in turn into the same
            // list.
            for (ICalendar calendar : Biweekly.parse($data).all()) {

                int i = 0;
                
                for (VFreeBusy vFreeBusy : calendar.getFreeBusies()) {
                    
                    // Counts every free-busy component, not just busy ones, so titles can skip
                    // numbers: if only the second is busy it becomes "Private Event #2".
                    ++i;
                    
                    Summary summary = vFreeBusy.getProperty(Summary.class);

                    if ((summary != null) && (summary.getValue().equals(BUSY))) {
                        Event.Editable event = new LocalEvent();
                        event.setTitle("Private Event #" + i);
                        event.setStartTime(vFreeBusy.getDateStart().getValue());
                        // Without DTEND the stop time equals the start, giving a zero-length
                        // event.
                        event.setStopTime(MoreObjects.firstNonNull(vFreeBusy.getDateEnd(), vFreeBusy.getDateStart()).getValue());
                                    
                        // Busy blocks never carry a capture task.
                        events.add(new EventWithTask(event, null));
                    }
                }

                /********************
                 * Read all events from the iCalendar source
                 **/
                for (VEvent vEvent : calendar.getEvents()) {

                    Event.Editable event = new LocalEvent();
                    event.setTitle((vEvent.getSummary() != null) ? vEvent.getSummary().getValue() : null);
                    event.setStartTime(vEvent.getDateStart().getValue());
                    event.setStopTime(MoreObjects.firstNonNull(vEvent.getDateEnd(), vEvent.getDateStart()).getValue());
    
                    CaptureTask task = null;

                    // A task is created only when a template is present; tags alone produce no
                    // task.
                    RawProperty template = vEvent.getExperimentalProperty(CatturaProperties.TEMPLATE);
                    RawProperty tags     = vEvent.getExperimentalProperty(CatturaProperties.TAGS);

                    if (template != null) {
                        task = new CaptureTask();
                        task.setTemplateID(template.getValue());
                        if (tags != null) {
                            // Tags are comma-separated with no trimming, so "a, b" yields "a" and
                            // " b".
                            task.setTags(Splitter.on(',').splitToList(tags.getValue()));                        
                        }
                    }

                    // The base occurrence is added here, which is why the expansion loop skips the
                    // date equal to DTSTART.
                    events.add(new EventWithTask(event, task));

                    /********************
                     * Expand recurring events
                     **/
                    if (vEvent.getRecurrenceRule() != null) {

                            /********************
                             * Find expansion end date; without UNTIL or COUNT, expand for one year
                             **/
                            Date limit = null;
                            // UNTIL takes precedence; when only COUNT is set the limit stays null
                            // and the iterator stops on its own after COUNT dates.
                            if (vEvent.getRecurrenceRule().getValue().getUntil() != null) {
                                limit = vEvent.getRecurrenceRule().getValue().getUntil();

                            } else if (vEvent.getRecurrenceRule().getValue().getCount() == null) {
                                // One calendar year after DTSTART in the system zone, so an
                                // unbounded weekly rule yields about 52 extra occurrences.
                                limit = new Date(
                                        ZonedDateTime.ofInstant(
                                                Instant.ofEpochMilli(vEvent.getDateStart().getValue().getTime()), ZoneId.systemDefault())
                                        .plusYears(1)
                                        .toInstant()
                                        .toEpochMilli());
                            }

                            // Each copy keeps the original length: DTSTART 09:00 and DTEND 10:30
                            // give 5,400,000 ms, so an occurrence at 09:00 stops at 10:30.
                            final long duration  = (MoreObjects.firstNonNull(vEvent.getDateEnd(), vEvent.getDateStart()).getValue().getTime() - vEvent.getDateStart().getValue().getTime());
                            // Occurrences are computed in the JVM default time zone, matching the
                            // zone used for the one-year limit.
                            final DateIterator it = vEvent.getRecurrenceRule().getDateIterator(vEvent.getDateStart().getValue(), TimeZone.getDefault());

                            while (it.hasNext()) {
                                final Date date = it.next();
                                // Uses before, so an occurrence exactly at the limit is still
                                // added.
                                if ((limit != null) && (limit.before(date))) {
                                    break;
                                } else if (date.equals(vEvent.getDateStart().getValue())) {
                                    continue;
                                }

                                Event.Editable newEvent = new LocalEvent();
                                newEvent.setTitle(event.getTitle());
                                newEvent.setStartTime(date);
                                newEvent.setStopTime(new Date(date.getTime() + duration));

                                CaptureTask newTask = null;
                                // Each occurrence gets its own task carrying the template ID and
                                // tags of the base task.
                                if (task != null) {
                                    newTask = new CaptureTask();
                                    newTask.setTemplateID(task.getTemplateID());
                                    newTask.setTags(task.getTags());
                                }

                                events.add(new EventWithTask(newEvent, newTask));
                                
                            }

                    }


                }

            }
            
            // Returns an immutable list sorted by start time across all calendars, with free-busy
            // and VEVENT entries interleaved.
            return _ordering.immutableSortedCopy(events);
        }

        /* (non-Javadoc)
         * @see cattura.scheduling.scheduler.formats.Format#build(java.util.List)
         */
        @Override
        public String build(final List<EventWithTask> $events) {

            ICalendar ical = new ICalendar();
            
            for (EventWithTask $event : $events) {
                
                VEvent event = new VEvent();
                
                event.setSummary($event.getEvent().getTitle());
                event.setDateStart($event.getEvent().getStartTime());
                event.setDateEnd($event.getEvent().getStopTime());
                // The event ID becomes the UID; parse does not read UIDs back.
                event.setUid($event.getEvent().getID());
                
                // Tasks of any other type are left out, so only the event times and title are
                // written.
                if ($event.getTask() instanceof CaptureTask) {
                    
                    CaptureTask task = (CaptureTask) $event.getTask();
                
                    event.setExperimentalProperty(CatturaProperties.TEMPLATE,     task.getTemplateID());
                    event.setExperimentalProperty(CatturaProperties.TAGS,         Joiner.on(',').join(task.getTags()));
    
                    event.setExperimentalProperty(CatturaProperties.MEDIAPACKAGE, task.getMediaPackageID());
                    event.setExperimentalProperty(CatturaProperties.ERROR,        task.getErrorMessage());

                }

                ical.addEvent(event);
            }
            
            return Biweekly.write(ical).go();
        }

    };
    static {
        FORMATS.add(ICALENDAR);
    }


    /********************
     * Interface
     **/
    public    abstract List<EventWithTask> parse(final String                        $data);
    public    abstract String           build(final List<EventWithTask> $event);

    public    abstract boolean          canParse(final String                        $data);


    /********************
     * Static Interface
     **/
    public    static final void              add(final Format $format) {
        FORMATS.add($format);
    }
    public    static final List<Format> values() {
        // Returns a snapshot, so formats added later do not appear in a list already obtained.
        return ImmutableList.copyOf(FORMATS);
    }

}
