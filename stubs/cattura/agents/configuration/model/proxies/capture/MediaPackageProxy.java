// Stand-in for the capture agent host's MediaPackageProxy: one media package per capture session.
package cattura.agents.configuration.model.proxies.capture;

import cattura.agents.configuration.model.vos.capture.MediaPackage;
import cattura.utils.string.StringUtilities;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class MediaPackageProxy extends Proxy {

	public static final String NAME = MediaPackageProxy.class.getSimpleName();

	private final Map<String, MediaPackage> _packages = new ConcurrentHashMap<>();

	public MediaPackageProxy() {
		super(NAME);
	}

	public MediaPackage create(File root) {
		MediaPackage mediaPackage = new MediaPackage(StringUtilities.createRandomString(16), root);
		_packages.put(mediaPackage.getID(), mediaPackage);
		return mediaPackage;
	}

	/** The package with this id; INVALID for an unknown or null id. */
	public MediaPackage getMediaPackage(String id) {
		return id == null ? MediaPackage.Option.INVALID : _packages.getOrDefault(id, MediaPackage.Option.INVALID);
	}

	public MediaPackage getMediaPackageByRoot(File root) {
		return _packages.values().stream().filter(mediaPackage -> root.equals(mediaPackage.getRoot().orElse(null)))
				.findFirst().orElse(MediaPackage.Option.INVALID);
	}
}
