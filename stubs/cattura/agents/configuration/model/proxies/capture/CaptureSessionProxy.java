// Stand-in for the capture agent host's CaptureSessionProxy: starts and stops capture sessions for
// REQUEST_START_CAPTURE and REQUEST_STOP_CAPTURE. One capture runs at a time.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;
import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.agents.bridge.model.MediaProcessingModule;
import com.cattura.share.processor.Processor;
import com.cattura.share.processor.data_provider.media_package.MediaPackage.Output;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class CaptureSessionProxy extends Proxy {

	public static final String NAME = CaptureSessionProxy.class.getSimpleName();

	private final File _capturesFolder;
	private final CaptureTemplateProxy _templates;
	private final CaptureStateProxy _state;
	private final MediaPackageProxy _mediaPackages;
	private volatile MediaProcessingModule.Session _running;

	public CaptureSessionProxy(File capturesFolder, CaptureTemplateProxy templates, CaptureStateProxy state,
	                           MediaPackageProxy mediaPackages) {
		super(NAME);
		_capturesFolder = capturesFolder;
		_templates = templates;
		_state = state;
		_mediaPackages = mediaPackages;
	}

	/** Starts a session for the request, or fails the request when it cannot run. */
	public synchronized void startCapture(CaptureRequest request) {
		if (_templates.findTemplate(request.getTemplateID()).isEmpty()) {
			request.failed(new IllegalArgumentException("Unknown capture template [" + request.getTemplateID() + "]"));
			return;
		}
		if (isCapturing()) {
			request.failed(new IllegalStateException("A capture is already running"));
			return;
		}
		File root = new File(_capturesFolder, System.currentTimeMillis() + "-" + System.nanoTime());
		MediaProcessingModule.Session session = new MediaProcessingModule.Session(root, request);
		MediaPackage mediaPackage = _mediaPackages.create(root);
		Output output = new Output();
		output.setStatus(new Processor.STATUS(Processor.STATUS.TYPE.RUNNING, null));
		mediaPackage.getOutputs().put("capture", output);
		request.addStopCallback(state -> output.setStatus(new Processor.STATUS(Processor.STATUS.TYPE.SUCCEEDED, null)));
		_state.getCaptureState().add(session, request);
		_running = session;
		session.start();
	}

	public boolean isCapturing() {
		MediaProcessingModule.Session running = _running;
		return running != null && running.isStarted() && !running.isStopped();
	}

	/** Stops the running session, if any. */
	public void stop() {
		MediaProcessingModule.Session running = _running;
		if (running != null) {
			running.stop();
		}
	}

	public boolean canCaptureConcurrently() {
		return false;
	}
}
