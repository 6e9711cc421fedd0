/*
 * Stores template resources as table rows, one per directory key and file name, with the bytes in
 * a data column. Full resource keys are split at their last slash into those two columns, and
 * rebuilt as directory key, slash and name when listing or matching a prefix. Each method prepares
 * its own statement on the connection given at construction and turns an SQLException into a
 * PersistenceException naming the action and key.
 */
package com.quarevan.basserver.persistence;

import com.quarevan.basserver.bsmanager.TransactionContext;
import com.quarevan.shared.data.BinaryResource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Template resources in a table of their own, keyed by a directory key (a path relative to the
 * template root) and a file name; the resource key is "<dirKey>/<fileName>". Prefixes are
 * matched literally against resource keys.
 */
public class ResourcesPersister {

  /**
   * Compares the first n characters of the rebuilt key with the prefix, n being the prefix length;
   * prefix "forms/a" so matches "forms/a/x" and also "forms/ab/y".
   */
  private static final String PREFIX_CONDITION = " WHERE LEFT( DIR_KEY || '/' || NAME, ? ) = ?";

  private Connection connection;
  private String table;

  /**
   * The table name goes straight into every SQL string, while keys and names are always bound as
   * parameters.
   */
  ResourcesPersister( Connection connection, String table ) {
    this.connection = connection;
    this.table = table;
  }

  /** The resources stored directly under the key, or null when none is stored. */
  public BinaryResource[] loadResources( TransactionContext tx, String dirKey ) throws PersistenceException {
    Vector result = new Vector();
    try {
      PreparedStatement statement = connection.prepareStatement( "SELECT NAME, DATA FROM " + table + " WHERE DIR_KEY = ? ORDER BY NAME" );
      statement.setString( 1, dirKey );
      ResultSet rs = statement.executeQuery();
      while( rs.next() )
        result.add( new BinaryResource( rs.getString( 1 ), rs.getBytes( 2 ) ) );
      statement.close();
    } catch( SQLException e ) {
      throw failure( "load", dirKey, e );
    }
    // An empty result becomes null rather than an empty array, so callers must check for null.
    return result.isEmpty() ? null : ( BinaryResource[] )result.toArray( new BinaryResource[ result.size() ] );
  }

  public void storeResource( TransactionContext tx, String dirKey, BinaryResource resource ) throws PersistenceException {
    store( dirKey, resource.getName(), resource.getData() );
  }

  /** @return true when a stored resource was removed */
  public boolean removeResource( TransactionContext tx, String dirKey, String resourceName ) throws Exception {
    // The update count is the number of deleted rows, so false means no row had this directory key
    // and name.
    return update( "DELETE FROM " + table + " WHERE DIR_KEY = ? AND NAME = ?", dirKey, resourceName, "remove" ) > 0;
  }

  public void deleteResources( TransactionContext tx, String keyPrefix ) throws PersistenceException {
    // The prefix length is bound first, then the prefix, matching the order of the placeholders in
    // the prefix condition.
    update( "DELETE FROM " + table + PREFIX_CONDITION, Integer.valueOf( keyPrefix.length() ), keyPrefix, "delete" );
  }

  /** The keys of the resources whose key starts with the prefix. */
  public Vector listResources( TransactionContext tx, String keyPrefix ) throws PersistenceException {
    Vector result = new Vector();
    try {
      // Keys come back sorted by directory key, then name.
      PreparedStatement statement = connection.prepareStatement( "SELECT DIR_KEY, NAME FROM " + table + PREFIX_CONDITION + " ORDER BY DIR_KEY, NAME" );
      statement.setInt( 1, keyPrefix.length() );
      statement.setString( 2, keyPrefix );
      ResultSet rs = statement.executeQuery();
      while( rs.next() )
        result.add( rs.getString( 1 ) + "/" + rs.getString( 2 ) );
      statement.close();
    } catch( SQLException e ) {
      throw failure( "list", keyPrefix, e );
    }
    return result;
  }

  /** The bytes stored under the key, or null. */
  public byte[] readResource( TransactionContext tx, String resourceKey ) throws PersistenceException {
    try {
      PreparedStatement statement = connection.prepareStatement( "SELECT DATA FROM " + table + " WHERE DIR_KEY = ? AND NAME = ?" );
      statement.setString( 1, dirKey( resourceKey ) );
      statement.setString( 2, fileName( resourceKey ) );
      ResultSet rs = statement.executeQuery();
      // Only the first matching row is read; no row gives null.
      byte[] data = rs.next() ? rs.getBytes( 1 ) : null;
      statement.close();
      return data;
    } catch( SQLException e ) {
      throw failure( "read", resourceKey, e );
    }
  }

  public void storeData( TransactionContext tx, String resourceKey, byte[] data ) throws PersistenceException {
    store( dirKey( resourceKey ), fileName( resourceKey ), data );
  }

  private void store( String dirKey, String name, byte[] data ) throws PersistenceException {
    try {
      // MERGE with KEY updates the row whose directory key and name match, or inserts one, so
      // storing twice replaces the bytes.
      PreparedStatement statement = connection.prepareStatement( "MERGE INTO " + table + "( DIR_KEY, NAME, DATA ) KEY( DIR_KEY, NAME ) VALUES( ?, ?, ? )" );
      statement.setString( 1, dirKey );
      statement.setString( 2, name );
      statement.setBytes( 3, data );
      statement.executeUpdate();
      statement.close();
    } catch( SQLException e ) {
      throw failure( "store", dirKey + "/" + name, e );
    }
  }

  private int update( String sql, Object first, Object second, String action ) throws PersistenceException {
    try {
      PreparedStatement statement = connection.prepareStatement( sql );
      statement.setObject( 1, first );
      statement.setObject( 2, second );
      int count = statement.executeUpdate();
      statement.close();
      return count;
    } catch( SQLException e ) {
      // The message names the second parameter, which is the prefix for deletes and the resource
      // name for removals.
      throw failure( action, String.valueOf( second ), e );
    }
  }

  private static PersistenceException failure( String action, String key, SQLException e ) {
    return new PersistenceException( "Unable to " + action + " the resources " + key + ": " + e.getMessage(), e );
  }

  private static String dirKey( String resourceKey ) {
    // For "a/b/c.txt" the last slash splits it into directory key "a/b" and name "c.txt"; a key
    // without a slash gets an empty directory key.
    int slash = resourceKey.lastIndexOf( '/' );
    return slash < 0 ? "" : resourceKey.substring( 0, slash );
  }

  private static String fileName( String resourceKey ) {
    // With no slash lastIndexOf gives -1, so the substring starts at 0 and the whole key is the
    // name.
    return resourceKey.substring( resourceKey.lastIndexOf( '/' ) + 1 );
  }
}
