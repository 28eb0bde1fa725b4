package org.lanvivio.capella.datascience.netcdf.ui.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.lanvivio.capella.datascience.netcdf.ui.views.INetCDFPlotPart;

/**
 * Binds the toolbar controls of the plot parts (the variable combo of the NC editor, the slider of
 * the extra dimensions) to the part they act on.
 */
public final class PartContributionHelper {

	private PartContributionHelper() {
	}

	/**
	 * Hands the part to each control among the items (also inside sub-items and toolbar items) that
	 * has a public setOwningPart or setOwningEditor method taking it. The controls live in bundles
	 * above this one, so the method is found by its name.
	 */
	public static void bindContributionItems(IContributionItem[] items, IWorkbenchPart part) {
		if (items == null || part == null) {
			return;
		}
		for (IContributionItem item : items) {
			IContributionItem inner = item;
			while (inner instanceof SubContributionItem sub) {
				inner = sub.getInnerItem();
			}
			if (inner instanceof ToolBarContributionItem toolBarItem) {
				bindContributionItems(toolBarItem.getToolBarManager().getItems(), part);
				continue;
			}
			bind(inner, part);
		}
		bindToolControls(part);
	}

	private static void bind(Object control, IWorkbenchPart part) {
		for (Method method : control.getClass().getMethods()) {
			if ((method.getName().equals("setOwningPart") || method.getName().equals("setOwningEditor"))
					&& method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(part)) {
				try {
					method.invoke(control, part);
				} catch (ReflectiveOperationException e) {
					// a control that cannot take it keeps its binding
				}
			}
		}
	}

	/**
	 * The toolbar controls that plugin.xml contributes are not items of the part's action bars: those
	 * of a view's toolbar, and for an editor those of the window's toolbars, are bound too (each stands
	 * in the workbench model in the wrapper that made it).
	 */
	private static void bindToolControls(IWorkbenchPart part) {
		try {
			EModelService models = part.getSite().getService(EModelService.class);
			List<MUIElement> roots = new ArrayList<>();
			if (part instanceof IViewPart) {
				MPart model = part.getSite().getService(MPart.class);
				if (model != null && model.getToolbar() != null) {
					roots.add(model.getToolbar());
				}
			} else if (part.getSite().getService(MWindow.class) instanceof MTrimmedWindow window) {
				roots.addAll(window.getTrimBars());
			}
			for (MUIElement root : roots) {
				for (MToolControl control : models.findElements(root, null, MToolControl.class, null)) {
					Object wrapper = control.getObject();
					if (wrapper != null) {
						Field contribution = wrapper.getClass().getDeclaredField("contribution");
						contribution.setAccessible(true);
						if (contribution.get(wrapper) != null) {
							bind(contribution.get(wrapper), part);
						}
					}
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// the controls keep their binding
		}
	}

	/**
	 * The part a toolbar control acts on: the part whose widgets hold it, else the view whose toolbar
	 * holds it, else (main toolbar) the active plot part of the window, editor first.
	 */
	public static IWorkbenchPart findOwningPart(Control control, IWorkbenchWindow window, String id) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c.getData(IWorkbenchPart.class.getName()) instanceof IWorkbenchPart part) {
				return part;
			}
		}
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null) {
			return null;
		}
		for (IViewReference reference : page.getViewReferences()) {
			IWorkbenchPart part = reference.getPart(false);
			if (part != null && part.getSite() instanceof IViewSite site) {
				IToolBarManager toolBar = site.getActionBars().getToolBarManager();
				Control toolBarControl = toolBar instanceof ToolBarManager manager ? manager.getControl() : null;
				for (Control c = control; c != null && toolBarControl != null; c = c.getParent()) {
					if (c == toolBarControl) {
						return part;
					}
				}
			}
		}
		if (page.getActiveEditor() instanceof INetCDFPlotPart) {
			return page.getActiveEditor();
		}
		return page.getActivePart() instanceof INetCDFPlotPart ? page.getActivePart() : null;
	}
}
