// Stand-in for the capture agent host's event types.
package cattura.agents.configuration.model.vos.events;

public enum EventType {
	OTHER_INTERNAL
}
