/*
 * Stand-in for the AWS toolkit's AwsEc2IntancesLaunchConfigurationSelectionPage (the maker's own
 * bundle, not served): the wizard page that chooses the VPC and the machine image (both read from EC2
 * in the background), the instance type and the number of instances. Its control is a two-column
 * grid that subclasses add to.
 */
package org.eclipse.aws.dploy.ui.ec2.wizards;

import java.util.List;

import org.eclipse.aws.deploy.controller.ec2.AWSEC2Manager;
import org.eclipse.aws.deploy.controller.ec2.AwsLaunchEc2InstanceInfo;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.Image;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.ec2.model.Vpc;

public class AwsEc2IntancesLaunchConfigurationSelectionPage extends WizardPage {

	private static final String[] INSTANCE_TYPES = { "t3.micro", "t3.small", "t3.medium", "t3.large", "m5.large", "m5.xlarge",
			"c5.xlarge" };

	protected AbstractAwsLaunchInstanceWizard wizard;

	protected Ec2Client ec2Client;

	protected AWSEC2Manager ec2Manager;

	private ComboViewer vpcViewer;

	private ComboViewer imageViewer;

	private Combo instanceTypeCombo;

	private Spinner countSpinner;

	private AwsLaunchEc2InstanceInfo launchInfo;

	public AwsEc2IntancesLaunchConfigurationSelectionPage(AbstractAwsLaunchInstanceWizard wizard) {
		super("awsEc2InstancesLaunchConfiguration", "EC2 Instances Launch Configuration", null);
		setDescription("Choose the VPC, the machine image, the instance type and the number of instances.");
		this.wizard = wizard;
		this.ec2Client = wizard.ec2Client;
		this.ec2Manager = wizard.ec2Manager;
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		vpcViewer = comboViewer(container, "VPC:", new LabelProvider() {
			@Override
			public String getText(Object element) {
				Vpc vpc = (Vpc) element;
				String name = vpc.tags().stream().filter(t -> "Name".equals(t.key())).map(Tag::value).findFirst().orElse("");
				return vpc.vpcId() + " " + name + " (" + vpc.cidrBlock()
						+ (Boolean.TRUE.equals(vpc.isDefault()) ? ", default)" : ")");
			}
		});
		imageViewer = comboViewer(container, "Machine image:", new LabelProvider() {
			@Override
			public String getText(Object element) {
				Image image = (Image) element;
				return image.imageId() + " " + image.name() + " (" + image.architectureAsString() + ")";
			}
		});
		new Label(container, SWT.NONE).setText("Instance type:");
		instanceTypeCombo = new Combo(container, SWT.DROP_DOWN);
		instanceTypeCombo.setItems(INSTANCE_TYPES);
		instanceTypeCombo.setText("t3.medium");
		instanceTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		instanceTypeCombo.addModifyListener(e -> update());
		new Label(container, SWT.NONE).setText("Number of instances:");
		countSpinner = new Spinner(container, SWT.BORDER);
		countSpinner.setValues(1, 1, 20, 0, 1, 5);
		countSpinner.addModifyListener(e -> update());
		setControl(container);
		load();
		update();
	}

	private ComboViewer comboViewer(Composite container, String label, LabelProvider labelProvider) {
		new Label(container, SWT.NONE).setText(label);
		ComboViewer viewer = new ComboViewer(container, SWT.READ_ONLY);
		viewer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(labelProvider);
		viewer.addSelectionChangedListener(e -> update());
		return viewer;
	}

	/** Reads the VPCs and the images (the account's and Amazon's) from EC2, then fills the combos. */
	private void load() {
		setMessage("Reading the VPCs and machine images from EC2...");
		Job job = new Job("Read EC2 VPCs and machine images") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				List<Vpc> vpcs;
				List<Image> images;
				try {
					vpcs = ec2Client.describeVpcs().vpcs();
					images = ec2Client.describeImages(r -> r.owners("self", "amazon")).images();
				} catch (RuntimeException e) {
					show(() -> setErrorMessage("EC2 could not be read: " + e.getMessage()));
					return Status.OK_STATUS;
				}
				show(() -> {
					setMessage(null);
					vpcViewer.setInput(vpcs);
					vpcs.stream().filter(v -> Boolean.TRUE.equals(v.isDefault())).findFirst().or(() -> vpcs.stream().findFirst())
							.ifPresent(v -> vpcViewer.setSelection(new StructuredSelection(v)));
					imageViewer.setInput(images);
					images.stream().findFirst().ifPresent(i -> imageViewer.setSelection(new StructuredSelection(i)));
				});
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	private void show(Runnable update) {
		if (!vpcViewer.getControl().isDisposed()) {
			vpcViewer.getControl().getDisplay().asyncExec(() -> {
				if (!vpcViewer.getControl().isDisposed()) {
					update.run();
				}
			});
		}
	}

	private void update() {
		Vpc vpc = (Vpc) ((IStructuredSelection) vpcViewer.getSelection()).getFirstElement();
		Image image = (Image) ((IStructuredSelection) imageViewer.getSelection()).getFirstElement();
		String instanceType = instanceTypeCombo == null ? "" : instanceTypeCombo.getText().trim();
		launchInfo = vpc == null || image == null || instanceType.isEmpty() ? null
				: new AwsLaunchEc2InstanceInfo(new AwsLaunchEc2InstanceInfo.AwsVpc(vpc.vpcId()), instanceType, image,
						countSpinner == null ? 1 : countSpinner.getSelection());
		validatePage();
	}

	/** Complete once a VPC, an image and an instance type are chosen. */
	protected void validatePage() {
		setErrorMessage(launchInfo == null ? "Choose a VPC, a machine image and an instance type." : null);
		setPageComplete(launchInfo != null);
	}

	/** Also needs what this page chooses, whatever a subclass's validatePage says. */
	@Override
	public boolean isPageComplete() {
		return launchInfo != null && super.isPageComplete();
	}

	AwsLaunchEc2InstanceInfo getLaunchInfo() {
		return launchInfo;
	}
}
