// Stand-in for the capture agent host's MediaProcessingModule: the capture process and its sessions.
// No device is driven; a session records its start and stop in its root folder.
package com.cattura.agents.bridge.model;

import cattura.agents.configuration.model.vos.capture.CaptureRequest;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

public class MediaProcessingModule {

	private volatile boolean _running = false;

	public boolean isRunning() {
		return _running;
	}

	public long getPID() {
		return ProcessHandle.current().pid();
	}

	/** One capture, from start to termination. */
	public static class Session {
		public enum NodeState { STOPPED }

		private final File _root;
		private final CaptureRequest _request;
		private final MediaProcessingModule _module = new MediaProcessingModule();
		private volatile Date _startTime;
		private volatile boolean _started = false;
		private volatile boolean _stopped = false;
		private volatile boolean _terminated = false;

		public Session(File root, CaptureRequest request) {
			_root = root;
			_request = request;
		}

		public synchronized void start() {
			_root.mkdirs();
			_startTime = new Date();
			_module._running = true;
			_started = true;
			log("started " + _startTime.getTime());
			_request.started(this);
		}

		/** Runs the request's stop callbacks, then its terminate callbacks. */
		public void stop() {
			synchronized (this) {
				if (!_started || _stopped) {
					return;
				}
				_stopped = true;
				_module._running = false;
				log("stopped " + System.currentTimeMillis());
			}
			_request.stopped(NodeState.STOPPED);
			_terminated = true;
			_request.terminated(this);
		}

		public File getRoot() {
			return _root;
		}

		public Date getStartTime() {
			return _startTime;
		}

		public boolean isStarted() {
			return _started;
		}

		public boolean isStopped() {
			return _stopped;
		}

		public boolean isTerminated() {
			return _terminated;
		}

		public MediaProcessingModule getCaptureModule() {
			return _module;
		}

		private void log(String line) {
			try {
				Files.write(new File(_root, "session.log").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
	}
}
