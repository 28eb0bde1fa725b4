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
import org.lanvivio.capella.common.data.modellingcore.AbstractInformationFlow;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.InformationsExchanger__incomingInformationFlowsQuerySpecification;

/**
 * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.core.surrogate.InformationsExchanger__incomingInformationFlows pattern,
 * providing pattern-specific query methods.
 * 
 * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)}.
 * 
 * <p>Matches of the pattern will be represented as {@link InformationsExchanger__incomingInformationFlowsMatch}.
 * 
 * @see InformationsExchanger__incomingInformationFlowsMatch
 * @see InformationsExchanger__incomingInformationFlowsQuerySpecification
 * 
 */
public class InformationsExchanger__incomingInformationFlowsMatcher extends BaseMatcher<InformationsExchanger__incomingInformationFlowsMatch> {
  /**
   * The position of the <b>self</b> parameter of the {@link #getOneArbitraryMatch(org.lanvivio.capella.common.data.modellingcore.InformationsExchanger, AbstractInformationFlow) pattern matching frame}.
   */
  private static final int POSITION_SELF = 0;
  
  /**
   * The position of the <b>target</b> parameter of the {@link #getOneArbitraryMatch(org.lanvivio.capella.common.data.modellingcore.InformationsExchanger, AbstractInformationFlow) pattern matching frame}.
   */
  private static final int POSITION_TARGET = 1;
  
  /**
   * Initializes the pattern matcher within an existing VIATRA Query engine.
   * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
   * The match set will be incrementally refreshed upon updates.
   * @param engine the existing VIATRA Query engine in which this matcher will be created.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  public static InformationsExchanger__incomingInformationFlowsMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    InformationsExchanger__incomingInformationFlowsMatcher matcher = (InformationsExchanger__incomingInformationFlowsMatcher) engine.getExistingMatcher(querySpecification());
    // getExistingMatcher returns null when this engine has no matcher for the specification yet.
    // Only then does getMatcher build and register one, so repeated on() calls on one engine
    // resolve to the registered matcher.
    if (matcher == null) {
      matcher = (InformationsExchanger__incomingInformationFlowsMatcher) engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @return an initialized matcher, not yet attached to any engine.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  public static InformationsExchanger__incomingInformationFlowsMatcher create() throws ViatraQueryException {
    // This matcher is created outside any engine and is not registered. To reuse an engine's
    // matcher, use on() instead.
    return new InformationsExchanger__incomingInformationFlowsMatcher();
  }
  
  /**
   * @return an initializable query specification, to be used with model query definitions.
   */
  public static IQuerySpecification<InformationsExchanger__incomingInformationFlowsMatcher> querySpecification() throws ViatraQueryException {
    // The constructor and on() both resolve the specification through this call, so every matcher
    // of the class refers to the same pattern.
    return InformationsExchanger__incomingInformationFlowsQuerySpecification.instance();
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  protected Set<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // The HashSet removes duplicates. If one exchanger matches four incoming flows it is listed
    // once. The set is empty when nothing matches.
    Set<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger> results = new HashSet<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger>();
    // POSITION_SELF chooses the collected column. Non-null entries in parameters restrict the
    // matches, and null entries stay unbound.
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger> getAllValuesOfself() {
    // emptyArray() binds nothing, so every match of the pattern contributes.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger> getAllValuesOfself(final InformationsExchanger__incomingInformationFlowsMatch partialMatch) {
    // Both fields of the partial match act as filters in toArray order, and null fields are left
    // unbound.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<org.lanvivio.capella.common.data.modellingcore.InformationsExchanger> getAllValuesOfself(final AbstractInformationFlow pTarget) {
    // The length has to be two, the parameter count. Self remains null and unbound, so only target
    // narrows the matches.
    Object[] os = new Object[2];
    os[POSITION_TARGET] = pTarget;
    return rawAccumulateAllValuesOfself(os);
  }
  
  /**
   * @return matches represented as a InformationsExchanger__incomingInformationFlowsMatch object.
   * 
   */
  public Collection<InformationsExchanger__incomingInformationFlowsMatch> getAllMatches(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // Null arguments are unbound. Calling this with (null, null) returns all matches. The array
    // order must follow POSITION_SELF and then POSITION_TARGET.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match.
   * Neither determinism nor randomness of selection is guaranteed.
   * @return a match represented as a InformationsExchanger__incomingInformationFlowsMatch object, or null if no match is found.
   * 
   */
  public InformationsExchanger__incomingInformationFlowsMatch getOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // Returns null when no match agrees with the bound arguments. Which match is chosen is not
    // fixed.
    return rawGetOneArbitraryMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Indicates whether the given combination of specified pattern parameters constitute a valid pattern match,
   * under any possible substitution of the unspecified parameters (if any).
   * @return true if the input is a valid (partial) match of the pattern.
   * 
   */
  public boolean hasMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // True as soon as one match agrees with every non-null argument. With both arguments null it
    // reports whether any match exists.
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern.
   * @return the number of patterns
   * 
   */
  public int countMatches(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // Only matches agreeing with each non-null argument are counted. With both arguments null this
    // is the total.
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget, final IMatchProcessor<? super InformationsExchanger__incomingInformationFlowsMatch> processor) {
    // The processor runs once per matching result. Bound arguments narrow which matches it sees.
    rawForEachMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Executes the given processor on an arbitrarily chosen match of the pattern.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param processor the action that will process the selected match.
   * @return true if the pattern has at least one match with the given parameter values, false if the processor was not invoked
   * 
   */
  public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget, final IMatchProcessor<? super InformationsExchanger__incomingInformationFlowsMatch> processor) {
    // Returns false without calling the processor when no match agrees with the arguments.
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link InformationsExchanger__incomingInformationFlowsMatch#newEmptyMatch()} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public InformationsExchanger__incomingInformationFlowsMatch newMatch(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // Delegates to the match class, so the result is immutable. Passing null leaves a parameter
    // unbound.
    return InformationsExchanger__incomingInformationFlowsMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  protected Set<AbstractInformationFlow> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    // The target column is collected into a HashSet, so a flow appearing in several matches is
    // listed once.
    Set<AbstractInformationFlow> results = new HashSet<AbstractInformationFlow>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget(final InformationsExchanger__incomingInformationFlowsMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget(final org.lanvivio.capella.common.data.modellingcore.InformationsExchanger pSelf) {
    // Target remains null and unbound, so the result holds every flow matched for the given
    // exchanger.
    Object[] os = new Object[2];
    os[POSITION_SELF] = pSelf;
    return rawAccumulateAllValuesOftarget(os);
  }
  
  @Override
  protected InformationsExchanger__incomingInformationFlowsMatch tupleToMatch(final Tuple t) {
    // A wrongly typed tuple element raises ClassCastException. It is logged here and null is
    // returned in place of a match.
    try {
    	return InformationsExchanger__incomingInformationFlowsMatch.newMatch((org.lanvivio.capella.common.data.modellingcore.InformationsExchanger) t.get(POSITION_SELF), (AbstractInformationFlow) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected InformationsExchanger__incomingInformationFlowsMatch arrayToMatch(final Object[] match) {
    try {
    	// This applies the same guard to array input. A mistyped entry yields null instead of an
    	// exception.
    	return InformationsExchanger__incomingInformationFlowsMatch.newMatch((org.lanvivio.capella.common.data.modellingcore.InformationsExchanger) match[POSITION_SELF], (AbstractInformationFlow) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected InformationsExchanger__incomingInformationFlowsMatch arrayToMatchMutable(final Object[] match) {
    try {
    	// Produces a mutable match whose fields callers may change, for example when reusing it as
    	// a partial input.
    	return InformationsExchanger__incomingInformationFlowsMatch.newMutableMatch((org.lanvivio.capella.common.data.modellingcore.InformationsExchanger) match[POSITION_SELF], (AbstractInformationFlow) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  /**
   * The static initializer assigns this logger when the class loads, before any conversion method
   * can use it.
   */
  private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(InformationsExchanger__incomingInformationFlowsMatcher.class);
  
  /**
   * Initializes the pattern matcher for this query specification.
   * Use {@link #on(ViatraQueryEngine)} or {@link #create()} to obtain an instance.
   * @throws ViatraQueryException if the pattern matcher could not be constructed.
   */
  private InformationsExchanger__incomingInformationFlowsMatcher() throws ViatraQueryException {
    // If the specification cannot be resolved, ViatraQueryException propagates and no matcher is
    // created.
    super(querySpecification());
  }
  
}
