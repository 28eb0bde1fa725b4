package org.lanvivio.capella.examples.s3drop;

import org.eclipse.aws.deploy.controller.s3.AWSS3BucketsManager;
import org.eclipse.aws.dploy.ui.s3.dnd.IS3DropHandler;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.lanvivio.capella.datascience.netcdf.ui.s3.extension.ThreddsS3DropHandler;

/**
 * The host's part of the S3 drop handler, as the AWS toolkit's S3 view plays it: the buckets of S3
 * (the settings' endpoint) and their objects, "bucket/key"; what is dropped from the workbench on a
 * bucket goes to its root, on an object beside that object, through the drop handler.
 */
public class S3DropExampleView extends ViewPart {

	private final IS3DropHandler handler = new ThreddsS3DropHandler();

	private TreeViewer viewer;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.SINGLE);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return new AWSS3BucketsManager(null).gettAllBuckets().stream().map(b -> b.name()).toArray();
			}

			@Override
			public Object[] getChildren(Object bucket) {
				return new AWSS3BucketsManager(null).gettBucketS3Objects((String) bucket).stream().map(o -> bucket + "/" + o.key())
						.toArray();
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public boolean hasChildren(Object element) {
				return !((String) element).contains("/");
			}
		});
		viewer.setInput(this);
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { LocalSelectionTransfer.getTransfer() },
				new DropTargetAdapter() {
					@Override
					public void drop(DropTargetEvent event) {
						if (event.item != null && LocalSelectionTransfer.getTransfer().getSelection() instanceof IStructuredSelection dropped) {
							S3DropExampleView.this.drop(dropped, (String) event.item.getData());
						}
					}
				});
		Action refresh = new Action("Refresh", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED)) {
			@Override
			public void run() {
				viewer.refresh();
			}
		};
		getViewSite().getActionBars().getToolBarManager().add(refresh);
	}

	/**
	 * Hands each dropped element (the model element, where a model tree dragged its item's wrapper) to the
	 * handler, with the bucket and key prefix of the target ("bucket" or "bucket/key").
	 */
	public void drop(IStructuredSelection dropped, String target) {
		int slash = target.indexOf('/');
		String bucket = slash < 0 ? target : target.substring(0, slash);
		String prefix = slash < 0 ? "" : target.substring(slash + 1, target.lastIndexOf('/') + 1);
		for (Object dragged : dropped) {
			Object item = AdapterFactoryEditingDomain.unwrap(dragged);
			try {
				if (handler.canHandle(item, bucket, prefix)) {
					handler.handleDrop(item, bucket, prefix);
				}
			} catch (Exception e) {
				MessageDialog.openError(getSite().getShell(), "Drop on s3://" + bucket + "/" + prefix, String.valueOf(e));
			}
		}
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
