// Stand-in for the capture agent host's request to delete a template, which plug-ins may veto.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.agents.configuration.model.vos.events.Event;

import java.util.Optional;

public class DeleteLectureTemplateRequestEvent extends Event {

	private final TemplateGraph _template;
	private volatile String _vetoReason;

	public DeleteLectureTemplateRequestEvent(TemplateGraph template) {
		_template = template;
	}

	public TemplateGraph getTemplate() {
		return _template;
	}

	public void veto(String reason) {
		_vetoReason = reason;
	}

	public Optional<String> getVetoReason() {
		return Optional.ofNullable(_vetoReason);
	}
}
