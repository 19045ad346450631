// Stand-in for the maker's absent SWT dialog library: a labelled date-and-time picker in an ExtensibleDialog, giving an LDAP GeneralizedTime.
package com.briritix.swt.dialog;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import com.unboundid.util.StaticUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;

public class DX_Calendar extends ExtensibleDialog.DialogExtension {
	private static final DateTimeFormatter GENERALIZED = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");

	private final String label;
	private final ZoneId zone;
	private ZonedDateTime value;
	private DateTime date;
	private DateTime time;

	/**
	 * @param initialTime the time shown at first, as a GeneralizedTime (e.g. "20261217103000Z"); null or
	 *        unreadable means now
	 * @param utc the pickers show UTC; otherwise local time
	 */
	public DX_Calendar(ExtensibleDialog parent, String label, String initialTime, boolean utc) {
		super(parent);
		this.label = label;
		this.zone = utc ? ZoneOffset.UTC : ZoneId.systemDefault();
		Instant start = Instant.now();
		if (initialTime != null) {
			try {
				start = StaticUtils.decodeGeneralizedTime(initialTime).toInstant();
			} catch (Exception e) {
				// Unreadable: now.
			}
		}
		value = start.atZone(zone).withNano(0);
	}

	@Override
	public void createWidgets(Composite addToMe) {
		if (label != null) {
			Label l = new Label(addToMe, SWT.WRAP);
			l.setText(label + (zone.equals(ZoneOffset.UTC) ? " (UTC)" : " (local time)"));
			l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}
		Composite c = new Composite(addToMe, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		c.setLayout(layout);
		c.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		date = new DateTime(c, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
		time = new DateTime(c, SWT.TIME | SWT.MEDIUM | SWT.BORDER);
		date.setDate(value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth());
		time.setTime(value.getHour(), value.getMinute(), value.getSecond());
	}

	@Override
	protected boolean captureValues() {
		LocalDateTime chosen = LocalDateTime.of(date.getYear(), date.getMonth() + 1, date.getDay(),
				time.getHours(), time.getMinutes(), time.getSeconds());
		value = chosen.atZone(zone);
		return true;
	}

	/** The time chosen (when OK was pressed) as a UTC GeneralizedTime, e.g. "20261217103000Z". */
	public String getResultGeneralizedTime() {
		return value.withZoneSameInstant(ZoneOffset.UTC).format(GENERALIZED);
	}
}
