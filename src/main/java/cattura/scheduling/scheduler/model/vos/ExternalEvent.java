package cattura.scheduling.scheduler.model.vos;

import cattura.scheduler.model.abstracts.Event;

/**
 * This class is used to store events that are created from an external source, i.e. not from a user's manual entry
 */
public abstract class ExternalEvent extends Event {
	public abstract String getSourceName(); // the name of the source that created this event
	public abstract String getExternalEventURL(); // the URL to the original event that was used to get this event information
}
