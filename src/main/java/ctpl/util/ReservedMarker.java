/*
 * Declares an empty public class with no fields or methods.
 */
package ctpl.util;

public class ReservedMarker {
}
