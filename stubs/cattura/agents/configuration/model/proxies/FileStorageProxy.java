// Stand-in for the capture agent host's FileStorageProxy: files kept under the data folder.
package cattura.agents.configuration.model.proxies;

import cattura.agents.configuration.model.vos.FileStorageEntry;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class FileStorageProxy extends Proxy {

	public static final String NAME = FileStorageProxy.class.getSimpleName();

	private final File _root;

	public FileStorageProxy(File root) {
		super(NAME);
		_root = root;
	}

	/** The entry at a path relative to the storage folder, or null when there is no such file. */
	public FileStorageEntry findEntryByPath(String path) {
		File file = new File(_root, path);
		boolean inside = file.toPath().normalize().startsWith(_root.toPath().normalize());
		return inside && file.isFile() ? new FileStorageEntry(file) : null;
	}
}
