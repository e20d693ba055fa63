package javax.wbem;

import java.util.Iterator;

/**
 * Stand-in for javax.wbem.CloseableIterator of the WBEM API (JSR 48): the results of an operation, which the
 * client may close before it has read them all.
 */
public interface CloseableIterator<E> extends Iterator<E> {

	/**
	 * Lacks getWBEMException of the real interface.
	 */
	void close();
}
