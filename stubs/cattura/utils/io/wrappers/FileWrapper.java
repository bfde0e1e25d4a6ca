// Stand-in for the capture agent host's FileWrapper.
package cattura.utils.io.wrappers;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileWrapper {

	private final File _file;

	public FileWrapper(File file) {
		_file = file;
	}

	public Either<String> read() {
		return readBytes().map(bytes -> new String(bytes, StandardCharsets.UTF_8));
	}

	public Either<byte[]> readBytes() {
		return ExceptionUtils.asEither(() -> Files.readAllBytes(_file.toPath()));
	}

	public boolean exists() {
		return _file.exists();
	}

	public File getParentFile() {
		return _file.getAbsoluteFile().getParentFile();
	}

	/** Writes through a temporary file beside the target, then moves it in place. */
	public Void writeAtomic(byte[] bytes) throws IOException {
		File temporary = File.createTempFile(_file.getName(), ".tmp", getParentFile());
		Files.write(temporary.toPath(), bytes);
		Files.move(temporary.toPath(), _file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return null;
	}
}
