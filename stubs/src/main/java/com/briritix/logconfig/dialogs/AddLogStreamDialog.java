// Stand-in for the maker's absent log-configuration library: a modal dialog asking for a new log stream's name, program, kind and level.
package com.briritix.logconfig.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.logconfig.LogUtils;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;

public class AddLogStreamDialog extends Dialog {
	private final LogUtils.APPLICATIONTYPE appType;
	/** Whether the user chooses the kind and sub-type; otherwise they come from a stream the new one is made similar to. */
	private final boolean chooseType;

	private Text nameText;
	private Text programText;
	private Combo typeCombo;
	private Combo subTypeCombo;
	private Combo levelCombo;
	private Label errorLabel;

	private String streamName = "";
	private String program = "";
	private BaseLogStream.STREAMTYPES type = BaseLogStream.STREAMTYPES.values()[0];
	private FileLogStream.FILE_STREAM_TYPES subType = FileLogStream.FILE_STREAM_TYPES.values()[0];
	private BaseLogStream.LEVELTYPES level = BaseLogStream.LEVELTYPES.WARNING;

	public AddLogStreamDialog(Shell parent, LogUtils.APPLICATIONTYPE appType) {
		this(parent, appType, true);
	}

	/** chooseType false: the kind and sub-type are not asked (the stream is made similar to another). */
	public AddLogStreamDialog(Shell parent, LogUtils.APPLICATIONTYPE appType, boolean chooseType) {
		super(parent);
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
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(c, SWT.NONE).setText("Stream name:");
		nameText = new Text(c, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 250;
		nameText.setLayoutData(gd);
		nameText.addModifyListener(e -> validate());

		new Label(c, SWT.NONE).setText("Program (optional):");
		programText = new Text(c, SWT.BORDER);
		programText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		if (chooseType) {
			new Label(c, SWT.NONE).setText("Stream type:");
			typeCombo = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (BaseLogStream.STREAMTYPES t : BaseLogStream.STREAMTYPES.values()) {
				typeCombo.add(t.name());
			}
			typeCombo.select(type.ordinal());
			typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			typeCombo.addModifyListener(e -> updateSubType());

			new Label(c, SWT.NONE).setText("File stream kind:");
			subTypeCombo = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
			for (FileLogStream.FILE_STREAM_TYPES t : FileLogStream.FILE_STREAM_TYPES.values()) {
				subTypeCombo.add(t.name());
			}
			subTypeCombo.select(subType.ordinal());
			subTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		new Label(c, SWT.NONE).setText("Level:");
		levelCombo = new Combo(c, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (BaseLogStream.LEVELTYPES l : BaseLogStream.LEVELTYPES.values()) {
			levelCombo.add(l.name());
		}
		levelCombo.select(level.ordinal());
		levelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		errorLabel = new Label(c, SWT.WRAP);
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		validate();
		updateSubType();
	}

	private void updateSubType() {
		if (typeCombo != null && subTypeCombo != null) {
			subTypeCombo.setEnabled(BaseLogStream.STREAMTYPES.values()[Math.max(0, typeCombo.getSelectionIndex())] == BaseLogStream.STREAMTYPES.FILE);
		}
	}

	/** OK is enabled only with a stream name. */
	private void validate() {
		Button ok = getButton(IDialogConstants.OK_ID);
		boolean valid = !nameText.getText().isBlank();
		if (ok != null) {
			ok.setEnabled(valid);
		}
		errorLabel.setText(valid ? " " : "Enter a stream name.");
	}

	@Override
	protected void okPressed() {
		if (nameText.getText().isBlank()) {
			return;
		}
		streamName = nameText.getText().trim();
		program = programText.getText().trim();
		if (typeCombo != null) {
			type = BaseLogStream.STREAMTYPES.values()[Math.max(0, typeCombo.getSelectionIndex())];
			subType = FileLogStream.FILE_STREAM_TYPES.values()[Math.max(0, subTypeCombo.getSelectionIndex())];
		}
		level = BaseLogStream.LEVELTYPES.values()[Math.max(0, levelCombo.getSelectionIndex())];
		super.okPressed();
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
