package org.lanvivio.capella.viatra.common.data.activity.surrogate;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.viatra.query.runtime.api.IPatternMatch;
import org.eclipse.viatra.query.runtime.api.IQuerySpecification;
import org.eclipse.viatra.query.runtime.api.ViatraQueryEngine;
import org.eclipse.viatra.query.runtime.api.impl.BaseGeneratedEMFPQuery;
import org.eclipse.viatra.query.runtime.api.impl.BaseGeneratedEMFQuerySpecification;
import org.eclipse.viatra.query.runtime.api.impl.BaseMatcher;
import org.eclipse.viatra.query.runtime.api.impl.BasePatternMatch;
import org.eclipse.viatra.query.runtime.emf.types.EClassTransitiveInstancesKey;
import org.eclipse.viatra.query.runtime.emf.types.EStructuralFeatureInstancesKey;
import org.eclipse.viatra.query.runtime.matchers.backend.QueryEvaluationHint;
import org.eclipse.viatra.query.runtime.matchers.psystem.PBody;
import org.eclipse.viatra.query.runtime.matchers.psystem.PVariable;
import org.eclipse.viatra.query.runtime.matchers.psystem.annotations.PAnnotation;
import org.eclipse.viatra.query.runtime.matchers.psystem.basicdeferred.Equality;
import org.eclipse.viatra.query.runtime.matchers.psystem.basicdeferred.ExportedParameter;
import org.eclipse.viatra.query.runtime.matchers.psystem.basicenumerables.TypeConstraint;
import org.eclipse.viatra.query.runtime.matchers.psystem.queries.PParameter;
import org.eclipse.viatra.query.runtime.matchers.psystem.queries.PParameterDirection;
import org.eclipse.viatra.query.runtime.matchers.psystem.queries.PVisibility;
import org.eclipse.viatra.query.runtime.matchers.tuple.Tuple;
import org.eclipse.viatra.query.runtime.matchers.tuple.Tuples;
import org.eclipse.viatra.query.runtime.util.ViatraQueryLoggingUtil;

/**
 * This is the query specification for the pattern pairing each activity edge with a partition that
 * lists it in ownedEdges. One instance exists, obtained through instance().
 */
@SuppressWarnings({ "all"})
public final class ActivityEdge__inActivityPartition extends BaseGeneratedEMFQuerySpecification<ActivityEdge__inActivityPartition.Matcher> {
  /**
   * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition pattern,
   * to be used in conjunction with {@link Matcher}.
   * 
   * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
   * Each instance is a (possibly partial) substitution of pattern parameters,
   * usable to represent a match of the pattern in the result of a query,
   * or to specify the bound (fixed) input parameters when issuing a query.
   * 
   * @see Matcher
   * 
   */
  public static abstract class Match extends BasePatternMatch {
    /**
     * A null field means the parameter is unbound when the match is used as matcher input.
     */
    private org.lanvivio.capella.common.data.activity.ActivityEdge fSelf;
    
    private org.lanvivio.capella.common.data.activity.ActivityPartition fTarget;
    
    /**
     * This list is shared by every match. Its order has to agree with get(int) and toArray.
     */
    private static List<String> parameterNames = makeImmutableList("self", "target");
    
    private Match(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      this.fSelf = pSelf;
      this.fTarget = pTarget;
    }
    
    /**
     * Depending on the value of {@code parameterName}, returns the value of the self pattern parameter or the target pattern parameter
     */
    @Override
    public Object get(final String parameterName) {
      // Switching on a null String throws NullPointerException rather than returning null.
      switch(parameterName) {
          case "self": return this.fSelf;
          case "target": return this.fTarget;
          // An unknown name returns null, the same as a known but unbound parameter.
          default: return null;
      }
    }
    
    @Override
    public Object get(final int index) {
      switch(index) {
          case 0: return this.fSelf;
          case 1: return this.fTarget;
          default: return null;
      }
    }
    
    public org.lanvivio.capella.common.data.activity.ActivityEdge getSelf() {
      return this.fSelf;
    }
    
    public org.lanvivio.capella.common.data.activity.ActivityPartition getTarget() {
      return this.fTarget;
    }
    
    @Override
    public boolean set(final String parameterName, final Object newValue) {
      // Mutability is checked before the name, so an immutable match throws even for a name it
      // does not know.
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      if ("self".equals(parameterName) ) {
          // A value of the wrong type throws ClassCastException, and the field is left unchanged.
          this.fSelf = (org.lanvivio.capella.common.data.activity.ActivityEdge) newValue;
          return true;
      }
      if ("target".equals(parameterName) ) {
          this.fTarget = (org.lanvivio.capella.common.data.activity.ActivityPartition) newValue;
          return true;
      }
      // An unknown name changes nothing and reports false.
      return false;
    }
    
    public void setSelf(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fSelf = pSelf;
    }
    
    public void setTarget(final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fTarget = pTarget;
    }
    
    @Override
    public String patternName() {
      return "org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition";
    }
    
    @Override
    public List<String> parameterNames() {
      return ActivityEdge__inActivityPartition.Match.parameterNames;
    }
    
    @Override
    public Object[] toArray() {
      return new Object[]{fSelf, fTarget};
    }
    
    @Override
    public Match toImmutable() {
      // A mutable match is copied into a new immutable one, and an immutable match is returned as
      // is. Later changes to the mutable source therefore do not reach the copy.
      return isMutable() ? newMatch(fSelf, fTarget) : this;
    }
    
    @Override
    public String prettyPrint() {
      StringBuilder result = new StringBuilder();
      // The output looks like "self"=<self value>, "target"=<target value>, always with both
      // entries even when a value is null.
      result.append("\"self\"=" + prettyPrintValue(fSelf) + ", ");
      
      result.append("\"target\"=" + prettyPrintValue(fTarget));
      
      return result.toString();
    }
    
    @Override
    public int hashCode() {
      // The hash depends only on the two values, so a mutable match changed while held in a hash
      // set can no longer be found there.
      return Objects.hash(fSelf, fTarget);
    }
    
    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (obj == null) {
        return false;
      }
      // Mutability is ignored here. A mutable and an immutable match with the same values are
      // equal.
      if (obj instanceof ActivityEdge__inActivityPartition.Match) {
          final ActivityEdge__inActivityPartition.Match other = (ActivityEdge__inActivityPartition.Match) obj;
          return Objects.equals(fSelf, other.fSelf) && Objects.equals(fTarget, other.fTarget);
      } else {
        if (!(obj instanceof IPatternMatch)) {
          return false;
        }
        // Other match implementations are equal only when they belong to the same specification
        // and hold equal values in the same positions.
        IPatternMatch otherSig  = (IPatternMatch) obj;
        return Objects.equals(specification(), otherSig.specification()) && Arrays.deepEquals(toArray(), otherSig.toArray());
      }
    }
    
    @Override
    public ActivityEdge__inActivityPartition specification() {
      return ActivityEdge__inActivityPartition.instance();
    }
    
    /**
     * @return an empty, mutable match.
     * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
     * 
     */
    public static ActivityEdge__inActivityPartition.Match newEmptyMatch() {
      // Both parameters start unbound.
      return new Mutable(null, null);
    }
    
    /**
     * @return a mutable match with the given parameter values.
     * This can be used to create a partial match, usable as matcher input.
     * 
     */
    public static ActivityEdge__inActivityPartition.Match newMutableMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return new Mutable(pSelf, pTarget);
    }
    
    /**
     * @return a new, immutable match with the given parameter values.
     * 
     */
    public static ActivityEdge__inActivityPartition.Match newMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return new Immutable(pSelf, pTarget);
    }
    
    /**
     * This differs from Immutable only in isMutable, which gates every setter.
     */
    private static final class Mutable extends ActivityEdge__inActivityPartition.Match {
      Mutable(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
        super(pSelf, pTarget);
      }
      
      @Override
      public boolean isMutable() {
        return true;
      }
    }
    
    private static final class Immutable extends ActivityEdge__inActivityPartition.Match {
      Immutable(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
        super(pSelf, pTarget);
      }
      
      @Override
      public boolean isMutable() {
        return false;
      }
    }
  }
  
  /**
   * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition pattern,
   * providing pattern-specific query methods.
   * 
   * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)},
   * e.g. in conjunction with {@link ViatraQueryEngine#on(QueryScope)}.
   * 
   * <p>Matches of the pattern will be represented as {@link Match}.
   * 
   * <p>Original source:
   *         <code><pre>
   *         //Surrogate feature
   *         @Surrogate(feature=&quot;inActivityPartition&quot;)
   *         pattern ActivityEdge__inActivityPartition(self:ActivityEdge, target:ActivityPartition) {
   *         	ActivityEdge(self);
   *         	ActivityPartition(target);
   *         	
   *         	ActivityPartition.ownedEdges(target, self);
   *         }
   *         </pre></code>
   * 
   * @see Match
   * 
   */
  public static class Matcher extends BaseMatcher<ActivityEdge__inActivityPartition.Match> {
    /**
     * Initializes the pattern matcher within an existing VIATRA Query engine.
     * If the pattern matcher is already constructed in the engine, only a lightweight reference is returned.
     * @param engine the existing VIATRA Query engine in which this matcher will be created.
     * @throws ViatraQueryRuntimeException if an error occurs during pattern matcher creation
     * 
     */
    public static ActivityEdge__inActivityPartition.Matcher on(final ViatraQueryEngine engine) {
      // check if matcher already exists
      Matcher matcher = engine.getExistingMatcher(querySpecification());
      // This reuses the engine's matcher for this specification when one exists. Otherwise the
      // engine creates and registers one, so repeated calls with the same engine share a single
      // matcher.
      if (matcher == null) {
          matcher = (Matcher)engine.getMatcher(querySpecification());
      }
      return matcher;
    }
    
    /**
     * @throws ViatraQueryRuntimeException if an error occurs during pattern matcher creation
     * @return an initialized matcher
     * 
     */
    public static ActivityEdge__inActivityPartition.Matcher create() {
      // Each call returns a new matcher that is not obtained through any engine's registry.
      return new Matcher();
    }
    
    /**
     * These indexes must agree with the parameter order self, target. Tuples and arrays are read
     * by position only.
     */
    private static final int POSITION_SELF = 0;
    
    private static final int POSITION_TARGET = 1;
    
    private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(ActivityEdge__inActivityPartition.Matcher.class);
    
    /**
     * Initializes the pattern matcher within an existing VIATRA Query engine.
     * 
     */
    private Matcher() {
      super(querySpecification());
    }
    
    /**
     * Returns the set of all matches of the pattern that conform to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return matches represented as a Match object.
     * 
     */
    public Collection<ActivityEdge__inActivityPartition.Match> getAllMatches(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      // Collecting into a Set collapses matches that are equal by value. The count can therefore
      // differ from a stream that is consumed directly.
      return rawStreamAllMatches(new Object[]{pSelf, pTarget}).collect(Collectors.toSet());
    }
    
    /**
     * Returns a stream of all matches of the pattern that conform to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return a stream of matches represented as a Match object.
     * 
     */
    public Stream<ActivityEdge__inActivityPartition.Match> streamAllMatches(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return rawStreamAllMatches(new Object[]{pSelf, pTarget});
    }
    
    /**
     * Returns an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return a match represented as a Match object, if any.
     * 
     */
    public Optional<ActivityEdge__inActivityPartition.Match> getOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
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
    public boolean hasMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      // If both arguments are null, this is true as soon as any partition in scope owns any edge.
      return rawHasMatch(new Object[]{pSelf, pTarget});
    }
    
    /**
     * Returns the number of all matches of the pattern that conform to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the number of pattern matches found.
     * 
     */
    public int countMatches(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return rawCountMatches(new Object[]{pSelf, pTarget});
    }
    
    /**
     * Executes the given processor on an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @param processor the action that will process the selected match.
     * @return true if the pattern has at least one match with the given parameter values, false if the processor was not invoked
     * 
     */
    public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget, final Consumer<? super ActivityEdge__inActivityPartition.Match> processor) {
      return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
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
    public ActivityEdge__inActivityPartition.Match newMatch(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf, final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return ActivityEdge__inActivityPartition.Match.newMatch(pSelf, pTarget);
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * @param parameters the fixed values of the pattern parameters, or null where not bound.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    protected Stream<org.lanvivio.capella.common.data.activity.ActivityEdge> rawStreamAllValuesOfself(final Object[] parameters) {
      return rawStreamAllValues(POSITION_SELF, parameters).map(org.lanvivio.capella.common.data.activity.ActivityEdge.class::cast);
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * <p>Matches where the parameters described by the pattern may have been bound to {@code null} are ignored.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOfself() {
      // An empty array binds no parameter, so every self value found in any match is returned.
      return rawStreamAllValuesOfself(emptyArray()).collect(Collectors.toSet());
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * <p>Matches where the parameters described by the pattern may have been bound to {@code null} are ignored.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityEdge> streamAllValuesOfself() {
      return rawStreamAllValuesOfself(emptyArray());
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * @param partialMatch a partial match that may bind the target parameter
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityEdge> streamAllValuesOfself(final ActivityEdge__inActivityPartition.Match partialMatch) {
      // The whole match is passed as the binding. If partialMatch already holds a self value, the
      // result contains at most that value.
      return rawStreamAllValuesOfself(partialMatch.toArray());
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityEdge> streamAllValuesOfself(final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      // Null at index 0 leaves self unbound, so only target restricts the result. A null pTarget
      // leaves both unbound.
      return rawStreamAllValuesOfself(new Object[] {null, pTarget});
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * @param partialMatch a partial match that may bind the target parameter
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOfself(final ActivityEdge__inActivityPartition.Match partialMatch) {
      return rawStreamAllValuesOfself(partialMatch.toArray()).collect(Collectors.toSet());
    }
    
    /**
     * Retrieve the set of values that occur in matches for self.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityEdge> getAllValuesOfself(final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
      return rawStreamAllValuesOfself(new Object[] {null, pTarget}).collect(Collectors.toSet());
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * @param parameters the fixed values of the pattern parameters, or null where not bound.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    protected Stream<org.lanvivio.capella.common.data.activity.ActivityPartition> rawStreamAllValuesOftarget(final Object[] parameters) {
      return rawStreamAllValues(POSITION_TARGET, parameters).map(org.lanvivio.capella.common.data.activity.ActivityPartition.class::cast);
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * <p>Matches where the parameters described by the pattern may have been bound to {@code null} are ignored.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray()).collect(Collectors.toSet());
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * <p>Matches where the parameters described by the pattern may have been bound to {@code null} are ignored.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityPartition> streamAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray());
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * @param partialMatch a partial match that may bind the self parameter
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityPartition> streamAllValuesOftarget(final ActivityEdge__inActivityPartition.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray());
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @return the Stream of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.common.data.activity.ActivityPartition> streamAllValuesOftarget(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf) {
      // Null at index 1 leaves target unbound. The result lists every partition that owns pSelf,
      // or none.
      return rawStreamAllValuesOftarget(new Object[] {pSelf, null});
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * @param partialMatch a partial match that may bind the self parameter
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(final ActivityEdge__inActivityPartition.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray()).collect(Collectors.toSet());
    }
    
    /**
     * Retrieve the set of values that occur in matches for target.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(final org.lanvivio.capella.common.data.activity.ActivityEdge pSelf) {
      return rawStreamAllValuesOftarget(new Object[] {pSelf, null}).collect(Collectors.toSet());
    }
    
    @Override
    protected ActivityEdge__inActivityPartition.Match tupleToMatch(final Tuple t) {
      try {
          // Tuple elements of the wrong type are logged and turned into a null match instead of an
          // exception. Callers of this conversion must allow for null.
          return ActivityEdge__inActivityPartition.Match.newMatch((org.lanvivio.capella.common.data.activity.ActivityEdge) t.get(POSITION_SELF), (org.lanvivio.capella.common.data.activity.ActivityPartition) t.get(POSITION_TARGET));
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in tuple not properly typed!",e);
          return null;
      }
    }
    
    @Override
    protected ActivityEdge__inActivityPartition.Match arrayToMatch(final Object[] match) {
      try {
          return ActivityEdge__inActivityPartition.Match.newMatch((org.lanvivio.capella.common.data.activity.ActivityEdge) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in array not properly typed!",e);
          return null;
      }
    }
    
    @Override
    protected ActivityEdge__inActivityPartition.Match arrayToMatchMutable(final Object[] match) {
      try {
          // Unlike arrayToMatch, this result stays mutable, so the caller may fill in unbound
          // fields later.
          return ActivityEdge__inActivityPartition.Match.newMutableMatch((org.lanvivio.capella.common.data.activity.ActivityEdge) match[POSITION_SELF], (org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in array not properly typed!",e);
          return null;
      }
    }
    
    /**
     * @return the singleton instance of the query specification of this pattern
     * @throws ViatraQueryRuntimeException if the pattern definition could not be loaded
     * 
     */
    public static IQuerySpecification<ActivityEdge__inActivityPartition.Matcher> querySpecification() {
      return ActivityEdge__inActivityPartition.instance();
    }
  }
  
  // This is only called from LazyHolder, which keeps the specification a single instance per class
  // loader.
  private ActivityEdge__inActivityPartition() {
    super(GeneratedPQuery.INSTANCE);
  }
  
  /**
   * @return the singleton instance of the query specification
   * @throws ViatraQueryRuntimeException if the pattern definition could not be loaded
   * 
   */
  public static ActivityEdge__inActivityPartition instance() {
    // The first call triggers LazyHolder's class initialization. A failure there arrives wrapped
    // in ExceptionInInitializerError and is converted by processInitializerError. The JVM reports
    // any later access to a class whose initialization failed as NoClassDefFoundError, which this
    // catch does not handle.
    try{
        return LazyHolder.INSTANCE;
    } catch (ExceptionInInitializerError err) {
        throw processInitializerError(err);
    }
  }
  
  @Override
  protected ActivityEdge__inActivityPartition.Matcher instantiate(final ViatraQueryEngine engine) {
    // An engine-bound matcher is reused through Matcher.on. The no-argument overload always builds
    // a new one.
    return ActivityEdge__inActivityPartition.Matcher.on(engine);
  }
  
  @Override
  public ActivityEdge__inActivityPartition.Matcher instantiate() {
    return ActivityEdge__inActivityPartition.Matcher.create();
  }
  
  @Override
  public ActivityEdge__inActivityPartition.Match newEmptyMatch() {
    return ActivityEdge__inActivityPartition.Match.newEmptyMatch();
  }
  
  @Override
  public ActivityEdge__inActivityPartition.Match newMatch(final Object... parameters) {
    // The parameters need at least two elements in the order self, target. A shorter array throws
    // ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException, which is not
    // caught here.
    return ActivityEdge__inActivityPartition.Match.newMatch((org.lanvivio.capella.common.data.activity.ActivityEdge) parameters[0], (org.lanvivio.capella.common.data.activity.ActivityPartition) parameters[1]);
  }
  
  /**
   * Inner class allowing the singleton instance of {@link ActivityEdge__inActivityPartition} to be created
   *     <b>not</b> at the class load time of the outer class,
   *     but rather at the first call to {@link ActivityEdge__inActivityPartition#instance()}.
   * 
   * <p> This workaround is required e.g. to support recursion.
   * 
   */
  private static class LazyHolder {
    /**
     * INSTANCE must be declared before STATIC_INITIALIZER, because static fields initialize in
     * textual order. Swapped, ensureInitialized would run while INSTANCE is still null and throw a
     * NullPointerException.
     */
    private final static ActivityEdge__inActivityPartition INSTANCE = new ActivityEdge__inActivityPartition();
    
    /**
     * Statically initializes the query specification <b>after</b> the field {@link #INSTANCE} is assigned.
     * This initialization order is required to support indirect recursion.
     * 
     * <p> The static initializer is defined using a helper field to work with "implicit static initialization"
     * as required by the JVM specification for resolving cyclic static dependencies.
     */
    private final static Object STATIC_INITIALIZER = ensureInitialized();
    
    public static Object ensureInitialized() {
      INSTANCE.ensureInitializedInternal();
      return null;
    }
  }
  
  private static class GeneratedPQuery extends BaseGeneratedEMFPQuery {
    /**
     * The parameter fields are instance fields, so they are built when this singleton is
     * constructed, before any body refers to them.
     */
    private final static ActivityEdge__inActivityPartition.GeneratedPQuery INSTANCE = new GeneratedPQuery();
    
    /**
     * INOUT lets callers either bind self or leave it null. Transitive instance keys accept
     * subclasses of ActivityEdge as well.
     */
    private final PParameter parameter_self = new PParameter("self", "org.lanvivio.capella.common.data.activity.ActivityEdge", new EClassTransitiveInstancesKey((EClass)getClassifierLiteralSafe("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityEdge")), PParameterDirection.INOUT);
    
    private final PParameter parameter_target = new PParameter("target", "org.lanvivio.capella.common.data.activity.ActivityPartition", new EClassTransitiveInstancesKey((EClass)getClassifierLiteralSafe("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityPartition")), PParameterDirection.INOUT);
    
    /**
     * The position of each parameter in this list defines its index in matches: self is 0 and
     * target is 1.
     */
    private final List<PParameter> parameters = Arrays.asList(parameter_self, parameter_target);
    
    private GeneratedPQuery() {
      // PUBLIC visibility lets other patterns and API clients use this query.
      super(PVisibility.PUBLIC);
    }
    
    @Override
    public String getFullyQualifiedName() {
      return "org.lanvivio.capella.viatra.common.data.activity.surrogate.ActivityEdge__inActivityPartition";
    }
    
    @Override
    public List<String> getParameterNames() {
      // This returns a new list on each call, in the same order as the parameters list.
      return Arrays.asList("self","target");
    }
    
    @Override
    public List<PParameter> getParameters() {
      return parameters;
    }
    
    @Override
    public Set<PBody> doGetContainedBodies() {
      // With a null backend and an UNSPECIFIED requirement, the engine's configured default
      // decides how this pattern is evaluated.
      setEvaluationHints(new QueryEvaluationHint(null, QueryEvaluationHint.BackendRequirement.UNSPECIFIED));
      // Each body is one alternative, and a tuple matches if it satisfies any body. Only one body
      // is added, so every constraint below must hold together.
      Set<PBody> bodies = new LinkedHashSet<>();
      {
        PBody body = new PBody(this);
        PVariable var_self = body.getOrCreateVariableByName("self");
        PVariable var_target = body.getOrCreateVariableByName("target");
        new TypeConstraint(body, Tuples.flatTupleOf(var_self), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityEdge")));
        new TypeConstraint(body, Tuples.flatTupleOf(var_target), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityPartition")));
        // The order of the exported parameters must stay self, then target. It has to agree with
        // the parameters list, POSITION_SELF and POSITION_TARGET, and Match.toArray, because
        // values are read from tuples by position.
        body.setSymbolicParameters(Arrays.<ExportedParameter>asList(
           new ExportedParameter(body, var_self, parameter_self),
           new ExportedParameter(body, var_target, parameter_target)
        ));
        // 	ActivityPartition(target)
        new TypeConstraint(body, Tuples.flatTupleOf(var_target), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityPartition")));
        // 	ActivityPartition.ownedEdges(target, self)
        PVariable var__virtual_0_ = body.getOrCreateVariableByName(".virtual{0}");
        // The ownedEdges feature is looked up on ActivityGroup, not ActivityPartition, so the
        // feature may be declared on a supertype of the partition. The tuple (target, virtual)
        // holds one row for each edge that target lists in ownedEdges.
        new TypeConstraint(body, Tuples.flatTupleOf(var_target, var__virtual_0_), new EStructuralFeatureInstancesKey(getFeatureLiteral("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityGroup", "ownedEdges")));
        // This restricts the referenced element to ActivityEdge instances, subclasses included.
        // Any other object reachable through ownedEdges produces no match.
        new TypeConstraint(body, Tuples.flatTupleOf(var__virtual_0_), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/common/activity/7.0.0", "ActivityEdge")));
        // Self is not placed in the feature tuple directly. It is tied to the helper variable
        // here, so a match is exactly a pair where target's ownedEdges contains self.
        new Equality(body, var__virtual_0_, var_self);
        bodies.add(body);
      }
      {
        // This records on the query that the pattern stands for the feature named
        // inActivityPartition. Code that reads pattern annotations finds it here, not in the
        // bodies.
        PAnnotation annotation = new PAnnotation("Surrogate");
        annotation.addAttribute("feature", "inActivityPartition");
        addAnnotation(annotation);
      }
      return bodies;
    }
  }
}
