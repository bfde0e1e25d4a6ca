// Stand-in for the capture agent host's shared MediaPackage: an id, a root folder and named outputs.
package com.cattura.share.processor.data_provider.media_package;

import com.cattura.share.processor.Processor;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class MediaPackage {

	private final String _id;
	private final File _root;
	private final Map<String, Output> _outputs = new ConcurrentHashMap<>();

	public MediaPackage(String id, File root) {
		_id = id;
		_root = root;
	}

	public String getID() {
		return _id;
	}

	public Optional<File> getRoot() {
		return Optional.ofNullable(_root);
	}

	public Map<String, Output> getOutputs() {
		return _outputs;
	}

	/** One product of the capture, with the status its processor reported. */
	public static class Output {
		private volatile Processor.STATUS _status;

		public Optional<Processor.STATUS> getStatus() {
			return Optional.ofNullable(_status);
		}

		public void setStatus(Processor.STATUS status) {
			_status = status;
		}
	}
}
