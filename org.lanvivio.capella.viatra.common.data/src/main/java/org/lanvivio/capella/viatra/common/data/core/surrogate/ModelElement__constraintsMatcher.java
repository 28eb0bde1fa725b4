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
import org.lanvivio.capella.common.data.modellingcore.AbstractConstraint;
import org.lanvivio.capella.common.data.modellingcore.ModelElement;
import org.lanvivio.capella.viatra.common.data.core.surrogate.util.ModelElement__constraintsQuerySpecification;

/**
 * Pattern-specific traversal methods that is not defined by the specification class.
 * Use {@link #on(ViatraQueryEngine)} or {@link #create()} to obtain an instance.
 * @see ModelElement__constraintsMatch
 * @see ModelElement__constraintsQuerySpecification
 *
 */
@SuppressWarnings("all")
public class ModelElement__constraintsMatcher extends BaseMatcher<ModelElement__constraintsMatch> {
  /**
   * Initializes the pattern matcher within an existing query engine.
   * If the pattern matcher is already constructed in the engine, the existing one is returned.
   *
   * @param engine
   *            the query engine where the pattern matcher will operate.
   * @throws ViatraQueryException
   *             if an error occurs during pattern matcher creation
   */
  public static ModelElement__constraintsMatcher on(final ViatraQueryEngine engine) throws ViatraQueryException {
    // check if matcher already exists
    ModelElement__constraintsMatcher matcher = (ModelElement__constraintsMatcher) engine.getExistingMatcher(querySpecification());
    // getExistingMatcher gives null if no matcher exists yet for this specification. getMatcher
    // creates and caches one in the engine, so repeated on() calls return the same object.
    if (matcher == null) {
      matcher = (ModelElement__constraintsMatcher) engine.getMatcher(querySpecification());
    }
    return matcher;
  }
  
  /**
   * @throws ViatraQueryException
   * 		if there was an error loading the pattern
   */
  public static ModelElement__constraintsMatcher create() throws ViatraQueryException {
    // Each call constructs a new matcher directly instead of looking one up in an engine.
    return new ModelElement__constraintsMatcher();
  }
  
  /**
   * Position of self in parameter arrays and result tuples. It must stay aligned with the order of
   * ModelElement__constraintsMatch.toArray.
   */
  private final static int POSITION_SELF = 0;
  
  /**
   * Position of target. Both constants drive the casts in the conversion methods below.
   */
  private final static int POSITION_TARGET = 1;
  
  private final static Logger LOGGER = ViatraQueryLoggingUtil.getLogger(ModelElement__constraintsMatcher.class);
  
  /**
   * Creates the pattern matcher for the query specification of this pattern.
   * @throws ViatraQueryException
   *             if an error occurs during pattern matcher creation
   */
  private ModelElement__constraintsMatcher() throws ViatraQueryException {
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
  public Collection<ModelElement__constraintsMatch> getAllMatches(final ModelElement pSelf, final AbstractConstraint pTarget) {
    // Null array entries mean unbound. {element, null} gives all constraints of element, and
    // {null, constraint} gives all elements owning it.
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
  public ModelElement__constraintsMatch getOneArbitraryMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
    // Which match is returned is unspecified. Null is returned when nothing matches.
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
  public boolean hasMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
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
  public int countMatches(final ModelElement pSelf, final AbstractConstraint pTarget) {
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
  public void forEachMatch(final ModelElement pSelf, final AbstractConstraint pTarget, final IMatchProcessor<? super ModelElement__constraintsMatch> processor) {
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
  public boolean forOneArbitraryMatch(final ModelElement pSelf, final AbstractConstraint pTarget, final IMatchProcessor<? super ModelElement__constraintsMatch> processor) {
    return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
  }
  
  /**
   * Returns a new (partial) match.
   * This can be used e.g. to call the matcher with a partial match.
   * <p>The returned match will be immutable. Use {@link ModelElement__constraintsMatch#newEmptyMatch()} to obtain a mutable match object.
   * @param pSelf the fixed value of pattern parameter self, or null if not bound.
   * @param pTarget the fixed value of pattern parameter target, or null if not bound.
   * @return the (partial) match object.
   * 
   */
  public ModelElement__constraintsMatch newMatch(final ModelElement pSelf, final AbstractConstraint pTarget) {
    return ModelElement__constraintsMatch.newMatch(pSelf, pTarget);
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<ModelElement> rawAccumulateAllValuesOfself(final Object[] parameters) {
    // The HashSet drops duplicates. An element owning five constraints appears once.
    Set<ModelElement> results = new HashSet<ModelElement>();
    rawAccumulateAllValues(POSITION_SELF, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<ModelElement> getAllValuesOfself() {
    // Nothing is bound here, so elements are drawn from every match.
    return rawAccumulateAllValuesOfself(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<ModelElement> getAllValuesOfself(final ModelElement__constraintsMatch partialMatch) {
    // Null fields in partialMatch act as wildcards. A null partialMatch fails when toArray is
    // called on it.
    return rawAccumulateAllValuesOfself(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for self.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<ModelElement> getAllValuesOfself(final AbstractConstraint pTarget) {
    // Self is null so it can vary while target stays fixed to pTarget.
    return rawAccumulateAllValuesOfself(new Object[]{null, pTarget});
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  protected Set<AbstractConstraint> rawAccumulateAllValuesOftarget(final Object[] parameters) {
    // The set collapses repeats. A constraint reached from several elements is listed once.
    Set<AbstractConstraint> results = new HashSet<AbstractConstraint>();
    rawAccumulateAllValues(POSITION_TARGET, parameters, results);
    return results;
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractConstraint> getAllValuesOftarget() {
    return rawAccumulateAllValuesOftarget(emptyArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractConstraint> getAllValuesOftarget(final ModelElement__constraintsMatch partialMatch) {
    return rawAccumulateAllValuesOftarget(partialMatch.toArray());
  }
  
  /**
   * Retrieve the set of values that occur in matches for target.
   * @return the Set of all values or empty set if there are no matches
   * 
   */
  public Set<AbstractConstraint> getAllValuesOftarget(final ModelElement pSelf) {
    // Only self is bound. A null pSelf leaves both positions unbound and yields every constraint
    // in any match.
    return rawAccumulateAllValuesOftarget(new Object[]{pSelf, null});
  }
  
  @Override
  protected ModelElement__constraintsMatch tupleToMatch(final Tuple t) {
    // A ClassCastException from a badly typed tuple is logged, and null is returned in place of a
    // match.
    try {
    	return ModelElement__constraintsMatch.newMatch((ModelElement) t.get(POSITION_SELF), (AbstractConstraint) t.get(POSITION_TARGET));
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in tuple not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ModelElement__constraintsMatch arrayToMatch(final Object[] match) {
    try {
      // Same handling as tupleToMatch, but for arrays. The result is immutable.
      return ModelElement__constraintsMatch.newMatch((ModelElement) match[POSITION_SELF], (AbstractConstraint) match[POSITION_TARGET]);
    } catch(ClassCastException e) {
      LOGGER.error("Element(s) in array not properly typed!",e);
      return null;
    }
  }
  
  @Override
  protected ModelElement__constraintsMatch arrayToMatchMutable(final Object[] match) {
    try {
      // The mutable variant lets callers set self or target later through the setters.
      return ModelElement__constraintsMatch.newMutableMatch((ModelElement) match[POSITION_SELF], (AbstractConstraint) match[POSITION_TARGET]);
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
  public static IQuerySpecification<ModelElement__constraintsMatcher> querySpecification() throws ViatraQueryException {
    // This single specification instance is the key on() uses to find or create the engine's
    // matcher.
    return ModelElement__constraintsQuerySpecification.instance();
  }
}
