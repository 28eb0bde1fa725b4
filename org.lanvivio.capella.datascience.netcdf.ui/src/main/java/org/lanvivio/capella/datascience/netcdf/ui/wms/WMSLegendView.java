/*
 * Shows the legend image of a WMS layer picked elsewhere in the workbench, fetched from the WMS
 * service of the dataset that encloses the layer. init registers the view with the window's
 * selection service. selectionChanged updates the view's ImageVisualizationConfig and calls
 * buildImage, which draws on the label that createPartControl builds. The view is also a selection
 * provider whose selection is always that config, so listeners and the tabbed property page it
 * supplies work on the same object. dispose removes the selection listener again.
 */
package org.lanvivio.capella.datascience.netcdf.ui.wms;

import com.google.common.collect.Lists;

import java.util.List;

import net.opengis.wms.CapabilityType;
import net.opengis.wms.LayerType;
import net.opengis.wms.StyleType;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecoretools.tabbedproperties.AbstractTabbedPropertySheetPage;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.polarsys.capella.datascience.thredds.TDSDataset;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.ImageVisualizationConfig;
import org.lanvivio.capella.datascience.netcdf.model.wmsconfig.WmsconfigFactory;
import org.lanvivio.capella.datascience.services.wms.WMSMetadataRequestHandler;
import org.lanvivio.capella.datascience.services.wms.WMSRequestHandler;

public class WMSLegendView extends ViewPart implements ISelectionListener, ISelectionProvider, ITabbedPropertySheetPageContributor {

  public static String ID="org.lanvivio.capella.datascience.netcdf.ui.wms.WMSLegendView";

  /**
   * Created in createPartControl and changed in place by WMSConfigHelper.refresh, so the same
   * instance is what getSelection publishes each time.
   */
  private ImageVisualizationConfig imageVisualizationConfig;

  private ScrolledComposite sc;

  private Label imgLabel;
  
  /**
   * Notified by both selectionChanged and setSelection; addSelectionChangedListener keeps entries
   * unique.
   */
  private List<ISelectionChangedListener> selectionChangedListener = Lists.newArrayList();
  
  @Override
  public void init(IViewSite site) throws PartInitException {
    super.init(site);
    // Using the window-wide service means selections from every part reach selectionChanged, which
    // filters them itself.
    ISelectionService s = site.getWorkbenchWindow().getSelectionService();
    s.addSelectionListener(this);
  }

  @Override
  public void createPartControl(Composite parent) {
    parent.setLayout(GridLayoutFactory.fillDefaults().numColumns(2).create());
    parent.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
    // A fresh config has no capability type, so buildImage draws nothing until a matching layer is
    // selected.
    imageVisualizationConfig=WmsconfigFactory.eINSTANCE.createImageVisualizationConfig();
    sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
    GridData layoutData=new GridData(GridData.FILL_BOTH);
    layoutData.horizontalSpan=2;
    layoutData.widthHint=300;
    layoutData.heightHint=600;
    sc.setLayoutData(layoutData);
    // The label is the scrolled composite's content; its size is set explicitly in buildImage so
    // the scroll bars follow the image size.
    imgLabel = new Label(sc, SWT.NONE);
    imgLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
    sc.setContent(imgLabel);
    // Every resize or move runs buildImage again, which issues a new legend request each time.
    sc.addControlListener(new ControlListener(){

      @Override
      public void controlResized(ControlEvent e) {
        buildImage();
      }

      @Override
      public void controlMoved(ControlEvent e) {
        buildImage();
      }
      
    });
  }

  public void buildImage(){
    // The work is posted to the UI thread with asyncExec, so it runs later and touches imgLabel
    // only on that thread.
    Display.getDefault().asyncExec(new Runnable(){

      @Override
      public void run() {
        if(imageVisualizationConfig!=null && imageVisualizationConfig.getCapabilityType()!=null){
          EObject cur=imageVisualizationConfig.getCapabilityType();
          TDSDataset ds=null;
          // Walks up the containment chain from the capability, the capability itself included, to
          // the nearest TDSDataset ancestor.
          while(cur!=null && ds==null){
            if(cur instanceof TDSDataset){
              ds=(TDSDataset) cur;
            } else {
              cur=cur.eContainer();
            }
          }
          // Falls back to the layer's ancestors when the capability has no TDSDataset above it.
          if(ds==null && imageVisualizationConfig.getLayerType()!=null){
            cur=imageVisualizationConfig.getLayerType();
            while(cur!=null && ds==null){
              if(cur instanceof TDSDataset){
                ds=(TDSDataset) cur;
              } else {
                cur=cur.eContainer();
              }
            }
          }
          if(ds==null){
            return;
          }
          // The service URL is the map entry under the key "WMS"; without the map or that entry
          // there is nothing to request.
          String url=ds.getServiceUrls()!=null?ds.getServiceUrls().get("WMS"):null;
          if(url==null){
            return;
          }
          StyleType defaultLayerType=null;
          // The first style of a resolved, non-proxy layer is the default, and it is applied only
          // when no style is set yet, so a style chosen earlier is kept.
          if(imageVisualizationConfig.getLayerType()!=null && !imageVisualizationConfig.getLayerType().eIsProxy() && imageVisualizationConfig.getLayerType().getStyle()!=null && !imageVisualizationConfig.getLayerType().getStyle().isEmpty()){
            defaultLayerType=imageVisualizationConfig.getLayerType().getStyle().get(0);
          }
          if(imageVisualizationConfig.getStyleType()==null && defaultLayerType!=null){
            imageVisualizationConfig.setStyleType(defaultLayerType);
          }
          
          WMSRequestHandler wmsRequestHandler=new WMSRequestHandler(url);
          Image img = wmsRequestHandler.getLegendGraphicsType(imageVisualizationConfig.getCapabilityType(), imageVisualizationConfig.getLayerType(), imageVisualizationConfig.getStyleType());
          // The previous image is disposed only after the label has switched to the new one, and
          // only if it is a different, still live image.
          Image oldImg = imgLabel.getImage();
          imgLabel.setImage(img);
          // Sizing the label to its preferred size lets the scrolled composite scroll over a
          // legend larger than the view.
          imgLabel.setSize(imgLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
          if(oldImg!=null && oldImg!=img && !oldImg.isDisposed()){
            oldImg.dispose();
          }
          WMSMetadataRequestHandler metadataRequestHandler=new WMSMetadataRequestHandler(url);
          metadataRequestHandler.getMetadataAsJson(imageVisualizationConfig.getLayerType());
        }
      }
      
    });
  }
  
  @Override
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    // Selections from this view, from editors and from content outlines are ignored.
    if(part == this || part instanceof IEditorPart || part instanceof ContentOutline){
      return;
    }
    if (selection instanceof StructuredSelection){
      StructuredSelection sSel=(StructuredSelection)selection;
      sSel.toList().forEach(s->{
        if(s instanceof LayerType){
          LayerType layer=(LayerType)s;
          // Only a layer nested in another layer counts, and the object three containment levels
          // above it must be a CapabilityType.
          if(layer.eContainer() instanceof LayerType){
            if(layer.eContainer().eContainer().eContainer() instanceof CapabilityType){
              CapabilityType capability=(CapabilityType)layer.eContainer().eContainer().eContainer();
              WMSConfigHelper.refresh(imageVisualizationConfig, capability, layer);
              buildImage();
              // Each matched layer in the selection triggers its own refresh, image build and
              // listener notification.
              selectionChangedListener.forEach(l->{l.selectionChanged(new SelectionChangedEvent(this,getSelection()));});
            }
          }
        }
      });
    }
  }
  
  @Override
  public void dispose() {
      // The label's image is disposed explicitly, since SWT images hold system resources.
      if(imgLabel!=null && !imgLabel.isDisposed() && imgLabel.getImage()!=null && !imgLabel.getImage().isDisposed()){
        imgLabel.getImage().dispose();
      }
      super.dispose();
      // Removes the listener that init registered.
      ISelectionService s = getSite().getWorkbenchWindow().getSelectionService();
      s.removeSelectionListener(this);
  }

  public List<ISelectionChangedListener> getSelectionChangedListener() {
    return selectionChangedListener;
  }

  @Override
  public void addSelectionChangedListener(ISelectionChangedListener listener) {
    if(!selectionChangedListener.contains(listener))
      selectionChangedListener.add(listener);
  }

  @Override
  public ISelection getSelection() {
    // A new selection is built on every call, wrapping the current config.
    return new StructuredSelection(imageVisualizationConfig);
  }
  
  @Override
  public void removeSelectionChangedListener(ISelectionChangedListener listener) {
    selectionChangedListener.remove(listener);
  }
  
  @Override
  public void setSelection(ISelection selection) {
    // Only forwards the given selection to listeners; the config is left unchanged.
    selectionChangedListener.forEach(l->{l.selectionChanged(new SelectionChangedEvent(this,selection));});
  }
  
  @Override
  public void setFocus() {

  }

  @Override
  public String getContributorId() {
    // Same string as ID.
    return "org.lanvivio.capella.datascience.netcdf.ui.wms.WMSLegendView";
  }

  @Override
  @SuppressWarnings("restriction")
  public <T> T getAdapter(Class<T> adapter) {
    // Return a handler for the properties view when requested
    if (IPropertySheetPage.class.equals(adapter))
      return adapter.cast(new AbstractTabbedPropertySheetPage(this));

    // Other adapter types go to the ViewPart default.
    return super.getAdapter(adapter);
  }
  
}
