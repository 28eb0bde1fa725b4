/*
 * Stand-in for org.eclipse.emf.search.core.internal.replace.provisional.AbstractModelSearchTransformation:
 * a change of a matched element (E) found by a query (Q), with a value (V); getResult() tells what the
 * element holds (R).
 */
package org.eclipse.emf.search.core.internal.replace.provisional;

import org.eclipse.core.runtime.IStatus;

public abstract class AbstractModelSearchTransformation<E, Q, V, R> {

	private final E modifiedElement;
	private final Q query;
	private final V valuation;

	protected AbstractModelSearchTransformation(E modifiedElement, Q query, V valuation) {
		this.modifiedElement = modifiedElement;
		this.query = query;
		this.valuation = valuation;
	}

	public E getModifiedElement() {
		return modifiedElement;
	}

	public Q getQuery() {
		return query;
	}

	public V getValuation() {
		return valuation;
	}

	public abstract boolean isValid();

	/** Changes the element; OK when it was done. */
	public abstract IStatus perform();

	public abstract R getResult();
}
