package org.lanvivio.capella.datascience.netcdf.ui.image;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * What the plot engine draws on: a GC and the size of the whole panel (for a paint event of a
 * control, its client area, whatever part of it is repainted).
 */
public class GCEvent {
	public GC gc;
	public int width;
	public int height;
	public Display display;

	public GCEvent(PaintEvent event) {
		this(event.gc, event.display, event.width, event.height, event.widget);
	}

	public GCEvent(Event event) {
		this(event.gc, event.display, event.width, event.height, event.widget);
	}

	private GCEvent(GC gc, Display display, int width, int height, Object widget) {
		this.gc = gc;
		this.display = display;
		this.width = width;
		this.height = height;
		if (widget instanceof Scrollable control && !control.isDisposed()) {
			this.width = control.getClientArea().width;
			this.height = control.getClientArea().height;
		}
	}
}
