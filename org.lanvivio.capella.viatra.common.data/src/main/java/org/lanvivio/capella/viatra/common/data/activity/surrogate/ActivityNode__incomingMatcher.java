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
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityNode__incomingQuerySpecification;

/**
 * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityNode__incoming pattern,
 * providing pattern-specific query methods.
 *
 * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)},
 * e.g. in conjunction with {@link ViatraQueryEngine#on(QueryScope)}.
 *
 * <p>Matches of the pattern will be represented as {@link ActivityNode__incomingMatch}.
 *
 * @see ActivityNode__incomingMatch
 * @see ActivityNode__incomingQuerySpecification
 *
 */
@SuppressWarnings("all")
public class ActivityNode__incomingMatcher extends BaseMatcher<ActivityNode__incomingMatch> {
  /**
   * Initializes the pattern matcher within an existing VIATRA Query engine.
   * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
   * The match set will be incrementally refreshed upon updates.
   * @param engine the existing VIATRA Query engine in which this matcher will be created.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   *
   */
  public static ActivityNode__incomingMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    ActivityNode__incomingMatcher matcher = (ActivityNode__incomingMatcher)engine.getExistingMatcher(querySpecification());
    // getExistingMatcher returns null when the engine holds no matcher for this specification yet.
    // Only then is one built and registered, so all callers on one engine get the same instance.
    if (matcher == null) {
      matcher = (ActivityNode__incomingMatcher)engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  public static ActivityNode__incomingMatcher create() throws ViatraQueryException {
    // Each call creates a new matcher without asking an engine for an existing one, in contrast to
    // on().
    return new ActivityNode__incomingMatcher();
  }
  
  /**
   * Slot of self in the arrays and tuples below. It must agree with the self-then-target order of
   * ActivityNode__incomingMatch.toArray.
   */
  private static final int POSITION_SELF = 0;
  
  /**
   * Slot of target; the ActivityEdge casts below depend on it holding the edge.
   */
  private static final int POSITION_TARGET = 1;
  
  private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(ActivityNode__incomingMatcher.class);
  
  /**
   * Initializes the pattern matcher with the query specification of this pattern.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  private ActivityNode__incomingMatcher() throws ViatraQueryException {
    super(querySpecification());
  }
  
  /**
   * Returns the set of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return matches represented as a ActivityNode__incomingMatch object.
   * 
   */
  public Collection<ActivityNode__incomingMatch> getAllMatches(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    // Null arguments are unbound: (node, null) lists every edge paired with node, and (null, edge)
    // every node paired with edge.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return a match represented as a ActivityNode__incomingMatch object, or null if no match is found.
   * 
   */
  public ActivityNode__incomingMatch getOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    // May return null if no match conforms, and which match is picked is not defined.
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
  public boolean hasMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    // True when some match exists with the bound values, whatever the null ones would take.
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the number of pattern matches found.
   * 
   */
  public int countMatches(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    // Counts whole matches, so a node with three edges gives 3 for (node, null).
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern that conforms to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget, final IMatchProcessor<? super ActivityNode__incomingMatch> processor) {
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
  public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget, final IMatchProcessor<? super ActivityNode__incomingMatch> processor) {
    // Returns false without calling the processor when nothing conforms.
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link ActivityNode__incomingMatch#newEmptyMatch()} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public ActivityNode__incomingMatch newMatch(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf, final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    return ActivityNode__incomingMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<org.lanvivio.capella.common.data.activity.ActivityNode> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // Duplicates collapse: a node matched with four edges appears once in the returned set.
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
    // With no parameter bound, every self in the match set is collected.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self under the given condition.
   * @param partialMatch a partial match to constrain the search
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityNode> getAllValuesOfself(final ActivityNode__incomingMatch partialMatch) {
    // A null partialMatch throws NullPointerException from toArray. Its bound fields filter the
    // matches.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self under the given condition.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityNode> getAllValuesOfself(final org.lanvivio.capella.common.data.activity.ActivityEdge pTarget) {
    // self is left null because it is the value collected; target alone filters.
    return rawAccumulateAllValuesOfself(new Object[]{null, pTarget});
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<org.lanvivio.capella.common.data.activity.ActivityEdge> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    Set<org.lanvivio.capella.common.data.activity.ActivityEdge> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityEdge>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target under the given condition.
   * @param partialMatch a partial match to constrain the search
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOftarget(final ActivityNode__incomingMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target under the given condition.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOftarget(final org.lanvivio.capella.common.data.activity.ActivityNode pSelf) {
    // target is collected, so its slot stays null while self filters.
    return rawAccumulateAllValuesOftarget(new Object[]{pSelf, null});
  }
  
  @Override
  protected ActivityNode__incomingMatch tupleToMatch(final Tuple t) {
    try {
    	// A tuple whose elements do not fit ActivityNode and ActivityEdge is logged and yields a
    	// null match rather than an exception.
    	return ActivityNode__incomingMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityNode) t.get(POSITION_SELF), (org.lanvivio.capella.common.data.activity.ActivityEdge) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ActivityNode__incomingMatch arrayToMatch(final Object[] match) {
    try {
    	// The array needs both slots, or indexing throws an exception that is not caught here. A
    	// wrong type is logged and gives null.
    	return ActivityNode__incomingMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityNode) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.ActivityEdge) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ActivityNode__incomingMatch arrayToMatchMutable(final Object[] match) {
    try {
    	// Same casts, but the result is mutable, so its fields can still be set.
    	return ActivityNode__incomingMatch.newMutableMatch((org.lanvivio.capella.common.data.activity.ActivityNode) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.ActivityEdge) match[POSITION_TARGET]);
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
  public static IQuerySpecification<ActivityNode__incomingMatcher> querySpecification() throws ViatraQueryException {
    // on() also uses this instance to look up the engine's existing matcher.
    return ActivityNode__incomingQuerySpecification.instance();
  }
}
