/*
 * Builds a workbench preference page for editing a list of grid file extensions. The list is kept
 * as one comma-joined string under a single key, in an instance-scoped store named after this
 * bundle's numeric id. A list editor asks for each new entry through an input dialog. The dialog's
 * validator accepts only text that starts with a dot, is longer than one character and has no
 * space.
 */
package org.lanvivio.capella.datascience.services.aws.preferences;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.FrameworkUtil;

public class AwsS3FileExtensionsPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    public AwsS3FileExtensionsPreferencePage() {
        super(GRID);

        // The store qualifier is the bundle id as text, so the values belong to this bundle in
        // instance scope.
        IPreferenceStore defaultPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
                String.valueOf(FrameworkUtil.getBundle(getClass()).getBundleId()));
        setPreferenceStore(defaultPreferenceStore);
        setDescription("supported Grid file extension");
    }

    @Override
    public void createFieldEditors() {
        // Stored values are read under this exact key, so changing it leaves earlier saved lists
        // unread.
        ListEditor fieldEditor = new ListEditor("gridFileleExtensionsPreference",
                "E&xtensions to use:", getFieldEditorParent()) {
            @Override
            protected String createList(String[] items) {
                return String.join(",", Arrays.asList(items));
            }

            @Override
            protected String getNewInputObject() {
                InputDialog dialog = new InputDialog(getShell(), "New extension",
                        "Add the extension you wish.", "", new IInputValidator() {

                            @Override
                            public String isValid(String newText) {
                                // ".nc" passes; "." fails the length test, "nc" fails the dot test
                                // and ". nc" fails the space test.
                                if (newText.startsWith(".") && newText.indexOf(' ') == -1
                                        && newText.length() != 1) {
                                    // Returning null marks the text valid; any message keeps the
                                    // dialog's OK button disabled.
                                    return null;
                                } else {
                                    return "The input must start with a '.', have at list one character and cannot have spaces";
                                }
                            }
                        });
                int retCode = dialog.open();
                if (retCode == Dialog.OK) {
                    return dialog.getValue();
                }
                // Null on cancel means the editor adds no item.
                return null;
            }

            @Override
            protected String[] parseString(String stringList) {
                // Must split on the same separator createList joins with, or stored lists won't
                // read back as the same items. An empty list is stored as "".
                return stringList.isEmpty() ? new String[0] : stringList.split(",");
            }

            @Override
            protected void doFillIntoGrid(Composite parent, int numColumns) {
                super.doFillIntoGrid(parent, numColumns);
                // The list and its GridData are created by the superclass call just above, so this
                // must come after it.
                List listControl = getListControl(parent);
                GridData layoutData = (GridData) listControl.getLayoutData();
                layoutData.heightHint = 300;
            }
        };

        addField(fieldEditor);
    }

    /**
     * Nothing to set up here, since the constructor already assigns the store.
     */
    @Override
    public void init(IWorkbench workbench) {
    }

}
