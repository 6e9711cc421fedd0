/*
 * Checks the static helpers of ObjectReference: merging an old and a new reference array with
 * calculateNewReferences, and comparing arrays with compare.
 */
package com.quarevan.shared.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectReferenceTest {

  private static final ObjectReference A = new ObjectReference( "Customer", 1 );
  private static final ObjectReference B = new ObjectReference( "Customer", 2 );

  @Test
  public void calculateNewReferencesMergesWithoutDuplicates() {
    // The new array holds a reference built from the same arguments as A, which is dropped as a
    // duplicate, so old {A} plus new {A, B} gives {A, B}, with B second. The false flag asks for a
    // multi-valued result.
    ObjectReference[] result = ObjectReference.calculateNewReferences( new ObjectReference[]{ A },
        new ObjectReference[]{ new ObjectReference( "Customer", 1 ), B }, "Order", "Customers", false );
    assertEquals( 2, result.length );
    assertEquals( B, result[ 1 ] );
  }

  @Test
  public void calculateNewReferencesKeepsOneForSingleValued() {
    // With the single-valued flag true, only the new reference is kept: old {A} and new {B} give
    // {B}.
    ObjectReference[] result = ObjectReference.calculateNewReferences( new ObjectReference[]{ A },
        new ObjectReference[]{ B }, "Order", "Customer", true );
    assertEquals( 1, result.length );
    assertEquals( B, result[ 0 ] );
  }

  @Test
  public void compareTreatsNullAsEmpty() {
    assertTrue( ObjectReference.compare( null, new ObjectReference[ 0 ] ) );
  }
}
