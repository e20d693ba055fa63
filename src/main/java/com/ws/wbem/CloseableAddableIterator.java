package com.ws.wbem;

import java.util.Collection;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The results of an operation: given whole, or added by a producer thread while the client reads them. hasNext()
 * waits for an element or for done(); an error the producer sets is thrown to the client; once closed, the
 * producer's additions are dropped and isClosed() tells it to stop.
 */
public class CloseableAddableIterator<T> implements CloseableIterator<T> {

	private final LinkedList<T> mItems = new LinkedList<T>();

	private boolean mDone;

	private boolean mClosed;

	private WBEMException mException;

	/** Results that a producer adds. */
	public CloseableAddableIterator() {
	}

	/** Results known already. */
	public CloseableAddableIterator(Collection<T> items) {
		mItems.addAll(items);
		// A given collection is complete, so hasNext() never waits.
		mDone = true;
	}

	public synchronized void add(T item) {
		// Additions after close() are dropped, so a closed iterator stays empty.
		if (!mClosed) {
			mItems.add(item);
			notifyAll();
		}
	}

	public synchronized void done() {
		mDone = true;
		notifyAll();
	}

	public synchronized boolean isDone() {
		return mDone;
	}

	public synchronized boolean isClosed() {
		return mClosed;
	}

	public synchronized void setException(WBEMException exception) {
		mException = exception;
		// Marks the iterator done so that a reader waiting in hasNext() wakes up and gets the
		// error.
		done();
	}

	public synchronized void close() {
		mClosed = true;
		mItems.clear();
		// Wakes a reader blocked in hasNext(), so it returns false instead of waiting forever.
		done();
	}

	public synchronized boolean hasNext() {
		while (mItems.isEmpty() && !mDone) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set and stops waiting. hasNext() may then return false
				// before done() has been called.
				Thread.currentThread().interrupt();
				break;
			}
		}
		// An error is thrown even while items are still buffered.
		if (mException != null) {
			// Iterator methods cannot throw the checked WBEMException, so it becomes the cause of
			// an unchecked one.
			throw new IllegalStateException(mException.getMessage(), mException);
		}
		return !mItems.isEmpty();
	}

	public synchronized T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mItems.removeFirst();
	}
}
