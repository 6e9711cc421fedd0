package com.quarevan.shared.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and folder helpers.
 */
public class FileUtils {

  /**
   * Copies the files directly in sourceDir (not its sub-folders) into destinationDir, which is
   * created when missing. The destination may lie inside the source.
   */
  public static void copyDirectory( String destinationDir, String sourceDir ) throws IOException {
    File[] files = new File( sourceDir ).listFiles();
    if( files == null )
      throw new IOException( "Folder not found: " + sourceDir );
    File destination = new File( destinationDir );
    destination.mkdirs();
    for( int i = 0; i < files.length; i++ ) {
      if( files[ i ].isFile() )
        Files.copy( files[ i ].toPath(), new File( destination, files[ i ].getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    }
  }

  /**
   * Deletes the content of a folder recursively, and the folder itself when deleteDirItself is
   * true. A missing folder is ignored; a plain file is deleted when deleteDirItself is true.
   */
  public static void purgeDirectory( File dir, boolean deleteDirItself ) {
    File[] files = dir.listFiles();
    if( files != null ) {
      for( int i = 0; i < files.length; i++ )
        purgeDirectory( files[ i ], true );
    }
    if( deleteDirItself )
      dir.delete();
  }

  /** Creates or overwrites the file, creating its parent folders. */
  public static void writeFile( byte[] data, String path ) throws IOException {
    File file = new File( path );
    if( file.getParentFile() != null )
      file.getParentFile().mkdirs();
    Files.write( file.toPath(), data );
  }

  /** The file's bytes, or null when there is no such file. */
  public static byte[] readFile( String path ) throws IOException {
    File file = new File( path );
    return file.isFile() ? Files.readAllBytes( file.toPath() ) : null;
  }

  /** The whole file as UTF-8 text, or null when it cannot be read. */
  public static String readTextFile( String path ) {
    try {
      return new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 );
    }
    catch( IOException e ) {
      return null;
    }
  }
}
