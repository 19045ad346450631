// Stand-in for the maker's absent log-configuration library: a panel that shows and edits, in place, every setting of one log stream, telling its listener after each edit.
package com.briritix.logconfig.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import com.briritix.logconfig.AppSpecificSettings;
import com.briritix.logconfig.StreamChangeListener;
import com.briritix.logconfig.stream.BaseLogStream;
import com.briritix.logconfig.stream.FileLogStream;

public class LogStreamViewer extends Composite {
	/** First entry of a facility's level list: the facility uses the stream's level. */
	private static final String STREAM_LEVEL = "(stream level)";

	private final AppSpecificSettings settings;
	private StreamChangeListener listener;
	private BaseLogStream stream;
	/** True while the widgets are filled from the stream, so no edit is reported. */
	private boolean filling;

	private final Label nameLabel;
	private final Label programLabel;
	private final Label kindLabel;
	private final Combo levelCombo;
	private final Text directoryText;
	private final Spinner sizeSpinner;
	private final Spinner filesSpinner;
	private Label fileLabel;
	private final List<String> facilities = new ArrayList<String>();
	private final List<Combo> facilityCombos = new ArrayList<Combo>();

	public LogStreamViewer(Composite parent, int style, AppSpecificSettings settings) {
		super(parent, style);
		this.settings = settings;
		setLayout(new GridLayout(2, true));

		Group general = new Group(this, SWT.NONE);
		general.setText("Stream");
		general.setLayout(new GridLayout(2, false));
		general.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		nameLabel = pair(general, "Name:");
		programLabel = pair(general, "Program:");
		kindLabel = pair(general, "Kind:");
		new Label(general, SWT.NONE).setText("Level:");
		levelCombo = new Combo(general, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (BaseLogStream.LEVELTYPES l : BaseLogStream.LEVELTYPES.values()) {
			levelCombo.add(l.name());
		}
		levelCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		levelCombo.addModifyListener(e -> {
			if (stream != null && !filling && levelCombo.getSelectionIndex() >= 0) {
				BaseLogStream.LEVELTYPES l = BaseLogStream.LEVELTYPES.values()[levelCombo.getSelectionIndex()];
				boolean changed = l != stream.getLevel();
				stream.setLevel(l);
				changed(changed);
			}
		});

		Group file = new Group(this, SWT.NONE);
		file.setText("File");
		file.setLayout(new GridLayout(2, false));
		file.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		new Label(file, SWT.NONE).setText("Log folder:");
		directoryText = new Text(file, SWT.BORDER);
		directoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		directoryText.addModifyListener(e -> {
			if (stream instanceof FileLogStream && !filling) {
				FileLogStream f = (FileLogStream) stream;
				boolean changed = !directoryText.getText().trim().equals(f.getDirectory());
				f.setDirectory(directoryText.getText());
				fileLabel.setText(f.getFileName());
				changed(changed);
			}
		});
		new Label(file, SWT.NONE).setText("Rotate at (KB):");
		sizeSpinner = new Spinner(file, SWT.BORDER);
		sizeSpinner.setValues(1024, 1, Integer.MAX_VALUE, 0, 1, 1024);
		sizeSpinner.addModifyListener(e -> {
			if (stream instanceof FileLogStream && !filling) {
				FileLogStream f = (FileLogStream) stream;
				boolean changed = sizeSpinner.getSelection() != f.getMaxFileSizeKB();
				f.setMaxFileSizeKB(sizeSpinner.getSelection());
				changed(changed);
			}
		});
		new Label(file, SWT.NONE).setText("Files kept:");
		filesSpinner = new Spinner(file, SWT.BORDER);
		filesSpinner.setValues(5, 1, 1000, 0, 1, 10);
		filesSpinner.addModifyListener(e -> {
			if (stream instanceof FileLogStream && !filling) {
				FileLogStream f = (FileLogStream) stream;
				boolean changed = filesSpinner.getSelection() != f.getMaxFiles();
				f.setMaxFiles(filesSpinner.getSelection());
				changed(changed);
			}
		});
		fileLabel = pair(file, "File:");

		Group levels = new Group(this, SWT.NONE);
		levels.setText("Facility levels");
		levels.setLayout(new GridLayout(1, false));
		levels.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// The facility list scrolls when the panel is short.
		ScrolledComposite scroller = new ScrolledComposite(levels, SWT.V_SCROLL);
		GridData sgd = new GridData(SWT.FILL, SWT.FILL, true, true);
		sgd.heightHint = 120;
		scroller.setLayoutData(sgd);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		Composite facilityArea = new Composite(scroller, SWT.NONE);
		facilityArea.setLayout(new GridLayout(4, false));
		scroller.setContent(facilityArea);
		if (settings != null) {
			facilities.addAll(settings.getFacilitiesToBeManaged());
		}
		for (final String facility : facilities) {
			new Label(facilityArea, SWT.NONE).setText(facility + ":");
			final Combo c = new Combo(facilityArea, SWT.DROP_DOWN | SWT.READ_ONLY);
			c.add(STREAM_LEVEL);
			for (BaseLogStream.LEVELTYPES l : BaseLogStream.LEVELTYPES.values()) {
				c.add(l.name());
			}
			c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			c.addModifyListener(e -> {
				if (stream != null && !filling && c.getSelectionIndex() >= 0) {
					int i = c.getSelectionIndex();
					BaseLogStream.LEVELTYPES l = i == 0 ? null : BaseLogStream.LEVELTYPES.values()[i - 1];
					boolean changed = l != stream.getFacilityLevel(facility);
					stream.setFacilityLevel(facility, l);
					changed(changed);
				}
			});
			facilityCombos.add(c);
		}
		scroller.setMinSize(facilityArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		setLogStream(null);
	}

	private static Label pair(Composite parent, String text) {
		new Label(parent, SWT.NONE).setText(text);
		Label value = new Label(parent, SWT.NONE);
		value.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return value;
	}

	/** The listener told after each edit. */
	public void setStreamChangeListener(StreamChangeListener l) {
		this.listener = l;
	}

	/** Shows this stream for editing in place; null shows nothing. */
	public void setLogStream(BaseLogStream s) {
		stream = s;
		filling = true;
		try {
			boolean isFile = s instanceof FileLogStream;
			nameLabel.setText(s == null ? "" : s.getStreamName());
			programLabel.setText(s == null || s.getProgramName() == null ? "(every program)" : s.getProgramName());
			kindLabel.setText(s == null ? "" : isFile ? s.getStreamType() + " / " + ((FileLogStream) s).getFileStreamSubType() : s.getStreamType().name());
			levelCombo.setEnabled(s != null);
			levelCombo.select(s == null ? -1 : s.getLevel().ordinal());
			if (s == null) {
				levelCombo.deselectAll();
			}
			directoryText.setEnabled(isFile);
			sizeSpinner.setEnabled(isFile);
			filesSpinner.setEnabled(isFile);
			if (isFile) {
				FileLogStream f = (FileLogStream) s;
				directoryText.setText(f.getDirectory());
				sizeSpinner.setSelection(f.getMaxFileSizeKB());
				filesSpinner.setSelection(f.getMaxFiles());
				fileLabel.setText(f.getFileName());
			} else {
				directoryText.setText("");
				fileLabel.setText("");
			}
			for (int i = 0; i < facilities.size(); i++) {
				Combo c = facilityCombos.get(i);
				c.setEnabled(s != null);
				if (s == null) {
					c.deselectAll();
				} else {
					BaseLogStream.LEVELTYPES l = s.getFacilityLevel(facilities.get(i));
					c.select(l == null ? 0 : l.ordinal() + 1);
				}
			}
			layout(true, true);
		} finally {
			filling = false;
		}
	}

	private void changed(boolean isChanged) {
		if (listener != null) {
			listener.streamChanged(isChanged);
		}
	}
}
