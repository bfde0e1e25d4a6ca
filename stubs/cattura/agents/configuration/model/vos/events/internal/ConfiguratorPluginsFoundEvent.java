// Stand-in for the capture agent host's event sent once every plug-in is loaded.
package cattura.agents.configuration.model.vos.events.internal;

import cattura.agents.configuration.model.vos.events.Event;

public class ConfiguratorPluginsFoundEvent extends Event {
}
