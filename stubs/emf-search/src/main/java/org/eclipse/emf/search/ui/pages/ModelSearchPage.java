/* Part of the model search stand-in: the model search page as the Search dialog makes it. */
package org.eclipse.emf.search.ui.pages;

public class ModelSearchPage extends AbstractModelSearchPage {
}
