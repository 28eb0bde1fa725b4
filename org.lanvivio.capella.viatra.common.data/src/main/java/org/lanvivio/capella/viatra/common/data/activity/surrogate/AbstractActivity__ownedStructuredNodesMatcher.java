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
import org.lanvivio.capella.common.data.activity.StructuredActivityNode;
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.AbstractActivity__ownedStructuredNodesQuerySpecification;

/**
 * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.activity.surrogate.AbstractActivity__ownedStructuredNodes pattern,
 * providing pattern-specific query methods.
 * 
 * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)}.
 * 
 * <p>Matches of the pattern will be represented as {@link AbstractActivity__ownedStructuredNodesMatch}.
 * 
 * @see AbstractActivity__ownedStructuredNodesMatch
 * @see AbstractActivity__ownedStructuredNodesQuerySpecification
 * 
 */
@SuppressWarnings("all")
public class AbstractActivity__ownedStructuredNodesMatcher extends BaseMatcher<AbstractActivity__ownedStructuredNodesMatch> {
  /**
   * Index of self in match tuples and parameter arrays. It must agree with the self, target order
   * used by the match class's toArray and by every Object[] built below, or values land in the
   * wrong slot.
   */
  private final static int POSITION_SELF = 0;
  
  private final static int POSITION_TARGET = 1;
  
  private final static Logger LOGGER = ViatraQueryLoggingUtil.getLogger(AbstractActivity__ownedStructuredNodesMatcher.class);
  
  /**
   * Initializes the pattern matcher within an existing VIATRA Query engine.
   * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
   * 
   * @param engine the existing VIATRA Query engine in which this matcher will be created.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  public static AbstractActivity__ownedStructuredNodesMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    AbstractActivity__ownedStructuredNodesMatcher matcher = (AbstractActivity__ownedStructuredNodesMatcher)engine.getExistingMatcher(querySpecification());
    // getExistingMatcher gives null when this engine has no matcher for the specification yet.
    // Only then is getMatcher asked for one, so repeated calls on one engine reuse the same
    // matcher.
    if (matcher == null) {
      matcher = (AbstractActivity__ownedStructuredNodesMatcher)engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  public static AbstractActivity__ownedStructuredNodesMatcher create() throws ViatraQueryException {
    // Builds a matcher through the private constructor without looking up any engine, unlike on(),
    // which asks the engine for its matcher.
    return new AbstractActivity__ownedStructuredNodesMatcher();
  }
  
  /**
   * Initializes the pattern matcher with the singleton query specification.
   * @throws ViatraQueryException if an error occurs during pattern matcher creation
   * 
   */
  private AbstractActivity__ownedStructuredNodesMatcher() throws ViatraQueryException {
    super(querySpecification());
  }
  
  /**
   * Returns the set of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return matches represented as a AbstractActivity__ownedStructuredNodesMatch object.
   * 
   */
  public Collection<AbstractActivity__ownedStructuredNodesMatch> getAllMatches(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget) {
    // Slots follow POSITION_SELF and POSITION_TARGET, and a null slot leaves that parameter free.
    // For example, getAllMatches(null, null) returns every match of the pattern.
    return rawGetAllMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
   * Neither determinism nor randomness of selection is guaranteed.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return a match represented as a AbstractActivity__ownedStructuredNodesMatch object, or null if no match is found.
   * 
   */
  public AbstractActivity__ownedStructuredNodesMatch getOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget) {
    // Gives null when no match fits the bound values.
    return rawGetOneArbitraryMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Indicates whether the given combination of specified pattern parameters constitute a valid pattern match, under any possible substitution of the unspecified parameters (if any).
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return true if the input is a valid (partial) match of the pattern.
   * 
   */
  public boolean hasMatch(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget) {
    return rawHasMatch(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Returns the number of all matches of the pattern that conform to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the number of pattern matches found.
   * 
   */
  public int countMatches(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget) {
    return rawCountMatches(new Object[]{pSelf, pTarget});
  }
  
  /**
   * Executes the given processor on each match of the pattern that conforms to the given fixed values of some parameters.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @param processor the action that will process each pattern match.
   * 
   */
  public void forEachMatch(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget, final IMatchProcessor<? super AbstractActivity__ownedStructuredNodesMatch> processor) {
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
  public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget, final IMatchProcessor<? super AbstractActivity__ownedStructuredNodesMatch> processor) {
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link AbstractActivity__ownedStructuredNodesMatch#newMutableMatch} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public AbstractActivity__ownedStructuredNodesMatch newMatch(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf, final StructuredActivityNode pTarget) {
    return AbstractActivity__ownedStructuredNodesMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<org.lanvivio.capella.common.data.activity.AbstractActivity> rawAccumulateAllValuesOfself(final Object[] parameters) {
    Set<org.lanvivio.capella.common.data.activity.AbstractActivity> results = new HashSet<org.lanvivio.capella.common.data.activity.AbstractActivity>();
    // Values go into a HashSet, so a value that occurs in several matches appears once. Matches
    // (a, n1) and (a, n2) give {a}.
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.AbstractActivity> getAllValuesOfself() {
    // emptyArray() binds neither parameter, so every match contributes its self value.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.AbstractActivity> getAllValuesOfself(final AbstractActivity__ownedStructuredNodesMatch partialMatch) {
    // partialMatch must not be null. Its toArray order is used directly as the bound parameter
    // array, and any null field in it stays unbound.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<org.lanvivio.capella.common.data.activity.AbstractActivity> getAllValuesOfself(final StructuredActivityNode pTarget) {
    // Self is left null so that only target restricts the result.
    return rawAccumulateAllValuesOfself(new Object[]{ null, pTarget });
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<StructuredActivityNode> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    Set<StructuredActivityNode> results = new HashSet<StructuredActivityNode>();
    // Targets are also collected into a HashSet, so matches (a1, n) and (a2, n) give {n}.
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<StructuredActivityNode> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<StructuredActivityNode> getAllValuesOftarget(final AbstractActivity__ownedStructuredNodesMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<StructuredActivityNode> getAllValuesOftarget(final org.lanvivio.capella.common.data.activity.AbstractActivity pSelf) {
    // Target is left null, so the set holds every target matched with the given activity.
    return rawAccumulateAllValuesOftarget(new Object[]{ pSelf, null });
  }
  
  @Override
  protected AbstractActivity__ownedStructuredNodesMatch tupleToMatch(final Tuple t) {
    try {
    	// A tuple whose elements are not an AbstractActivity and a StructuredActivityNode, in that
    	// order, is logged and yields null rather than throwing ClassCastException. Callers
    	// receive null for such a tuple. Null elements pass the casts unchanged.
    	return AbstractActivity__ownedStructuredNodesMatch.newMatch((org.lanvivio.capella.common.data.activity.AbstractActivity) t.get(POSITION_SELF), (org.lanvivio.capella.common.data.activity.StructuredActivityNode) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected AbstractActivity__ownedStructuredNodesMatch arrayToMatch(final Object[] match) {
    try {
      // Same rule as tupleToMatch: a mistyped array is logged and gives null. The array must hold
      // at least two slots, or indexing throws before the cast.
      return AbstractActivity__ownedStructuredNodesMatch.newMatch((org.lanvivio.capella.common.data.activity.AbstractActivity) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.StructuredActivityNode) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected AbstractActivity__ownedStructuredNodesMatch arrayToMatchMutable(final Object[] match) {
    try {
      // Same typing rule, but the returned match allows its setters to be called.
      return AbstractActivity__ownedStructuredNodesMatch.newMutableMatch((org.lanvivio.capella.common.data.activity.AbstractActivity) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.StructuredActivityNode) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  /**
   * @return the singleton instance of the query specification
   * @throws ViatraQueryException if the pattern matcher could not be built; see the nested exception for details
   * 
   */
  public static IQuerySpecification<AbstractActivity__ownedStructuredNodesMatcher> querySpecification() throws ViatraQueryException {
    // Every call returns the shared instance kept by the query specification class. The casts in
    // on() depend on that specification producing this matcher type.
    return AbstractActivity__ownedStructuredNodesQuerySpecification.instance();
  }
}
