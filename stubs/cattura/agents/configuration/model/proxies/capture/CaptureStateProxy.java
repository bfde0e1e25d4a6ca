// Stand-in for the capture agent host's CaptureStateProxy: each capture session with its request.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import com.cattura.agents.bridge.model.MediaProcessingModule;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureStateProxy extends Proxy {

	public static final String NAME = CaptureStateProxy.class.getSimpleName();

	private final CaptureState _state = new CaptureState();

	public CaptureStateProxy() {
		super(NAME);
	}

	public CaptureState getCaptureState() {
		return _state;
	}

	public static class CaptureState {
		private final List<SessionState> _sessions = new CopyOnWriteArrayList<>();

		public void add(MediaProcessingModule.Session session, CaptureRequest request) {
			_sessions.add(new SessionState(session, request));
		}

		public List<SessionState> getAllSessions() {
			return List.copyOf(_sessions);
		}

		public Optional<SessionState> getSessionStateForFile(File root) {
			return _sessions.stream().filter(state -> state.getSession().getRoot().equals(root)).findFirst();
		}
	}

	public static class SessionState {
		private final MediaProcessingModule.Session _session;
		private final CaptureRequest _request;

		SessionState(MediaProcessingModule.Session session, CaptureRequest request) {
			_session = session;
			_request = request;
		}

		public MediaProcessingModule.Session getSession() {
			return _session;
		}

		public CaptureRequest getCaptureRequest() {
			return _request;
		}
	}
}
