// Stand-in for the maker's absent directory GUI library: what its table editors share (a table with a column of buttons beside it; a selection updates the buttons, a double-click opens the row).
package com.briritix.dsapigui.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public abstract class TableButtonsComposite extends Composite {
	protected final Table table;
	private Composite buttons;

	/** tableStyle: SWT.SINGLE or SWT.MULTI. */
	protected TableButtonsComposite(Composite parent, int style, int tableStyle, int heightHint) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		setLayout(layout);

		table = new Table(this, SWT.BORDER | tableStyle | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = heightHint;
		table.setLayoutData(gd);
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				openSelected();
			}
		});
	}

	/** A push button in the column beside the table (made when the first is added), calling action when pressed. */
	protected Button button(String text, Runnable action) {
		if (buttons == null) {
			buttons = new Composite(this, SWT.NONE);
			buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
			GridLayout bl = new GridLayout(1, true);
			bl.marginWidth = 0;
			bl.marginHeight = 0;
			buttons.setLayout(bl);
		}
		Button b = new Button(buttons, SWT.PUSH);
		b.setText(text);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				action.run();
			}
		});
		return b;
	}

	/** Enables the buttons for the selection. */
	protected abstract void updateButtons();

	/** What a double-click on a row does. */
	protected abstract void openSelected();
}
