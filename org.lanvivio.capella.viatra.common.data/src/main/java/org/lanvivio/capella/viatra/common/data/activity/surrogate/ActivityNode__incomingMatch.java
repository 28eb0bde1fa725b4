package org.lanvivio.capella.viatra.common.data.activity.surrogate;

import java.util.Arrays;
import java.util.List;

import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityNode__incomingQuerySpecification;

/**
 * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityNode__incoming pattern,
 * to be used in conjunction with {@link ActivityNode__incomingMatcher}.
 * 
 * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
 * Each instance is a (possibly partial) substitution of pattern parameters,
 * usable to represent a match of the pattern in the result of a query,
 * or to specify the bound (fixed) input parameters when issuing a query.
 * 
 * @see ActivityNode__incomingMatcher
 * @see ActivityNode__incomingQuerySpecification
 * 
 */
@SuppressWarnings("all")
public abstract class ActivityNode__incomingMatch extends BasePatternMatch {
  private org.lanvivio.capella.common.data.activity.ActivityNode fSelf;
  
  private org.lanvivio.capella.common.data.activity.ActivityEdge fTarget;
  
  /**
   * Shared by all instances. Its order, self then target, must match toArray and the POSITION
   * constants in the matchers.
   */
  private static List<String> parameterNames = makeImmutableList("self", "target");
  
  /**
   * Private, so only the Mutable and Immutable subclasses below can be created. A null field means
   * that parameter is unbound.
   */
  private ActivityNode__incomingMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    this.fSelf = pSelf;
    this.fTarget = pTarget;
  }
  
  @Override
  public Object get(final String parameterName) {
    if ("self".equals(parameterName)) return this.fSelf;
    if ("target".equals(parameterName)) return this.fTarget;
    // An unknown parameter name gives null, which cannot be told apart from an unbound parameter.
    return null;
  }
  
  public org.lanvivio.capella.common.data.activity.ActivityNode getSelf() {
    return this.fSelf;
  }
  
  public org.lanvivio.capella.common.data.activity.ActivityEdge getTarget() {
    return this.fTarget;
  }
  
  @Override
  public boolean set(final String parameterName, final Object newValue) {
    // Immutable matches reject every write. On a mutable one, an unknown name returns false and a
    // value of the wrong type throws ClassCastException from the cast.
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    if ("self".equals(parameterName) ) {
    	this.fSelf = (org.lanvivio.capella.common.data.activity.ActivityNode) newValue;
    	return true;
    }
    if ("target".equals(parameterName) ) {
    	this.fTarget = (org.lanvivio.capella.common.data.activity.ActivityEdge) newValue;
    	return true;
    }
    return false;
  }
  
  public void setSelf(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fSelf = pSelf;
  }
  
  public void setTarget(final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fTarget = pTarget;
  }
  
  @Override
  public String patternName() {
    return "org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityNode__incoming";
  }
  
  @Override
  public List<String> parameterNames() {
    return ActivityNode__incomingMatch.parameterNames;
  }
  
  @Override
  public Object[] toArray() {
    return new Object[]{fSelf, fTarget};
  }
  
  @Override
  public ActivityNode__incomingMatch toImmutable() {
    // An immutable match is returned as is. A mutable one is copied, so later edits to it do not
    // reach the copy.
    return isMutable() ? newMatch(fSelf, fTarget) : this;
  }
  
  @Override
  public String prettyPrint() {
    StringBuilder result = new StringBuilder();
    result.append("\"self\"=" + prettyPrintValue(fSelf) + ", ");
    result.append("\"target\"=" + prettyPrintValue(fTarget)
    );
    return result.toString();
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Null fields contribute 0, so with both unbound the hash is 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((fSelf == null) ? 0 : fSelf.hashCode());
    result = prime * result + ((fTarget == null) ? 0 : fTarget.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
    return true;
    // A match of another class still counts as equal when it has the same specification and equal
    // values in the same order. Mutable and Immutable instances pass the instanceof test and are
    // compared field by field.
    if (!(obj instanceof ActivityNode__incomingMatch)) {
    	if (obj == null) {
    		return false;
    	}
    	if (!(obj instanceof IPatternMatch)) {
    		return false;
    	}
    	IPatternMatch otherSig  = (IPatternMatch) obj;
    	if(!specification().equals(otherSig.specification()))
    		return false;
    	return Arrays.deepEquals(toArray(),otherSig.toArray());
    }
    ActivityNode__incomingMatch other = (ActivityNode__incomingMatch) obj;
    if (fSelf == null) {if (other.fSelf != null) return false;}
    else if (!fSelf.equals(other.fSelf)) return false;
    if (fTarget == null) {if (other.fTarget != null) return false;}
    else if (!fTarget.equals(other.fTarget)) return false;
    return true;
  }
  
  @Override
  public ActivityNode__incomingQuerySpecification specification() {
    try {
		return ActivityNode__incomingQuerySpecification.instance();
	} catch (ViatraQueryException ex) {
     	 // specification() cannot declare the checked exception, so a loading failure surfaces as
     	 // an unchecked IllegalStateException.
     	 throw new IllegalStateException (ex);
	}
  }
  
  /**
   * Returns an empty, mutable match.
   * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
   * 
   * @return the empty match.
   * 
   */
  public static ActivityNode__incomingMatch newEmptyMatch() {
    // Both parameters start unbound; fill them through the setters to build a partial match.
    return new Mutable(null, null);
  }
  
  /**
   * Returns a mutable (partial) match.
   * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
   * 
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the new, mutable (partial) match object.
   * 
   */
  public static ActivityNode__incomingMatch newMutableMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    return new Mutable(pSelf, pTarget);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link #newEmptyMatch()} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public static ActivityNode__incomingMatch newMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    return new Immutable(pSelf, pTarget);
  }
  
  private static final class Mutable extends ActivityNode__incomingMatch {
    Mutable(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return true;
    }
  }
  
  private static final class Immutable extends ActivityNode__incomingMatch {
    Immutable(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return false;
    }
  }
}
