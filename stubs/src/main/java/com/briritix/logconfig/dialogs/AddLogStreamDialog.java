// Stand-in for the maker's absent log-configuration library: a modal dialog asking for a new log stream's name, program, kind and level.
package com.briritix.logconfig.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.briritix.logconfig.LogUtils;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;

public class AddLogStreamDialog extends StreamNameDialog {
	private final LogUtils.APPLICATIONTYPE appType;
	/** Whether the user chooses the kind and sub-type; otherwise they come from a stream the new one is made similar to. */
	private final boolean chooseType;

	private Combo typeCombo;
	private Combo subTypeCombo;
	private Combo levelCombo;

	private BaseLogStream.STREAMTYPES type = BaseLogStream.STREAMTYPES.values()[0];
	private FileLogStream.FILE_STREAM_TYPES subType = FileLogStream.FILE_STREAM_TYPES.values()[0];
	private BaseLogStream.LEVELTYPES level = BaseLogStream.LEVELTYPES.WARNING;

	public AddLogStreamDialog(Shell parent, LogUtils.APPLICATIONTYPE appType) {
		this(parent, appType, true);
	}

	/** chooseType false: the kind and sub-type are not asked (the stream is made similar to another). */
	public AddLogStreamDialog(Shell parent, LogUtils.APPLICATIONTYPE appType, boolean chooseType) {
		super(parent, "Enter a stream name.");
		this.appType = appType;
		this.chooseType = chooseType;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(chooseType ? "New Log Stream" : "Create Similar Log Stream");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite c = nameAndProgram(area);

		if (chooseType) {
			typeCombo = combo(c, "Stream type:", BaseLogStream.STREAMTYPES.values(), type);
			typeCombo.addModifyListener(e -> updateSubType());
			subTypeCombo = combo(c, "File stream kind:", FileLogStream.FILE_STREAM_TYPES.values(), subType);
		}
		levelCombo = combo(c, "Level:", BaseLogStream.LEVELTYPES.values(), level);

		errorRow(c, 2);
		return area;
	}

	/** A label and a read-only combo of the values' names, selected set. */
	private static Combo combo(Composite c, String label, Enum<?>[] values, Enum<?> selected) {
		new Label(c, SWT.NONE).setText(label);
		Combo combo = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Enum<?> v : values) {
			combo.add(v.name());
		}
		combo.select(selected.ordinal());
		combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return combo;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateSubType();
	}

	private void updateSubType() {
		if (typeCombo != null && subTypeCombo != null) {
			subTypeCombo.setEnabled(BaseLogStream.STREAMTYPES.values()[Math.max(0, typeCombo.getSelectionIndex())] == BaseLogStream.STREAMTYPES.FILE);
		}
	}

	@Override
	void readOthers() {
		if (typeCombo != null) {
			type = BaseLogStream.STREAMTYPES.values()[Math.max(0, typeCombo.getSelectionIndex())];
			subType = FileLogStream.FILE_STREAM_TYPES.values()[Math.max(0, subTypeCombo.getSelectionIndex())];
		}
		level = BaseLogStream.LEVELTYPES.values()[Math.max(0, levelCombo.getSelectionIndex())];
	}

	public LogUtils.APPLICATIONTYPE getApplicationType() {
		return appType;
	}

	/** The stream name entered, trimmed. */
	public String getStreamName() {
		return streamName;
	}

	/** The program entered, trimmed; blank when none. */
	public String getProgram() {
		return program;
	}

	public BaseLogStream.STREAMTYPES getType() {
		return type;
	}

	public FileLogStream.FILE_STREAM_TYPES getStreamSubType() {
		return subType;
	}

	public BaseLogStream.LEVELTYPES getLevelType() {
		return level;
	}
}
