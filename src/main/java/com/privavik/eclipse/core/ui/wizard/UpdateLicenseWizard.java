package com.privavik.eclipse.core.ui.wizard;

import com.privavik.eclipse.core.LicenseUtil;
import com.privavik.eclipse.core.ViperCore;
import com.privavik.eclipse.core.util.PlatformUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard allowing the user to update their licensee/code
 */
public class UpdateLicenseWizard extends LicenseEnforcementWizard {

	private UpdateLicenseWizardPage licensePage;
	private IStructuredSelection selection;
	private IWorkbench workbench;

	public UpdateLicenseWizard() {
		super();
		// The MobiOne resource keys are used when PlatformUtil.isMobiOne() is true.
		setWindowTitle(PlatformUtil.isMobiOne() ? 
				   ViperCore.getDefault().getResourceString("MobiOne_UpdateLicenseWizard_dialog_updatesubscription_title") //$NON-NLS-1$ 
				 : ViperCore.getDefault().getResourceString("UpdateLicenseWizard_dialog_updatesubscription_title")); //$NON-NLS-1$ 
		setDefaultPageImageDescriptor(ViperCore.getDefault().getImageDescriptor("core_license_wizban")); //$NON-NLS-1$
			}

	public void addPages() {
		super.addPages();
		licensePage = new UpdateLicenseWizardPage();
		addPage(licensePage);
	}

	protected void finishPage(IProgressMonitor monitor)
			throws InterruptedException, CoreException {
		storeData();
	}

	protected void storeData() {
		// Saves the page's unmasked key together with the current activation data, so an update
		// keeps existing activation data.
		LicenseUtil.storeKey(licensePage.getLicensee(),
				licensePage.getUnmaskedKey(), LicenseUtil
						.getCurrentActivationData());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;

	}

	/**
	 * Returns the current selection to the wizard.
	 */
	public IStructuredSelection getSelection() {
		return selection;
	}

	/**
	 * Returns current workbench.
	 */
	public IWorkbench getWorkbench() {
		return workbench;
	}

	/**
	 * Returns the scheduling rule for this wizard. The default implementation
	 * returns the workspace root.
	 * <p>
	 * Subclasses may extend or reimplement.
	 * </p>
	 * 
	 * @return the scheduling rule
	 * @see #canRunForked
	 */
	protected ISchedulingRule getSchedulingRule() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * Return whether this operation can be run in a separate thread. This value
	 * is used when finish is invoked to determine if the operation can be
	 * forked in a separate thread. The default implementation returns
	 * <code>true</code>.
	 * <p>
	 * Subclasses may extend or reimplement.
	 * </p>
	 * 
	 * @return whether this operation can be run in a separate thread
	 */
	protected boolean canRunForked() {
		// With true, the container may run finishPage, and so storeData, outside the UI thread.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.privavik.eclipse.core.ui.wizard.LicenseEnforcementWizard#performFinish()
	 */
	public boolean performFinish() {
		final IWorkspaceRunnable workspaceRunnable = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException,
					OperationCanceledException {
				try {
					// An interrupted finish is rethrown as OperationCanceledException so it fits
					// the IWorkspaceRunnable signature.
					finishPage(monitor);
				} catch (InterruptedException e) {
					throw new OperationCanceledException(e.getMessage());
				}
			}
		};

		// run the finish operation in the wizard container
		try {
			// The work runs forked as canRunForked decides and can be cancelled. A CoreException
			// is wrapped in InvocationTargetException because IRunnableWithProgress cannot throw
			// it.
			getContainer().run(
					canRunForked(),
					true, // cancelable
					new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException,
								InterruptedException {
							try {
								workspaceRunnable.run(monitor);
							} catch (CoreException e) {
								throw new InvocationTargetException(e);
							}
						}
					});
		} catch (InvocationTargetException e) {
			// A failure shows an error dialog, and returning false keeps the wizard open.
			handleFinishException(getShell(), e);
			return false;
		} catch (InterruptedException e) {
			// A cancelled finish also keeps the wizard open, with no message shown.
			return false;
		}

		return true;
	}

	/**
	 * Handle the exception from <code>finishPage</code>.
	 */
	protected void handleFinishException(Shell shell,
			InvocationTargetException e) {
		// The title and message follow the same MobiOne choice as the window title.
		String title = PlatformUtil.isMobiOne() ? 
				    ViperCore.getDefault().getResourceString("MobiOne_UpdateLicenseWizard_finish_error_title") //$NON-NLS-1$ 
				  : ViperCore.getDefault().getResourceString("UpdateLicenseWizard_finish_error_title"); //$NON-NLS-1$
		String message = PlatformUtil.isMobiOne() ?
				   ViperCore.getDefault().getResourceString("MobiOne_UpdateLicenseWizard_unable_to_save_error") //$NON-NLS-1$
				 : ViperCore.getDefault().getResourceString("UpdateLicenseWizard_unable_to_save_error"); //$NON-NLS-1$
		MessageDialog.openError(shell, title, message);
	}
}
