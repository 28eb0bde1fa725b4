package org.lanvivio.capella.viatra.common.data.activity.surrogate;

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
import org.lanvivio.capella.common.data.activity.InterruptibleActivityRegion;
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityNode__inStructuredNodeQuerySpecification;

/**
 * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityNode__inStructuredNode pattern,
 * providing pattern-specific query methods.
 *
 * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)},
 * e.g. in conjunction with {@link ViatraQueryEngine#on(QueryScope)}.
 *
 * <p>Matches of the pattern will be represented as {@link ActivityNode__inStructuredNodeMatch}.
 *
 * @see ActivityNode__inStructuredNodeMatch
 * @see ActivityNode__inStructuredNodeQuerySpecification
 *
 */
@SuppressWarnings("all")
public class ActivityNode__inStructuredNodeMatcher extends BaseMatcher<ActivityNode__inStructuredNodeMatch> {
  /**
   * Initializes the pattern matcher within an existing VIATRA Query engine.
   * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
   * The match set will be incrementally refreshed upon updates.
   * @param engine the existing VIATRA Query engine in which this matcher will be created.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   *
   */
  public static ActivityNode__inStructuredNodeMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    ActivityNode__inStructuredNodeMatcher matcher = (ActivityNode__inStructuredNodeMatcher)engine.getExistingMatcher(querySpecification());
    // A null result means the engine holds no matcher for this specification yet. getMatcher then
    // builds and registers one, so later calls on the same engine share that instance.
    if (matcher == null) {
      matcher = (ActivityNode__inStructuredNodeMatcher)engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  public static ActivityNode__inStructuredNodeMatcher create() throws ViatraQueryException {
    // Each call builds a fresh instance and never asks an engine for an existing one, unlike on().
    return new ActivityNode__inStructuredNodeMatcher();
  }
  
  /**
   * Index of self in every Object[] and Tuple handled here. It must stay 0 to agree with the
   * self-then-target order used by the match's toArray and by the raw calls below.
   */
  private static final int POSITION_SELF = 0;
  
  /**
   * Index of target. Swapping it with POSITION_SELF would feed regions into the ActivityNode cast
   * and end in the ClassCastException path.
   */
  private static final int POSITION_TARGET = 1;
  
  private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(ActivityNode__inStructuredNodeMatcher.class);
  
  /**
   * Initializes the pattern matcher with the query specification of this pattern.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  private ActivityNode__inStructuredNodeMatcher() throws ViatraQueryException {
    super(querySpecification());
  }
  
  /**
   * Returns the set of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return matches represented as a ActivityNode__inStructuredNodeMatch object.
   * 
   */
  public Collection<ActivityNode__inStructuredNodeMatch> getAllMatches(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget) {
    // A null argument leaves that parameter unbound. Passing (node, null) yields one match per
    // region paired with that node, and (null, null) yields every match.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return a match represented as a ActivityNode__inStructuredNodeMatch object, or null if no match is found.
   * 
   */
  public ActivityNode__inStructuredNodeMatch getOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget) {
    // Returns null when nothing conforms, so callers must check before use.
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
  public boolean hasMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget) {
    // Null parameters are free. (node, null) is true if node matches with any region at all.
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the number of pattern matches found.
   * 
   */
  public int countMatches(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget) {
    // Counts matches, not distinct values: a node paired with two regions gives 2 under (node,
    // null).
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern that conforms to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget, final IMatchProcessor<? super ActivityNode__inStructuredNodeMatch> processor) {
    rawForEachMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Executes the given processor on an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process the selected match.
   * @return true if the pattern has at least one match with the given parameter values, false if the processor was not invoked
   * 
   */
  public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget, final IMatchProcessor<? super ActivityNode__inStructuredNodeMatch> processor) {
    // The processor runs at most once, and a false return means it did not run at all.
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public ActivityNode__inStructuredNodeMatch newMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final InterruptibleActivityRegion pTarget) {
    return ActivityNode__inStructuredNodeMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<org.lanvivio.capella.common.data.activity.ActivityNode> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // A HashSet keeps each value once, so a node that appears in three matches is returned a
    // single time. Each call builds a new set.
    Set<org.lanvivio.capella.common.data.activity.ActivityNode> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityNode>();
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityNode> getAllValuesOfself() {
    // emptyArray() binds no parameter, so self is collected from every match of the pattern.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self under the given condition.
   * @param partialMatch a partial match to constrain the search
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityNode> getAllValuesOfself(final ActivityNode__inStructuredNodeMatch partialMatch) {
    // partialMatch must not be null. Its toArray supplies the self and target slots, and whatever
    // it binds narrows the collected values.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self under the given condition.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityNode> getAllValuesOfself(final InterruptibleActivityRegion pTarget) {
    // The self slot stays null because self is the value being collected; only target narrows the
    // matches.
    return rawAccumulateAllValuesOfself(new Object[]{null, pTarget});
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<InterruptibleActivityRegion> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    Set<InterruptibleActivityRegion> results = new HashSet<InterruptibleActivityRegion>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InterruptibleActivityRegion> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target under the given condition.
   * @param partialMatch a partial match to constrain the search
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InterruptibleActivityRegion> getAllValuesOftarget(final ActivityNode__inStructuredNodeMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target under the given condition.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<InterruptibleActivityRegion> getAllValuesOftarget(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf) {
    // Mirror of the self variant: the target slot is left null and self filters.
    return rawAccumulateAllValuesOftarget(new Object[]{pSelf, null});
  }
  
  @Override
  protected ActivityNode__inStructuredNodeMatch tupleToMatch(final Tuple t) {
    try {
    	// The casts follow the POSITION constants. A wrongly typed tuple element is logged and
    	// turned into a null match instead of an exception, so callers may receive null.
    	return ActivityNode__inStructuredNodeMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityNode) t.get(POSITION_SELF), (InterruptibleActivityRegion) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ActivityNode__inStructuredNodeMatch arrayToMatch(final Object[] match) {
    try {
    	// Same conversion for arrays. The array needs at least two entries, or indexing throws an
    	// exception that is not caught here.
    	return ActivityNode__inStructuredNodeMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityNode) match[POSITION_SELF], (InterruptibleActivityRegion) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ActivityNode__inStructuredNodeMatch arrayToMatchMutable(final Object[] match) {
    try {
    	// Builds the mutable variant, whose fields can still be set later. A failed cast is
    	// handled as for immutable matches.
    	return ActivityNode__inStructuredNodeMatch.newMutableMatch((org.lanvivio.capella.common.data.activity.ActivityNode) match[POSITION_SELF], (InterruptibleActivityRegion) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  /**
   * @return the singleton instance of the query specification of this pattern
   * @throws ViatraQueryException if the pattern definition could not be loaded
   * 
   */
  public static IQuerySpecification<ActivityNode__inStructuredNodeMatcher> querySpecification() throws ViatraQueryException {
    // on() uses this same instance as the key when it looks for an already registered matcher.
    return ActivityNode__inStructuredNodeQuerySpecification.instance();
  }
}
