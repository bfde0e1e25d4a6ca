// Stand-in for the capture agent host's DataStorageProxy: key-value stores kept in JSON files.
package cattura.agents.configuration.model.proxies;

import cattura.utils.io.wrappers.FileWrapper;
import cattura.utils.parsing.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class DataStorageProxy extends Proxy {

	public static final String NAME = DataStorageProxy.class.getSimpleName();

	private final File _folder;

	public DataStorageProxy(File folder) {
		super(NAME);
		_folder = folder;
	}

	/** The store of one owner, such as a plug-in. */
	public Store getStore(String owner) {
		return new Store(new File(_folder, owner + ".json"));
	}

	public static class Store {
		private final FileWrapper _file;
		private final Map<String, Object> _values = new LinkedHashMap<>();

		@SuppressWarnings("unchecked")
		public Store(File file) {
			_file = new FileWrapper(file);
			if (_file.exists()) {
				_values.putAll(JSON.JSON.parse(_file.read().getOrRethrow(), Map.class).getOrRethrow());
			}
		}

		/** The values whose keys match a glob, where '*' stands for any text. */
		public synchronized List<Object> select(String glob) {
			Pattern pattern = Pattern.compile(("\\Q" + glob + "\\E").replace("*", "\\E.*\\Q"));
			List<Object> values = new ArrayList<>();
			_values.forEach((key, value) -> {
				if (pattern.matcher(key).matches()) {
					values.add(value);
				}
			});
			return values;
		}

		public synchronized void set(String key, Object value) {
			_values.put(key, value);
			save();
		}

		public synchronized void remove(String key) {
			_values.remove(key);
			save();
		}

		private void save() {
			try {
				_file.getParentFile().mkdirs();
				_file.writeAtomic(JSON.JSON.stringify(_values).getOrRethrow().getBytes(StandardCharsets.UTF_8));
			} catch (IOException exception) {
				throw new UncheckedIOException(exception);
			}
		}
	}
}
