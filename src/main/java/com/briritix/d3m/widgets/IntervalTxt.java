/*
 * Shows a duration in seconds as read-only friendly text beside an Edit button that opens a
 * years-to-seconds dialog. The current value is kept as the "value" data on the text widget, and
 * setValue writes both that data and the shown text. After a dialog that is not cancelled, the new
 * seconds are stored the same way and passed to the optional listener.
 */
package com.briritix.d3m.widgets;

import com.briritix.swt.SWTUtil;
import com.briritix.swt.dialog.ValidityYearsToSecondsDialog;
import com.briritix.util.BriritixUtil;
import com.briritix.util.time.ValidityInterval.INTERVAL;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IntervalTxt extends Composite {
	private Text text;
	private Button editButton;
	private IntValUpdateListener listener;

	public IntervalTxt(Composite parent, Integer value, final String info) {		
		// The smallest unit the dialog offers defaults to seconds.
		this(parent,value,info,INTERVAL.SECS);
	}
	public IntervalTxt(Composite parent, Integer value, final String info, final INTERVAL minimumInterval) {
		super(parent, SWT.NONE);
		SWTUtil.setGridLayout(this, 2);
		
		text = new Text(this, SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setValue(value);
		
		
		editButton = new Button(this, SWT.PUSH);
		editButton.setText("Edit...");
		editButton.setToolTipText("edit value of " + info);
		editButton.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				int value = 0;
				Object data = text.getData("value");
				// A missing stored value, shown as Not specified, opens the dialog at zero.
				if (data != null && data instanceof Integer)
					value = (Integer) data;
				ValidityYearsToSecondsDialog dialog = new ValidityYearsToSecondsDialog(getShell(), value 
						 , "Edit " + info, INTERVAL.DAYS,minimumInterval);				
				

				if (dialog.open() != Window.CANCEL) {
					int seconds = dialog.getNumSeconds();
					// Zero seconds is treated as no value, so the text reads Not specified and the
					// listener receives null.
					Integer secondsObject = seconds == 0 ? null : seconds;
					setValue(secondsObject);
					
					if (listener != null)
						listener.updated(secondsObject);
				}
				
	}});
	}
	
	/**
	 * Only the two children are toggled; the composite's own enabled state is not changed.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		text.setEnabled(enabled);
		editButton.setEnabled(enabled);
	}
	
	public void setListener(IntValUpdateListener listener) {
		this.listener = listener;
	}
	
	public void setValue(Integer value) {
		text.setData("value", value);
		if (value != null){
			text.setText(BriritixUtil.getFriendlyDeltaTime(value.longValue()));
		}else
			text.setText("Not specified");	
	}
	
	public void showErrorColors(boolean error, boolean grayIfGhost) {
		SWTUtil.showErrorColors(text, error, grayIfGhost);
	}
	/**
	 * The tooltip goes on the text only; the Edit button keeps its own tooltip.
	 */
	@Override
	public void setToolTipText(String string) {
		
		text.setToolTipText(string);
		
	}
}
