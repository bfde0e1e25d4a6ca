package cattura.scheduling.scheduler.model.vos;

/**
 * Lifecycle of a scheduled event, relative to now.
 */
public enum EventStatus {
	FUTURE, // event hasn't happened yet
	CAPTURING, // event is happening now
	FAILED, // event happened in the past and something went wrong
	SUCCEEDED // event happened in the past and everything went fine
}
