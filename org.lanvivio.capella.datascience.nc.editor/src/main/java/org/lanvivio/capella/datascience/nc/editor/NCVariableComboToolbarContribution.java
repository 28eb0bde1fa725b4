/*
 * Supplies a read-only toolbar combo that lists the variables of one NCEditor and switches that
 * editor's variable when the user picks another. An owning editor is bound in one of three ways:
 * explicitly through setOwningEditor, by resolving the part hosting the control through
 * PartContributionHelper, or through a part listener that binds the first NCEditor it sees. Once
 * bound, a change listener registered on the editor refreshes the combo on the display thread, and
 * user picks become a UIJob that calls selectVariable. The isUpdatingCombo flag separates
 * programmatic refreshes from user choices, and dispose removes both listeners.
 */
package org.lanvivio.capella.datascience.nc.editor;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.eclipse.ui.progress.UIJob;
import org.lanvivio.capella.datascience.netcdf.ui.utils.PartContributionHelper;

public class NCVariableComboToolbarContribution extends WorkbenchWindowControlContribution {
	private ComboViewer variableComboViewer;
	private NCEditor owningEditor;
	/**
	 * Created once per instance, so the same object is added to and later removed from each
	 * editor; a fresh lambda per bind would not match on removal.
	 */
	private INetCDFVariableChangeListener varChangeListener;
	private IPartListener2 partListener;
	/**
	 * Set around every programmatic setInput and setSelection, so the combo's selection listener
	 * does not take a refresh for a user choice and schedule a switch.
	 */
	private boolean isUpdatingCombo = false;

	public NCVariableComboToolbarContribution() {
		super();
		initListener();
	}

	public NCVariableComboToolbarContribution(String id) {
		super(id);
		initListener();
	}

	/**
	 * Constructs the listener used to track variable changes from the associated
	 * {@link NCEditor}.
	 */
	private void initListener() {
		// The arguments are ignored and the whole state is reread from the editor; asyncExec runs
		// that on the UI thread, so notifications from other threads can still update the widget.
		varChangeListener = (newVarName, config) -> Display.getDefault().asyncExec(() -> updateComboFromOwningEditor());
	}

	/**
	 * Associates this combo box with a particular NetCDF editor instance.
	 *
	 * @param editor The editor to bind to.
	 */
	public void setOwningEditor(NCEditor editor) {
		// Rebinding to the same editor skips detaching and re-adding, so the listener is not
		// registered twice; the combo is refreshed in either case.
		if (owningEditor != editor) {
			detachEditor();
			this.owningEditor = editor;
			if (owningEditor != null) {
				this.owningEditor.addVariableChangeListener(varChangeListener);
			}
		}
		updateComboFromOwningEditor();
	}

	/**
	 * @return the {@link NCEditor} instance currently bound to this contribution,
	 *         or {@code null} if none is set.
	 */
	public NCEditor getOwningEditor() {
		return this.owningEditor;
	}

	@Override
	protected Control createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout glContainer = new GridLayout(1, false);
		glContainer.marginTop = -1;
		glContainer.marginHeight = 0;
		glContainer.marginWidth = 0;
		container.setLayout(glContainer);

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		// A fixed width of 220 pixels, with no horizontal grab, so the combo does not stretch with
		// long names.
		gd.widthHint = 220;

		variableComboViewer = new ComboViewer(container, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		variableComboViewer.getControl().setLayoutData(gd);
		variableComboViewer.setContentProvider(ArrayContentProvider.getInstance());
		variableComboViewer.setLabelProvider(new LabelProvider());

		variableComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Programmatic updates and an unbound combo never lead to a switch.
				if (isUpdatingCombo || owningEditor == null)
					return;

				StructuredSelection sel = (StructuredSelection) event.getSelection();
				if (!sel.isEmpty()) {
					String selectedVarName = (String) sel.getFirstElement();
					String currentVarName = owningEditor.getCurrentVariableName();

					// Choosing the variable already shown schedules nothing.
					if (!selectedVarName.equals(currentVarName)) {
						UIJob switchVarJob = new UIJob("Switch NetCDF Variable") { //$NON-NLS-1$
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								// Checked again when the job runs, because the bound editor or its
								// current variable may have changed since scheduling; owningEditor
								// is read at run time.
								if (owningEditor != null
										&& !selectedVarName.equals(owningEditor.getCurrentVariableName())) {
									owningEditor.selectVariable(selectedVarName);
								}
								return Status.OK_STATUS;
							}
						};
						// Scheduled rather than called inline, so selectVariable runs later on the
						// UI thread, after this event handler has returned.
						switchVarJob.schedule();
					}
				}
			}
		});

		// If no owner provided, attempt to resolve it from the hosting composite
		if (this.owningEditor == null) {
			// Asks for the part hosting this control from the parent composite, window and
			// contribution id; only an NCEditor result is bound.
			IWorkbenchPart resolved = PartContributionHelper.findOwningPart(parent, getWorkbenchWindow(), getId());
			if (resolved instanceof NCEditor) {
				setOwningEditor((NCEditor) resolved);
			}
		}

		// Listen to active part to update owner dynamically if part context changes
		try {
			if (getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
				partListener = new IPartListener2() {
					@Override
					public void partActivated(IWorkbenchPartReference partRef) {
						checkPartRef(partRef);
					}

					@Override
					public void partOpened(IWorkbenchPartReference partRef) {
						checkPartRef(partRef);
					}

					@Override
					public void partVisible(IWorkbenchPartReference partRef) {
						checkPartRef(partRef);
					}

					@Override
					public void partBroughtToTop(IWorkbenchPartReference partRef) {
						checkPartRef(partRef);
					}

					@Override
					public void partDeactivated(IWorkbenchPartReference partRef) {
						/* no-op */ }

					@Override
					public void partClosed(IWorkbenchPartReference partRef) {
						/* no-op */ }

					@Override
					public void partHidden(IWorkbenchPartReference partRef) {
						/* no-op */ }

					@Override
					public void partInputChanged(IWorkbenchPartReference partRef) {
						checkPartRef(partRef);
					}

					private void checkPartRef(IWorkbenchPartReference partRef) {
						if (partRef == null)
							return;
						IWorkbenchPart part = partRef.getPart(false);
						if (part instanceof NCEditor) {
							NCEditor editor = (NCEditor) part;
							// Bind if no editor is set yet, otherwise only refresh the bound editor
							if (owningEditor == null || owningEditor == editor) {
								setOwningEditor(editor);
							}
						}
					}
				};
				// If registration throws, the exception is swallowed and the combo relies on
				// explicit binding or host resolution alone.
				getWorkbenchWindow().getPartService().addPartListener(partListener);
			}
		} catch (Exception e) {
			// no-op
		}

		// Fills the combo now; when nothing is bound yet, this also retries host resolution.
		updateComboFromOwningEditor();
		return container;
	}

	/**
	 * Updates the combo contents and selection based on the associated editor’s
	 * state.
	 */
	public void updateComboFromOwningEditor() {
		if (variableComboViewer == null || variableComboViewer.getControl().isDisposed())
			return;

		// While unbound, each refresh retries resolution, this time starting from the combo
		// control.
		if (owningEditor == null) {
			// try resolve from the contribution control runtime again
			IWorkbenchPart resolved = PartContributionHelper.findOwningPart(variableComboViewer.getControl(),
					getWorkbenchWindow(), getId());
			if (resolved instanceof NCEditor) {
				// setOwningEditor calls back into this method, so a successful bind refreshes once
				// inside that call and again below.
				setOwningEditor((NCEditor) resolved);
			}
		}

		if (owningEditor != null) {
			List<String> variables = owningEditor.getAvailableVariableNames();
			isUpdatingCombo = true;
			try {
				if (variables != null && !variables.isEmpty()) {
					variableComboViewer.setInput(variables);

					// Prefer the editor's current selection when available; otherwise select the
					// first variable
					String currentVar = owningEditor.getCurrentVariableName();
					// Example: with variables [temp, salt] and current variable salt, salt is
					// selected; with a null or unlisted current variable, temp is selected.
					// Because isUpdatingCombo is set, neither choice is sent to the editor.
					if (currentVar != null && variables.contains(currentVar)) {
						variableComboViewer.setSelection(new StructuredSelection(currentVar));
					} else {
						variableComboViewer.setSelection(new StructuredSelection(variables.get(0)));
					}
					variableComboViewer.getControl().setEnabled(true);
				} else {
					// An editor with no variables leaves an empty, disabled combo.
					variableComboViewer.setInput(new String[0]);
					variableComboViewer.getControl().setEnabled(false);
				}
			} finally {
				isUpdatingCombo = false;
			}
		} else {
			// Clear the combo to avoid stale state when no editor is bound
			isUpdatingCombo = true;
			try {
				variableComboViewer.setInput(new String[0]);
				variableComboViewer.getControl().setEnabled(false);
			} finally {
				isUpdatingCombo = false;
			}
		}
	}

	/**
	 * Removes listeners and resets the associated editor reference.
	 */
	private void detachEditor() {
		if (owningEditor != null) {
			owningEditor.removeVariableChangeListener(varChangeListener);
			owningEditor = null;
		}
	}

	@Override
	public void dispose() {
		// Remove part listener to avoid leaks
		try {
			// partListener is set to null after removal, so a second dispose does not remove it
			// again.
			if (partListener != null && getWorkbenchWindow() != null && getWorkbenchWindow().getPartService() != null) {
				getWorkbenchWindow().getPartService().removePartListener(partListener);
				partListener = null;
			}
		} catch (Exception e) {
			// no-op
		}

		// Unregisters the variable listener, so the editor stops notifying this contribution after
		// disposal.
		detachEditor();
		super.dispose();
	}
}
