/*
 * Integer counter shared between threads, where every change runs under the write lock of a
 * read-write lock, so updates never interleave. The check variants compare the new value with a
 * target while still holding that lock, so each result reflects that call's own update.
 */
package com.veltatec.circo.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Counter {
    private int count;
    private ReentrantReadWriteLock lock;

    public Counter() {
        count = 0;
        lock = new ReentrantReadWriteLock();
    }

    private void lock(){
        lock.writeLock().lock();
    }

    private void unlock(){
        lock.writeLock().unlock();
    }

    public void Inc(int n)
    {
        lock();
        try {
            count+=n;
        }
        finally {
            unlock();
        }
    }

    public void Dec(int n)
    {
        lock();
        try {
            count-=n;
        }
        finally {
            unlock();
        }
    }

    /**
     * Returns true only on exact equality, so stepping past the target, as in going from 4 to 6
     * with target 5, returns false.
     */
    public boolean IncAndCheck(int n, int target)
    {
        lock();
        try {
            count+=n;
            return (count == target);
        }
        finally {
            unlock();
        }
    }

    public boolean DecAndCheck(int n, int target)
    {
        lock();
        try {
            count-=n;
            return (count == target);
        }
        finally {
            unlock();
        }
    }
}
