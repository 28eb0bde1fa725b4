/*
 * Answers the superPartition query, whose matches pair two ActivityPartition values as self and
 * target, on top of BaseMatcher's array-based raw methods. Each typed method puts its arguments
 * into an Object array at POSITION_SELF and POSITION_TARGET, and a null entry leaves that slot
 * free, so one call can either check a specific pair or search along one side. Engine results come
 * back through tupleToMatch and arrayToMatch as immutable ActivityPartition__superPartitionMatch
 * objects, and through arrayToMatchMutable as mutable ones. Matchers are normally obtained through
 * on(engine), which reuses a matcher the engine already holds.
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
import org.lanvivio.capella.viatra.common.data.activity.surrogate.util.ActivityPartition__superPartitionQuerySpecification;

public class ActivityPartition__superPartitionMatcher extends BaseMatcher<ActivityPartition__superPartitionMatch> {

	/**
	 * Self is read from slot 0 and target from slot 1 here, the same order as the match class's
	 * toArray(), so partial matches can be passed through unchanged.
	 */
	private static final int POSITION_SELF = 0;

	private static final int POSITION_TARGET = 1;

	/**
	 * Prefers the engine's existing matcher for this specification and calls getMatcher only when
	 * none is registered; both results are cast to this class.
	 */
	public static ActivityPartition__superPartitionMatcher on(
			final ViatraQueryEngine engine) throws ViatraQueryException {
		ActivityPartition__superPartitionMatcher matcher = 
				(ActivityPartition__superPartitionMatcher) engine.getExistingMatcher(querySpecification());
		if (matcher == null) {
			matcher = (ActivityPartition__superPartitionMatcher) engine.getMatcher(querySpecification());
		}
		return matcher;
	}

	/**
	 * Creates a matcher outside any engine through the private constructor.
	 */
	public static ActivityPartition__superPartitionMatcher create()
			throws ViatraQueryException {
		return new ActivityPartition__superPartitionMatcher();
	}

	private final static Logger LOGGER = ViatraQueryLoggingUtil
			.getLogger(ActivityPartition__superPartitionMatcher.class);

	/**
	 * Passes the specification singleton to BaseMatcher, and a ViatraQueryException raised while
	 * loading it propagates.
	 */
	private ActivityPartition__superPartitionMatcher()
			throws ViatraQueryException {
		super(querySpecification());
	}

	/**
	 * Null arguments act as wildcards: getAllMatches(null, null) returns every match the query
	 * has.
	 */
	public Collection<ActivityPartition__superPartitionMatch> getAllMatches(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawGetAllMatches(new Object[] { pSelf, pTarget });
	}

	/**
	 * Returns one match fitting the bindings; with several candidates, which one is returned is
	 * not fixed.
	 */
	public ActivityPartition__superPartitionMatch getOneArbitraryMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawGetOneArbitraryMatch(new Object[] { pSelf, pTarget });
	}

	public boolean hasMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawHasMatch(new Object[] { pSelf, pTarget });
	}

	/**
	 * Counts the matches that fit the bindings; hasMatch answers only whether that count is above
	 * zero.
	 */
	public int countMatches(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawCountMatches(new Object[] { pSelf, pTarget });
	}

	/**
	 * Gives each matching pair to processor in turn, while forOneArbitraryMatch passes at most one
	 * and reports whether it found one.
	 */
	public void forEachMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget,
			final IMatchProcessor<? super ActivityPartition__superPartitionMatch> processor) {
		rawForEachMatch(new Object[] { pSelf, pTarget }, processor);
	}

	public boolean forOneArbitraryMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget,
			final IMatchProcessor<? super ActivityPartition__superPartitionMatch> processor) {
		return rawForOneArbitraryMatch(new Object[] { pSelf, pTarget }, processor);
	}

	/**
	 * Returns an immutable match built directly from the arguments, without consulting the engine.
	 */
	public ActivityPartition__superPartitionMatch newMatch(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf,
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return ActivityPartition__superPartitionMatch.newMatch(pSelf, pTarget);
	}

	/**
	 * Collects the self value of each match that fits the given array into a new HashSet, so
	 * repeated partitions appear once.
	 */
	protected Set<org.lanvivio.capella.common.data.activity.ActivityPartition> rawAccumulateAllValuesOfself(
			final Object[] parameters) {
		final Set<org.lanvivio.capella.common.data.activity.ActivityPartition> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityPartition>();
		rawAccumulateAllValues(POSITION_SELF, parameters, results);
		return results;
	}

	/**
	 * With no position bound, this returns every self appearing in any match.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself() {
		return rawAccumulateAllValuesOfself(emptyArray());
	}

	/**
	 * toArray() turns the partial match into {self, target}, so its non-null values act as
	 * bindings.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself(
			final ActivityPartition__superPartitionMatch partialMatch) {
		return rawAccumulateAllValuesOfself(partialMatch.toArray());
	}

	/**
	 * Binds only target: if (a, t) and (b, t) match, a call with t returns {a, b}.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOfself(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pTarget) {
		return rawAccumulateAllValuesOfself(new Object[] { null, pTarget });
	}

	/**
	 * Reads POSITION_TARGET from each match and otherwise mirrors the self accumulator.
	 */
	protected Set<org.lanvivio.capella.common.data.activity.ActivityPartition> rawAccumulateAllValuesOftarget(
			final Object[] parameters) {
		final Set<org.lanvivio.capella.common.data.activity.ActivityPartition> results = new HashSet<org.lanvivio.capella.common.data.activity.ActivityPartition>();
		rawAccumulateAllValues(POSITION_TARGET, parameters, results);
		return results;
	}

	/**
	 * Returns every target value in any match.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget() {
		return rawAccumulateAllValuesOftarget(emptyArray());
	}

	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(
			final ActivityPartition__superPartitionMatch partialMatch) {
		return rawAccumulateAllValuesOftarget(partialMatch.toArray());
	}

	/**
	 * Binds only self, returning each target paired with pSelf.
	 */
	public Set<org.lanvivio.capella.common.data.activity.ActivityPartition> getAllValuesOftarget(
			final org.lanvivio.capella.common.data.activity.ActivityPartition pSelf) {
		return rawAccumulateAllValuesOftarget(new Object[] { pSelf, null });
	}

	/**
	 * Casts both tuple entries and builds an immutable match; a failed cast is logged and null is
	 * returned.
	 */
	@Override
	protected ActivityPartition__superPartitionMatch tupleToMatch(
			final Tuple t) {
		try {
			return ActivityPartition__superPartitionMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) t.get(POSITION_SELF),
					(org.lanvivio.capella.common.data.activity.ActivityPartition) t.get(POSITION_TARGET));
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in tuple not properly typed!",e);
			return null;
		}
	}

	/**
	 * Builds an immutable match through newMatch, with the same logging and null result on a bad
	 * cast.
	 */
	@Override
	protected ActivityPartition__superPartitionMatch arrayToMatch(
			final Object[] match) {
		try {
			return ActivityPartition__superPartitionMatch.newMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_SELF],
					(org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in array not properly typed!",e);
			return null;
		}
	}

	/**
	 * Uses newMutableMatch, so the returned match accepts setSelf, setTarget and set.
	 */
	@Override
	protected ActivityPartition__superPartitionMatch arrayToMatchMutable(
			final Object[] match) {
		try {
			return ActivityPartition__superPartitionMatch.newMutableMatch((org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_SELF],
					(org.lanvivio.capella.common.data.activity.ActivityPartition) match[POSITION_TARGET]);
		} catch(ClassCastException e) {
			LOGGER.error("Element(s) in array not properly typed!",e);
			return null;
		}
	}

	/**
	 * Returns the specification singleton that ties this matcher to the superPartition pattern.
	 */
	public static IQuerySpecification<ActivityPartition__superPartitionMatcher> querySpecification()
			throws ViatraQueryException {
		return ActivityPartition__superPartitionQuerySpecification.instance();
	}
}
