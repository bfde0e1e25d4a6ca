// Stand-in for the capture agent host's IncidentReport: a problem to log.
package cattura.agents.configuration.model.vos;

public class IncidentReport {

	private final String _message;

	public IncidentReport(String message) {
		_message = message;
	}

	@Override
	public String toString() {
		return "IncidentReport: " + _message;
	}
}
