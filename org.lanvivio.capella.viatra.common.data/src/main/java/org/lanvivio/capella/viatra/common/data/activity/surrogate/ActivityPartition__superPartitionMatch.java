/*
 * Holds one self/target pair of ActivityPartition values as a pattern match, readable by name, by
 * getter or as a {self, target} array. The abstract class has two private subclasses that differ
 * only in isMutable(). newMatch yields an immutable one, and newMutableMatch and newEmptyMatch
 * yield mutable ones; each setter checks isMutable() before changing a field. Equality and hashing
 * depend on the two values, and equals also accepts another IPatternMatch whose specification and
 * array contents are equal. specification() links each match to the superPartition query
 * specification singleton.
 */
package org.lanvivio.capella.viatra.common.data.activity.surrogate;

import java.util.Arrays;
import java.util.List;

import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityPartition__superPartitionQuerySpecification;

public abstract class ActivityPartition__superPartitionMatch extends BasePatternMatch {
	/**
	 * Value bound to self, null when unset, as after newEmptyMatch().
	 */
	private org.lanvivio.capella.common.data.activity.ActivityPartition fSelf;

	private org.lanvivio.capella.common.data.activity.ActivityPartition fTarget;

	/**
	 * Parameter names in the same order as toArray() and the matcher's position constants.
	 */
	private static List<String> parameterNames = makeImmutableList("self", "target");

	/**
	 * Private, so instances come only from the static factories, through Mutable or Immutable.
	 */
	private ActivityPartition__superPartitionMatch(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		this.fSelf = pSelf;
		this.fTarget = pTarget;
	}

	/**
	 * Unknown names, null among them, yield null rather than an exception.
	 */
	@Override
	public Object get(final String parameterName) {
		if ("self".equals(parameterName)) return this.fSelf;
		if ("target".equals(parameterName)) return this.fTarget;
		return null;
	}

	public org.lanvivio.capella.common.data.activity.ActivityPartition getSelf() {
		return this.fSelf;
	}

	public org.lanvivio.capella.common.data.activity.ActivityPartition getTarget() {
		return this.fTarget;
	}

	/**
	 * On an immutable match this throws UnsupportedOperationException before the name is checked.
	 * On a mutable one it returns false for an unknown name, and a non-null newValue that is not
	 * an ActivityPartition causes a ClassCastException.
	 */
	@Override
	public boolean set(final String parameterName, final Object newValue) {
		if (!isMutable()) throw new java.lang.UnsupportedOperationException();
		if ("self".equals(parameterName) ) {
			this.fSelf = (org.lanvivio.capella.common.data.activity.ActivityPartition) newValue;
			return true;
		}
		if ("target".equals(parameterName) ) {
			this.fTarget = (org.lanvivio.capella.common.data.activity.ActivityPartition) newValue;
			return true;
		}
		return false;
	}

	public void setSelf(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf) {
		if (!isMutable()) throw new java.lang.UnsupportedOperationException();
		this.fSelf = pSelf;
	}

	public void setTarget(final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		if (!isMutable()) throw new java.lang.UnsupportedOperationException();
		this.fTarget = pTarget;
	}

	@Override
	public String patternName() {
		return "org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityPartition__superPartition";
	}

	@Override
	public List<String> parameterNames() {
		return ActivityPartition__superPartitionMatch.parameterNames;
	}

	@Override
	public Object[] toArray() {
		return new Object[]{fSelf, fTarget};
	}

	/**
	 * A mutable match is copied into a new immutable one holding the same two references, and an
	 * immutable match returns itself.
	 */
	@Override
	public ActivityPartition__superPartitionMatch toImmutable() {
		return isMutable() ? newMatch(fSelf, fTarget) : this;
	}

	/**
	 * Produces "self"=<value>, "target"=<value>, formatting each value through prettyPrintValue.
	 */
	@Override
	public String prettyPrint() {
		StringBuilder result = new StringBuilder();
		result.append("\"self\"=").append(prettyPrintValue(fSelf)).append(", ");
		result.append("\"target\"=").append(prettyPrintValue(fTarget));
		return result.toString();
	}

	/**
	 * Starts at 1 and folds in each field as 31*result+hash, with 0 for null: two nulls give
	 * 31*(31*1+0)+0 = 961, and hashes 5 and 7 give 31*(31+5)+7 = 1123.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fSelf == null) ? 0 : fSelf.hashCode());
		result = prime * result + ((fTarget == null) ? 0 : fTarget.hashCode());
		return result;
	}

	/**
	 * Matches of this class compare both fields with null-safe equals, ignoring whether either
	 * side is mutable. Any other IPatternMatch is equal only when its specification equals this
	 * one and its toArray() contents are deeply equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ActivityPartition__superPartitionMatch)) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof IPatternMatch)) {
				return false;
			}
			IPatternMatch otherSig = (IPatternMatch) obj;
			if (!this.specification().equals(otherSig.specification()))
				return false;
			return Arrays.deepEquals(toArray(), otherSig.toArray());
		}
		ActivityPartition__superPartitionMatch other = (ActivityPartition__superPartitionMatch) obj;
		if (fSelf == null) {if (other.fSelf != null) return false;}
		else if (!fSelf.equals(other.fSelf)) return false;
		if (fTarget == null) {if (other.fTarget != null) return false;}
		else if (!fTarget.equals(other.fTarget)) return false;
		return true;
	}

	/**
	 * Wraps the checked ViatraQueryException from instance() in an IllegalStateException, so the
	 * override needs no throws clause.
	 */
	@Override
	public ActivityPartition__superPartitionQuerySpecification specification() {
		try {
		    return ActivityPartition__superPartitionQuerySpecification.instance();
		} catch (ViatraQueryException ex) {
		    throw new IllegalStateException(ex);
		}
	}

	/**
	 * Both values start null and can be filled in later, because the result is mutable.
	 */
	public static ActivityPartition__superPartitionMatch newEmptyMatch() {
		return new Mutable(null, null);
	}

	public static ActivityPartition__superPartitionMatch newMutableMatch(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return new Mutable(pSelf, pTarget);
	}

	public static ActivityPartition__superPartitionMatch newMatch(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return new Immutable(pSelf, pTarget);
	}

	/**
	 * Differs from Immutable only in returning true from isMutable(), which opens set, setSelf and
	 * setTarget.
	 */
	private static final class Mutable extends ActivityPartition__superPartitionMatch {
		Mutable(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
			super(pSelf, pTarget);
		}

		@Override
		public boolean isMutable() {
			return true;
		}
	}

	private static final class Immutable extends ActivityPartition__superPartitionMatch {
		Immutable(final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
			super(pSelf, pTarget);
		}

		@Override
		public boolean isMutable() {
			return false;
		}
	}
}
