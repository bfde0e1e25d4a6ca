/*
 * Defines the read-only shape of a scheduled event, ordered by start time, plus two variants:
 * Option, a fixed placeholder whose identifiers are all "<option>" and whose times are the epoch,
 * and Editable, which adds setters and reports itself as editable.
 */
package cattura.scheduler.model.abstracts;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public abstract class Event implements Comparable<Event> {

  public abstract String getID();

  public abstract String getGroupID();

  public abstract String getTitle();

  public abstract String getOwner();

  public abstract Date getStartTime();

  public abstract Date getStopTime();

  public abstract String getSourceID();

  public boolean isEditable() {
    return false;
  }

  @Override
  public int compareTo(Event event) {
    // Ties in start time compare as 0 even when the IDs differ; a null start time on either side
    // throws NullPointerException.
    return getStartTime().compareTo(event.getStartTime());
  }

  @EqualsAndHashCode(callSuper = true)
  public static class Option extends Event {

    /**
     * Shared sentinel; its epoch start sorts it before any event with a positive epoch time.
     */
    public static final Event INVALID = new Event.Option("Invalid Event");
    
    private String _title;

    public Option(String label) {
      _title = label;
    }


    @Override public String getID() {
      // Every Option shares this ID, so a source keyed by ID holds at most one of them.
      return "<option>";
    }
  
    @Override public String getGroupID() {
      return "<option>";
    }
  
    @Override public String getTitle() {
      return _title;
    }
  
    @Override public String getOwner() {
      return "<option>";
    }
  
    @Override public Date getStartTime() {
      return new Date(0);
    }
  
    @Override public Date getStopTime() {
      return new Date(0);
    }
  
    @Override public String getSourceID() {
      return "<option>";
    }
  }

  public abstract static class Editable extends Event {
    @Override
    public boolean isEditable() {
      return true;
    }

    public abstract void setTitle(String title);

    public abstract void setStartTime(Date date);

    public abstract void setStopTime(Date date);

    public abstract void setID(String id);

    public abstract void setGroupID(String id);

    public abstract void setOwner(String owner);
  }

}
