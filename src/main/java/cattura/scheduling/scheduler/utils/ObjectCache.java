package cattura.scheduling.scheduler.utils;

import cattura.utils.data_structures.Either;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.io.wrappers.FileWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Handles caching and retrieval of objects on disk.
 */
public interface ObjectCache<TYPE> {

    /**
     * Retrieves an object from cache if available.
     */
    Either<TYPE> load();

    /**
     * Saves an object to cache.
     */
    Either<Void> save(TYPE data);

    /**
     * Caches objects to a file.
     *
     * @param <TYPE> Type to cache.
     */
    class File<TYPE> implements ObjectCache<TYPE> {

        private final FileWrapper _file;

        public File(java.io.File file) {
            _file = new FileWrapper(file);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Either<TYPE> load() {
            // A missing file counts as success with a null value, so callers must handle null
            // separately from a failed Either.
            if (!_file.exists()) {
                return Either.make(null);
            }
            // Reads the whole file into memory, then deserializes it; the cast is unchecked, so a
            // stored object of another type fails only where the caller uses it.
            return _file.readBytes()
                        .map(ByteArrayInputStream::new)
                        .map(ObjectInputStream::new)
                        .map(in -> (TYPE) in.readObject())
            ;
        }

        @Override
        public Either<Void> save(TYPE data) {
            // Parent directories, where the file names any, are created first so the write has
            // somewhere to go; the result of mkdirs is not checked.
            java.io.File parent = _file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Serialization happens fully in memory before anything touches the file, so a
            // serialization failure leaves the existing cache as it was.
            return ExceptionUtils.asEither(() -> {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new ObjectOutputStream(bytes).writeObject(data);
                return bytes.toByteArray();
            }).map(_file::writeAtomic);
        }

    }
}
