package com.priritia.util.concurrent;

import java.util.Iterator;

/**
 * Iterates a collection that other threads change: each step runs while holding the collection's
 * lock, the lock that the synchronized collection wrappers use.
 */
public class SafeIterator implements Iterator {

    private final Object lock;

    private final Iterator iterator;

    public SafeIterator(Object collection, Iterator iterator) {
        this.lock = collection;
        this.iterator = iterator;
    }

    public boolean hasNext() {
        synchronized (lock) {
            return iterator.hasNext();
        }
    }

    public Object next() {
        synchronized (lock) {
            return iterator.next();
        }
    }

    public void remove() {
        synchronized (lock) {
            iterator.remove();
        }
    }
}
