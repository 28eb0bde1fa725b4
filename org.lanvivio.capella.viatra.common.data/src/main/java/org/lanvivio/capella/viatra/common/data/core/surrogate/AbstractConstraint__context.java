package org.lanvivio.capella.viatra.common.data.core.surrogate;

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
 * Query specification for the pattern that pairs each AbstractConstraint (self) with a
 * ModelElement (target) whose ownedConstraints contains it. The specification is a singleton
 * reached through instance().
 */
@SuppressWarnings("all")
public final class AbstractConstraint__context extends BaseGeneratedEMFQuerySpecification<AbstractConstraint__context.Matcher> {
  /**
   * Pattern-specific match representation of the org.lanvivio.capella.viatra.common.data.core.surrogate.AbstractConstraint__context pattern,
   * to be used in conjunction with {@link AbstractConstraint__context.Matcher}.
   * 
   * <p>Class fields correspond to parameters of the pattern. Fields with value null are considered unassigned.
   * Each instance is a (possibly partial) substitution of pattern parameters,
   * usable to represent a match of the pattern in the result of a query,
   * or to specify the bound (fixed) input parameters when issuing a query.
   * 
   * @see AbstractConstraint__context.Matcher
   * 
   */
  public abstract static class Match extends BasePatternMatch {
    /**
     * A null field means the parameter is unbound. Queries treat it as "any value".
     */
    private org.lanvivio.capella.common.data.modellingcore.AbstractConstraint fSelf;

    private org.lanvivio.capella.common.data.modellingcore.ModelElement fTarget;

    /**
     * The order here must match the positions used by get(int), toArray() and the matcher's
     * POSITION constants.
     */
    private static List<String> parameterNames = makeImmutableList("self", "target");

    private Match(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      this.fSelf = pSelf;
      this.fTarget = pTarget;
    }

    @Override
    public Object get(final String parameterName) {
      switch(parameterName) {
          case "self": return this.fSelf;
          case "target": return this.fTarget;
          // An unknown name returns null, the same as an unbound parameter, so callers cannot tell
          // the two apart.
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

    public org.lanvivio.capella.common.data.modellingcore.AbstractConstraint getSelf() {
      return this.fSelf;
    }

    public org.lanvivio.capella.common.data.modellingcore.ModelElement getTarget() {
      return this.fTarget;
    }

    @Override
    public boolean set(final String parameterName, final Object newValue) {
      // Immutable matches reject every write, including writes to unknown names.
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      if ("self".equals(parameterName) ) {
          // A value of the wrong type fails here with ClassCastException. A null value is accepted
          // and unbinds the parameter.
          this.fSelf = (org.lanvivio.capella.common.data.modellingcore.AbstractConstraint) newValue;
          return true;
      }
      if ("target".equals(parameterName) ) {
          this.fTarget = (org.lanvivio.capella.common.data.modellingcore.ModelElement) newValue;
          return true;
      }
      // An unknown name leaves the match unchanged and reports false.
      return false;
    }

    public void setSelf(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fSelf = pSelf;
    }

    public void setTarget(final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      if (!isMutable()) throw new java.lang.UnsupportedOperationException();
      this.fTarget = pTarget;
    }

    @Override
    public String patternName() {
      return "org.lanvivio.capella.viatra.common.data.core.surrogate.AbstractConstraint__context";
    }

    @Override
    public List<String> parameterNames() {
      return AbstractConstraint__context.Match.parameterNames;
    }

    @Override
    public Object[] toArray() {
      return new Object[]{fSelf, fTarget};
    }

    @Override
    public AbstractConstraint__context.Match toImmutable() {
      // A mutable match is copied into an immutable one. An immutable match is returned as is,
      // with no copy.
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
      // Objects.hash over the same two fields hashes like the toArray() contents. This keeps the
      // hash consistent with the deepEquals branch in equals.
      return Objects.hash(fSelf, fTarget);
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj)
        return true;
      if (obj == null) {
        return false;
      }
      if ((obj instanceof AbstractConstraint__context.Match)) {
        AbstractConstraint__context.Match other = (AbstractConstraint__context.Match) obj;
        return Objects.equals(fSelf, other.fSelf) && Objects.equals(fTarget, other.fTarget);
      } else {
        // Another IPatternMatch implementation counts as equal when it comes from the same
        // specification and holds the same values in the same order.
        if (!(obj instanceof IPatternMatch)) {
          return false;
        }
        IPatternMatch otherSig  = (IPatternMatch) obj;
        return Objects.equals(specification(), otherSig.specification()) && Arrays.deepEquals(toArray(), otherSig.toArray());
      }
    }

    @Override
    public AbstractConstraint__context specification() {
      return AbstractConstraint__context.instance();
    }

    /**
     * Returns an empty, mutable match.
     * Fields of the mutable match can be filled to create a pattern match object.
     * @return the empty match.
     */
    public static AbstractConstraint__context.Match newEmptyMatch() {
      // Both fields start null, so this match binds nothing until it is filled in.
      return new Mutable(null, null);
    }

    /**
     * Returns a mutable (partial) match.
     * Fields of the mutable match can be filled to create a pattern match object.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the new, mutable (partial) match object.
     */
    public static AbstractConstraint__context.Match newMutableMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return new Mutable(pSelf, pTarget);
    }

    /**
     * Returns a new (partial) match.
     * This can be used e.g. to call the matcher with a partial match.
     * <p>The returned match will be immutable. Use {@link #newEmptyMatch()} to obtain a mutable match object.
     * @param pSelf the fixed value of pattern parameter self, or null if not bound.
     * @param pTarget the fixed value of pattern parameter target, or null if not bound.
     * @return the (partial) match object.
     */
    public static AbstractConstraint__context.Match newMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return new Immutable(pSelf, pTarget);
    }

    /**
     * Mutability is fixed by subclass, so isMutable() never changes for a given instance.
     */
    private static final class Mutable extends AbstractConstraint__context.Match {
      Mutable(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
        super(pSelf, pTarget);
      }

      @Override
      public boolean isMutable() {
        return true;
      }
    }

    private static final class Immutable extends AbstractConstraint__context.Match {
      Immutable(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
        super(pSelf, pTarget);
      }

      @Override
      public boolean isMutable() {
        return false;
      }
    }
  }

  /**
   * Generated pattern matcher API of the org.lanvivio.capella.viatra.common.data.core.surrogate.AbstractConstraint__context pattern,
   * providing pattern-specific query methods.
   * 
   * <p>Use the pattern matcher on a given model via {@link #on(ViatraQueryEngine)},
   * e.g. in conjunction with {@link ViatraQueryEngine#on(Notifier)}.
   * 
   * <p>Matches of the pattern will be represented as {@link AbstractConstraint__context.Match}.
   * 
   * @see AbstractConstraint__context.Match
   * 
   */
  public static class Matcher extends BaseMatcher<AbstractConstraint__context.Match> {
    /**
     * These indices must agree with the order of the query parameters and with Match.toArray().
     */
    private static final int POSITION_SELF = 0;

    private static final int POSITION_TARGET = 1;

    private static final Logger LOGGER = ViatraQueryLoggingUtil.getLogger(AbstractConstraint__context.Matcher.class);

    /**
     * Initializes the pattern matcher within an existing VIATRA Query engine.
     * If the pattern matcher is already constructed in the engine, only a light-weight reference is returned.
     * 
     * @param engine the existing VIATRA Query engine in which this matcher will be created.
     * @throws ViatraQueryRuntimeException if an error occurs during pattern matcher creation
     */
    public static AbstractConstraint__context.Matcher on(final ViatraQueryEngine engine) {
      // check if matcher already exists
      AbstractConstraint__context.Matcher matcher = engine.getExistingMatcher(querySpecification());
      // If the engine holds no matcher for this specification yet, getMatcher creates and
      // registers one. Later calls then reuse it.
      if (matcher == null) {
        matcher = (AbstractConstraint__context.Matcher)engine.getMatcher(querySpecification());
      }
      return matcher;
    }

    /**
     * @noreference This method is for internal matcher construction by the framework; please use {@link #on(ViatraQueryEngine)} instead.
     */
    public static AbstractConstraint__context.Matcher create() {
      return new AbstractConstraint__context.Matcher();
    }

    /**
     * This is private so outside code goes through on(engine) and shares the engine's matcher. The
     * framework builds instances through create().
     */
    private Matcher() {
      super(querySpecification());
    }

    /**
     * Returns all matches of the pattern.
     *
     * <p>The matches struct will be represented as a {@link AbstractConstraint__context.Match}.
     * 
     * @return the (possibly empty) set of all matches.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Collection<AbstractConstraint__context.Match> getAllMatches(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      // Null arguments leave that parameter unbound. Collecting into a set drops matches that are
      // equal under Match.equals.
      return rawStreamAllMatches(new Object[]{pSelf, pTarget}).collect(Collectors.toSet());
    }

    /**
     * Returns all matches of the pattern.
     *
     * <p>The matches struct will be represented as a {@link AbstractConstraint__context.Match}.
     * 
     * @return a stream of all matches.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<AbstractConstraint__context.Match> streamAllMatches(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return rawStreamAllMatches(new Object[]{pSelf, pTarget});
    }

    /**
     * Returns an arbitrarily chosen match.
     *
     * <p>The matches struct will be represented as a {@link AbstractConstraint__context.Match}.
     * Neither determinism nor randomness of selection is guaranteed.
     * 
     * @return an Optional holding a match if one exists, or an empty Optional if there are no matches.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Optional<AbstractConstraint__context.Match> getOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return rawGetOneArbitraryMatch(new Object[]{pSelf, pTarget});
    }

    /**
     * Indicates whether the given combination of specified pattern parameters constitute a valid pattern match,
     * under any possible substitution of the unspecified parameters (if any).
     * 
     * <p>The parameters must follow the order specified by {@link AbstractConstraint__context.Match#parameterNames()}.
     * 
     * @return true if the input is a valid (partial) match of the pattern.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public boolean hasMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return rawHasMatch(new Object[]{pSelf, pTarget});
    }

    /**
     * Returns the number of all matches of the pattern.
     *
     * <p>The matches struct will be represented as a {@link AbstractConstraint__context.Match}.
     * 
     * @return the number of pattern matches found.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public int countMatches(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return rawCountMatches(new Object[]{pSelf, pTarget});
    }

    /**
     * Executes the given processor on an arbitrarily chosen match.
     * 
     * <p>The matches struct will be represented as a {@link AbstractConstraint__context.Match}.
     * Neither determinism nor randomness of selection is guaranteed.
     * 
     * @param processor the action that will process the selected match.
     * @return true if the input is a valid (partial) match of the pattern.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public boolean forOneArbitraryMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget, final Consumer<? super AbstractConstraint__context.Match> processor) {
      // The processor runs at most once, and only when the method returns true.
      return rawForOneArbitraryMatch(new Object[]{pSelf, pTarget}, processor);
    }

    /**
     * Returns a new (partial) match.
     * This can be used e.g. to call the matcher with a partial match.
     * 
     * <p>The returned match will be immutable. Use {@link #newEmptyMatch()} to obtain a mutable match object.
     * @return the (partial) match object.
     * 
     */
    public AbstractConstraint__context.Match newMatch(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf, final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return AbstractConstraint__context.Match.newMatch(pSelf, pTarget);
    }

    /**
     * Retrieve the set of values that occur in matches for self.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     */
    protected Stream<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> rawStreamAllValuesOfself(final Object[] parameters) {
      // The cast cannot fail for values the engine produced. The parameter's type constraint
      // limits position 0 to AbstractConstraint.
      return rawStreamAllValues(POSITION_SELF, parameters).map(org.lanvivio.capella.common.data.modellingcore.AbstractConstraint.class::cast);
    }

    /**
     * Retrieve the set of values that occur in matches for self.
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> getAllValuesOfself() {
      // An empty parameter array binds nothing, so this yields every self that occurs in any
      // match.
      return rawStreamAllValuesOfself(emptyArray()).collect(Collectors.toSet());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> streamAllValuesOfself() {
      return rawStreamAllValuesOfself(emptyArray());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> streamAllValuesOfself(final AbstractConstraint__context.Match partialMatch) {
      return rawStreamAllValuesOfself(partialMatch.toArray());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> streamAllValuesOfself(final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      // Null at position 0 leaves self free while target stays fixed. For example {null, e} gives
      // every constraint that e owns.
      return rawStreamAllValuesOfself(new Object[]{null, pTarget});
    }

    /**
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> getAllValuesOfself(final AbstractConstraint__context.Match partialMatch) {
      return rawStreamAllValuesOfself(partialMatch.toArray()).collect(Collectors.toSet());
    }

    /**
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.AbstractConstraint> getAllValuesOfself(final org.lanvivio.capella.common.data.modellingcore.ModelElement pTarget) {
      return rawStreamAllValuesOfself(new Object[]{null, pTarget}).collect(Collectors.toSet());
    }

    /**
     * Retrieve the set of values that occur in matches for target.
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     */
    protected Stream<org.lanvivio.capella.common.data.modellingcore.ModelElement> rawStreamAllValuesOftarget(final Object[] parameters) {
      return rawStreamAllValues(POSITION_TARGET, parameters).map(org.lanvivio.capella.common.data.modellingcore.ModelElement.class::cast);
    }

    /**
     * Retrieve the set of values that occur in matches for target.
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.ModelElement> getAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray()).collect(Collectors.toSet());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.ModelElement> streamAllValuesOftarget() {
      return rawStreamAllValuesOftarget(emptyArray());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.ModelElement> streamAllValuesOftarget(final AbstractConstraint__context.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray());
    }

    /**
     * @return the stream of all values, or an empty stream if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Stream<org.lanvivio.capella.common.data.modellingcore.ModelElement> streamAllValuesOftarget(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf) {
      // Null at position 1 leaves target free. For example {c, null} gives every element whose
      // ownedConstraints holds c.
      return rawStreamAllValuesOftarget(new Object[]{pSelf, null});
    }

    /**
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.ModelElement> getAllValuesOftarget(final AbstractConstraint__context.Match partialMatch) {
      return rawStreamAllValuesOftarget(partialMatch.toArray()).collect(Collectors.toSet());
    }

    /**
     * @return the Set of all values, or empty set if there are no matches
     * @throws ViatraQueryEngineException if the evaluation can not be carried out
     * 
     */
    public Set<org.lanvivio.capella.common.data.modellingcore.ModelElement> getAllValuesOftarget(final org.lanvivio.capella.common.data.modellingcore.AbstractConstraint pSelf) {
      return rawStreamAllValuesOftarget(new Object[]{pSelf, null}).collect(Collectors.toSet());
    }

    @Override
    protected AbstractConstraint__context.Match tupleToMatch(final Tuple t) {
      try {
          // A mistyped tuple is logged and turned into a null match rather than an exception, so
          // callers of this hook must expect null.
          return AbstractConstraint__context.Match.newMatch((org.lanvivio.capella.common.data.modellingcore.AbstractConstraint) t.get(POSITION_SELF), (org.lanvivio.capella.common.data.modellingcore.ModelElement) t.get(POSITION_TARGET));
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in tuple not properly typed!",e);
          return null;
      }
    }

    @Override
    protected AbstractConstraint__context.Match arrayToMatch(final Object[] match) {
      try {
          return AbstractConstraint__context.Match.newMatch((org.lanvivio.capella.common.data.modellingcore.AbstractConstraint) match[POSITION_SELF], (org.lanvivio.capella.common.data.modellingcore.ModelElement) match[POSITION_TARGET]);
      } catch(ClassCastException e) {
          LOGGER.error("Element(s) in array not properly typed!",e);
          return null;
      }
    }

    @Override
    protected AbstractConstraint__context.Match arrayToMatchMutable(final Object[] match) {
      try {
          // This is the mutable counterpart of arrayToMatch. It fails the same way, with a log
          // entry and a null result.
          return AbstractConstraint__context.Match.newMutableMatch((org.lanvivio.capella.common.data.modellingcore.AbstractConstraint) match[POSITION_SELF], (org.lanvivio.capella.common.data.modellingcore.ModelElement) match[POSITION_TARGET]);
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
    public static IQuerySpecification<AbstractConstraint__context.Matcher> querySpecification() {
      return AbstractConstraint__context.instance();
    }
  }

  private AbstractConstraint__context() {
    super(AbstractConstraint__context.GeneratedPQuery.INSTANCE);
  }

  /**
   * @return the singleton instance of the query specification
   * @throws ViatraQueryRuntimeException if the pattern definition could not be loaded
   * 
   */
  public static AbstractConstraint__context instance() {
    // The holder class is loaded on the first call. If its initialization fails, the
    // ExceptionInInitializerError is turned into the framework's runtime exception instead of
    // escaping raw.
    try{
        return AbstractConstraint__context.LazyHolder.INSTANCE;
    } catch (ExceptionInInitializerError err) {
        throw processInitializerError(err);
    }
  }

  @Override
  protected AbstractConstraint__context.Matcher instantiate(final ViatraQueryEngine engine) {
    // Creating through the engine goes through on(), so an existing matcher in that engine is
    // reused.
    return AbstractConstraint__context.Matcher.on(engine);
  }

  @Override
  public AbstractConstraint__context.Matcher instantiate() {
    return AbstractConstraint__context.Matcher.create();
  }

  @Override
  public AbstractConstraint__context.Match newEmptyMatch() {
    return AbstractConstraint__context.Match.newEmptyMatch();
  }

  @Override
  public AbstractConstraint__context.Match newMatch(final Object... parameters) {
    // At least two entries are needed, or indexing fails. Wrong types throw ClassCastException
    // here, because unlike arrayToMatch nothing catches it.
    return AbstractConstraint__context.Match.newMatch((org.lanvivio.capella.common.data.modellingcore.AbstractConstraint) parameters[0], (org.lanvivio.capella.common.data.modellingcore.ModelElement) parameters[1]);
  }

  /**
   * Inner class allowing the singleton instance of {@link AbstractConstraint__context} to be created
   *     <b>not</b> at the class load time of the outer class,
   *     but rather at the first call to {@link AbstractConstraint__context#instance()}.
   * 
   */
  private static class LazyHolder {
    /**
     * Field initializers run in textual order. INSTANCE must be assigned before STATIC_INITIALIZER
     * calls ensureInitialized on it, or that call would see null.
     */
    private static final AbstractConstraint__context INSTANCE = new AbstractConstraint__context();

    /**
     * Runs the internal initialization of {@link #INSTANCE} when this holder class is loaded.
     * @noreference This field should not be used within application code.
     */
    private static final Object STATIC_INITIALIZER = ensureInitialized();

    /**
     * This returns null only so it can initialize a static field. Its real effect is the call on
     * INSTANCE.
     */
    public static Object ensureInitialized() {
      INSTANCE.ensureInitializedInternal();
      return null;
    }
  }

  private static class GeneratedPQuery extends BaseGeneratedEMFPQuery {
    /**
     * This is created once per class load. The outer constructor passes this single instance to
     * the superclass.
     */
    private static final AbstractConstraint__context.GeneratedPQuery INSTANCE = new GeneratedPQuery();

    private final PParameter parameter_self = new PParameter("self", "org.lanvivio.capella.common.data.modellingcore.AbstractConstraint", new EClassTransitiveInstancesKey((EClass) getClassifierLiteralSafe("http://www.lanvivio.org/capella/common/core/7.0.0", "AbstractConstraint")), PParameterDirection.INOUT);

    private final PParameter parameter_target = new PParameter("target", "org.lanvivio.capella.common.data.modellingcore.ModelElement", new EClassTransitiveInstancesKey((EClass) getClassifierLiteralSafe("http://www.lanvivio.org/capella/common/core/7.0.0", "ModelElement")), PParameterDirection.INOUT);

    /**
     * This order is the positional contract for every Object[] and Tuple used by the matcher:
     * index 0 is self, index 1 is target.
     */
    private final List<PParameter> parameters = Arrays.asList(parameter_self, parameter_target);

    private GeneratedPQuery() {
      super(PVisibility.PUBLIC);
    }

    @Override
    public String getFullyQualifiedName() {
      return "org.lanvivio.capella.viatra.common.data.core.surrogate.AbstractConstraint__context";
    }

    @Override
    public List<String> getParameterNames() {
      return Arrays.asList("self", "target");
    }

    @Override
    public List<PParameter> getParameters() {
      return parameters;
    }

    @Override
    public Set<PBody> doGetContainedBodies() {
      // A null backend factory with UNSPECIFIED requirement leaves the choice of evaluation
      // backend to the engine's defaults.
      setEvaluationHints(new QueryEvaluationHint(null, QueryEvaluationHint.BackendRequirement.UNSPECIFIED));
      Set<PBody> bodies = new LinkedHashSet<>();
      {
        PBody body = new PBody(this);
        PVariable var_self = body.getOrCreateVariableByName("self");
        PVariable var_target = body.getOrCreateVariableByName("target");
        // The parameter types are repeated as body constraints. Transitive instance keys accept
        // instances of subclasses too.
        new TypeConstraint(body, Tuples.flatTupleOf(var_self), new EClassTransitiveInstancesKey((EClass) getClassifierLiteral("http://www.lanvivio.org/capella/common/core/7.0.0", "AbstractConstraint")));
        new TypeConstraint(body, Tuples.flatTupleOf(var_target), new EClassTransitiveInstancesKey((EClass) getClassifierLiteral("http://www.lanvivio.org/capella/common/core/7.0.0", "ModelElement")));
        // The exported parameters must follow the order of the parameters list (self at 0, target
        // at 1). POSITION_SELF, POSITION_TARGET and Match.get(int) all rely on that order.
        body.setSymbolicParameters(Arrays.<ExportedParameter>asList(
           new ExportedParameter(body, var_self, parameter_self),
           new ExportedParameter(body, var_target, parameter_target)
        ));
        // 	ModelElement(target)
        new TypeConstraint(body, Tuples.flatTupleOf(var_target), new EClassTransitiveInstancesKey((EClass) getClassifierLiteral("http://www.lanvivio.org/capella/common/core/7.0.0", "ModelElement")));
        // The pattern walks from target to self. The hidden variable stands for each element in
        // target's ownedConstraints. It must be an AbstractConstraint, and the Equality below
        // makes it the same element as self. So a match is a (constraint, owner) pair in which the
        // owner lists the constraint in ownedConstraints.
        PVariable var__virtual_0_ = body.getOrCreateVariableByName(".virtual{0}");
        new TypeConstraint(body, Tuples.flatTupleOf(var_target, var__virtual_0_), new EStructuralFeatureInstancesKey(getFeatureLiteral("http://www.lanvivio.org/capella/common/core/7.0.0", "ModelElement", "ownedConstraints")));
        new TypeConstraint(body, Tuples.flatTupleOf(var__virtual_0_), new EClassTransitiveInstancesKey((EClass) getClassifierLiteral("http://www.lanvivio.org/capella/common/core/7.0.0", "AbstractConstraint")));
        // Without this equality, self would be unconstrained by the ownedConstraints walk, and
        // every AbstractConstraint would pair with every owner that has any constraint.
        new Equality(body, var__virtual_0_, var_self);
        bodies.add(body);
      }
      {
        // This marks the pattern with a Surrogate annotation whose feature attribute is "context".
        // Code that reads the annotation takes this query as the definition of the context
        // feature. Changing the attribute value detaches the query from that feature.
        PAnnotation annotation = new PAnnotation("Surrogate");
        annotation.addAttribute("feature", "context");
        addAnnotation(annotation);
      }
      return bodies;
    }
  }
}
