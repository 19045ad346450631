/*
 * Abstract base for D3M windows: the constructor discards the inherited view tab folder,
 * createWindowContents builds a top toolbar, then subclass contents, then toolbar options, and
 * enableGUI toggles the toolbar and contents together.
 */
package com.briritix.d3m;

import com.briritix.swt.BriritixAppWindow;
import com.briritix.swt.MultiApplication;
import com.briritix.swt.MultiWindow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.ToolBar;

public abstract class D3MWindow extends BriritixAppWindow {
	protected ToolBar toolbar = null;

	public D3MWindow(MultiApplication app, String title, boolean isModal) {
		super(app, title ,false, isModal);

		// get rid of irrelevant UI elements
		viewTabFolder.dispose();
	}

	protected void createWindowContents() {
		toolbar = new ToolBar(shell, SWT.RIGHT|SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		addWindowContents(); // let sub classes add their own UI elements
		// Runs after the toolbar exists, so subclasses can add their items to it here.
		addToolBarOptions();
	}

	public MultiWindow getNewWindow(MultiApplication app) {
		return null; // not used on D3M
	}

	/**
	 * Needs createWindowContents to have run first, since toolbar stays null until then.
	 */
	protected void enableGUI(boolean enable) {
		toolbar.setEnabled(enable);
		enableContents(enable);
	}

	abstract void addToolBarOptions();
	abstract void addWindowContents();
	abstract void enableContents(boolean enable);
}
