package org.welvelix.documents.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.Column;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.Test;

/**
 * Runs the real documents changelog against HSQLDB, so the changeset is verified to create the
 * column, to apply to a database that already holds links, and to undo itself cleanly.
 */
class DocumentsChangelogTest {

  private static final String CHANGELOG = "db/changelog/documents-rdbms.db.changelog-master.xml";

  private static final String TABLE = "DOCUMENTS_PUBLIC_ACCESS";

  private static final String CREATOR_COLUMN = "CREATOR_ID";

  @Test
  void theCreatorColumnAppliesRollsBackAndReapplies() throws Exception {
    // The nanoTime suffix gives each run its own in-memory database, since HSQLDB shares a mem
    // database among connections that use the same name.
    try (Connection connection =
        DriverManager.getConnection("jdbc:hsqldb:mem:documents" + System.nanoTime(), "sa", "")) {
      Liquibase liquibase =
          new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), DatabaseFactory.getInstance()
                                                                                     .findCorrectDatabaseImplementation(new JdbcConnection(connection)));
      // the two changesets before it, and nothing of its own yet
      liquibase.update(2, new Contexts(), new LabelExpression());
      // Rolling back to this tag undoes only what the following update applies, which is just the
      // creator changeset.
      liquibase.tag("before-creator");
      assertFalse(columnExists(connection, CREATOR_COLUMN), "the column is not there before its changeset");

      // a row of the release before: a recorded link whose owner left no trace
      try (Statement statement = connection.createStatement()) {
        // The insert names only ID and NODE_ID because CREATOR_ID does not exist yet, so this is
        // the shape of an existing row.
        statement.executeUpdate("INSERT INTO " + TABLE + " (ID, NODE_ID) VALUES (1, 'legacy-link')");
      }

      // the changeset applies to the already-migrated database, that row kept
      liquibase.update("");
      assertTrue(columnExists(connection, CREATOR_COLUMN), "1.0.0-exo-91530-01 adds CREATOR_ID");
      assertColumnIsANullableBigint(connection);
      try (Statement statement = connection.createStatement();
          ResultSet legacyLink =
              statement.executeQuery("SELECT " + CREATOR_COLUMN + " FROM " + TABLE + " WHERE ID = 1")) {
        assertTrue(legacyLink.next(), "an existing link survives the changeset");
        // getLong reports SQL NULL as 0, so only wasNull tells a missing creator apart from a
        // creator 0.
        legacyLink.getLong(1);
        assertTrue(legacyLink.wasNull(), "an existing link records no creator");
      }

      // the rollback, to the state before the changeset
      liquibase.rollback("before-creator", "");
      assertFalse(columnExists(connection, CREATOR_COLUMN), "the rollback drops the column");
      // NODE_ID is still there, so the rollback removed only the new column and left the table in
      // place.
      assertTrue(columnExists(connection, "NODE_ID"), "and nothing else");

      // and applies again, clean after its own rollback
      liquibase.update("");
      assertTrue(columnExists(connection, CREATOR_COLUMN), "the changeset applies again after its rollback");
    }
  }

  @Test
  void theEntityMapsTheColumnTheChangesetCreates() throws Exception {
    Column column = PublicDocumentAccessEntity.class.getDeclaredField("creatorId")
                                                                        .getAnnotation(Column.class);
    assertEquals(CREATOR_COLUMN, column.name());
    assertTrue(column.nullable(), "a legacy link has no creator");
    // A fresh entity has no creator, matching the NULL that existing rows hold after the
    // changeset.
    assertNull(new PublicDocumentAccessEntity().getCreatorId());
  }

  private static void assertColumnIsANullableBigint(Connection connection) throws SQLException {
    // HSQLDB keeps unquoted names in upper case, and the metadata lookup matches that case, which
    // is why TABLE and the column names are upper case.
    try (ResultSet columns = connection.getMetaData().getColumns(null, null, TABLE, CREATOR_COLUMN)) {
      assertTrue(columns.next());
      assertEquals(Types.BIGINT, columns.getInt("DATA_TYPE"));
      assertEquals(ResultSetMetaData.columnNullable, columns.getInt("NULLABLE"));
    }
  }

  private static boolean columnExists(Connection connection, String column) throws SQLException {
    try (ResultSet columns = connection.getMetaData().getColumns(null, null, TABLE, column)) {
      return columns.next();
    }
  }

}
