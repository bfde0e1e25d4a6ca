/*
 * Converts between biweekly Recurrence objects and their iCalendar recurrence-rule text through
 * one shared RecurrenceRuleScribe. The static write and parse contexts both fix version 2.0, so
 * text produced by toString is read back by fromString under the same rules.
 */
package cattura.scheduling.scheduler.utils;

import biweekly.ICalDataType;
import biweekly.ICalVersion;
import biweekly.io.ParseContext;
import biweekly.io.WriteContext;
import biweekly.io.scribe.property.RecurrenceRuleScribe;
import biweekly.parameter.ICalParameters;
import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;

/**
 * Utilities for converting between recurrence objects.
 */
public class ICalendarRecurrenceUtils {

    private static final RecurrenceRuleScribe RECURRENCE_SCRIBE = new RecurrenceRuleScribe();
    private static final WriteContext WRITE_CONTEXT  = new WriteContext(ICalVersion.V2_0, null, null);
    private static final ICalParameters ICAL_PARAMETERS = new ICalParameters();
    private static final ParseContext PARSE_CONTEXT = new ParseContext();
    static { PARSE_CONTEXT.setVersion(ICalVersion.V2_0); }

    public static String toString(Recurrence recurrence) {
        return RECURRENCE_SCRIBE.writeText(new RecurrenceRule(recurrence), WRITE_CONTEXT);
    }

    public static Recurrence fromString(String string) {
        // The text is read as a RECUR value with no parameters; the RecurrenceRule wrapper is
        // dropped and only its Recurrence is returned.
        RecurrenceRule value = RECURRENCE_SCRIBE.parseText(string, ICalDataType.RECUR, ICAL_PARAMETERS, PARSE_CONTEXT);
        return value.getValue();
    }

}
