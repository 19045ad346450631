// Stand-in for the maker's absent directory GUI library: edits one SASL mapping (its rule and that rule's fields); DNs may be picked from the server's tree.
package com.briritix.dsapigui.sasl.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_ADCompatible;
import com.briritix.dsapigui.sasl.SASL_DomainPart;
import com.briritix.dsapigui.sasl.SASL_DomainSearch;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.sasl.SASL_SingleSearch;
import com.briritix.dsapigui.sasl.SASL_TwoSearches;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.util.IChangeListener;

public class SASLMappingComposite extends Composite {
	private enum Kind { DN, ATTR, TEXT }

	private final DSADITContentProvider dcp;
	private final boolean isGSSAPI;
	private final Map<MAPPING_RULES, SASL_Object> defaults = new EnumMap<MAPPING_RULES, SASL_Object>(MAPPING_RULES.class);
	private final Combo ruleCombo;
	private final Composite fieldsComposite;
	private final List<Control> inputs = new ArrayList<Control>();
	private MAPPING_RULES rule = MAPPING_RULES.DEFAULT;
	private IChangeListener listener;
	private boolean filling;

	public SASLMappingComposite(Composite parent, int style, DSADITContentProvider dcp, boolean isGSSAPI) {
		super(parent, style);
		this.dcp = dcp;
		this.isGSSAPI = isGSSAPI;
		setLayout(new GridLayout(2, false));

		SASL_BaseComposite.createFixedLengthLabel(this, "Mapping rule");
		ruleCombo = new Combo(this, SWT.READ_ONLY);
		ruleCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (MAPPING_RULES r : MAPPING_RULES.values()) {
			ruleCombo.add(r.toString());
		}
		ruleCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MAPPING_RULES chosen = MAPPING_RULES.values()[ruleCombo.getSelectionIndex()];
				if (chosen == rule) return;
				// a newly chosen rule starts from its registered default
				SASL_Object start = defaults.get(chosen);
				show(start != null ? start : emptyObject(chosen));
				fire();
			}
		});

		fieldsComposite = new Composite(this, SWT.NONE);
		fieldsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		GridLayout fl = new GridLayout(3, false);
		fl.marginWidth = 0;
		fieldsComposite.setLayout(fl);
		show(emptyObject(rule));
	}

	/** The object a rule starts from when the user switches to it. */
	public void setDefaultSaslObject(SASL_Object defaultObj) {
		if (defaultObj != null) defaults.put(defaultObj.getMappingRule(), defaultObj);
	}

	/** Shows the object's rule and fields; the listener is not called. */
	public void setSaslObj(SASL_Object obj) {
		if (obj == null) {
			obj = defaults.get(MAPPING_RULES.DEFAULT);
			if (obj == null) obj = emptyObject(MAPPING_RULES.DEFAULT);
		}
		show(obj);
	}

	/** A new object of the shown rule holding the fields' current values (unparseable text makes it invalid). */
	public SASL_Object getSaslObj() {
		List<String> errors = new ArrayList<String>();
		Object[] v = new Object[inputs.size()];
		Kind[] kinds = kinds(rule);
		for (int i = 0; i < v.length; i++) {
			v[i] = parse(kinds[i], textOf(inputs.get(i)), labels(rule)[i], errors);
		}
		SASL_Object o = build(rule, v);
		if (!errors.isEmpty()) o.setInputError(errors.get(0));
		return o;
	}

	public void setChangeListener(IChangeListener l) {
		listener = l;
	}

	private void fire() {
		if (!filling && listener != null) listener.updateOccurred();
	}

	private String domainWord() {
		return isGSSAPI ? "realm" : "domain";
	}

	private String[] labels(MAPPING_RULES r) {
		String d = domainWord();
		switch (r) {
		case ACTIVE_DIRECTORY:
			return new String[] { "User naming attribute", "Users container", "Suffix" };
		case DOMAINPART_SEARCH:
			return new String[] { "Search base", "Default " + d, "User naming attribute", Character.toUpperCase(d.charAt(0)) + d.substring(1) + " match attribute" };
		case TWO_SEARCHES:
			return new String[] { "Search base", "Default " + d, "User match attribute", Character.toUpperCase(d.charAt(0)) + d.substring(1) + " match attribute" };
		default:
			return new String[] { "Search base", "Full match attribute" };
		}
	}

	private static Kind[] kinds(MAPPING_RULES r) {
		switch (r) {
		case ACTIVE_DIRECTORY:
			return new Kind[] { Kind.ATTR, Kind.DN, Kind.DN };
		case DOMAINPART_SEARCH:
		case TWO_SEARCHES:
			return new Kind[] { Kind.DN, Kind.TEXT, Kind.ATTR, Kind.ATTR };
		default:
			return new Kind[] { Kind.DN, Kind.ATTR };
		}
	}

	private static Object[] valuesOf(SASL_Object o) {
		switch (o.getMappingRule()) {
		case ACTIVE_DIRECTORY: {
			SASL_ADCompatible a = (SASL_ADCompatible) o;
			return new Object[] { a.getUserNameAttrType(), a.getContainer(), a.getSuffix() };
		}
		case DOMAINPART_SEARCH:
		case TWO_SEARCHES: {
			SASL_DomainSearch a = (SASL_DomainSearch) o;
			return new Object[] { a.getSearchBaseDN(), a.getDefaultDomain(), a.getUserNameAttrType(), a.getDomainAttrType() };
		}
		default: {
			SASL_SingleSearch a = (SASL_SingleSearch) o;
			return new Object[] { a.getSearchBaseDN(), a.getUserNameAttrType() };
		}
		}
	}

	private static SASL_Object build(MAPPING_RULES r, Object[] v) {
		switch (r) {
		case ACTIVE_DIRECTORY:
			return new SASL_ADCompatible((AttributeType) v[0], (DN) v[1], (DN) v[2]);
		case DOMAINPART_SEARCH:
			return new SASL_DomainPart((DN) v[0], (String) v[1], (AttributeType) v[2], (AttributeType) v[3]);
		case TWO_SEARCHES:
			return new SASL_TwoSearches((DN) v[0], (String) v[1], (AttributeType) v[2], (AttributeType) v[3]);
		default:
			return new SASL_SingleSearch((DN) v[0], (AttributeType) v[1]);
		}
	}

	private static SASL_Object emptyObject(MAPPING_RULES r) {
		return build(r, new Object[kinds(r).length]);
	}

	private static Object parse(Kind kind, String text, String label, List<String> errors) {
		String t = text.trim();
		if (t.isEmpty()) return null;
		try {
			switch (kind) {
			case DN:
				return new DN(t);
			case ATTR:
				return new AttributeType(t);
			default:
				return t;
			}
		} catch (Exception e) {
			errors.add(label + ": " + e.getMessage());
			return null;
		}
	}

	private static String textOf(Control c) {
		return c instanceof Combo ? ((Combo) c).getText() : ((Text) c).getText();
	}

	/** Rebuilds the field rows for the object's rule and fills them. */
	private void show(SASL_Object obj) {
		filling = true;
		try {
			rule = obj.getMappingRule();
			ruleCombo.select(Arrays.asList(MAPPING_RULES.values()).indexOf(rule));
			for (Control c : fieldsComposite.getChildren()) {
				c.dispose();
			}
			inputs.clear();
			String[] labels = labels(rule);
			Kind[] kinds = kinds(rule);
			Object[] values = valuesOf(obj);
			ModifyListener ml = new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					fire();
				}
			};
			for (int i = 0; i < labels.length; i++) {
				SASL_BaseComposite.createFixedLengthLabel(fieldsComposite, labels[i]);
				String value = values[i] == null ? "" : values[i].toString();
				if (kinds[i] == Kind.ATTR) {
					Combo c = new Combo(fieldsComposite, SWT.DROP_DOWN);
					c.setItems(AttributeType.getCompletions(""));
					c.setText(value);
					c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					c.addModifyListener(ml);
					inputs.add(c);
				} else {
					final Text t = new Text(fieldsComposite, SWT.BORDER);
					t.setText(value);
					t.addModifyListener(ml);
					inputs.add(t);
					if (kinds[i] == Kind.DN && dcp != null) {
						t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
						Button browse = new Button(fieldsComposite, SWT.PUSH);
						browse.setText("Browse...");
						browse.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								DN picked = pickDN(getShell());
								if (picked != null) t.setText(picked.toString());
							}
						});
					} else {
						t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					}
				}
			}
			Label hint = new Label(fieldsComposite, SWT.WRAP);
			hint.setText("Fields may be left empty; an empty attribute type means the server's default one.");
			hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
			layout(true, true);
			if (getParent() != null) getParent().layout(true, true);
		} finally {
			filling = false;
		}
	}

	/** Lets the user pick an entry of the server's tree; null when cancelled. */
	private DN pickDN(Shell shell) {
		final DN[] result = new DN[1];
		Dialog d = new Dialog(shell) {
			private TreeViewer viewer;

			@Override
			protected void configureShell(Shell s) {
				super.configureShell(s);
				s.setText("Select an entry");
			}

			@Override
			protected boolean isResizable() {
				return true;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				viewer = new TreeViewer(area, SWT.SINGLE | SWT.BORDER);
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.widthHint = 450;
				gd.heightHint = 300;
				viewer.getTree().setLayoutData(gd);
				viewer.setContentProvider(dcp);
				viewer.setLabelProvider(new LabelProvider());
				viewer.setInput(dcp);
				return area;
			}

			@Override
			protected void okPressed() {
				Object sel = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				result[0] = sel instanceof DN ? (DN) sel : null;
				super.okPressed();
			}
		};
		d.open();
		return result[0];
	}
}
