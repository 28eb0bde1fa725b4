package org.lanvivio.capella.viatra.core.data.information.surrogate;

import org.eclipse.viatra.query.runtime.api.ViatraQueryEngine;
import org.eclipse.viatra.query.runtime.api.impl.BaseGeneratedPatternGroup;

/**
 * A pattern group formed of the patterns of AbstractEventOperation.
 *
 * <p>Use the static instance as any {@link org.eclipse.viatra.query.runtime.api.IPatternGroup}, to conveniently prepare
 * a VIATRA Query engine for matching all patterns of this group at once.
 *
 * <p> From package org.lanvivio.capella.viatra.core.data.information.surrogate, the group contains the definition of the following patterns: <ul>
 * <li>invokingSequenceMessages</li>
 * </ul>
 *
 * @see org.eclipse.viatra.query.runtime.api.IPatternGroup
 *
 */
@SuppressWarnings("all")
public final class AbstractEventOperation extends BaseGeneratedPatternGroup {
  /**
   * Access the pattern group.
   *
   * @return the singleton instance of the group
   */
  public static AbstractEventOperation instance() {
    // Created on the first call, and every later call returns this same group, so its query
    // specification list is filled only once.
    if (INSTANCE == null) {
    	INSTANCE = new AbstractEventOperation();
    }
    return INSTANCE;
  }

  private static AbstractEventOperation INSTANCE;

  /**
   * Private, so the group is obtained only through instance().
   */
  private AbstractEventOperation() {
    // The group's only pattern; preparing an engine with this group prepares matching for
    // invokingSequenceMessages.
    querySpecifications.add(AbstractEventOperation__invokingSequenceMessages.instance());
  }

  public AbstractEventOperation__invokingSequenceMessages getAbstractEventOperation__invokingSequenceMessages() {
    return AbstractEventOperation__invokingSequenceMessages.instance();
  }

  public AbstractEventOperation__invokingSequenceMessages.Matcher getAbstractEventOperation__invokingSequenceMessages(final ViatraQueryEngine engine) {
    // Binds the pattern's matcher to the engine passed in.
    return AbstractEventOperation__invokingSequenceMessages.Matcher.on(engine);
  }
}
