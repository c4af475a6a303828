/*
 * Room database implementation that creates, drops and checks the schema of five tables, registers
 * them with the change tracker, empties them, and hands out DAO implementations. createOpenHelper
 * wraps a RoomOpenHelper delegate into the SQLite open helper from the configuration. When the
 * file is opened, the delegate's callbacks run: createAllTables and onCreate for a new file,
 * onValidateSchema to compare the stored tables with the expected ones, and then onOpen. The five
 * table names are repeated in the create, drop, tracker and clear steps, so all four lists must
 * change together. Each DAO accessor builds its implementation once per database instance and
 * caches it in a volatile field.
 */
package nl.brabetor.app.core.data.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import unnamed.ExperimentDao;
import unnamed.ExperimentDao_Impl;
import androidx.room.DatabaseConfiguration;
import unnamed.MyListItemDao;
import unnamed.MyListItemDao_Impl;
import unnamed.PinnedStoreDao;
import unnamed.PinnedStoreDao_Impl;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import unnamed.RecentSearchQueryDao;
import unnamed.RecentSearchQueryDao_Impl;
import unnamed.RecentShoppingListSearchQueryDao;
import unnamed.RecentShoppingListSearchQueryDao_Impl;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.room.util.TableInfo;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BrabetorDatabase_Impl extends BrabetorDatabase {
  // Each DAO field stays null until its accessor is first called. It is read without a lock on the
  // fast path, hence volatile.
  private volatile MyListItemDao _myListItemDao;

  private volatile ExperimentDao _experimentDao;

  private volatile PinnedStoreDao _pinnedStoreDao;

  private volatile RecentSearchQueryDao _recentSearchQueryDao;

  private volatile RecentShoppingListSearchQueryDao _recentShoppingListSearchQueryDao;

  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The same hash string written into room_master_table below is passed at the end of this
    // constructor. A schema change must update both strings, the CREATE statements and the checks
    // in onValidateSchema together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      // RoomOpenHelper calls this for a new database file, and again after dropAllTables during a
      // destructive migration. IF NOT EXISTS makes a repeated run harmless. The 1 passed to
      // Delegate is the schema version compared with the file's stored version.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The column lists here must stay in step with the expected columns built in onValidateSchema, or the
        // open-time check reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `my_list_item` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `is_local_item` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `amount_offers_for_topic` INTEGER NOT NULL, `offer_id` INTEGER, `offer_name` TEXT NOT NULL, `offer_price` TEXT NOT NULL, `normal_price` TEXT NOT NULL, `offer_image` TEXT NOT NULL, `offer_valid_from` TEXT, `offer_valid_until` TEXT, `store_id` INTEGER NOT NULL, `store_name` TEXT NOT NULL, `store_logo` TEXT NOT NULL, `created_on` TEXT NOT NULL, `updated_on` TEXT NOT NULL, `completed` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `experiment` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `variant` TEXT NOT NULL, `variant_name` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pinned_store` (`id` INTEGER NOT NULL, `pinned_on` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `recent_search_query` (`query` TEXT NOT NULL, `queried_at` TEXT NOT NULL, PRIMARY KEY(`query`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `recent_shopping_list_search_query` (`query` TEXT NOT NULL, `queried_at` TEXT NOT NULL, PRIMARY KEY(`query`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash is kept in a single row with fixed id 42. INSERT OR REPLACE overwrites that row
        // instead of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '505986215336127770cdcc43ebee56ee')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops exactly the five tables created in createAllTables. A new table must be added to both lists.
        db.execSQL("DROP TABLE IF EXISTS `my_list_item`");
        db.execSQL("DROP TABLE IF EXISTS `experiment`");
        db.execSQL("DROP TABLE IF EXISTS `pinned_store`");
        db.execSQL("DROP TABLE IF EXISTS `recent_search_query`");
        db.execSQL("DROP TABLE IF EXISTS `recent_shopping_list_search_query`");
        // mCallbacks is null when no callbacks were registered. Otherwise each callback is told,
        // in registration order, that the tables were dropped on this connection.
        if (BrabetorDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = BrabetorDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) BrabetorDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // By the time this runs the tables already exist, so callbacks can write initial rows
        // here.
        if (BrabetorDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = BrabetorDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) BrabetorDatabase_Impl.this.mCallbacks.get(_i)).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored before internalInitInvalidationTracker and the callbacks run, so anything reading the field
        // during those calls sees this connection.
        BrabetorDatabase_Impl.this.mDatabase = db;
        // Change tracking is set up on this connection before any onOpen callback, so writes made
        // by a callback are already observed.
        BrabetorDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (BrabetorDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = BrabetorDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) BrabetorDatabase_Impl.this.mCallbacks.get(_i)).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Runs before any migration step and removes the triggers Room uses to keep full-text
        // tables in sync.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs to happen after a migration for this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // The expected column map for my_list_item. TableInfo.Column arguments are name, type
        // affinity, NOT NULL flag, primary-key position (1 for id, 0 for columns outside the key),
        // default value and origin. Only offer_id, offer_valid_from and offer_valid_until pass
        // false for NOT NULL, matching the three nullable columns in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsMyListItem = new HashMap<String, TableInfo.Column>(19);
        _columnsMyListItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsMyListItem.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("is_local_item", new TableInfo.Column("is_local_item", "INTEGER", true, 0, null, 1));
        _columnsMyListItem.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, 1));
        _columnsMyListItem.put("amount_offers_for_topic", new TableInfo.Column("amount_offers_for_topic", "INTEGER", true, 0, null, 1));
        _columnsMyListItem.put("offer_id", new TableInfo.Column("offer_id", "INTEGER", false, 0, null, 1));
        _columnsMyListItem.put("offer_name", new TableInfo.Column("offer_name", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("offer_price", new TableInfo.Column("offer_price", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("normal_price", new TableInfo.Column("normal_price", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("offer_image", new TableInfo.Column("offer_image", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("offer_valid_from", new TableInfo.Column("offer_valid_from", "TEXT", false, 0, null, 1));
        _columnsMyListItem.put("offer_valid_until", new TableInfo.Column("offer_valid_until", "TEXT", false, 0, null, 1));
        _columnsMyListItem.put("store_id", new TableInfo.Column("store_id", "INTEGER", true, 0, null, 1));
        _columnsMyListItem.put("store_name", new TableInfo.Column("store_name", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("store_logo", new TableInfo.Column("store_logo", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("created_on", new TableInfo.Column("created_on", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("updated_on", new TableInfo.Column("updated_on", "TEXT", true, 0, null, 1));
        _columnsMyListItem.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0, null, 1));
        _columnsMyListItem.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, 1));
        // Empty sets mean the existing table must have no foreign keys and no indices. An index
        // added to a CREATE statement alone would fail this check.
        final HashSet _foreignKeysMyListItem = new HashSet(0);
        final HashSet _indicesMyListItem = new HashSet(0);
        final TableInfo _infoMyListItem = new TableInfo("my_list_item", _columnsMyListItem, _foreignKeysMyListItem, _indicesMyListItem);
        // TableInfo.read returns the table as SQLite reports it. For a missing table the column
        // map comes back empty, so equals fails and validation stops here.
        final TableInfo _existingMyListItem = TableInfo.read(db, "my_list_item");
        if (!_infoMyListItem.equals(_existingMyListItem)) {
          // Tables are checked in order and the first mismatch returns at once, so later tables go
          // unchecked. The message names the table and its entity class, followed by both layouts.
          return new RoomOpenHelper.ValidationResult(false, "my_list_item(nl.brabetor.app.feature.shopping_list.data.model.entity.ShoppingListItemEntity).\n"
                  + " Expected:\n" + _infoMyListItem + "\n"
                  + " Found:\n" + _existingMyListItem);
        }
        final HashMap<String, TableInfo.Column> _columnsExperiment = new HashMap<String, TableInfo.Column>(4);
        _columnsExperiment.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsExperiment.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsExperiment.put("variant", new TableInfo.Column("variant", "TEXT", true, 0, null, 1));
        _columnsExperiment.put("variant_name", new TableInfo.Column("variant_name", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysExperiment = new HashSet(0);
        final HashSet _indicesExperiment = new HashSet(0);
        final TableInfo _infoExperiment = new TableInfo("experiment", _columnsExperiment, _foreignKeysExperiment, _indicesExperiment);
        final TableInfo _existingExperiment = TableInfo.read(db, "experiment");
        if (!_infoExperiment.equals(_existingExperiment)) {
          return new RoomOpenHelper.ValidationResult(false, "experiment(nl.brabetor.app.core.data.database.entity.ExperimentEntity).\n"
                  + " Expected:\n" + _infoExperiment + "\n"
                  + " Found:\n" + _existingExperiment);
        }
        // pinned_store uses an INTEGER primary key, unlike the TEXT keys of my_list_item and
        // experiment.
        final HashMap<String, TableInfo.Column> _columnsPinnedStore = new HashMap<String, TableInfo.Column>(2);
        _columnsPinnedStore.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsPinnedStore.put("pinned_on", new TableInfo.Column("pinned_on", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysPinnedStore = new HashSet(0);
        final HashSet _indicesPinnedStore = new HashSet(0);
        final TableInfo _infoPinnedStore = new TableInfo("pinned_store", _columnsPinnedStore, _foreignKeysPinnedStore, _indicesPinnedStore);
        final TableInfo _existingPinnedStore = TableInfo.read(db, "pinned_store");
        if (!_infoPinnedStore.equals(_existingPinnedStore)) {
          return new RoomOpenHelper.ValidationResult(false, "pinned_store(nl.brabetor.app.core.data.database.entity.PinnedStoreEntity).\n"
                  + " Expected:\n" + _infoPinnedStore + "\n"
                  + " Found:\n" + _existingPinnedStore);
        }
        final HashMap<String, TableInfo.Column> _columnsRecentSearchQuery = new HashMap<String, TableInfo.Column>(2);
        // The query text is itself the primary key, so the table holds at most one row for each
        // distinct query string.
        _columnsRecentSearchQuery.put("query", new TableInfo.Column("query", "TEXT", true, 1, null, 1));
        _columnsRecentSearchQuery.put("queried_at", new TableInfo.Column("queried_at", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysRecentSearchQuery = new HashSet(0);
        final HashSet _indicesRecentSearchQuery = new HashSet(0);
        final TableInfo _infoRecentSearchQuery = new TableInfo("recent_search_query", _columnsRecentSearchQuery, _foreignKeysRecentSearchQuery, _indicesRecentSearchQuery);
        final TableInfo _existingRecentSearchQuery = TableInfo.read(db, "recent_search_query");
        if (!_infoRecentSearchQuery.equals(_existingRecentSearchQuery)) {
          return new RoomOpenHelper.ValidationResult(false, "recent_search_query(nl.brabetor.app.core.data.database.entity.RecentSearchQueryEntity).\n"
                  + " Expected:\n" + _infoRecentSearchQuery + "\n"
                  + " Found:\n" + _existingRecentSearchQuery);
        }
        final HashMap<String, TableInfo.Column> _columnsRecentShoppingListSearchQuery = new HashMap<String, TableInfo.Column>(2);
        // Same layout as recent_search_query; the two tables are checked separately.
        _columnsRecentShoppingListSearchQuery.put("query", new TableInfo.Column("query", "TEXT", true, 1, null, 1));
        _columnsRecentShoppingListSearchQuery.put("queried_at", new TableInfo.Column("queried_at", "TEXT", true, 0, null, 1));
        final HashSet _foreignKeysRecentShoppingListSearchQuery = new HashSet(0);
        final HashSet _indicesRecentShoppingListSearchQuery = new HashSet(0);
        final TableInfo _infoRecentShoppingListSearchQuery = new TableInfo("recent_shopping_list_search_query", _columnsRecentShoppingListSearchQuery, _foreignKeysRecentShoppingListSearchQuery, _indicesRecentShoppingListSearchQuery);
        final TableInfo _existingRecentShoppingListSearchQuery = TableInfo.read(db, "recent_shopping_list_search_query");
        if (!_infoRecentShoppingListSearchQuery.equals(_existingRecentShoppingListSearchQuery)) {
          return new RoomOpenHelper.ValidationResult(false, "recent_shopping_list_search_query(nl.brabetor.app.core.data.database.entity.RecentShoppingListSearchQueryEntity).\n"
                  + " Expected:\n" + _infoRecentShoppingListSearchQuery + "\n"
                  + " Found:\n" + _existingRecentShoppingListSearchQuery);
        }
        // Reached only when all five tables match; the message is null because there is nothing to
        // report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "505986215336127770cdcc43ebee56ee", "0ed31135e3b6200ebb5bcae4e15dee4b");
    // The helper uses the context and file name from the configuration and routes its lifecycle
    // events to _openCallback. The factory in the configuration decides which SQLite helper
    // implementation is used.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables and no views, so both maps are empty and the tracker
    // watches only the five tables named next.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created table names exactly, or changes to a table would not
    // notify its observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "my_list_item","experiment","pinned_store","recent_search_query","recent_shopping_list_search_query");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed in the
    // builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five DELETEs run in one transaction. If any fails, setTransactionSuccessful is skipped
      // and endTransaction rolls back, leaving every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `my_list_item`");
      _db.execSQL("DELETE FROM `experiment`");
      _db.execSQL("DELETE FROM `pinned_store`");
      _db.execSQL("DELETE FROM `recent_search_query`");
      _db.execSQL("DELETE FROM `recent_shopping_list_search_query`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // This runs even after a failure. The full WAL checkpoint writes the deleted pages back into
      // the main file, and VACUUM then shrinks it. VACUUM cannot run inside a transaction, so it
      // is skipped while an outer transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keyed by DAO interface, each value is the list of converter classes that DAO implementation
    // declares it needs. Room checks this list against the converters supplied to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MyListItemDao.class, MyListItemDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ExperimentDao.class, ExperimentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PinnedStoreDao.class, PinnedStoreDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecentSearchQueryDao.class, RecentSearchQueryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecentShoppingListSearchQueryDao.class, RecentShoppingListSearchQueryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so the set is empty.
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List getAutoMigrations(@NonNull final Map autoMigrationSpecs) {
    // No automatic migrations are defined, so a version change would need migrations added through
    // the builder.
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public MyListItemDao myListItemDao() {
    // The fast path reads the volatile field without locking. On a miss, the check repeats inside
    // synchronized(this), so threads that race on the first call all get the same instance. The
    // DAO receives this database for its queries.
    if (_myListItemDao != null) {
      return _myListItemDao;
    } else {
      synchronized(this) {
        if(_myListItemDao == null) {
          _myListItemDao = new MyListItemDao_Impl(this);
        }
        return _myListItemDao;
      }
    }
  }

  @Override
  public ExperimentDao experimentDao() {
    // Same once-only construction as myListItemDao, guarded by this object's monitor.
    if (_experimentDao != null) {
      return _experimentDao;
    } else {
      synchronized(this) {
        if(_experimentDao == null) {
          _experimentDao = new ExperimentDao_Impl(this);
        }
        return _experimentDao;
      }
    }
  }

  @Override
  public PinnedStoreDao pinnedStoreDao() {
    // Same once-only construction as myListItemDao.
    if (_pinnedStoreDao != null) {
      return _pinnedStoreDao;
    } else {
      synchronized(this) {
        if(_pinnedStoreDao == null) {
          _pinnedStoreDao = new PinnedStoreDao_Impl(this);
        }
        return _pinnedStoreDao;
      }
    }
  }

  @Override
  public RecentSearchQueryDao recentSearchQueryDao() {
    // Same once-only construction as myListItemDao.
    if (_recentSearchQueryDao != null) {
      return _recentSearchQueryDao;
    } else {
      synchronized(this) {
        if(_recentSearchQueryDao == null) {
          _recentSearchQueryDao = new RecentSearchQueryDao_Impl(this);
        }
        return _recentSearchQueryDao;
      }
    }
  }

  @Override
  public RecentShoppingListSearchQueryDao recentShoppingListSearchQueryDao() {
    // Same once-only construction as myListItemDao. All five accessors share one monitor, so their
    // first calls wait on each other briefly.
    if (_recentShoppingListSearchQueryDao != null) {
      return _recentShoppingListSearchQueryDao;
    } else {
      synchronized(this) {
        if(_recentShoppingListSearchQueryDao == null) {
          _recentShoppingListSearchQueryDao = new RecentShoppingListSearchQueryDao_Impl(this);
        }
        return _recentShoppingListSearchQueryDao;
      }
    }
  }
}
