// Stand-in for the capture agent host's event sent before a restart, which plug-ins may postpone.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;

public class ImminentRestartEvent extends Event {

	private volatile boolean _postponed = false;

	public void postpone() {
		_postponed = true;
	}

	public boolean isPostponed() {
		return _postponed;
	}
}
