package org.lanvivio.capella.viatra.common.data.activity.surrogate;

import java.util.Arrays;
import java.util.List;

import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityEdge__inActivityPartitionQuerySpecification;

/**
 * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition pattern.
 * 
 * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
 * Each instance is a (possibly partial) substitution of pattern parameters,
 * usable to represent a match of the pattern in the result of a query,
 * or to specify the bound (fixed) input parameters when issuing a query.
 * 
 * @see ActivityEdge__inActivityPartitionQuerySpecification
 * 
 */
@SuppressWarnings("all")
public abstract class ActivityEdge__inActivityPartitionMatch extends BasePatternMatch {
  private org.lanvivio.capella.common.data.activity.ActivityEdge fSelf;
  
  private org.lanvivio.capella.common.data.activity.ActivityPartition fTarget;
  
  /**
   * One static list shared by all instances. Its order self, target must match toArray and the
   * matcher's POSITION constants.
   */
  private static List<String> parameterNames = makeImmutableList("self", "target");
  
  /**
   * The private constructor limits subclasses to the nested Mutable and Immutable, so isMutable is
   * fixed for the life of each instance.
   */
  private ActivityEdge__inActivityPartitionMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
    this.fSelf = pSelf;
    this.fTarget = pTarget;
  }
  
  @Override
  public Object get(final String parameterName) {
    if ("self".equals(parameterName)) return this.fSelf;
    if ("target".equals(parameterName)) return this.fTarget;
    // An unknown name gives null, the same as an unbound parameter.
    return null;
  }
  
  public org.lanvivio.capella.common.data.activity.ActivityEdge getSelf() {
    return this.fSelf;
  }
  
  public org.lanvivio.capella.common.data.activity.ActivityPartition getTarget() {
    return this.fTarget;
  }
  
  @Override
  public boolean set(final String parameterName, final Object newValue) {
    // Immutable matches reject every change, including changes through setSelf and setTarget.
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    if ("self".equals(parameterName) ) {
    	// A value of the wrong type throws ClassCastException before the field is assigned.
    	this.fSelf = (org.lanvivio.capella.common.data.activity.ActivityEdge) newValue;
    	return true;
    }
    if ("target".equals(parameterName) ) {
    	this.fTarget = (org.lanvivio.capella.common.data.activity.ActivityPartition) newValue;
    	return true;
    }
    // An unknown name changes nothing and reports false.
    return false;
  }
  
  public void setSelf(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fSelf = pSelf;
  }
  
  public void setTarget(final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fTarget = pTarget;
  }
  
  @Override
  public String patternName() {
    return "org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition";
  }
  
  @Override
  public List<String> parameterNames() {
    return ActivityEdge__inActivityPartitionMatch.parameterNames;
  }
  
  @Override
  public Object[] toArray() {
    return new Object[]{fSelf, fTarget};
  }
  
  @Override
  public ActivityEdge__inActivityPartitionMatch toImmutable() {
    // A mutable match is copied into a new immutable one. An immutable match is returned as it is.
    return isMutable() ? newMatch(fSelf, fTarget) : this;
  }
  
  @Override
  public String prettyPrint() {
    StringBuilder result = new StringBuilder();
    result.append("\"self\"=" + prettyPrintValue(fSelf) + ", ");
    result.append("\"target\"=" + prettyPrintValue(fTarget));
    return result.toString();
  }
  
  @Override
  public int hashCode() {
    // Matches the usual 31-based scheme, with a null field counting as 0. For example, self hash 2
    // and target hash 3 give 31 * (31 + 2) + 3 = 1026, and both null give 961. Changing a mutable
    // match changes its hash, so it should not be modified while held in a hash-based collection.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((fSelf == null) ? 0 : fSelf.hashCode());
    result = prime * result + ((fTarget == null) ? 0 : fTarget.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    // Mutability is not compared, so a Mutable and an Immutable match with equal fields are equal.
    if (obj instanceof ActivityEdge__inActivityPartitionMatch) {
      ActivityEdge__inActivityPartitionMatch other = (ActivityEdge__inActivityPartitionMatch) obj;
      if (fSelf == null) {if (other.fSelf != null) return false;}
      else if (!fSelf.equals(other.fSelf)) return false;
      if (fTarget == null) {if (other.fTarget != null) return false;}
      else if (!fTarget.equals(other.fTarget)) return false;
      return true;
    }
    // Other IPatternMatch implementations count as equal only for the same specification and
    // element-wise equal toArray contents.
    if (obj == null) return false;
    if (!(obj instanceof IPatternMatch)) return false;
    IPatternMatch otherSig  = (IPatternMatch) obj;
    if (!specification().equals(otherSig.specification()))
      return false;
    return Arrays.deepEquals(toArray(), otherSig.toArray());
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public ActivityEdge__inActivityPartitionQuerySpecification specification() {
    try {
    	// The checked exception from instance() is rethrown as IllegalStateException, because this
    	// override cannot declare it.
    	return ActivityEdge__inActivityPartitionQuerySpecification.instance();
    } catch (ViatraQueryException ex) {
    	throw new IllegalStateException (ex);
    }
  }
  
  /**
   * Returns an empty, mutable match.
   * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
   * 
   * @return the empty match.
   */
  public static ActivityEdge__inActivityPartitionMatch newEmptyMatch() {
    return new Mutable(null, null);
  }
  
  /**
   * Returns a mutable (partial) match.
   * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
   * 
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the new, mutable (partial) match object.
   */
  public static ActivityEdge__inActivityPartitionMatch newMutableMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
    return new Mutable(pSelf, pTarget);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * 
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public static ActivityEdge__inActivityPartitionMatch newMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
    return new Immutable(pSelf, pTarget);
  }
  
  private static final class Mutable extends ActivityEdge__inActivityPartitionMatch {
    Mutable(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return true;
    }
  }
  
  private static final class Immutable extends ActivityEdge__inActivityPartitionMatch {
    Immutable(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return false;
    }
  }
}
