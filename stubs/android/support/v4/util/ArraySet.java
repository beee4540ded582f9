/*
 * Stand-in for the Android support library's ArraySet, which no registry reachable here serves:
 * a Set whose work a HashSet does.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
