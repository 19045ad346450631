/*
 * Edits the set of enabled SASL mechanisms with two lists and arrow buttons that move selected
 * entries between them. The constructor parses the space-separated string reported by the DSA into
 * currentMechList, and createDialogArea puts those entries in the enabled list and every other
 * installed mechanism in the disabled list. Moves and selection changes run correctButtons, which
 * sets the button state and, through computeMechs, rebuilds currentMechList from the enabled list.
 * getCurrentEnabledMechs joins that list back into a space-separated string.
 */
package com.briritix.d3m.dialog;

import com.briritix.d3m.images.D3MImages;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.List;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class SASLMechsDialog extends Dialog {
	
	private static final Logger logger = Logger.getLogger();

	/**
	 * Width hint for each list, in average character widths.
	 */
	private static final int CHARACTER_WIDTH = 40;

	private ListBrowser<String> disabledMechsBrowser;
	private Button exToInButton;
	private ListBrowser<String> enabledMechsBrowser;
	private Button inToExButton;
	
	/**
	 * Enabled mechanisms in display order; parsed from the constructor string, then rebuilt from
	 * enabledMechsBrowser.
	 */
	private List<String> currentMechList;
	private List<String> installedMechs;
		
	/**
	 * Splits on single spaces and keeps every token, including ones not installed, only logging a
	 * warning for those. Example: "PLAIN EXTERNAL" with only PLAIN installed gives [PLAIN,
	 * EXTERNAL] and one warning. Reads installedMechs, so it must run after that field is set.
	 */
	public List<String> buildMechListFromString(String strMechs) {
		List<String> mechList = new Vector<String>();
		
		// A string that BriritixUtil.isNotEmptyString rejects yields an empty list.
		if (!BriritixUtil.isNotEmptyString(strMechs)) {
			return mechList;
		}
		String[] mechs = strMechs.split(" ");
		
		for (String mech : mechs) {
			mechList.add(mech);
			if (!installedMechs.contains(mech)) {
				logger.warning("Non-installed SASL mechanism (\"" + mech
						+ "\") reported by DSA");
			}
		}
		
		return mechList;

	}

	public SASLMechsDialog(Shell parent, String strEnabledMechs, List<String> installedMechs) {
		super(parent);
		
		if(installedMechs == null)
			throw new NullPointerException("installedMechs may not be null");
		// Assigned before the parse below, which reads it.
		this.installedMechs = installedMechs;
		currentMechList = buildMechListFromString(strEnabledMechs);
		
		// Adds resizing to the default shell style.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("SASL Mechanisms");
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite area = (Composite) super.createDialogArea(parent);
		final Composite composite = new Composite(area, SWT.NONE);
		// Three columns: enabled group, arrow buttons, disabled group; the intro label spans all
		// three.
		final GridLayout layout = new GridLayout(3, false);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_VERTICAL
				| GridData.GRAB_HORIZONTAL));

		VLabel label = new VLabel(composite, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		label.setText("Choose which SASL mechanisms should be enabled.\n");

		Group enabledMechsGroup = new Group(composite, SWT.NONE);
		enabledMechsGroup.setText("Enabled SASL Mechanisms");
		enabledMechsGroup.setLayout(new GridLayout(2, false));

		enabledMechsGroup.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));

		// We need this listener defined before the enabledMechsBrowser is
		// created.
		final ISelectionChangedListener csBrowserSelListener = new ISelectionChangedListener() {
			public void selectionChanged(final SelectionChangedEvent event) {
				correctButtons();
			}
		};

		GridData enabledMechsLayout = new GridData(
				GridData.VERTICAL_ALIGN_FILL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);

		enabledMechsLayout.widthHint = SWTUtil.convertWidthInCharsToPixels(enabledMechsGroup,
				CHARACTER_WIDTH); 

		enabledMechsBrowser = new ListBrowser<String>(enabledMechsGroup, SWT.MULTI);
		enabledMechsBrowser.setLayoutData(enabledMechsLayout);
		enabledMechsBrowser.addSelectionChangedListener(csBrowserSelListener);
		enabledMechsBrowser.setComparator(String.CASE_INSENSITIVE_ORDER);
		
		final Composite buttonPanel = new Composite(composite, SWT.NONE);
		buttonPanel.setLayout(new GridLayout());
		buttonPanel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		exToInButton = new Button(buttonPanel, SWT.PUSH);
		exToInButton.setImage(D3MImages.leftArrowIcon);
		exToInButton.setToolTipText("Enable selected mechanism(s)");
		exToInButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// Moves the disabled list's selection to the enabled list and keeps it selected there; a
		// null selection is treated as nothing selected, as in correctButtons.
		exToInButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final List<String> selItems = disabledMechsBrowser
						.getSelectedItems();
				if (selItems != null) {
					// Both lists stop notifying during the move so the remove, add and select
					// calls don't run correctButtons on half-moved state; the lists are synced
					// once explicitly, then the listener is restored on both.
					enabledMechsBrowser
							.removeSelectionChangedListener(csBrowserSelListener);
					disabledMechsBrowser
							.removeSelectionChangedListener(csBrowserSelListener);
					disabledMechsBrowser.removeItems(selItems);
					enabledMechsBrowser.addItems(selItems);
					enabledMechsBrowser.setSelectedItems(selItems);
					computeMechs();
					correctButtons();
					enabledMechsBrowser
							.addSelectionChangedListener(csBrowserSelListener);
					disabledMechsBrowser
							.addSelectionChangedListener(csBrowserSelListener);
				}
			}
		});
		inToExButton = new Button(buttonPanel, SWT.PUSH);
		inToExButton.setImage(D3MImages.rightArrowIcon);
		inToExButton.setToolTipText("Disable selected mechanism(s)");
		inToExButton.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// Mirror of the enable handler, moving the enabled list's selection to the disabled list.
		inToExButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				final List<String> selItems = enabledMechsBrowser
						.getSelectedItems();
				if (selItems != null) {
					enabledMechsBrowser
							.removeSelectionChangedListener(csBrowserSelListener);
					disabledMechsBrowser
							.removeSelectionChangedListener(csBrowserSelListener);
					enabledMechsBrowser.removeItems(selItems);
					disabledMechsBrowser.addItems(selItems);
					disabledMechsBrowser.setSelectedItems(selItems);
					computeMechs();
					correctButtons();
					enabledMechsBrowser
							.addSelectionChangedListener(csBrowserSelListener);
					disabledMechsBrowser
							.addSelectionChangedListener(csBrowserSelListener);
				}
			}
		});

		final Group disabledMechsGroup = new Group(composite, SWT.NONE);
		disabledMechsGroup.setText("Disabled SASL Mechanisms");
		disabledMechsGroup.setLayout(new GridLayout());
		disabledMechsGroup
				.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL));
		disabledMechsBrowser = new ListBrowser<String>(disabledMechsGroup, SWT.MULTI);
		GridData disabledMechLayout = new GridData(
				GridData.VERTICAL_ALIGN_FILL
						| GridData.HORIZONTAL_ALIGN_FILL
						| GridData.GRAB_VERTICAL | GridData.GRAB_HORIZONTAL);

		disabledMechLayout.widthHint = SWTUtil.convertWidthInCharsToPixels(disabledMechsGroup,
				CHARACTER_WIDTH); 
		disabledMechsBrowser.setLayoutData(disabledMechLayout);
		disabledMechsBrowser
				.addSelectionChangedListener(csBrowserSelListener);
		disabledMechsBrowser.setComparator(String.CASE_INSENSITIVE_ORDER);
		
		// Enabled entries are added without sorting, so they keep the order from the DSA string.
		for (String mech : currentMechList) {
			enabledMechsBrowser.addItemWithoutSorting(mech);
		}

		// Installed mechanisms that aren't enabled go to the disabled list through addItem.
		for (String mech : installedMechs) {
			if (!currentMechList.contains(mech)) {
				disabledMechsBrowser.addItem(mech);
			}
		}
		
		// Sets the initial button state for the empty selections; this also rebuilds
		// currentMechList from the list just filled.
		correctButtons();

		return area;
	}
	
	/**
	 * Replaces currentMechList with a fresh list holding the enabled list's entries in its
	 * iteration order; an empty enabled list leaves it empty.
	 */
	private void computeMechs() {
		currentMechList = new Vector<String>();
		if (enabledMechsBrowser.getItemCount() == 0) {
			return;
		}
		for (String s : enabledMechsBrowser) {
			currentMechList.add(s);
		}
	}
	
	/**
	 * Joins with single spaces: [PLAIN, EXTERNAL] becomes "PLAIN EXTERNAL", and an empty list
	 * gives an empty string.
	 */
	public String getCurrentEnabledMechs() {
		if (currentMechList == null) {
			return "";
		}
		StringBuilder joinedMechs = null;
		for (String s : currentMechList) {
			if (joinedMechs == null) {
				joinedMechs = new StringBuilder(s);
			}
			else {
				joinedMechs.append(" " + s);
			}
		}
		return joinedMechs == null ? "" : joinedMechs.toString();
	}
	
	/**
	 * Each arrow button is enabled only when the list it moves from has a non-null selection, and
	 * its tooltip switches to the plural when more than one entry is selected. Ends by resyncing
	 * currentMechList, so any selection change keeps it current.
	 */
	private void correctButtons() {
		final List<String> curListSel = enabledMechsBrowser.getSelectedItems();
		inToExButton.setEnabled(curListSel != null);
		final String itemMod = curListSel != null && curListSel.size() > 1 ? "s" : "";
		inToExButton.setToolTipText("Disable selected mechanism" + itemMod);
		boolean upEnable = false;
		boolean downEnable = false;
		if (curListSel != null && curListSel.size() == 1) {
			int count = enabledMechsBrowser.getItemCount();
			int[] idxs = enabledMechsBrowser.getSelectedIndices();
			if (idxs.length > 0) {
				upEnable = idxs[0] > 0;
				downEnable = idxs[0] < count - 1;
			}
		}
		
		final List<String> disSel = disabledMechsBrowser.getSelectedItems();
		exToInButton.setEnabled(disSel != null);
		final String itemMod2 = disSel != null && disSel.size() > 1 ? "s" : "";
		exToInButton.setToolTipText("Enable selected mechanism" + itemMod2);
		computeMechs();
		
	}
	
	protected Point getInitialSize() {
		// 100 average character widths wide, leaving room for both lists and the buttons; the
		// height comes from the shell at that width.
		int w = convertWidthInCharsToPixels(100);
		return getShell().computeSize(w, SWT.DEFAULT);
	}
	
}
