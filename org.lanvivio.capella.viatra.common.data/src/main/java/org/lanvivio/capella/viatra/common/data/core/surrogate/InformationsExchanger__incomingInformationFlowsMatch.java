package org.lanvivio.capella.viatra.common.data.core.surrogate;

import java.util.Arrays;
import java.util.List;

import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.lanvivio.capella.common.data.modellingcore.AbstractInformationFlow;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.InformationsExchanger__incomingInformationFlowsQuerySpecification;

/**
 * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.core.surrogate.InformationsExchanger__incomingInformationFlows pattern,
 * to be used in conjunction with {@link InformationsExchanger__incomingInformationFlowsMatcher}.
 * 
 * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
 * Each instance is a (possibly partial) substitution of pattern parameters,
 * usable to represent a match of the pattern in the result of a query,
 * or to specify the bound (fixed) input parameters when issuing a query.
 * 
 * @see InformationsExchanger__incomingInformationFlowsMatcher
 * 
 */
public abstract class InformationsExchanger__incomingInformationFlowsMatch extends BasePatternMatch {
  /**
   * A null field means the parameter is unbound when this match is used as query input.
   */
  private org.lanvivio.capella.common.data.modellingcore.InformationsExchanger fSelf;
  
  private AbstractInformationFlow fTarget;
  
  /**
   * The order of these names must match toArray and the matcher's POSITION constants, with self
   * first and target second.
   */
  private static List<String> parameterNames = makeImmutableList("self", "target");
  
  /**
   * The constructor is private, so Mutable and Immutable below are the only subclasses. Instances
   * are obtained only through the static factories.
   */
  private InformationsExchanger__incomingInformationFlowsMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    this.fSelf = pSelf;
    this.fTarget = pTarget;
  }
  
  @Override
  public Object get(final String parameterName) {
    // An unknown parameter name also returns null, so it cannot be told apart from an unbound
    // parameter.
    if ("self".equals(parameterName)) return this.fSelf;
    if ("target".equals(parameterName)) return this.fTarget;
    return null;
  }
  
  public org.lanvivio.capella.common.data.modellingcore.InformationsExchanger getSelf() {
    return this.fSelf;
  }
  
  public AbstractInformationFlow getTarget() {
    return this.fTarget;
  }
  
  @Override
  public boolean set(final String parameterName, final Object newValue) {
    // An immutable match rejects the change before any field is touched.
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    if ("self".equals(parameterName)) {
    	// A value of the wrong type throws ClassCastException during the cast, so the field keeps
    	// its old value.
    	this.fSelf = (org.lanvivio.capella.common.data.modellingcore.InformationsExchanger) newValue;
    	return true;
    }
    if ("target".equals(parameterName)) {
    	this.fTarget = (AbstractInformationFlow) newValue;
    	return true;
    }
    // Unknown parameter names are ignored and reported by returning false.
    return false;
  }
  
  public void setSelf(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fSelf = pSelf;
  }
  
  public void setTarget(final AbstractInformationFlow pTarget) {
    if (!isMutable()) throw new java.lang.UnsupportedOperationException();
    this.fTarget = pTarget;
  }
  
  @Override
  public String patternName() {
    return "org.lanvivio.capella.viatra.common.data.core.surrogate.InformationsExchanger__incomingInformationFlows";
  }
  
  @Override
  public List<String> parameterNames() {
    return InformationsExchanger__incomingInformationFlowsMatch.parameterNames;
  }
  
  @Override
  public Object[] toArray() {
    return new Object[]{fSelf, fTarget};
  }
  
  @Override
  public InformationsExchanger__incomingInformationFlowsMatch toImmutable() {
    // A mutable match is copied into a new immutable snapshot, and later sets on the original do
    // not reach the copy. An immutable match is returned as is.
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
    // Null fields hash as 0. With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961. On a
    // mutable match the hash changes after a set, so it should not be changed while it is held in
    // a hash-based collection.
    result = prime * result + ((fSelf == null) ? 0 : fSelf.hashCode());
    result = prime * result + ((fTarget == null) ? 0 : fTarget.hashCode());
    return result;
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (this == obj)
      return true;
    // Another IPatternMatch implementation is equal when its specification is equal and its
    // toArray contents are deeply equal.
    if (!(obj instanceof InformationsExchanger__incomingInformationFlowsMatch)) { // this should be infrequent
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
    InformationsExchanger__incomingInformationFlowsMatch other = (InformationsExchanger__incomingInformationFlowsMatch) obj;
    // isMutable is not compared, so a mutable match and an immutable match holding the same fields
    // are equal.
    if (fSelf == null) {if (other.fSelf != null) return false;}
    else if (!fSelf.equals(other.fSelf)) return false;
    if (fTarget == null) {if (other.fTarget != null) return false;}
    else if (!fTarget.equals(other.fTarget)) return false;
    return true;
  }
  
  @Override
  public InformationsExchanger__incomingInformationFlowsQuerySpecification specification() {
    try {
    	// The checked ViatraQueryException is rethrown as an unchecked IllegalStateException,
    	// because this override cannot declare it.
    	return InformationsExchanger__incomingInformationFlowsQuerySpecification.instance();
    } catch (ViatraQueryException ex) {
     	 // Error during pattern parsing
    	throw new IllegalStateException (ex);
    }
  }
  
  /**
   * Returns an empty, mutable match.
   * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
   * 
   * @return the empty match.
   */
  public static InformationsExchanger__incomingInformationFlowsMatch newEmptyMatch() {
    // Both parameters start unbound and can be filled through the setters.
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
  public static InformationsExchanger__incomingInformationFlowsMatch newMutableMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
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
  public static InformationsExchanger__incomingInformationFlowsMatch newMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    return new Immutable(pSelf, pTarget);
    }
  
  /**
   * This is the only variant whose setters succeed. The matcher's arrayToMatchMutable creates it.
   */
  private static final class Mutable extends InformationsExchanger__incomingInformationFlowsMatch {
    Mutable(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
      super(pSelf, pTarget);
      
    }
    
    @Override
    public boolean isMutable() {
      return true;
    }
  }
  
  /**
   * This is the variant returned by newMatch, by toImmutable and by the matcher's result
   * conversions. All of its setters throw.
   */
  private static final class Immutable extends InformationsExchanger__incomingInformationFlowsMatch {
    Immutable(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
      super(pSelf, pTarget);
      
    }
    
    @Override
    public boolean isMutable() {
      return false;
    }
  }
}
