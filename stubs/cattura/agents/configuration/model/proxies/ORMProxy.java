// Stand-in for the capture agent host's ORMProxy: ORMLite over one pooled connection source to an H2 file.
package cattura.agents.configuration.model.proxies;

import cattura.utils.parsing.JSON;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.jdbc.JdbcPooledConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class ORMProxy extends Proxy {

	public static final String NAME = ORMProxy.class.getSimpleName();

	private final ORM _orm;

	static {
		com.j256.ormlite.logger.Logger.setGlobalLogLevel(com.j256.ormlite.logger.Level.WARNING);
	}

	/** Opens (or creates) the H2 database in the given file, without its extension. */
	public ORMProxy(File databaseFile) {
		super(NAME);
		_orm = new ORM("jdbc:h2:file:" + databaseFile.getAbsolutePath());
	}

	public void setup(Class<?> table) {
		_orm.setup(table);
	}

	public <T> ORM.UseTable<T> using(Class<T> table) {
		return _orm.using(table);
	}

	public ORM getORM() {
		return _orm;
	}

	@Override
	public void onRemove() {
		_orm.close();
	}

	/** Unchecked access to the tables of one database. */
	public static class ORM {
		private final JdbcPooledConnectionSource _source;
		private final Set<Class<?>> _createdThisRun = ConcurrentHashMap.newKeySet();

		ORM(String url) {
			try {
				_source = new JdbcPooledConnectionSource(url);
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		}

		/** Creates the table when it is missing. */
		public synchronized void setup(Class<?> table) {
			try {
				if (!DaoManager.createDao(_source, table).isTableExists()) {
					TableUtils.createTable(_source, table);
					_createdThisRun.add(table);
				}
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		}

		@SuppressWarnings("unchecked")
		public <T> UseTable<T> using(Class<T> table) {
			try {
				return new UseTable<>((Dao<T, Object>) DaoManager.createDao(_source, table));
			} catch (SQLException exception) {
				throw new IllegalStateException(exception);
			}
		}

		/**
		 * Runs a migration once per table and version. A table that setup created in this run has
		 * every column already, so its migrations are only recorded.
		 */
		public synchronized void migrate(Migration migration) {
			setup(MigrationRecord.class);
			UseTable<MigrationRecord> records = using(MigrationRecord.class);
			String table = migration._table.getSimpleName();
			for (MigrationRecord record : records.queryForEq("tableName", table)) {
				if (record._version == migration._version) {
					return;
				}
			}
			if (_createdThisRun.contains(migration._table) || migration.migrate(this)) {
				records.create(new MigrationRecord(table, migration._version));
			}
		}

		void close() {
			_source.closeQuietly();
		}

		/** The ORMLite Dao of one table, with unchecked exceptions. */
		public static class UseTable<T> {
			private final Dao<T, Object> _dao;

			UseTable(Dao<T, Object> dao) {
				_dao = dao;
			}

			public List<T> queryForAll() {
				return unchecked(_dao::queryForAll);
			}

			public T queryForId(Object id) {
				return unchecked(() -> _dao.queryForId(id));
			}

			public List<T> queryForEq(String column, Object value) {
				return unchecked(() -> _dao.queryForEq(column, value));
			}

			public int create(T row) {
				return unchecked(() -> _dao.create(row));
			}

			public int update(T row) {
				return unchecked(() -> _dao.update(row));
			}

			public Dao.CreateOrUpdateStatus createOrUpdate(T row) {
				return unchecked(() -> _dao.createOrUpdate(row));
			}

			public int delete(T row) {
				return unchecked(() -> _dao.delete(row));
			}

			public int deleteById(Object id) {
				return unchecked(() -> _dao.deleteById(id));
			}

			public int executeRaw(String statement, String... arguments) {
				return unchecked(() -> _dao.executeRaw(statement, arguments));
			}

			public <R> R callBatchTasks(Callable<R> tasks) {
				return unchecked(() -> _dao.callBatchTasks(tasks));
			}

			private static <R> R unchecked(Callable<R> call) {
				try {
					return call.call();
				} catch (RuntimeException exception) {
					throw exception;
				} catch (Exception exception) {
					throw new IllegalStateException(exception);
				}
			}
		}
	}

	/** A schema change of one table, numbered by version. */
	public abstract static class Migration {
		private final Class<?> _table;
		private final int _version;

		private Migration(Class<?> table, int version) {
			_table = table;
			_version = version;
		}

		/** Returns whether the change was made, and so may be recorded. */
		protected abstract boolean migrate(ORM orm);

		public abstract static class Default extends Migration {
			public Default(Class<?> table, int version) {
				super(table, version);
			}
		}
	}

	@DatabaseTable(tableName = "ORMMigration")
	static class MigrationRecord {
		@DatabaseField(generatedId = true, columnName = "id")
		int _id;
		@DatabaseField(columnName = "tableName")
		String _tableName;
		@DatabaseField(columnName = "version")
		int _version;

		MigrationRecord() {}

		MigrationRecord(String tableName, int version) {
			_tableName = tableName;
			_version = version;
		}
	}

	/** Stores List and Map fields as JSON text. */
	public static class JSONPersister extends StringType {
		private static final JSONPersister SINGLETON = new JSONPersister();

		private JSONPersister() {
			super(SqlType.LONG_STRING, new Class<?>[0]);
		}

		public static JSONPersister getSingleton() {
			return SINGLETON;
		}

		@Override
		public boolean isValidForField(Field field) {
			return List.class.isAssignableFrom(field.getType()) || java.util.Map.class.isAssignableFrom(field.getType());
		}

		@Override
		public Object javaToSqlArg(FieldType fieldType, Object value) {
			return value == null ? null : JSON.JSON.stringify(value).getOrRethrow();
		}

		@Override
		public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
			if (sqlArg == null) {
				return List.class.isAssignableFrom(fieldType.getType()) ? Collections.emptyList() : Collections.emptyMap();
			}
			return JSON.JSON.parse((String) sqlArg, fieldType.getType()).getOrRethrow();
		}
	}
}
