// Stand-in for the capture agent host's web User and its roles.
package cattura.web.server.interfaces;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public interface User {

	final class Role {
		private static final Map<String, Role> ROLES = new ConcurrentHashMap<>();

		private final String _title;
		private final List<String> _permissions;

		public Role(String title, String... permissions) {
			_title = title;
			_permissions = List.of(permissions);
		}

		public static void add(String key, Role role) {
			ROLES.put(key, role);
		}

		public static Optional<Role> get(String key) {
			return Optional.ofNullable(ROLES.get(key));
		}

		public String getTitle() {
			return _title;
		}

		public List<String> getPermissions() {
			return _permissions;
		}
	}
}
