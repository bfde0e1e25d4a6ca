// Stand-in for the capture agent host's event that asks plug-ins to add their web API.
package cattura.web.api.vos.events;

import cattura.agents.configuration.model.vos.events.Event;
import cattura.web.api.vos.APIBuilder;

public class BuildAPIEvent extends Event {

	private final APIBuilder _builder;

	public BuildAPIEvent(APIBuilder builder) {
		_builder = builder;
	}

	public APIBuilder getBuilder() {
		return _builder;
	}
}
