/*
 * Stand-in for the platform's hidden interface com.android.internal.util.Predicate, which ACRA 4.9 (IOUtils, when it
 * reads the process name) loads and which newer Android platforms, Robolectric's SDK 35 among them, no longer hold.
 * Written for this project from ACRA's use of it; not the platform's source.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
