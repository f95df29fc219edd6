/*
 * Holds a set of constants of one enum type in a backing EnumSet, and every Set operation is
 * passed straight to it. The factory-named methods (noneOf, allOf, of, range, copyOf,
 * complementOf) return nothing: each replaces the backing set, so it resets this object's contents
 * rather than building a new one. The add/remove helpers at the end change one element depending
 * on a boolean.
 */
package com.motorola.camera.utility;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;

public class Flags<E extends Enum<E>> extends AbstractSet<E> {

    /**
     * Reassigned by the factory-named methods, so an iterator obtained before such a call keeps
     * walking the old set.
     */
    private EnumSet<E> mFlags;

    public Flags(Class<E> elementType) {
        mFlags = EnumSet.noneOf(elementType);
    }

    @Override
    public boolean add(E enm) {
        return mFlags.add(enm);
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        return mFlags.addAll(collection);
    }

    @Override
    public void clear() {
        mFlags.clear();
    }

    @Override
    public boolean contains(Object object) {
        return mFlags.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mFlags.containsAll(collection);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mFlags.removeAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mFlags.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return mFlags.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return mFlags.remove(object);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mFlags.retainAll(collection);
    }

    @Override
    public int size() {
        return mFlags.size();
    }

    @Override
    public Object[] toArray() {
        return mFlags.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mFlags.toArray(array);
    }

    @Override
    public String toString() {
        return mFlags.toString();
    }

    public void noneOf(Class<E> elementType) {
        mFlags = EnumSet.noneOf(elementType);
    }

    public void allOf(Class<E> elementType) {
        mFlags = EnumSet.allOf(elementType);
    }

    /**
     * Reads the other instance's backing set directly; for an enum {A, B, C} and s holding {A},
     * this becomes {B, C}.
     */
    public void complementOf(Flags<E> s) {
        mFlags = EnumSet.complementOf(s.mFlags);
    }

    /**
     * Works even when s is empty, because an EnumSet carries its element type.
     */
    public void copyOf(Flags<E> s) {
        mFlags = EnumSet.copyOf(s.mFlags);
    }

    /**
     * EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
     * EnumSet.
     */
    public void copyOf(Collection<E> c) {
        mFlags = EnumSet.copyOf(c);
    }

    public void of(E e)
    {
        mFlags = EnumSet.of(e);
    }

    public void of(E e1, E e2)
    {
        mFlags = EnumSet.of(e1, e2);
    }

    public void of(E e1, E e2, E e3)
    {
        mFlags = EnumSet.of(e1, e2, e3);
    }

    public void of(E e1, E e2, E e3, E e4)
    {
        mFlags = EnumSet.of(e1, e2, e3, e4);
    }

    public void of(E e1, E e2, E e3, E e4, E e5)
    {
        mFlags = EnumSet.of(e1, e2, e3, e4, e5);
    }

    /**
     * Starts from the first element and adds the rest one by one, so duplicates in rest collapse.
     */
    public void of(E first, E... rest)
    {
        mFlags = EnumSet.of(first);

        for (E e : rest)
        {
            mFlags.add(e);
        }
    }

    /**
     * Both ends are included; EnumSet.range throws IllegalArgumentException if from is declared
     * after to.
     */
    public void range(E from, E to)
    {
        mFlags = EnumSet.range(from, to);
    }

    /**
     * Afterwards the element is present exactly when condition is true.
     */
    public void addOrRemoveIf(boolean condition, E element) {
        if (condition) {
            mFlags.add(element);
        }
        else {
            mFlags.remove(element);
        }
    }

    public void addIf(boolean condition, E element) {
        if (condition) {
            mFlags.add(element);
        }
    }

    public void removeIf(boolean condition, E element) {
        if (condition) {
            mFlags.remove(element);
        }
    }
}
