package org.lanvivio.capella.viatra.core.data.ctx.surrogate;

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
 * A pattern-specific query specification that can instantiate Matcher in a type-safe way.
 * 
 * <p>
 * Original source:
 * <code><pre>
 * &#64;Surrogate(feature="involvingMissions")
 * pattern SystemComponent__involvingMissions (self:SystemComponent, target:Mission) {
 * 	SystemComponent.missionInvolvements(self,missionInvolvements);
 * 	Involvement.involver(missionInvolvements,target);
 * }</pre></code>
 * 
 * @see Matcher
 * @see Match
 * 
 */
@SuppressWarnings("all")
public final class SystemComponent__involvingMissions extends BaseGeneratedEMFQuerySpecification<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher> {
  /** 
   * Pattern-specific match representation of the org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions pattern,
   * to be used in conjunction with {@link Matcher}.
   * 
   * <p>
   * Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
   * Each instance is a (possibly partial) substitution of pattern parameters,
   * usable to represent a match of the pattern in the result of a query,
   * or to specify the bound (fixed) input parmeters when issuing a query.
   * 
   * @see Matcher
   * 
   */
  public static abstract class Match extends BasePatternMatch {
    private org.lanvivio.capella.core.data.ctx.SystemComponent fSelf;
    
    private org.lanvivio.capella.core.data.ctx.Mission fTarget;
    
    /**
     * This single immutable list is shared by every match of this pattern.
     */
    private static List<String> parameterNames = makeImmutableList("self", "target");
    
    /**
     * The constructor is private, so every Match is either a Mutable or an Immutable created by
     * the factories below.
     */
    private Match(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      this.fSelf = pSelf;
      this.fTarget = pTarget;
    }
    
    @Override
    public Object get(final String parameterName) {
      // An unknown name returns null, the same value as an unbound parameter, so the result cannot
      // tell the two cases apart.
      switch(parameterName) {
          case "self": return this.fSelf;
          case "target": return this.fTarget;
          default: return null;
      }
    }
    
    @Override
    public Object get(final int index) {
      // Indexes follow the parameter order at 584. Any other index returns null.
      switch(index) {
          case 0: return this.fSelf;
          case 1: return this.fTarget;
          default: return null;
      }
    }
    
    public org.lanvivio.capella.core.data.ctx.SystemComponent getSelf() {
      return this.fSelf;
    }
    
    public org.lanvivio.capella.core.data.ctx.Mission getTarget() {
      return this.fTarget;
    }
    
    @Override
    public boolean set(final String parameterName, final Object newValue) {
      // Returns false for an unknown name instead of throwing. An immutable match throws even for
      // unknown names, because this check runs first.
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      if ("self".equals(parameterName) ) {
          this.fSelf = (org.lanvivio.capella.core.data.ctx.SystemComponent) newValue;
          return true;
      }
      if ("target".equals(parameterName) ) {
          this.fTarget = (org.lanvivio.capella.core.data.ctx.Mission) newValue;
          return true;
      }
      return false;
    }
    
    public void setSelf(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fSelf = pSelf;
    }
    
    public void setTarget(final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fTarget = pTarget;
    }
    
    @Override
    public String patternName() {
      return "org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions";
    }
    
    @Override
    public List<String> parameterNames() {
      return Match.parameterNames;
    }
    
    @Override
    public Object[] toArray() {
      return new Object[]{fSelf, fTarget};
    }
    
    @Override
    public org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match toImmutable() {
      // A mutable match is copied into a new immutable one. An immutable match is returned as it
      // is, because it cannot change.
      return isMutable() ? newMatch(fSelf, fTarget) : this;
    }
    
    @Override
    public String prettyPrint() {
      StringBuilder result = new StringBuilder();
      result.append("\"self\"=" + prettyPrintValue(fSelf) + ", ");
      result.append("\"target\"=" + prettyPrintValue(fTarget)
      );
      return result.toString();
    }
    
    @Override
    public int hashCode() {
      return Objects.hash(fSelf, fTarget);
    }
    
    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (obj == null) {
        return false;
      }
      if ((obj instanceof org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match)) {
        org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match other = (org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match) obj;
        // Mutable and Immutable are both Match, so a mutable and an immutable match with the same
        // two values are equal and have the same hash. A mutable match that is changed after being
        // put into a hashed collection can no longer be found there.
        return Objects.equals(fSelf, other.fSelf) && Objects.equals(fTarget, other.fTarget);
      } else {
        // this should be infrequent
        if (!(obj instanceof IPatternMatch)) {
          return false;
        }
        IPatternMatch otherSig  = (IPatternMatch) obj;
        // A match of another class still counts as equal when it belongs to the same specification
        // and has equal values at every position.
        return Objects.equals(specification(), otherSig.specification()) && Arrays.deepEquals(toArray(), otherSig.toArray());
      }
    }
    
    @Override
    public SystemComponent__involvingMissions specification() {
      return SystemComponent__involvingMissions.instance();
    }
    
    /** 
     * Returns an empty, mutable match.
     * Fields of the mutable match can be filled to create a partial match, usable as matcher input.
     * 
     * @return the empty match.
     * 
     */
    public static Match newEmptyMatch() {
      // Both parameters are unbound, so the match fixes nothing until its fields are set.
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
    public static Match newMutableMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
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
    public static Match newMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      return new Immutable(pSelf, pTarget);
    }
    
    private static final class Mutable extends Match {
      Mutable(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
        super(pSelf, pTarget);
      }
      
      @Override
      public boolean isMutable() {
        return true;
      }
    }
    
    private static final class Immutable extends Match {
      Immutable(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
        super(pSelf, pTarget);
      }
      
      @Override
      public boolean isMutable() {
        return false;
      }
    }
  }
  
  /** 
   * Generated pattern matcher API of the org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions pattern,
   * providing pattern-specific query methods.
   * 
   * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)},
   * e.g. in conjunction with {@link ViatraQueryEngine#on(Notifier)}.
   * 
   * <p>Matches of the pattern will be represented as {@link Match}.
   * 
   * <p>Original source:
   * <code><pre>
   * &#64;Surrogate(feature="involvingMissions")
   * pattern SystemComponent__involvingMissions (self:SystemComponent, target:Mission) {
   * 	SystemComponent.missionInvolvements(self,missionInvolvements);
   * 	Involvement.involver(missionInvolvements,target);
   * }</pre></code>
   * 
   * @see Match
   * @see SystemComponent__involvingMissions
   * 
   */
  public static class Matcher extends BaseMatcher<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match> {
    /**
     * These positions must match the parameter order at 584 and at 616.
     */
    private static final int POSITION_SELF = 0;
    
    private static final int POSITION_TARGET = 1;
    
    /** 
     * Initializes the pattern matcher within an existing VIATRA Query engine.
     * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
     * The match set will be incrementally refreshed upon updates from this engine.
     * 
     * @param engine the existing VIATRA Query engine in which this matcher will be created.
     * 
     */
    public static org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher on(final ViatraQueryEngine engine) {
      // check if matcher already exists
      org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher matcher = engine.getExistingMatcher(querySpecification());
      // The engine keeps one matcher per specification. Looking up the existing one first avoids
      // building a second matcher when one is already present.
      if (matcher == null) {
        matcher = engine.getMatcher(querySpecification());
      }
      return matcher;
    }
    
    /** 
     * @return an initialized matcher
     * @noreference This method is for internal matcher initialization by the framework, do not call it manually.
     * 
     */
    public static org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher create() {
      // The private constructor leaves this factory as the only way to create a matcher outside
      // this class.
      return new Matcher();
    }
    
    /**
     * The logger is used only by the conversion methods below, to report elements that are wrongly
     * typed.
     */
    private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(Matcher.class);
    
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
    public Collection<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match> getAllMatches(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      // Collecting into a set removes duplicates according to Match.equals. A null argument leaves
      // that parameter unbound.
      return rawStreamAllMatches(new Object[]{pSelf, pTarget}).collect(Collectors.toSet());
    }
    
    /** 
     * Streams the set of all matches of the pattern that conform to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return matches represented as a Match object.
     * 
     */
    public Stream<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match> streamAllMatches(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      return rawStreamAllMatches(new Object[]{pSelf, pTarget});
    }
    
    /** 
     * Returns an arbitrarily chosen match of the pattern that conforms to the given fixed values of some parameters.
     * Neither determinism nor randomness of selection is guaranteed.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return a match represented as a Match object, or an empty Optional if no match is found.
     * 
     */
    public Optional<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match> getOneArbitraryMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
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
    public boolean hasMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      // With both arguments null, this is true as soon as the pattern has any match at all.
      return rawHasMatch(new Object[]{pSelf, pTarget});
    }
    
    /** 
     * Returns the number of all matches of the pattern that conform to the given fixed values of some parameters.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the number of matches found.
     * 
     */
    public int countMatches(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      return rawCountMatches(new Object[]{pSelf, pTarget});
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
    public boolean forOneArbitraryMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget, final Consumer<? super org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match> processor) {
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
    public org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match newMatch(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf, final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newMatch(pSelf, pTarget);
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    protected Stream<org.lanvivio.capella.core.data.ctx.SystemComponent> rawStreamAllValuesOfself(final Object[] parameters) {
      // Each value found at the self position is cast to SystemComponent. The constraints at 614
      // and 620 limit self to that type.
      return rawStreamAllValues(POSITION_SELF, parameters).map(org.lanvivio.capella.core.data.ctx.SystemComponent.class::cast);
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.SystemComponent> getAllValuesOfself() {
      return rawStreamAllValuesOfself(emptyArray()).collect(Collectors.toSet());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.SystemComponent> streamAllValuesOfself() {
      return rawStreamAllValuesOfself(emptyArray());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.SystemComponent> streamAllValuesOfself(final org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match partialMatch) {
      // The partial match's fields are used in position order, and null fields stay unbound.
      // partialMatch itself must not be null.
      return rawStreamAllValuesOfself(partialMatch.toArray());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.SystemComponent> streamAllValuesOfself(final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      // null in the self position leaves self unbound, so the result is every component that
      // involves pTarget.
      return rawStreamAllValuesOfself(new Object[]{null, pTarget});
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.SystemComponent> getAllValuesOfself(final org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match partialMatch) {
      return rawStreamAllValuesOfself(partialMatch.toArray()).collect(Collectors.toSet());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.SystemComponent> getAllValuesOfself(final org.lanvivio.capella.core.data.ctx.Mission pTarget) {
      return rawStreamAllValuesOfself(new Object[]{null, pTarget}).collect(Collectors.toSet());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    protected Stream<org.lanvivio.capella.core.data.ctx.Mission> rawStreamAllValuesOftarget(final Object[] parameters) {
      // Each value found at the target position is cast to Mission, which the constraint at 615
      // requires.
      return rawStreamAllValues(POSITION_TARGET, parameters).map(org.lanvivio.capella.core.data.ctx.Mission.class::cast);
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.Mission> getAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray()).collect(Collectors.toSet());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.Mission> streamAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.Mission> streamAllValuesOftarget(final org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Stream<org.lanvivio.capella.core.data.ctx.Mission> streamAllValuesOftarget(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf) {
      // null in the target position leaves target unbound, so the result is every mission that
      // pSelf involves.
      return rawStreamAllValuesOftarget(new Object[]{pSelf, null});
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.Mission> getAllValuesOftarget(final org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray()).collect(Collectors.toSet());
    }
    
    /** 
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values or empty set if there are no matches
     * 
     */
    public Set<org.lanvivio.capella.core.data.ctx.Mission> getAllValuesOftarget(final org.lanvivio.capella.core.data.ctx.SystemComponent pSelf) {
      return rawStreamAllValuesOftarget(new Object[]{pSelf, null}).collect(Collectors.toSet());
    }
    
    @Override
    protected org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match tupleToMatch(final Tuple t) {
      try {
          // A tuple with wrong element types is logged, and null is returned in place of a match,
          // so callers of this conversion can receive null.
          return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newMatch((org.lanvivio.capella.core.data.ctx.SystemComponent) t.get(POSITION_SELF), (org.lanvivio.capella.core.data.ctx.Mission) t.get(POSITION_TARGET));
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in tuple not properly typed!",e);
          return null;
      }
    }
    
    @Override
    protected org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match arrayToMatch(final Object[] match) {
      try {
          return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newMatch((org.lanvivio.capella.core.data.ctx.SystemComponent) match[POSITION_SELF], (org.lanvivio.capella.core.data.ctx.Mission) match[POSITION_TARGET]);
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in array not properly typed!",e);
          return null;
      }
    }
    
    @Override
    protected org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match arrayToMatchMutable(final Object[] match) {
      try {
          // This returns a mutable match so that the caller can change its fields afterwards.
          // Typing errors are handled the same way as in arrayToMatch.
          return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newMutableMatch((org.lanvivio.capella.core.data.ctx.SystemComponent) match[POSITION_SELF], (org.lanvivio.capella.core.data.ctx.Mission) match[POSITION_TARGET]);
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in array not properly typed!",e);
          return null;
      }
    }
    
    /** 
     * @return the singleton instance of the query specification of this pattern
     * 
     */
    public static IQuerySpecification<org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher> querySpecification() {
      return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.instance();
    }
  }
  
  private SystemComponent__involvingMissions() {
    // This reads GeneratedPQuery.INSTANCE, so the query definition is created while the
    // specification itself is being constructed.
    super(GeneratedPQuery.INSTANCE);
  }
  
  /**
   * The holder delays building the specification until instance() is first called. The JVM's class
   * initialization rules make sure INSTANCE is assigned exactly once, even when several threads
   * call instance() at the same time.
   */
  private static class LazyHolder {
    private final static org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions INSTANCE;
    
    /**
     * This runs the specification's own initialization on the instance that was just created. Its
     * return value is always null.
     */
    public static Object ensureInitialized() {
      INSTANCE.ensureInitializedInternal();
      return null;
    }
    
    static {
      // INSTANCE must be assigned before ensureInitialized runs, because that method dereferences
      // it.
      INSTANCE = new org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions();
      // Performing extra initialization steps.
      ensureInitialized();
    }
  }
  
  private static class GeneratedPQuery extends BaseGeneratedEMFPQuery {
    private final static GeneratedPQuery INSTANCE = new GeneratedPQuery();
    
    /**
     * INOUT lets callers either fix this parameter or leave it free when querying.
     */
    private final PParameter parameter_self = new PParameter("self", "org.lanvivio.capella.core.data.ctx.SystemComponent", new EClassTransitiveInstancesKey((EClass)getClassifierLiteralSafe("http://www.lanvivio.org/capella/core/ctx/7.0.0", "SystemComponent")), PParameterDirection.INOUT);
    
    private final PParameter parameter_target = new PParameter("target", "org.lanvivio.capella.core.data.ctx.Mission", new EClassTransitiveInstancesKey((EClass)getClassifierLiteralSafe("http://www.lanvivio.org/capella/core/ctx/7.0.0", "Mission")), PParameterDirection.INOUT);
    
    /**
     * The list order defines parameter positions: self is 0 and target is 1.
     */
    private final List<PParameter> parameters = Arrays.asList(parameter_self, parameter_target);
    
    private GeneratedPQuery() {
      super(PVisibility.PUBLIC);
    }
    
    @Override
    public String getFullyQualifiedName() {
      return "org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions";
    }
    
    @Override
    public List<String> getParameterNames() {
      return Arrays.asList("self","target");
    }
    
    @Override
    public List<PParameter> getParameters() {
      return parameters;
    }
    
    @Override
    public Set<PBody> doGetContainedBodies() {
      // A null backend with UNSPECIFIED requirement leaves the choice of evaluation backend to the
      // engine's default.
      setEvaluationHints(new QueryEvaluationHint(null, QueryEvaluationHint.BackendRequirement.UNSPECIFIED));
      // A LinkedHashSet keeps the bodies in the order they are added. This query adds only one
      // body.
      Set<PBody> bodies = new LinkedHashSet<>();
      {
        PBody body = new PBody(this);
        // getOrCreateVariableByName returns the same variable for the same name. Reusing "self"
        // and "target" here is what links these variables to the exported parameters.
        PVariable var_self = body.getOrCreateVariableByName("self");
        PVariable var_target = body.getOrCreateVariableByName("target");
        // missionInvolvements is not exported at 616, so it is only a join variable and drops out
        // of the result. Matches are distinct (self, target) pairs. For example, if one component
        // has two involvements that both name mission M1, the result is the single pair (self,
        // M1), and countMatches returns 1, not 2.
        PVariable var_missionInvolvements = body.getOrCreateVariableByName("missionInvolvements");
        // This constraint and the one at 615 type the two exported parameters as SystemComponent
        // and Mission.
        new TypeConstraint(body, Tuples.flatTupleOf(var_self), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "SystemComponent")));
        new TypeConstraint(body, Tuples.flatTupleOf(var_target), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "Mission")));
        // The order of the exported parameters must stay self, then target. It has to agree with
        // the parameters list at 584, with POSITION_SELF and POSITION_TARGET, and with
        // Match.toArray, get(int) and newMatch(Object...).
        body.setSymbolicParameters(Arrays.<ExportedParameter>asList(
           new ExportedParameter(body, var_self, parameter_self),
           new ExportedParameter(body, var_target, parameter_target)
        ));
        // This types self as the source class of the missionInvolvements path that follows.
        new TypeConstraint(body, Tuples.flatTupleOf(var_self), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "SystemComponent")));
        // 	SystemComponent.missionInvolvements(self,missionInvolvements);
        PVariable var__virtual_0_ = body.getOrCreateVariableByName(".virtual{0}");
        // The feature's value links self to each element of missionInvolvements, one pair per
        // element. An empty feature yields no pairs, and so no match for that self.
        new TypeConstraint(body, Tuples.flatTupleOf(var_self, var__virtual_0_), new EStructuralFeatureInstancesKey(getFeatureLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "SystemComponent", "missionInvolvements")));
        new TypeConstraint(body, Tuples.flatTupleOf(var__virtual_0_), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "MissionInvolvement")));
        // Each path step writes its result into its own virtual variable and then equates it with
        // the named variable. This keeps the two steps independent, and they join only through
        // missionInvolvements.
        new Equality(body, var__virtual_0_, var_missionInvolvements);
        new TypeConstraint(body, Tuples.flatTupleOf(var_missionInvolvements), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/ctx/7.0.0", "MissionInvolvement")));
        // 	Involvement.involver(missionInvolvements,target);
        PVariable var__virtual_1_ = body.getOrCreateVariableByName(".virtual{1}");
        // The involver feature belongs to the Involvement class in the core namespace, not the ctx
        // namespace used above. It is reachable here because missionInvolvements was typed as
        // MissionInvolvement at 624 and 626.
        new TypeConstraint(body, Tuples.flatTupleOf(var_missionInvolvements, var__virtual_1_), new EStructuralFeatureInstancesKey(getFeatureLiteral("http://www.lanvivio.org/capella/core/core/7.0.0", "Involvement", "involver")));
        new TypeConstraint(body, Tuples.flatTupleOf(var__virtual_1_), new EClassTransitiveInstancesKey((EClass)getClassifierLiteral("http://www.lanvivio.org/capella/core/core/7.0.0", "InvolverElement")));
        // This ties the involver to target, so target must satisfy both the InvolverElement
        // constraint at 630 and the Mission constraint at 615. An involvement whose involver is an
        // InvolverElement but not a Mission produces no match.
        new Equality(body, var__virtual_1_, var_target);
        bodies.add(body);
      }
      {
        // This attaches the Surrogate annotation, with feature set to "involvingMissions", to the
        // query, where it can be read from the query's annotations.
        PAnnotation annotation = new PAnnotation("Surrogate");
        annotation.addAttribute("feature", "involvingMissions");
        addAnnotation(annotation);
      }
      return bodies;
    }
  }
  
  /** 
   * Returns the singleton instance of the query specification of this pattern.
   * 
   * @return the singleton instance of the query specification
   * 
   */
  public static org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions instance() {
    // Reading INSTANCE first triggers LazyHolder's class initialization. A failure in the
    // constructor or in ensureInitialized then arrives here as ExceptionInInitializerError. Only
    // the first failing access raises that error; later accesses to a class whose initialization
    // failed raise NoClassDefFoundError, which is not caught here.
    try{
        return LazyHolder.INSTANCE;
    } catch (ExceptionInInitializerError err) {
        throw processInitializerError(err);
    }
  }
  
  @Override
  protected org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher instantiate(final ViatraQueryEngine engine) {
    return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher.on(engine);
  }
  
  @Override
  public org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher instantiate() {
    return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Matcher.create();
  }
  
  @Override
  public org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match newEmptyMatch() {
    return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newEmptyMatch();
  }
  
  @Override
  public org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match newMatch(final Object... parameters) {
    // At least two parameters are required, in the order self, target. Fewer parameters throw
    // ArrayIndexOutOfBoundsException. A wrongly typed value throws ClassCastException here,
    // because there is no catch as there is in arrayToMatch.
    return org.lanvivio.capella.viatra.core.data.ctx.surrogate.SystemComponent__involvingMissions.Match.newMatch((org.lanvivio.capella.core.data.ctx.SystemComponent) parameters[0], (org.lanvivio.capella.core.data.ctx.Mission) parameters[1]);
  }
}
