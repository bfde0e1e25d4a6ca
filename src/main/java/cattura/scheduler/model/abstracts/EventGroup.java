/*
 * Holds a recurring group definition: an ID, a title, a title pattern, a start and stop time, and
 * a set of weekdays. Weekdays are passed in and out as day numbers but stored as one
 * semicolon-joined string of lower-case names.
 */
package cattura.scheduler.model.abstracts;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

public class EventGroup {

  private static final Joiner DAY_JOINER = Joiner.on(';');
  /**
   * List position is the day number: 0 is monday through 6 for sunday.
   */
  private static final List<String> DAYS = ImmutableList.of("monday", "tuesday", "wednesday",
                                                            "thursday", "friday", "saturday",
                                                            "sunday");

  private String _id;
  private String _title;
  private String _days;
  /**
   * Times are kept as epoch milliseconds, so each getter returns a new Date and callers can't
   * alter the stored value through it.
   */
  private long _startTime;
  private long _stopTime;
  private String _titlePattern;

  public String getID() {
    return _id;
  }

  public void setID(String _id) {
    this._id = _id;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String _title) {
    this._title = _title;
  }

  public Date getStartTime() {
    return new Date(_startTime);
  }

  public void setStartTime(Date time) {
    _startTime = time.getTime();
  }

  public Date getStopTime() {
    return new Date(_stopTime);
  }

  public void setStopTime(Date time) {
    _stopTime = time.getTime();
  }

  public String getTitlePattern() {
    return _titlePattern;
  }

  public void setTitlePattern(String _titlePattern) {
    this._titlePattern = _titlePattern;
  }

  public int[] getDays() {
    // An empty string maps to no days, and a name not in DAYS comes back as -1; for example
    // "monday;friday" gives [0, 4].
    String[] dayNames = _days.isEmpty() ? new String[0] : _days.split(";");
    int[] days = new int[dayNames.length];
    for (int i = 0; i < days.length; i++) {
      days[i] = DAYS.indexOf(dayNames[i]);
    }
    return days;
  }

  public void setDays(int[] _days) {
    String[] dayNames = new String[_days.length];
    for (int i = 0; i < _days.length; i++) {
      // A number outside 0 to 6 throws IndexOutOfBoundsException; [0, 4] is stored as
      // "monday;friday".
      dayNames[i] = DAYS.get(_days[i]);
    }
    this._days = DAY_JOINER.join(dayNames);
  }
}
