// Stand-in for the capture agent host's MediaPackage of one capture session.
package cattura.agents.configuration.model.vos.capture;

import java.io.File;

public class MediaPackage extends com.cattura.share.processor.data_provider.media_package.MediaPackage {

	public MediaPackage(String id, File root) {
		super(id, root);
	}

	/** No media package: no id, no root and no outputs. */
	public static class Option extends MediaPackage {
		public static final MediaPackage INVALID = new Option();

		private Option() {
			super(null, null);
		}
	}
}
