// Stand-in for the capture agent host's plug-in information.
package cattura.agents.configuration.model.vos.plugin;

import cattura.agents.configuration.model.proxies.DataStorageProxy;

public final class PluginInfo {

	private PluginInfo() {}

	/** What the host hands a plug-in: its own data store. */
	public static class Configuration {
		private final DataStorageProxy.Store _dataStore;

		public Configuration(DataStorageProxy.Store dataStore) {
			_dataStore = dataStore;
		}

		public DataStorageProxy.Store getDataStore() {
			return _dataStore;
		}
	}
}
