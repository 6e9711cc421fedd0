/*
 * Checks FileUtils' copy and purge helpers on real files in a JUnit temporary folder. Each test
 * writes files with FileUtils.writeFile, whose path may name subfolders that do not exist yet, and
 * then checks the disk directly.
 */
package com.quarevan.shared.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

  /**
   * The rule gives each test a new empty folder, so files from one test never reach another.
   */
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void copyDirectoryCopiesOnlyTopLevelFiles() throws Exception {
    File source = temp.getRoot();
    FileUtils.writeFile( new byte[]{ 1, 2 }, source + "/a.txt" );
    FileUtils.writeFile( new byte[]{ 3 }, source + "/sub/b.txt" );
    // The first argument is the target and the second the source, since the assertions read a.txt
    // under original; sub is left out, so nested folders are not copied.
    FileUtils.copyDirectory( source + "/original", source.getPath() );
    assertArrayEquals( new byte[]{ 1, 2 }, FileUtils.readFile( source + "/original/a.txt" ) );
    assertFalse( new File( source, "original/sub" ).exists() );
  }

  @Test
  public void purgeDirectoryKeepsFolderWhenAsked() throws Exception {
    File dir = temp.newFolder( "d" );
    FileUtils.writeFile( new byte[]{ 1 }, dir + "/sub/x.bin" );
    // false empties dir, subfolder sub included, but keeps dir itself.
    FileUtils.purgeDirectory( dir, false );
    assertTrue( dir.isDirectory() );
    assertTrue( dir.list().length == 0 );
  }

  @Test
  public void purgeDirectoryRemovesFolderItself() throws Exception {
    File dir = temp.newFolder( "d" );
    FileUtils.writeFile( new byte[]{ 1 }, dir + "/sub/x.bin" );
    FileUtils.purgeDirectory( dir, true );
    assertFalse( dir.exists() );
  }

  @Test
  public void purgeDirectoryIgnoresMissingFolder() {
    // Passes as long as no exception is thrown.
    FileUtils.purgeDirectory( new File( temp.getRoot(), "missing" ), true );
  }
}
