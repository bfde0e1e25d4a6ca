// Stand-in for the capture agent host's EnvironmentProxy: where plug-ins may keep files.
package cattura.agents.configuration.model.proxies;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EnvironmentProxy extends Proxy {

	public static final String NAME = EnvironmentProxy.class.getSimpleName();

	private final File _storageDir;

	public EnvironmentProxy(File storageDir) {
		super(NAME);
		_storageDir = storageDir;
	}

	public String getStorageDirPath() {
		return _storageDir.getAbsolutePath();
	}
}
