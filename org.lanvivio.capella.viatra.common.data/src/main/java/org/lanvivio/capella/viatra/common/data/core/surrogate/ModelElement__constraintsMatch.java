package org.lanvivio.capella.viatra.common.data.core.surrogate;

import java.util.Arrays;
import java.util.List;

import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.lanvivio.capella.common.data.modellingcore.AbstractConstraint;
import org.lanvivio.capella.common.data.modellingcore.ModelElement;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.ModelElement__constraintsQuerySpecification;

/**
 * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.core.surrogate.ModelElement__constraints pattern,
 * to be used in conjunction with {@link ModelElement__constraintsMatcher}.
 * 
 * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
 * Each instance is a (possibly partial) substitution of pattern parameters,
 * usable to represent a match of the pattern in the result of a query,
 * or to specify the bound (fixed) input parameters when issuing a query.
 * 
 * @see ModelElement__constraintsMatcher
 * 
 */
@SuppressWarnings("all")
public abstract class ModelElement__constraintsMatch extends BasePatternMatch {
  /**
   * A null field means the parameter is unbound in a partial match. It is not a bound null value.
   */
  private ModelElement fSelf;
  
  private AbstractConstraint fTarget;
  
  /**
   * The order here must match toArray and the matcher's POSITION constants: self at 0, target at
   * 1.
   */
  private static List<String> parameterNames = makeImmutableList("self", "target");
  
  /**
   * Private, so the nested Mutable and Immutable classes are the only possible subclasses.
   */
  private ModelElement__constraintsMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
    this.fSelf = pSelf;
    this.fTarget = pTarget;
  }
  
  @Override
  public Object get(final String parameterName) {
    // An unknown name also yields null, which looks the same as an unbound parameter.
    if ("self".equals(parameterName)) return this.fSelf;
    if ("target".equals(parameterName)) return this.fTarget;
    return null;
  }
  
  public ModelElement getSelf() {
    return this.fSelf;
  }
  
  public AbstractConstraint getTarget() {
    return this.fTarget;
  }
  
  @Override
  public boolean set(final String parameterName, final Object newValue) {
    // Immutable matches throw before any field is touched.
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    if ("self".equals(parameterName)) {
    	// A value of the wrong type throws ClassCastException. False is returned only for an
    	// unknown parameter name.
    	this.fSelf = (ModelElement) newValue;
    	return true;
    }
    if ("target".equals(parameterName)) {
    	this.fTarget = (AbstractConstraint) newValue;
    	return true;
    }
    return false;
  }
  
  public void setSelf(final ModelElement pSelf) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fSelf = pSelf;
  }
  
  public void setTarget(final AbstractConstraint pTarget) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fTarget = pTarget;
  }
  
  @Override
  public String patternName() {
    return "org.lanvivio.capella.viatra.common.data.core.surrogate.ModelElement__constraints";
  }
  
  @Override
  public List<String> parameterNames() {
    return ModelElement__constraintsMatch.parameterNames;
  }
  
  @Override
  public Object[] toArray() {
    return new Object[]{fSelf, fTarget};
  }
  
  @Override
  public ModelElement__constraintsMatch toImmutable() {
    // A mutable match is copied into a new immutable one, so later setter calls do not affect the
    // copy.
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
    final int prime = 31;
    int result = 1;
    // A null field contributes 0. With both fields null the hash is 31 * (31 * 1 + 0) + 0 = 961.
    result = prime * result + ((fSelf == null) ? 0 : fSelf.hashCode());
    result = prime * result + ((fTarget == null) ? 0 : fTarget.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
    return true;
    // A match of another class is equal if it has the same specification and element-wise equal
    // values.
    if (!(obj instanceof ModelElement__constraintsMatch)) { // this should be infrequent
    	if (obj == null) {
    		return false;
    	}
    	if (!(obj instanceof IPatternMatch)) {
    		return false;
    	}
    	IPatternMatch otherSig  = (IPatternMatch) obj;
    	if (!specification().equals(otherSig.specification()))
    		return false;
    	return Arrays.deepEquals(toArray(), otherSig.toArray());
    }
    ModelElement__constraintsMatch other = (ModelElement__constraintsMatch) obj;
    // Mutability is not compared, so a mutable match and an immutable match with the same fields
    // are equal.
    if (fSelf == null) {if (other.fSelf != null) return false;}
    else if (!fSelf.equals(other.fSelf)) return false;
    if (fTarget == null) {if (other.fTarget != null) return false;}
    else if (!fTarget.equals(other.fTarget)) return false;
    return true;
  }
  
  @Override
  public ModelElement__constraintsQuerySpecification specification() {
    try {
    	return ModelElement__constraintsQuerySpecification.instance();
    } catch (ViatraQueryException ex) {
     	 // The checked exception is wrapped because this override cannot declare it. Callers get
     	 // an unchecked exception.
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
  public static ModelElement__constraintsMatch newEmptyMatch() {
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
  public static ModelElement__constraintsMatch newMutableMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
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
  public static ModelElement__constraintsMatch newMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
    return new Immutable(pSelf, pTarget);
  }
  
  private static final class Mutable extends ModelElement__constraintsMatch {
    Mutable(final ModelElement pSelf, final AbstractConstraint pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return true;
    }
  }
  
  private static final class Immutable extends ModelElement__constraintsMatch {
    Immutable(final ModelElement pSelf, final AbstractConstraint pTarget) {
      super(pSelf, pTarget);
    }
    
    @Override
    public boolean isMutable() {
      return false;
    }
  }
}
