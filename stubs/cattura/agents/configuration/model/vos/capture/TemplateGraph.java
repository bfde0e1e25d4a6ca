// Stand-in for the capture agent host's TemplateGraph: a capture template, by id and title.
package cattura.agents.configuration.model.vos.capture;

public class TemplateGraph {

	private final String _id;
	private final String _title;

	public TemplateGraph(String id, String title) {
		_id = id;
		_title = title;
	}

	public String getID() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}
}
