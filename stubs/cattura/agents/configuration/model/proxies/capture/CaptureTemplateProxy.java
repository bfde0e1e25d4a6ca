// Stand-in for the capture agent host's CaptureTemplateProxy: templates read from a JSON list of
// {"id", "title"} objects.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.TemplateGraph;
import cattura.utils.parsing.JSON;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureTemplateProxy extends Proxy {

	public static final String NAME = CaptureTemplateProxy.class.getSimpleName();

	private final List<TemplateGraph> _templates = new CopyOnWriteArrayList<>();

	@SuppressWarnings("unchecked")
	public CaptureTemplateProxy(String templatesJSON) {
		super(NAME);
		for (Map<String, Object> template : (List<Map<String, Object>>) JSON.JSON.parse(templatesJSON, List.class).getOrRethrow()) {
			_templates.add(new TemplateGraph((String) template.get("id"), (String) template.get("title")));
		}
	}

	/** The template with this id, or else this title; empty for null. */
	public Optional<TemplateGraph> findTemplate(String idOrTitle) {
		if (idOrTitle == null) {
			return Optional.empty();
		}
		Optional<TemplateGraph> byId = _templates.stream().filter(template -> idOrTitle.equals(template.getID())).findFirst();
		return byId.isPresent() ? byId : _templates.stream().filter(template -> idOrTitle.equals(template.getTitle())).findFirst();
	}

	public void removeTemplate(TemplateGraph template) {
		_templates.remove(template);
	}
}
