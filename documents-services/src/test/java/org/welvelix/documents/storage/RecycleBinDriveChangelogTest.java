/*
 * Applies the Liquibase master changelog to a fresh in-memory HSQLDB database in each test and
 * checks the recycle bin drive table it creates. The column names, nullability and key uniqueness
 * are read through INFORMATION_SCHEMA and plain inserts. The index shape is checked on SQL that
 * Liquibase generates offline for MySQL and PostgreSQL, with no database running. A rollback of
 * the latest changeset followed by a new update checks that the changeset can be undone and
 * redone. The static update method is also used by the storage test to build its schema.
 */
package org.welvelix.documents.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The changelog creates one row per drive owner, keeping the drive's total
 * size and items count. An index carries the directions of the largest first
 * listing. The changeset rolls back and applies again.
 */
class RecycleBinDriveChangelogTest {

  /**
   * Resolved from the classpath by ClassLoaderResourceAccessor.
   */
  static final String CHANGELOG = "db/changelog/documents-rdbms.db.changelog-master.xml";

  /**
   * Uppercase because HSQLDB reports unquoted identifiers in uppercase in INFORMATION_SCHEMA.
   */
  private static final String TABLE = "DOCUMENTS_RECYCLE_BIN_DRIVE";

  private Connection connection;

  @TempDir
  Path workDirectory;

  @BeforeEach
  void openDatabase() throws Exception {
    // The nanoTime suffix gives every test its own named in-memory database.
    connection = DriverManager.getConnection("jdbc:hsqldb:mem:documents-recycle-bin-changelog-" + System.nanoTime(),
                                             "sa",
                                             "");
    update(connection);
  }

  @AfterEach
  void closeDatabase() throws Exception {
    try (Statement statement = connection.createStatement()) {
      // SHUTDOWN ends the in-memory database, so its tables do not outlive the test.
      statement.execute("SHUTDOWN");
    }
    connection.close();
  }

  @Test
  void theTableHoldsOneRowPerDriveOwnerWithItsTotals() throws Exception {
    Map<String, String> columns = new LinkedHashMap<>();
    try (Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery("SELECT COLUMN_NAME, IS_NULLABLE"
            + " FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_NAME = '" + TABLE + "'"
            + " ORDER BY ORDINAL_POSITION")) {
      while (rows.next()) {
        columns.put(rows.getString(1), rows.getString(2));
      }
    }
    // Map equality ignores order, so this checks the set of column names and their nullability,
    // not their positions. Any extra column would fail it.
    assertEquals(Map.of("OWNER_ID", "NO",
                        "ITEMS_SIZE", "NO",
                        "ITEMS_COUNT", "NO",
                        "UPDATED_DATE", "YES"),
                 columns);

    // UPDATED_DATE is left out because it is nullable. The second insert repeats owner 7, and it
    // must fail.
    execute("INSERT INTO " + TABLE + " (OWNER_ID, ITEMS_SIZE, ITEMS_COUNT) VALUES (7, 10, 1)");
    assertThrows(SQLException.class,
                 () -> execute("INSERT INTO " + TABLE + " (OWNER_ID, ITEMS_SIZE, ITEMS_COUNT)"
                     + " VALUES (7, 20, 1)"));
  }

  @ParameterizedTest
  @ValueSource(strings = { "mysql", "postgresql" })
  void theIndexCarriesTheDirectionsOfTheLargestFirstListing(String engine) throws Exception {
    String sql = statementsFor(engine);

    // The \S* around the index name allows for quoting or a schema prefix, and group 1 captures
    // the column list inside the parentheses.
    Matcher index = Pattern.compile("CREATE INDEX \\S*IDX_" + TABLE + "_01\\S* ON \\S+\\s*\\(([^)]*)\\)").matcher(sql);

    assertTrue(index.find(), sql);
    // Backticks and double quotes are stripped, so a MySQL list such as `ITEMS_SIZE` DESC,
    // `OWNER_ID` compares equal to the PostgreSQL form.
    assertEquals("ITEMS_SIZE DESC, OWNER_ID", index.group(1).replaceAll("[`\"]", "").trim());
    assertTrue(Pattern.compile("CREATE TABLE \\S*" + TABLE).matcher(sql).find(), sql);
  }

  @Test
  void theChangesetRollsBackAndAppliesAgain() throws Exception {
    assertTrue(tableExists());

    // Rolls back exactly one changeset, the most recent one applied, with no context filter. That
    // changeset must be the one that creates this table.
    liquibase(connection).rollback(1, "");
    assertFalse(tableExists());
    // The previous changeset is still applied
    execute("SELECT COUNT(*) FROM DOCUMENTS_PUBLIC_ACCESS");

    // Liquibase skips changesets already recorded as applied, so only the rolled-back one runs
    // again.
    update(connection);
    assertTrue(tableExists());
  }

  static void update(Connection connection) throws Exception {
    // An empty Contexts and LabelExpression filter nothing out, so every changeset in the master
    // changelog applies.
    liquibase(connection).update(new Contexts(), new LabelExpression());
  }

  private static Liquibase liquibase(Connection connection) throws Exception {
    // Picks the HSQLDB dialect from the live JDBC connection.
    Database database = DatabaseFactory.getInstance()
                                       .findCorrectDatabaseImplementation(new JdbcConnection(connection));
    return new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), database);
  }

  private String statementsFor(String engine) throws Exception {
    ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor();
    // In offline mode, Liquibase records applied changesets in this CSV. The file lives in a fresh
    // temporary directory, so none are recorded yet and the SQL of every changeset is emitted.
    String url = "offline:" + engine + "?changeLogFile="
        + workDirectory.resolve(engine + "-changelog.csv").toUri().getPath();
    Database database = DatabaseFactory.getInstance()
                                       .findCorrectDatabaseImplementation(new OfflineConnection(url, resourceAccessor));
    StringWriter sql = new StringWriter();
    // Passing a Writer makes update write the SQL into it instead of executing it.
    new Liquibase(CHANGELOG, resourceAccessor, database).update(new Contexts(), new LabelExpression(), sql);
    return sql.toString();
  }

  private boolean tableExists() throws SQLException {
    try (Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_NAME = '" + TABLE + "'")) {
      rows.next();
      // True only if exactly one table with that name exists.
      return rows.getInt(1) == 1;
    }
  }

  private void execute(String sql) throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute(sql);
    }
  }

}
