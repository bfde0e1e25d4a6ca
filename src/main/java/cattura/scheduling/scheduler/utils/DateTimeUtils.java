/*
 * Turns java.util.Date values and interval text into java.time and threeten-extra types.
 * intervalFromString first tries an ISO-8601 interval and otherwise resolves a relative phrase
 * through innerIntervalFromString. That method picks a date relative to today in the system
 * default zone and hands it to getDay, getWeek, getMonth or getYear. Each helper returns the span
 * from local midnight at the period's start to local midnight at the start of the next period.
 */
package cattura.scheduling.scheduler.utils;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.threeten.extra.Interval;

/**
 * Utilities for converting between datetime objects.
 */
public class DateTimeUtils {

    /**
     * The epoch milliseconds are read as wall-clock time in the system default zone, so the same
     * Date gives different results on hosts set to different zones.
     */
    public static LocalDateTime dateToLocalDateTime(Date date) {
        return Instant.ofEpochMilli(date.getTime())
                      .atZone(ZoneId.systemDefault())
                      .toLocalDateTime();
    }

    public static Either<Interval> intervalFromString(String input) {
        try {
            return Either.make(Interval.parse(input));
        } catch (DateTimeParseException exception) {
            // Not an ISO-8601 interval; fall back to relative phrases like "today" or "next week".
            return ExceptionUtils.asEither(() -> innerIntervalFromString(input));
        }
    }

    /**
     * Matching ignores case. Anything not recognised ends in the IllegalArgumentException, which
     * the caller turns into a failed Either; for example, "last two weeks" gives the unit "two
     * weeks", which matches no unit.
     */
    private static Interval innerIntervalFromString(String input) {
        if (input.equalsIgnoreCase("today")) {
            return getDay(LocalDate.now());
        }
        if (input.equalsIgnoreCase("tomorrow")) {
            return getDay(LocalDate.now().plus(1, ChronoUnit.DAYS));
        }
        if (input.equalsIgnoreCase("yesterday")) {
            return getDay(LocalDate.now().minus(1, ChronoUnit.DAYS));
        }
        if (input.toLowerCase().startsWith("last ") ||
                    input.toLowerCase().startsWith("this ") ||
                    input.toLowerCase().startsWith("next ")) {
            // The limit of 2 keeps everything after the first space as the unit. "this" leaves
            // direction at 0, so "this month" is the current month, while "last month" steps back
            // one month.
            String[] parts   = input.toLowerCase().split(" ", 2);
            String position  = parts[0];
            String unit      = parts[1];
            long   direction = 0;
            if (position.equalsIgnoreCase("last")) {
                direction = -1;
            } else if (position.equalsIgnoreCase("next")) {
                direction = 1;
            }
            if (unit.equalsIgnoreCase("week")) {
                return getWeek(LocalDate.now().plusWeeks(direction));
            }
            if (unit.equalsIgnoreCase("month")) {
                return getMonth(LocalDate.now().plusMonths(direction));
            }
            if (unit.equalsIgnoreCase("year")) {
                return getYear(LocalDate.now().plusYears(direction));
            }
        }
        throw new IllegalArgumentException("don't know what do do with " + input);
    }

    private static Interval getDay(LocalDate date) {
        ZoneId systemDefault = ZoneId.systemDefault();
        // Both ends are local midnights converted through the zone, so on a daylight-saving change
        // the day spans 23 or 25 hours instead of 24.
        return Interval.of(date.atStartOfDay().atZone(systemDefault).toInstant(),
                date.plusDays(1).atStartOfDay().atZone(systemDefault).toInstant());
    }

    private static Interval getWeek(LocalDate date) {
        ZoneId systemDefault = ZoneId.systemDefault();
        // ISO day-of-week 1 is Monday, so weeks run Monday to Monday; a Thursday moves back three
        // days to its Monday.
        LocalDate start = date.with(ChronoField.DAY_OF_WEEK, 1);
        return Interval.of(start.atStartOfDay().atZone(systemDefault).toInstant(),
                start.plusWeeks(1).atStartOfDay().atZone(systemDefault).toInstant());
    }

    private static Interval getMonth(LocalDate date) {
        ZoneId systemDefault = ZoneId.systemDefault();
        LocalDate start = date.withDayOfMonth(1);
        return Interval.of(start.atStartOfDay().atZone(systemDefault).toInstant(),
                start.plusMonths(1).atStartOfDay().atZone(systemDefault).toInstant());
    }

    private static Interval getYear(LocalDate date) {
        ZoneId systemDefault = ZoneId.systemDefault();
        LocalDate start = date.withDayOfYear(1);
        return Interval.of(start.atStartOfDay().atZone(systemDefault).toInstant(),
                start.plusYears(1).atStartOfDay().atZone(systemDefault).toInstant());
    }

}
