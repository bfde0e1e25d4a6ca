// Stand-in for the capture agent host's event base class.
package cattura.agents.configuration.model.vos.events;

public abstract class Event {

	private final EventType _type;
	private final Object _data;

	protected Event() {
		this(EventType.OTHER_INTERNAL, null);
	}

	protected Event(EventType type, Object data) {
		_type = type;
		_data = data;
	}

	public EventType getType() {
		return _type;
	}

	public Object getData() {
		return _data;
	}
}
