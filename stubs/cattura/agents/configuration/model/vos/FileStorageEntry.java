// Stand-in for the capture agent host's FileStorageEntry: one stored file.
package cattura.agents.configuration.model.vos;

import java.io.File;

public class FileStorageEntry {

	private final File _file;

	public FileStorageEntry(File file) {
		_file = file;
	}

	public File getFile() {
		return _file;
	}
}
