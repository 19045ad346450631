// Stand-in for the maker's absent SWT dialog library: a wizard dialog that tells a ButtonDetector wizard about each button press.
package com.briritix.swt.dialog;

import com.briritix.swt.ButtonDetector;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class BriritixWizardDialog extends WizardDialog {
	public BriritixWizardDialog(Shell parent, IWizard wizard) {
		super(parent, wizard);
	}

	/** A ButtonDetector wizard hears buttonPressed before the press is handled and postButtonPressed after. */
	@Override
	protected void buttonPressed(int buttonId) {
		IWizard wizard = getWizard();
		ButtonDetector detector = wizard instanceof ButtonDetector ? (ButtonDetector) wizard : null;
		if (detector != null) {
			detector.buttonPressed(buttonId);
		}
		super.buttonPressed(buttonId);
		if (detector != null) {
			detector.postButtonPressed(buttonId);
		}
	}
}
