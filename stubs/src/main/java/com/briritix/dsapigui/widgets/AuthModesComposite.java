// Stand-in for the maker's absent directory GUI library: edits peer authentication, one mode (radio buttons) or several (check boxes), plus the simple-bind password.
package com.briritix.dsapigui.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.config.PeerAuthMode;
import com.briritix.util.IChangeListener;

public class AuthModesComposite extends Composite {
	private final boolean multipleModes;
	private final List<PeerAuthMode> allowedModes;
	private final List<Button> modeButtons = new ArrayList<Button>();
	private final Text passwordText;
	private IChangeListener listener;
	private boolean filling;

	public AuthModesComposite(Composite parent, int style, String pwdLabel, String pwdToolTip,
			List<PeerAuthMode> allowedModes, String title) {
		this(parent, style, pwdLabel, pwdToolTip, allowedModes, title, false);
	}

	public AuthModesComposite(Composite parent, int style, String pwdLabel, String pwdToolTip,
			List<PeerAuthMode> allowedModes, String title, boolean multipleModes) {
		super(parent, style);
		this.multipleModes = multipleModes;
		this.allowedModes = allowedModes == null ? new ArrayList<PeerAuthMode>() : new ArrayList<PeerAuthMode>(allowedModes);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);

		Group group = new Group(this, SWT.NONE);
		group.setText(title == null ? "" : title);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		group.setLayout(new GridLayout(2, false));

		for (PeerAuthMode mode : this.allowedModes) {
			final Button b = new Button(group, multipleModes ? SWT.CHECK : SWT.RADIO);
			b.setText(mode.userFriendlyStr());
			b.setData(mode);
			b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// a radio group reports the deselected button too; only the selected one counts
					if (!AuthModesComposite.this.multipleModes && !b.getSelection()) return;
					updatePasswordEnablement();
					fire();
				}
			});
			modeButtons.add(b);
		}

		Label l = new Label(group, SWT.NONE);
		l.setText(pwdLabel == null ? "Password" : pwdLabel);
		passwordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (pwdToolTip != null) {
			passwordText.setToolTipText(pwdToolTip);
			l.setToolTipText(pwdToolTip);
		}
		passwordText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				fire();
			}
		});

		updatePasswordEnablement();
	}

	private void fire() {
		if (!filling && listener != null) {
			listener.updateOccurred();
		}
	}

	private static boolean usesPassword(PeerAuthMode mode) {
		return mode == PeerAuthMode.Simple;
	}

	private static boolean isWeak(PeerAuthMode mode) {
		return mode == PeerAuthMode.None || mode == PeerAuthMode.Name;
	}

	private void updatePasswordEnablement() {
		boolean needed = false;
		for (PeerAuthMode m : selectedModes()) {
			needed |= usesPassword(m);
		}
		passwordText.setEnabled(needed);
	}

	private List<PeerAuthMode> selectedModes() {
		List<PeerAuthMode> result = new ArrayList<PeerAuthMode>();
		for (Button b : modeButtons) {
			if (b.getSelection()) result.add((PeerAuthMode) b.getData());
		}
		return result;
	}

	/** One listener; each call replaces the previous one. */
	public void setUpdateListener(IChangeListener l) {
		listener = l;
	}

	/** The password typed, or null when the field is empty. */
	public String getSimpleBindPassword() {
		String s = passwordText.getText();
		return s.isEmpty() ? null : s;
	}

	/** The chosen mode (the first ticked one in the several-modes form), or null. */
	public PeerAuthMode getPeerAuthMode() {
		List<PeerAuthMode> sel = selectedModes();
		return sel.isEmpty() ? null : sel.get(0);
	}

	/** A new list of the ticked modes. */
	public List<PeerAuthMode> getPeerAuthModes() {
		return selectedModes();
	}

	/** Shows the values without notifying the listener; a null mode selects none. */
	public void setValues(PeerAuthMode mode, String password) {
		List<PeerAuthMode> modes = new ArrayList<PeerAuthMode>();
		if (mode != null) modes.add(mode);
		setValues(modes, password);
	}

	/** Shows the values without notifying the listener; the list is only read. */
	public void setValues(List<PeerAuthMode> modes, String password) {
		filling = true;
		try {
			for (Button b : modeButtons) {
				b.setSelection(modes != null && modes.contains(b.getData()));
			}
			passwordText.setText(password == null ? "" : password);
			updatePasswordEnablement();
		} finally {
			filling = false;
		}
	}

	/** False when no mode is chosen or a password mode has no password. */
	public boolean isValid() {
		List<PeerAuthMode> sel = selectedModes();
		if (sel.isEmpty()) return false;
		for (PeerAuthMode m : sel) {
			if (usesPassword(m) && getSimpleBindPassword() == null) return false;
		}
		return true;
	}

	/** True when a weak (no authentication, or name only) mode is chosen. */
	public boolean isWarning() {
		for (PeerAuthMode m : selectedModes()) {
			if (isWeak(m)) return true;
		}
		return false;
	}

	/** Enables or disables the choice of X.509 strong authentication. */
	public void setX509Enabled(boolean enabled) {
		for (Button b : modeButtons) {
			if (b.getData() == PeerAuthMode.Strong) b.setEnabled(enabled);
		}
	}
}
