/*
 * Loads localized strings for the diagram helpers: at class load, Eclipse NLS fills each public
 * static String field from the same-named key in the messages bundle.
 */
package org.lanvivio.capella.core.diagram.helpers;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
  /**
   * Renaming a field below requires renaming its key in this bundle too.
   */
  private static final String BUNDLE_NAME = "org.lanvivio.capella.core.diagram.helpers.messages"; //$NON-NLS-1$

  public static String DiagramHelper_0;
  public static String DiagramHelper_1;

  static {
    // initialize resource bundle
    NLS.initializeMessages(BUNDLE_NAME, Messages.class);
  }

  /**
  * Private constructor.
  */
  private Messages() {
    // no code needed
  }

  /****** Titleblock messages *******/
  public static String TitleBlockHelper_24;
  public static String TitleBlockHelper_25;
}
