// Stand-in for the maker's absent SWT application framework: a wizard told about button presses by BriritixWizardDialog.
package com.briritix.swt;

public interface ButtonDetector {
	/** Called before the dialog handles the button, while the current page is still the old one. */
	void buttonPressed(int buttonId);

	/** Called after the dialog has handled the button. */
	void postButtonPressed(int buttonId);
}
