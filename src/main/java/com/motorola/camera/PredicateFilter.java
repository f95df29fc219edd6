/*
 * Generic helper that copies the items a Predicate accepts into a new list.
 */
package com.motorola.camera;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Filters a collection by a predicate.
 */
public class PredicateFilter {

    public interface Predicate<T> {
        boolean apply(T item);
    }

    private PredicateFilter() {
    }

    /**
     * @return a new collection of the items the predicate accepts, in their original order
     */
    public static <T> Collection<T> filter(Collection<T> items, Predicate<T> predicate) {
        // A fresh ArrayList is returned every time, so the caller can change it without touching
        // the input; a null input gives an empty result.
        Collection<T> result = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                if (predicate.apply(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }
}
