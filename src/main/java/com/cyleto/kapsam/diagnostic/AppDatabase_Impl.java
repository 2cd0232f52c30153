/*
 * Builds and runs the SQLite database behind a single `diagnostic` table. createOpenHelper wires a
 * RoomOpenHelper delegate that the open helper calls as the file is created, migrated, destroyed
 * or opened. createInvalidationTracker registers that one table for change tracking,
 * clearAllTables empties it, and diagDao hands out one shared DAO. The CREATE statement in
 * createAllTables and the expected columns in onValidateSchema describe the same table and must be
 * changed together, as must the identity hash written to room_master_table and the one passed to
 * RoomOpenHelper.
 */
package com.cyleto.kapsam.diagnostic;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Null until the first diagDao call; volatile so that the double-checked locking in diagDao
   * publishes a fully built DAO to other threads.
   */
  private volatile DiagnosticDAO _diagnosticDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; the open helper compares it with the version stored in the file
    // to choose between creating, migrating or just opening. The first hash string passed after
    // the delegate must match the one inserted into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only id is the primary key; date and the four is* flag columns are NOT NULL, and every
        // other column accepts null. IF NOT EXISTS makes a repeated call harmless.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `diagnostic` (`date` INTEGER NOT NULL, `id` TEXT NOT NULL, `typeBatterie` TEXT, `normeBatterie` TEXT, `cca` INTEGER, `nomGarage` TEXT, `telephoneGarage` TEXT, `emailGarage` TEXT, `adresse1Garage` TEXT, `adresse2Garage` TEXT, `codePostalGarage` TEXT, `villeGarage` TEXT, `paysGarage` TEXT, `logoGarage` BLOB, `immatriculation` TEXT, `marque` TEXT, `modele` TEXT, `motorisation` TEXT, `nom` TEXT, `telephone` TEXT, `email` TEXT, `prenom` TEXT, `adresse1` TEXT, `adresse2` TEXT, `codePostal` TEXT, `ville` TEXT, `pays` TEXT, `s_temperature` REAL, `s_tensionSOC` REAL, `s_tensionSOHA` REAL, `s_tensionSOHB` REAL, `s_courantSOHA` REAL, `s_courantSOHB` REAL, `s_soc` REAL, `s_soh` REAL, `s_resultat` TEXT, `s_isComplete` INTEGER NOT NULL, `a_dureeTest` TEXT, `a_temperature` REAL, `a_tensionSOC` REAL, `a_tensionSOHA` REAL, `a_tensionSOHB` REAL, `a_courantSOHA` REAL, `a_courantSOHB` REAL, `a_soc` REAL, `a_soh` REAL, `a_resultat` TEXT, `a_isComplete` INTEGER NOT NULL, `alt_tensionAvantDemarrage` REAL, `alt_tensionApresDemarrage` REAL, `alt_tensionApresStabilisation` REAL, `alt_tensionMaxApresObservation` REAL, `alt_res` TEXT, `alt_isComplete` INTEGER NOT NULL, `alt_isSuccess` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table holds one row, id 42, whose identity_hash the open helper checks on
        // later opens; INSERT OR REPLACE keeps it to that single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6be586494050f9047ba9664f170626eb')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs when data is discarded instead of migrated; registered callbacks are told only
        // after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `diagnostic`");
        // mCallbacks is null when no callbacks were registered; the size is read once before the
        // loop.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Called once, when a new file is created, after createAllTables has run.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised with the same database,
        // and user callbacks run last so they see both ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text-search sync triggers before migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 55 matches the 55 columns put below.
        final HashMap<String, TableInfo.Column> _columnsDiagnostic = new HashMap<String, TableInfo.Column>(55);
        // Arguments are column name, declared type, NOT NULL flag, position in the primary key (0
        // means not part of it), default value (none) and origin.
        _columnsDiagnostic.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 marks id as the first and only primary-key column.
        _columnsDiagnostic.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("typeBatterie", new TableInfo.Column("typeBatterie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("normeBatterie", new TableInfo.Column("normeBatterie", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("cca", new TableInfo.Column("cca", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("nomGarage", new TableInfo.Column("nomGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("telephoneGarage", new TableInfo.Column("telephoneGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("emailGarage", new TableInfo.Column("emailGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("adresse1Garage", new TableInfo.Column("adresse1Garage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("adresse2Garage", new TableInfo.Column("adresse2Garage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("codePostalGarage", new TableInfo.Column("codePostalGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("villeGarage", new TableInfo.Column("villeGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("paysGarage", new TableInfo.Column("paysGarage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("logoGarage", new TableInfo.Column("logoGarage", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("immatriculation", new TableInfo.Column("immatriculation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("marque", new TableInfo.Column("marque", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("modele", new TableInfo.Column("modele", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("motorisation", new TableInfo.Column("motorisation", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("nom", new TableInfo.Column("nom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("telephone", new TableInfo.Column("telephone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("prenom", new TableInfo.Column("prenom", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("adresse1", new TableInfo.Column("adresse1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("adresse2", new TableInfo.Column("adresse2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("codePostal", new TableInfo.Column("codePostal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("ville", new TableInfo.Column("ville", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("pays", new TableInfo.Column("pays", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_temperature", new TableInfo.Column("s_temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_tensionSOC", new TableInfo.Column("s_tensionSOC", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_tensionSOHA", new TableInfo.Column("s_tensionSOHA", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_tensionSOHB", new TableInfo.Column("s_tensionSOHB", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_courantSOHA", new TableInfo.Column("s_courantSOHA", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_courantSOHB", new TableInfo.Column("s_courantSOHB", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_soc", new TableInfo.Column("s_soc", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_soh", new TableInfo.Column("s_soh", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("s_resultat", new TableInfo.Column("s_resultat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The four is* flag columns are the only ones besides date and id with notNull true,
        // matching their NOT NULL in the CREATE statement; any difference makes validation fail.
        _columnsDiagnostic.put("s_isComplete", new TableInfo.Column("s_isComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_dureeTest", new TableInfo.Column("a_dureeTest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_temperature", new TableInfo.Column("a_temperature", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_tensionSOC", new TableInfo.Column("a_tensionSOC", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_tensionSOHA", new TableInfo.Column("a_tensionSOHA", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_tensionSOHB", new TableInfo.Column("a_tensionSOHB", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_courantSOHA", new TableInfo.Column("a_courantSOHA", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_courantSOHB", new TableInfo.Column("a_courantSOHB", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_soc", new TableInfo.Column("a_soc", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_soh", new TableInfo.Column("a_soh", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_resultat", new TableInfo.Column("a_resultat", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("a_isComplete", new TableInfo.Column("a_isComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_tensionAvantDemarrage", new TableInfo.Column("alt_tensionAvantDemarrage", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_tensionApresDemarrage", new TableInfo.Column("alt_tensionApresDemarrage", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_tensionApresStabilisation", new TableInfo.Column("alt_tensionApresStabilisation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_tensionMaxApresObservation", new TableInfo.Column("alt_tensionMaxApresObservation", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_res", new TableInfo.Column("alt_res", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_isComplete", new TableInfo.Column("alt_isComplete", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiagnostic.put("alt_isSuccess", new TableInfo.Column("alt_isSuccess", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty sets: the stored table must also have no foreign keys and no indices, or equals
        // fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiagnostic = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiagnostic = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDiagnostic = new TableInfo("diagnostic", _columnsDiagnostic, _foreignKeysDiagnostic, _indicesDiagnostic);
        // Reads the structure of the table as actually stored in the file, to compare with the
        // expected description built above.
        final TableInfo _existingDiagnostic = TableInfo.read(_db, "diagnostic");
        // On mismatch the result carries both descriptions, expected then found, so the differing
        // column can be read from the message.
        if (! _infoDiagnostic.equals(_existingDiagnostic)) {
          return new RoomOpenHelper.ValidationResult(false, "diagnostic(com.cyleto.kapsam.diagnostic.Diagnostic).\n"
                  + " Expected:\n" + _infoDiagnostic + "\n"
                  + " Found:\n" + _existingDiagnostic);
        }
        // Valid result; the message is only needed on failure.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6be586494050f9047ba9664f170626eb", "d41ade91545aa4368e1fcb6291264eff");
    // The database name comes from the Room configuration; for SQLiteOpenHelper-based factories a
    // null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration picks the SQLite implementation; the callback above only
    // runs once a database is actually requested from this helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views, so "diagnostic" is the only table whose writes the tracker
    // watches.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "diagnostic");
  }

  @Override
  public void clearAllTables() {
    // Clearing runs blocking SQL, so calls on the main thread are rejected.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The DELETE runs inside a Room transaction; endTransaction in finally rolls it back if the
      // DELETE throws.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `diagnostic`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint copies the log into the main file; the returned cursor is closed at
      // once since only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when clearAllTables is called
      // within an outer one; otherwise it shrinks the file after the delete.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DiagnosticDAO diagDao() {
    // Fast path without a lock once the DAO exists.
    if (_diagnosticDAO != null) {
      return _diagnosticDAO;
    } else {
      synchronized(this) {
        // Second check under the lock, so two threads racing on the first call still create only
        // one DAO_Impl.
        if(_diagnosticDAO == null) {
          _diagnosticDAO = new DiagnosticDAO_Impl(this);
        }
        return _diagnosticDAO;
      }
    }
  }
}
