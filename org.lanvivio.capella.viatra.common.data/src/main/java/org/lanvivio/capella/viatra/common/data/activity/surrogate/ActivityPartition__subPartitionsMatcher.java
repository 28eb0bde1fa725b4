/*
 * Answers a two-parameter pattern query whose matches are pairs of ActivityPartition values named
 * self and target. Each typed method packs its arguments into an Object array ordered by
 * POSITION_SELF and POSITION_TARGET and hands it to the matching raw method inherited from
 * BaseMatcher. A null entry in that array leaves its position unbound. Results return from the
 * engine as tuples or arrays, and the overridden conversion methods turn them into
 * ActivityPartition__subPartitionsMatch objects. The getAllValuesOf methods gather one position of
 * the matching pairs into a fresh HashSet.
 */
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
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityPartition__subPartitionsQuerySpecification;

public class ActivityPartition__subPartitionsMatcher extends BaseMatcher<ActivityPartition__subPartitionsMatch> {

	/**
	 * Index of self in the parameter arrays and tuples handled here, with target at 1, so every
	 * wrapper builds its array as {self, target}.
	 */
	private static final int POSITION_SELF = 0;

	private static final int POSITION_TARGET = 1;

	/**
	 * Reuses a matcher the engine already holds for this specification and asks the engine to
	 * build one only when that lookup returns null; the cast relies on the specification producing
	 * this matcher type.
	 */
	public static ActivityPartition__subPartitionsMatcher on(
			final ViatraQueryEngine engine) throws ViatraQueryException {
		ActivityPartition__subPartitionsMatcher matcher = 
				(ActivityPartition__subPartitionsMatcher) engine.getExistingMatcher(querySpecification());
		if (matcher == null) {
			matcher = (ActivityPartition__subPartitionsMatcher) engine.getMatcher(querySpecification());
		}
		return matcher;
	}

	/**
	 * Builds a matcher through the private constructor rather than through an engine, so the
	 * result is not one returned by getExistingMatcher or getMatcher.
	 */
	public static ActivityPartition__subPartitionsMatcher create()
			throws ViatraQueryException {
		return new ActivityPartition__subPartitionsMatcher();
	}

	private final static Logger LOGGER = ViatraQueryLoggingUtil
			.getLogger(ActivityPartition__subPartitionsMatcher.class);

	/**
	 * Hands the specification singleton to BaseMatcher; a ViatraQueryException from loading it
	 * reaches the caller of create().
	 */
	private ActivityPartition__subPartitionsMatcher()
			throws ViatraQueryException {
		super(querySpecification());
	}

	/**
	 * Passing null for an argument leaves that position free, so getAllMatches(p, null) returns
	 * every pair whose self is p.
	 */
	public Collection<ActivityPartition__subPartitionsMatch> getAllMatches(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawGetAllMatches(new Object[] { pSelf, pTarget });
	}

	public ActivityPartition__subPartitionsMatch getOneArbitraryMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawGetOneArbitraryMatch(new Object[] { pSelf, pTarget });
	}

	/**
	 * True when at least one pair fits the given bindings; countMatches returns how many do.
	 */
	public boolean hasMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawHasMatch(new Object[] { pSelf, pTarget });
	}

	public int countMatches(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawCountMatches(new Object[] { pSelf, pTarget });
	}

	/**
	 * Calls processor once for each match of the bindings, while forOneArbitraryMatch handles at
	 * most one and returns whether it found any.
	 */
	public void forEachMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget,
			final IMatchProcessor<? super ActivityPartition__subPartitionsMatch> processor) {
		rawForEachMatch(new Object[] { pSelf, pTarget }, processor);
	}

	public boolean forOneArbitraryMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget,
			final IMatchProcessor<? super ActivityPartition__subPartitionsMatch> processor) {
		return rawForOneArbitraryMatch(new Object[] { pSelf, pTarget }, processor);
	}

	/**
	 * Builds a match object through the match class without querying the engine, so the pair need
	 * not occur among the real matches.
	 */
	public ActivityPartition__subPartitionsMatch newMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return ActivityPartition__subPartitionsMatch.newMatch(pSelf, pTarget);
	}

	/**
	 * Runs the query with the given bindings and adds the self value of each match to a new
	 * HashSet, so a partition that appears in several pairs is listed once.
	 */
	protected Set<org.lanvivio.capella.common.data.activity.ActivityPartition> rawAccumulateAllValuesOfself(
			final Object[] parameters) {
		final Set<org.lanvivio.capella.common.data.activity.ActivityPartition> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityPartition>();
		rawAccumulateAllValues(POSITION_SELF, parameters, results);
		return results;
	}

	/**
	 * emptyArray() binds no position, so this returns every self value found in any match.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself() {
		return rawAccumulateAllValuesOfself(emptyArray());
	}

	/**
	 * The partial match is flattened with toArray(), so each non-null value it carries, its own
	 * self included, narrows the search.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself(
			final ActivityPartition__subPartitionsMatch partialMatch) {
		return rawAccumulateAllValuesOfself(partialMatch.toArray());
	}

	/**
	 * Fixes target and leaves self null, which gives every self paired with pTarget.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawAccumulateAllValuesOfself(new Object[] { null, pTarget });
	}

	/**
	 * Works like the self accumulator but reads POSITION_TARGET from each match.
	 */
	protected Set<org.lanvivio.capella.common.data.activity.ActivityPartition> rawAccumulateAllValuesOftarget(
			final Object[] parameters) {
		final Set<org.lanvivio.capella.common.data.activity.ActivityPartition> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityPartition>();
		rawAccumulateAllValues(POSITION_TARGET, parameters, results);
		return results;
	}

	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget() {
		return rawAccumulateAllValuesOftarget(emptyArray());
	}

	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(
			final ActivityPartition__subPartitionsMatch partialMatch) {
		return rawAccumulateAllValuesOftarget(partialMatch.toArray());
	}

	/**
	 * Fixes self and leaves target null: for matches (p, a) and (p, b) a call with p returns {a,
	 * b}.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf) {
		return rawAccumulateAllValuesOftarget(new Object[] { pSelf, null });
	}

	/**
	 * Casts both tuple entries to ActivityPartition; if either cast fails the error is logged and
	 * null is returned in place of a match.
	 */
	@Override
	protected ActivityPartition__subPartitionsMatch tupleToMatch(
			final Tuple t) {
		try {
			return ActivityPartition__subPartitionsMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) t.get(POSITION_SELF),
					(org.lanvivio.capella.common.data.activity.ActivityPartition) t.get(POSITION_TARGET));
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in tuple not properly typed!",e);
			return null;
		}
	}

	/**
	 * The same conversion from a plain array, producing the match through newMatch.
	 */
	@Override
	protected ActivityPartition__subPartitionsMatch arrayToMatch(
			final Object[] match) {
		try {
			return ActivityPartition__subPartitionsMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_SELF],
					(org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in array not properly typed!",e);
			return null;
		}
	}

	/**
	 * Differs from arrayToMatch only in building the match through newMutableMatch.
	 */
	@Override
	protected ActivityPartition__subPartitionsMatch arrayToMatchMutable(
			final Object[] match) {
		try {
			return ActivityPartition__subPartitionsMatch.newMutableMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_SELF],
					(org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in array not properly typed!",e);
			return null;
		}
	}

	/**
	 * Supplies the specification from instance(); on, create and the constructor all depend on it.
	 */
	public static IQuerySpecification<ActivityPartition__subPartitionsMatcher> querySpecification()
			throws ViatraQueryException {
		return ActivityPartition__subPartitionsQuerySpecification.instance();
	}
}
