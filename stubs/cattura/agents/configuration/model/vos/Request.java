// Stand-in for the capture agent host's Request: a Settings body answered once by respond or fail.
package cattura.agents.configuration.model.vos;

import cattura.utils.settings.Settings;

import java.util.concurrent.CompletableFuture;

public class Request extends CompletableFuture<Object> {

	private final Settings _settings;

	public Request(Settings settings) {
		_settings = settings;
	}

	public Settings getSettings() {
		return _settings;
	}

	public void respond(Object result) {
		complete(result);
	}

	public void fail(Throwable error) {
		completeExceptionally(error);
	}
}
