// Stand-in for the capture agent host's MediaPackageHelper.
package cattura.agents.configuration.model.vos.capture.helpers.media_package;

import cattura.agents.configuration.model.vos.capture.MediaPackage;

import com.cattura.share.processor.Processor;

import java.util.Optional;

public class MediaPackageHelper {

	private final MediaPackage _mediaPackage;

	public MediaPackageHelper(MediaPackage mediaPackage) {
		_mediaPackage = mediaPackage;
	}

	/** The message of the first output whose status is FAILED; empty for a null package. */
	public Optional<String> getFailureReason() {
		if (_mediaPackage == null) {
			return Optional.empty();
		}
		return _mediaPackage.getOutputs().values().stream()
				.map(output -> output.getStatus().orElse(null))
				.filter(status -> status != null && status.getType() == Processor.STATUS.TYPE.FAILED)
				.map(status -> String.valueOf(status.getMessage()))
				.findFirst();
	}
}
