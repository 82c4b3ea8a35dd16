/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.syrevio.administrator.mykti.zxing;

public class ScanMarker {
}
