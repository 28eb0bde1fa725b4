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
import org.lanvivio.capella.common.data.modellingcore.InformationsExchanger;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.InformationsExchanger__outgoingInformationFlowsQuerySpecification;

/**
 * Pattern-specific traversal methods that is not defined by the specification class.
 * Use {@link #on(ViatraQueryEngine)} or {@link #create()} to obtain an instance.
 * @see InformationsExchanger__outgoingInformationFlowsMatch
 * @see InformationsExchanger__outgoingInformationFlowsQuerySpecification
 *
 */
@SuppressWarnings("all")
public class InformationsExchanger__outgoingInformationFlowsMatcher extends BaseMatcher<InformationsExchanger__outgoingInformationFlowsMatch> {
  /**
   * Initializes the pattern matcher within an existing query engine.
   * If the pattern matcher is already constructed in the engine, the existing one is returned.
   *
   * @param engine
   *            the query engine where the pattern matcher will operate.
   * @throws ViatraQueryException
   *             if an error occurs during pattern matcher creation
   */
  public static InformationsExchanger__outgoingInformationFlowsMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    InformationsExchanger__outgoingInformationFlowsMatcher matcher = (InformationsExchanger__outgoingInformationFlowsMatcher) engine.getExistingMatcher(querySpecification());
    // getExistingMatcher returns null until this query has been prepared on the engine. getMatcher
    // then builds and registers it, so later calls on the same engine share that one instance.
    if (matcher == null) {
      matcher = (InformationsExchanger__outgoingInformationFlowsMatcher) engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @throws ViatraQueryException
   * 		if there was an error loading the pattern
   */
  public static InformationsExchanger__outgoingInformationFlowsMatcher create() throws ViatraQueryException {
    // This skips the engine lookup done by on(), so every call yields a separate matcher instance.
    return new InformationsExchanger__outgoingInformationFlowsMatcher();
  }
  
  /**
   * Index of self in every parameter array and tuple. It must agree with the {self, target} order
   * used by the match class's toArray and by the query specification.
   */
  private final static int POSITION_SELF = 0;
  
  /**
   * Index of target. Swapping the two constants would make the casts in tupleToMatch and
   * arrayToMatch fail.
   */
  private final static int POSITION_TARGET = 1;
  
  private final static Logger LOGGER = ViatraQueryLoggingUtil.getLogger(InformationsExchanger__outgoingInformationFlowsMatcher.class);
  
  /**
   * Creates the pattern matcher for the query specification of this pattern.
   * @throws ViatraQueryException
   *             if an error occurs during pattern matcher creation
   */
  private InformationsExchanger__outgoingInformationFlowsMatcher() throws ViatraQueryException {
    super(querySpecification());
  }
  
  /**
   * Returns all matches of the pattern conforming to the given fixed values of some parameters.
   * Neither determines nor assigns matches to all submatches of the match.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return matches represented as a Match object.
   * 
   */
  public Collection<InformationsExchanger__outgoingInformationFlowsMatch> getAllMatches(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    // A null entry leaves that parameter unbound. {x, null} returns every match whose self is x,
    // and {null, null} returns all matches.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match of the pattern conforming to the given fixed values of some parameters.
   * Neither determines nor assigns matches to all submatches of the match.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return a match represented as a Match object, or null if no match is found.
   * 
   */
  public InformationsExchanger__outgoingInformationFlowsMatch getOneArbitraryMatch(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    return rawGetOneArbitraryMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Indicates whether the given combination of specified pattern parameters constitute a valid pattern match,
   * under any possible substitution of the unspecified parameters (if any).
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return true if the input is a valid (partial) match of the pattern.
   * 
   */
  public boolean hasMatch(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern conforming to the given fixed values of some parameters.
   * Neither determines nor assigns matches to all submatches of the match.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the number of pattern matches found.
   * 
   */
  public int countMatches(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern conforming to the given fixed values of some parameters.
   * Neither determines nor assigns matches to all submatches of the match.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget, final IMatchProcessor<? super InformationsExchanger__outgoingInformationFlowsMatch> processor) {
    rawForEachMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Executes the given processor on an arbitrarily chosen match of the pattern conforming to the given fixed values of some parameters.
   * Neither determines nor assigns matches to all submatches of the match.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process the selected match.
   * @return true if the pattern has at least one match with the given parameter values, false if the processor was not invoked
   * 
   */
  public boolean forOneArbitraryMatch(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget, final IMatchProcessor<? super InformationsExchanger__outgoingInformationFlowsMatch> processor) {
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>Use {@link InformationsExchanger__outgoingInformationFlowsMatch#newMutableMatch} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public InformationsExchanger__outgoingInformationFlowsMatch newMatch(final InformationsExchanger pSelf, final AbstractInformationFlow pTarget) {
    return InformationsExchanger__outgoingInformationFlowsMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<InformationsExchanger> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // A HashSet keeps each value once. An exchanger that appears in three matches with different
    // targets is returned a single time.
    Set<InformationsExchanger> results = new HashSet<InformationsExchanger>();
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InformationsExchanger> getAllValuesOfself() {
    // With no parameter bound, this collects self from every match of the pattern.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InformationsExchanger> getAllValuesOfself(final InformationsExchanger__outgoingInformationFlowsMatch partialMatch) {
    // Null fields of partialMatch count as unbound. partialMatch itself must not be null, since
    // toArray is called on it.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InformationsExchanger> getAllValuesOfself(final AbstractInformationFlow pTarget) {
    // Self is left unbound at its position so that it can vary. Only exchangers with pTarget among
    // their outgoing flows are collected.
    return rawAccumulateAllValuesOfself(new Object[]{null, pTarget});
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<AbstractInformationFlow> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    Set<AbstractInformationFlow> results = new HashSet<AbstractInformationFlow>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget(final InformationsExchanger__outgoingInformationFlowsMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractInformationFlow> getAllValuesOftarget(final InformationsExchanger pSelf) {
    // Target is left unbound, so this yields the flows of pSelf. If pSelf is null, it yields the
    // flows of every exchanger.
    return rawAccumulateAllValuesOftarget(new Object[]{pSelf, null});
  }
  
  @Override
  protected InformationsExchanger__outgoingInformationFlowsMatch tupleToMatch(final Tuple t) {
    // A mistyped tuple element is logged and turned into a null match instead of throwing. Callers
    // may therefore see null entries.
    try {
    	return InformationsExchanger__outgoingInformationFlowsMatch.newMatch((InformationsExchanger) t.get(POSITION_SELF), (AbstractInformationFlow) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected InformationsExchanger__outgoingInformationFlowsMatch arrayToMatch(final Object[] match) {
    try {
      // Same contract as tupleToMatch, but for caller-supplied arrays. The result is immutable.
      return InformationsExchanger__outgoingInformationFlowsMatch.newMatch((InformationsExchanger) match[POSITION_SELF], (AbstractInformationFlow) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected InformationsExchanger__outgoingInformationFlowsMatch arrayToMatchMutable(final Object[] match) {
    try {
      // Same as arrayToMatch, but the returned match accepts setters, so it can be filled in
      // afterwards as a partial match.
      return InformationsExchanger__outgoingInformationFlowsMatch.newMutableMatch((InformationsExchanger) match[POSITION_SELF], (AbstractInformationFlow) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  /**
   * @return the singleton instance of the query specification of this pattern
   * @throws ViatraQueryException
   *             if the pattern definition could not be loaded
   */
  public static IQuerySpecification<InformationsExchanger__outgoingInformationFlowsMatcher> querySpecification() throws ViatraQueryException {
    // on() uses the single specification instance as the key for both the existing-matcher lookup
    // and matcher creation.
    return InformationsExchanger__outgoingInformationFlowsQuerySpecification.instance();
  }
}
