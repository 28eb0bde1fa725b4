/* Stand-in for org.eclipse.emf.search.ui.areas.IModelSearchAreaFactory: makes an engine's area in the model search page. */
package org.eclipse.emf.search.ui.areas;

import org.eclipse.emf.search.ui.pages.AbstractModelSearchPage;
import org.eclipse.swt.widgets.Composite;

public interface IModelSearchAreaFactory {

	IModelSearchArea createArea(Composite parent, AbstractModelSearchPage searchPage);
}
