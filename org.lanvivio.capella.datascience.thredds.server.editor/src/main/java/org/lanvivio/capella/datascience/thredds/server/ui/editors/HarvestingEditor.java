/*
 * Backs a multi-page Eclipse form editor for a harvesting configuration. init reads the opened
 * file into a HarvestingConfiguration, addPages builds three pages that receive this editor, and
 * doSave serializes the configuration back to whichever kind of input opened the editor. The
 * configuration object is state shared by all pages: edits reach the workbench through markDirty,
 * and updateFromParsedConfig swaps in a newly parsed object and refreshes the form pages. Eclipse
 * calls init before creating the pages, so the loaded configuration is already in place when they
 * are built.
 */
package org.lanvivio.capella.datascience.thredds.server.ui.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.lanvivio.capella.datascience.thredds.server.model.HarvestingConfiguration;

/**
 * Multi-page editor for THREDDS Harvesting Configuration Files.
 * Contains Overview, Publishing, and XML Source pages.
 */
public class HarvestingEditor extends FormEditor {
    
    public static final String ID = 
        "org.lanvivio.capella.datascience.thredds.server.ui.HarvestingEditor";
    
    /**
     * This reference is replaced outright by init and by updateFromParsedConfig. A reference
     * obtained earlier from getConfiguration therefore stops being the one doSave writes.
     */
    private HarvestingConfiguration configuration;
    /**
     * Set only by markDirty and cleared only by a doSave whose write did not throw. Replacing the
     * configuration through updateFromParsedConfig leaves it unchanged.
     */
    private boolean isDirty;
    
    private HarvestingOverviewPage overviewPage;
    private HarvestingPublishingPage publishingPage;
    private HarvestingXmlSourcePage xmlSourcePage;
    
    public HarvestingEditor() {
        this.configuration = new HarvestingConfiguration();
        this.isDirty = false;
    }
    
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        super.init(site, input);
        setPartName(input.getName());
        
        // Load configuration from input
        try {
            java.io.InputStream in = null;
            if (input instanceof IFileEditorInput) {
                IFile f = ((IFileEditorInput) input).getFile();
                if (f != null && f.exists()) {
                    in = f.getContents();
                }
            } else if (input instanceof IPathEditorInput) {
                java.io.File f = ((IPathEditorInput) input).getPath().toFile();
                if (f != null && f.exists()) {
                    in = new java.io.FileInputStream(f);
                }
            } else if (input instanceof IURIEditorInput) {
                // The File(URI) constructor accepts only file-scheme URIs and throws otherwise,
                // which lands in the error handling below.
                java.io.File f = new java.io.File(((IURIEditorInput) input).getURI());
                if (f.exists()) {
                    in = new java.io.FileInputStream(f);
                }
            }
            
            // With no readable file, an empty one, or an unhandled input type, the empty configuration
            // from the constructor is kept. The stream is closed even if parsing throws.
            if (in != null) {
                try {
                    // Reading the whole stream first lets a zero-length file be detected and
                    // skipped, instead of passing an empty stream to fromStream.
                    byte[] bytes = in.readAllBytes();
                    if (bytes.length > 0) {
                        configuration = HarvestingConfiguration.fromStream(new java.io.ByteArrayInputStream(bytes));
                    }
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A load failure stops the editor from opening, so an empty configuration cannot overwrite the file.
            throw new PartInitException("Could not load harvesting configuration: " + input.getName(), e);
        }
    }
    
    @Override
    protected void addPages() {
        try {
            overviewPage = new HarvestingOverviewPage(this);
            publishingPage = new HarvestingPublishingPage(this);
            xmlSourcePage = new HarvestingXmlSourcePage(this);
            
            addPage(overviewPage);
            addPage(publishingPage);
            addPage(xmlSourcePage);
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void pageChange(int newPageIndex) {
        // The indices follow the order of the addPage calls: 0 is overview, 1 is publishing, 2 is
        // XML source. Reordering addPages means changing these checks too. The null checks cover
        // page changes that arrive before, or without, a page being created.
        super.pageChange(newPageIndex);
        // Refresh pages when switching tabs
        if (newPageIndex == 0 && overviewPage != null) {
            overviewPage.refreshUiFromConfig();
        } else if (newPageIndex == 1 && publishingPage != null) {
            publishingPage.refreshFromConfig();
        } else if (newPageIndex == 2 && xmlSourcePage != null) {
            xmlSourcePage.refreshFromConfig();
        }
    }
    
    public HarvestingConfiguration getConfiguration() {
        return configuration;
    }
    
    public void markDirty() {
        isDirty = true;
        editorDirtyStateChanged();
    }
    
    /**
     * A null argument leaves both the configuration and the pages as they were. The XML source
     * page is not refreshed here, and the dirty flag is not set.
     */
    public void updateFromParsedConfig(HarvestingConfiguration parsed) {
        if (parsed != null) {
            this.configuration = parsed;
            // Refresh other pages
            if (overviewPage != null) {
                overviewPage.refreshUiFromConfig();
            }
            if (publishingPage != null) {
                publishingPage.refreshFromConfig();
            }
        }
    }
    
    @Override
    public void doSave(IProgressMonitor monitor) {
        IEditorInput input = getEditorInput();
        try {
            // Serialize configuration
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            // Serializing into memory before touching the target means an exception from save
            // leaves the file as it was.
            configuration.save(baos);
            byte[] bytes = baos.toByteArray();
            
            // Save to input
            if (input instanceof IFileEditorInput) {
                IFile f = ((IFileEditorInput) input).getFile();
                // With force set to true, the write goes ahead even if the workspace resource is
                // out of sync with the file system. With keepHistory set to true, the previous
                // contents are kept in local history.
                f.setContents(new java.io.ByteArrayInputStream(bytes), true, true, monitor);
            } else if (input instanceof IPathEditorInput) {
                java.io.File f = ((IPathEditorInput) input).getPath().toFile();
                // FileOutputStream truncates the existing file, and try-with-resources closes it
                // even if the write throws.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    fos.write(bytes);
                }
            } else if (input instanceof IURIEditorInput) {
                java.io.File f = new java.io.File(((IURIEditorInput) input).getURI());
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(f)) {
                    fos.write(bytes);
                }
            }
            
            // Reached only when no write threw. editorDirtyStateChanged makes the workbench
            // re-query isDirty and update the unsaved marker.
            isDirty = false;
            editorDirtyStateChanged();
        } catch (Exception e) {
            e.printStackTrace();
            if (monitor != null) {
                // Cancelling the monitor lets the caller of doSave tell that the save did not
                // complete, for example when the editor is being closed with a save.
                monitor.setCanceled(true);
            }
            MessageDialog.openError(getSite().getShell(), "Save Failed",
                "Could not save " + input.getName() + ": " + e.getMessage());
        }
    }
    
    @Override
    public void doSaveAs() {
        // Not implemented for THREDDS configuration files
    }
    
    @Override
    public boolean isSaveAsAllowed() {
        // Returning false keeps Save As disabled, to match the empty doSaveAs.
        return false;
    }
    
    @Override
    public boolean isDirty() {
        return isDirty;
    }
}
