package org.lanvivio.capella.viatra.common.data.core.surrogate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.viatra.query.runtime.api.IMatchProcessor;
import org.eclipse.viatra.query.runtime.api.IQuerySpecification;
import org.eclipse.viatra.query.runtime.api.ViatraQueryEngine;
import org.eclipse.viatra.query.runtime.api.impl.BaseMatcher;
import org.eclipse.viatra.query.runtime.exception.ViatraQueryException;
import org.eclipse.viatra.query.runtime.matchers.tuple.Tuple;
import org.eclipse.viatra.query.runtime.util.ViatraQueryLoggingUtil;
import org.lanvivio.capella.common.data.modellingcore.AbstractTypedElement;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.AbstractType__abstractTypedElementsQuerySpecification;

/**
 * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.core.surrogate.AbstractType__abstractTypedElements pattern,
 * providing pattern-specific query methods.
 * 
 * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)}.
 * 
 * <p>Matches of the pattern will be represented as {@link AbstractType__abstractTypedElementsMatch}.
 * 
 * @see AbstractType__abstractTypedElementsMatch
 * @see AbstractType__abstractTypedElementsQuerySpecification
 * 
 */
public class AbstractType__abstractTypedElementsMatcher extends BaseMatcher<AbstractType__abstractTypedElementsMatch> {
  /**
   * The position of the <b>self</b> parameter of the {@link #getOneArbitraryMatch(org.lanvivio.capella.common.data.modellingcore.AbstractType, AbstractTypedElement) pattern matching frame}.
   */
  private static final int POSITION_SELF = 0;
  
  /**
   * The position of the <b>target</b> parameter of the {@link #getOneArbitraryMatch(org.lanvivio.capella.common.data.modellingcore.AbstractType, AbstractTypedElement) pattern matching frame}.
   */
  private static final int POSITION_TARGET = 1;
  
  /**
   * Initializes the pattern matcher within an existing VIATRA Query engine.
   * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
   * The match set will be incrementally refreshed upon updates.
   * @param engine the existing VIATRA Query engine in which this matcher will be created.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  public static AbstractType__abstractTypedElementsMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    AbstractType__abstractTypedElementsMatcher matcher = (AbstractType__abstractTypedElementsMatcher) engine.getExistingMatcher(querySpecification());
    // getExistingMatcher returns null when no matcher for this specification is registered in the
    // engine yet. Only in that case is one built through getMatcher, so later on() calls on the
    // same engine reach the registered matcher.
    if (matcher == null) {
      matcher = (AbstractType__abstractTypedElementsMatcher) engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @return an initialized matcher, not yet attached to any engine.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  public static AbstractType__abstractTypedElementsMatcher create() throws ViatraQueryException {
    // This matcher is built directly through the private constructor and is not registered with
    // any engine.
    return new AbstractType__abstractTypedElementsMatcher();
  }
  
  /**
   * @return an initializable query specification, to be used with model query definitions.
   */
  public static IQuerySpecification<AbstractType__abstractTypedElementsMatcher> querySpecification() throws ViatraQueryException {
    // Every factory and constructor in this class resolves the specification through this one
    // call, so they all refer to the same pattern.
    return AbstractType__abstractTypedElementsQuerySpecification.instance();
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  protected Set<org.lanvivio.capella.common.data.modellingcore.AbstractType> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // The HashSet collapses duplicates. A self that occurs in three matches with three different
    // targets is returned once. The set is empty when nothing matches.
    Set<org.lanvivio.capella.common.data.modellingcore.AbstractType> results = new HashSet<org.lanvivio.capella.common.data.modellingcore.AbstractType>();
    // POSITION_SELF selects which column of each match is collected. The parameters array filters
    // the matches, and a null entry leaves that parameter unbound.
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.AbstractType> getAllValuesOfself() {
    // emptyArray() leaves every parameter unbound, so this covers all matches of the pattern.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.AbstractType> getAllValuesOfself(final AbstractType__abstractTypedElementsMatch partialMatch) {
    // Both fields of the partial match are used as filters, in toArray order. Fields that are null
    // stay unbound.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.AbstractType> getAllValuesOfself(final AbstractTypedElement pTarget) {
    // The array length must equal the parameter count of two. The self slot stays null, so only
    // target restricts the matches.
    Object[] os = new Object[2];
    os[POSITION_TARGET] = pTarget;
    return rawAccumulateAllValuesOfself(os);
  }
  
  /**
   * @return matches represented as a AbstractType__abstractTypedElementsMatch object.
   * 
   */
  public Collection<AbstractType__abstractTypedElementsMatch> getAllMatches(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget) {
    // Null arguments are unbound, so passing null for both returns every match. The array order
    // must follow POSITION_SELF and then POSITION_TARGET.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match.
   * Neither determinism nor randomness of selection is guaranteed.
   * @return a match represented as a AbstractType__abstractTypedElementsMatch object, or null if no match is found.
   * 
   */
  public AbstractType__abstractTypedElementsMatch getOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget) {
    // Returns null when no match agrees with the bound arguments.
    return rawGetOneArbitraryMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Indicates whether the given combination of specified pattern parameters constitute a valid pattern match,
   * under any possible substitution of the unspecified parameters (if any).
   * @return true if the input is a valid (partial) match of the pattern.
   * 
   */
  public boolean hasMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget) {
    // With both arguments null this reports whether the pattern has any match at all.
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern.
   * @return the number of patterns
   * 
   */
  public int countMatches(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget) {
    // Only matches that agree with every non-null argument are counted.
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget, final IMatchProcessor<? super AbstractType__abstractTypedElementsMatch> processor) {
    rawForEachMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Executes the given processor on an arbitrarily chosen match of the pattern.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param processor the action that will process the selected match.
   * @return true if the pattern has at least one match with the given parameter values, false if the processor was not invoked
   * 
   */
  public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget, final IMatchProcessor<? super AbstractType__abstractTypedElementsMatch> processor) {
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link AbstractType__abstractTypedElementsMatch#newEmptyMatch()} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public AbstractType__abstractTypedElementsMatch newMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf, final AbstractTypedElement pTarget) {
    return AbstractType__abstractTypedElementsMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  protected Set<AbstractTypedElement> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    // This is the same accumulation as for self, but it collects the target column and removes
    // duplicates.
    Set<AbstractTypedElement> results = new HashSet<AbstractTypedElement>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractTypedElement> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractTypedElement> getAllValuesOftarget(final AbstractType__abstractTypedElementsMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractTypedElement> getAllValuesOftarget(final org.lanvivio.capella.common.data.modellingcore.AbstractType pSelf) {
    // The target slot stays null and unbound, so the result holds every target reached from the
    // given self.
    Object[] os = new Object[2];
    os[POSITION_SELF] = pSelf;
    return rawAccumulateAllValuesOftarget(os);
  }
  
  @Override
  protected AbstractType__abstractTypedElementsMatch tupleToMatch(final Tuple t) {
    // If an element in the tuple has the wrong type, the ClassCastException is logged and null is
    // returned instead of propagating the exception.
    try {
    	return AbstractType__abstractTypedElementsMatch.newMatch((org.lanvivio.capella.common.data.modellingcore.AbstractType) t.get(POSITION_SELF), (AbstractTypedElement) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected AbstractType__abstractTypedElementsMatch arrayToMatch(final Object[] match) {
    try {
    	// The same cast guard applies to arrays. A wrongly typed entry yields null rather than an
    	// exception.
    	return AbstractType__abstractTypedElementsMatch.newMatch((org.lanvivio.capella.common.data.modellingcore.AbstractType) match[POSITION_SELF], (AbstractTypedElement) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected AbstractType__abstractTypedElementsMatch arrayToMatchMutable(final Object[] match) {
    try {
    	// This variant returns a mutable match, so callers can change fields and reuse it as a
    	// partial input.
    	return AbstractType__abstractTypedElementsMatch.newMutableMatch((org.lanvivio.capella.common.data.modellingcore.AbstractType) match[POSITION_SELF], (AbstractTypedElement) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  /**
   * Being a static field, the logger is assigned when the class is initialized, before any
   * instance method can log through it.
   */
  private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(AbstractType__abstractTypedElementsMatcher.class);
  
  /**
   * Initializes the pattern matcher for this query specification.
   * Use {@link #on(ViatraQueryEngine)} or {@link #create()} to obtain an instance.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  private AbstractType__abstractTypedElementsMatcher() throws ViatraQueryException {
    // Throws ViatraQueryException when the specification cannot be obtained. No matcher is
    // constructed in that case.
    super(querySpecification());
  }
  
}
