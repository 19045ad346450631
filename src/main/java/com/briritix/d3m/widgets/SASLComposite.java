/*
 * Builds an SWT panel for editing the SASL settings of a ConfigEntry. It has three tabs: General
 * (enabled mechanisms, anonymous and plaintext policy, minimum and maximum SSF), Generic Mapping
 * and GSSAPI Mapping. Loading the entry copies its values into working fields and builds two
 * mapping objects per tab, one kept as a snapshot and one for editing. The tabs are then built
 * from those fields, so loading must come before tab creation. Each widget listener writes its
 * field back and calls userChangedSomething, which notifies the registered listener and marks
 * invalid mapping tabs. hasVisibleChanges compares the fields against the entry, and
 * updateConfigEntry writes them back and reloads.
 */
package com.briritix.d3m.widgets;

import com.briritix.d3m.dialog.SASLMechsDialog;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.SchemaObjects;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapigui.sasl.MAPPING_RULES;
import com.briritix.dsapigui.sasl.SASL_ADCompatible;
import com.briritix.dsapigui.sasl.SASL_DomainPart;
import com.briritix.dsapigui.sasl.SASL_Object;
import com.briritix.dsapigui.sasl.SASL_SingleSearch;
import com.briritix.dsapigui.sasl.SASL_TwoSearches;
import com.briritix.dsapigui.sasl.widgets.SASLMappingComposite;
import com.briritix.dsapigui.sasl.widgets.SASL_BaseComposite;
import com.briritix.dsapigui.widgets.DSADITContentProvider;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.IChangeListener;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class SASLComposite extends org.eclipse.swt.widgets.Composite {
	public static Logger logger = Logger.getLogger();

	/**
	 * Captions for the Allow Anonymous combo. The items are added in values() order, so each
	 * constant's ordinal equals its combo index, and the listener relies on that.
	 */
	protected enum ALLOW_ANON_OPTIONS {
		DISABLED("No"),
		ENABLED("Yes");
		private String caption;
		private ALLOW_ANON_OPTIONS(String str) {caption = str;}
		public String toString() {return caption;}
	};

	/**
	 * Captions for the Allow Plaintext combo, added in values() order so ordinal equals combo
	 * index. CONFIDENTIAL_ONLY is stored as false and ALWAYS as true.
	 */
	protected enum ALLOW_PLAIN_OPTIONS {
		CONFIDENTIAL_ONLY("Confidential connections only"),
		ALWAYS("All connections");
		private String caption;
		private ALLOW_PLAIN_OPTIONS(String str) {caption = str;}
		public String toString() {return caption;}
	};

	/**
	 * Holds at most one observer, which setChangeListener replaces. While it is null, edits only
	 * update the tab icons.
	 */
	private IChangeListener listener = null;

	private final static String ssfTooltip = "A value of zero indicates no protection; other values roughly correlate to encryption key length.";

	/**
	 * Mechanisms reported as installed by the directory session. They are passed unchanged to the
	 * mechanisms dialog as its choices.
	 */
	private List<String> saslInstalledMechs = null;

	/**
	 * A single content provider shared by both mapping composites.
	 */
	private final DSADITContentProvider dcp;
	private final BriritixDirectorySession ds;
	
	private TabItem generalTab = null;

	private TabItem genericTab = null;
	private TabItem gssapiTab = null;

	/**
	 * These working copies start as the entry's values, and null means the entry had no value.
	 * hasVisibleChanges compares them against the entry.
	 */
	private Integer briritixSASLMinSSF;
	private Integer briritixSASLMaxSSF;
	private Boolean briritixSASLAllowPlain;
	private Boolean briritixSASLAllowAnonymous;
	private String saslAvailableMechanisms;

	/**
	 * The mapping objects currently being edited. The tab change listeners replace them with
	 * whatever the mapping composite returns.
	 */
	private SASL_Object genericObject;
	private SASL_Object gssapiObject;

	/**
	 * Snapshots built from the entry when it was loaded. They are separate instances from the
	 * working objects, so edits never alter them, and they serve only as the baseline for
	 * hasVisibleChanges.
	 */
	private SASL_Object origGssapiSasl;
	private SASL_Object origGenericSasl;

	/**
	 * The entry last loaded. createSaslObject reads from it, and updateConfigEntryForMappingObj
	 * writes into it.
	 */
	private ConfigEntry configEntry;

	public SASLComposite(Composite parent, ConfigEntry configEntry, int style) {
		super(parent, style);
		SWTUtil.setGridLayout(this, 1);
		// Must run before the tabs are built, because the tab builders read the fields this fills.
		configEntryUpdated(configEntry);
		ds = configEntry.getBriritixDirectorySession();
		try {
			saslInstalledMechs = ds.getSaslInstalledMechanisms();
		} catch (NotBoundException e1) {
			// A NotBoundException is passed through logger.unexpected and the result is thrown, so
			// construction fails if the session cannot supply the installed mechanisms.
			throw logger.unexpected(e1);
		}
		dcp = new DSADITContentProvider(configEntry.getBriritixDirectorySession(), null, null, null);
		TabFolder tabs = new TabFolder(this, SWT.NONE);
		tabs.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		// Tabs appear in call order: General, Generic Mapping, GSSAPI Mapping.
		createGeneralTab(tabs);
		createGenericTab(tabs);
		createGSSAPITab(tabs);
	}

	private void createGeneralTab(TabFolder parent) {
		generalTab = new TabItem(parent, SWT.NONE);
		generalTab.setText("General");
		Composite panel = SWTUtil.createCompositeWithBothScrollBars(parent, 1, SWT.NONE);
		Composite child = new Composite(panel, SWT.NONE);
		child.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The tab shows the parent of the returned panel, the container the helper created around
		// it, rather than the panel itself.
		generalTab.setControl(panel.getParent());
		
		// Empty filler label in the first grid cell
		SWTUtil.setGridLayout(child, 2);
		Widgets.createLabel(child, "");
		
		VLabel label = new VLabel(child, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("Enabled Mechanisms");
		Composite mechs = new Composite(child, SWT.NONE);
		mechs.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		SWTUtil.setGridLayout(mechs, 2);
		final Text mechanismText = new Text(mechs, SWT.READ_ONLY | SWT.BORDER);
		mechanismText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		String str = saslAvailableMechanisms;
		if(str == null || str.length() == 0) {
			str = "<none>";
		}

		mechanismText.setText(str);
		mechanismText.setToolTipText("The mechanisms that are currently enabled on the DSA");
		
		Button mechanismButton = new Button(mechs, SWT.PUSH);
		mechanismButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		mechanismButton.setText("Edit...");
		mechanismButton.setToolTipText("The mechanisms that are currently enabled on the DSA");
		mechanismButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SASLMechsDialog sasldlg = new SASLMechsDialog(getShell(), saslAvailableMechanisms, saslInstalledMechs);
				// Any result other than CANCEL_ID is accepted.
				if(sasldlg.open() != IDialogConstants.CANCEL_ID) {
					String availMechs = sasldlg.getCurrentEnabledMechs();
					saslAvailableMechanisms = availMechs;
					if(availMechs.length() == 0) {
						availMechs = "<none>";
					}
					mechanismText.setText(availMechs);
					userChangedSomething();
				}
			}
		});
		
		SASL_BaseComposite.createFixedLengthLabel(child, "Allow Anonymous");
		final Combo allowCombo = new Combo(child, SWT.READ_ONLY);
		allowCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		allowCombo.setToolTipText("Whether to allow anonymous mechanisms");
		for(ALLOW_ANON_OPTIONS thing: ALLOW_ANON_OPTIONS.values()) {
			allowCombo.add(thing.toString());
		}
		// "No" is selected only when the field holds Boolean.FALSE. A null field (unset in the
		// entry) shows "Yes" but stays null until the user picks an item.
		allowCombo.select(briritixSASLAllowAnonymous == Boolean.FALSE ? ALLOW_ANON_OPTIONS.DISABLED.ordinal() : ALLOW_ANON_OPTIONS.ENABLED.ordinal());
		allowCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index is compared with the ordinal, which works because items were added in
				// enum order. Index 0 gives false and anything else gives true.
				if(allowCombo.getSelectionIndex() == ALLOW_ANON_OPTIONS.DISABLED.ordinal()) {
					briritixSASLAllowAnonymous = Boolean.FALSE;
				}
				else {
					briritixSASLAllowAnonymous = Boolean.TRUE;
				}
				userChangedSomething();
			}
		});

		SASL_BaseComposite.createFixedLengthLabel(child, "Allow Plaintext");
		final Combo plainCombo = new Combo(child, SWT.READ_ONLY);
		plainCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		plainCombo.setToolTipText("Whether to allow plaintext mechanisms for unencrypted (non-TLS) connections");
		for(ALLOW_PLAIN_OPTIONS thing: ALLOW_PLAIN_OPTIONS.values()) {
			plainCombo.add(thing.toString());
		}
		// Same rule as the anonymous combo: only Boolean.FALSE shows "Confidential connections
		// only", and null shows "All connections".
		plainCombo.select(briritixSASLAllowPlain == Boolean.FALSE ? ALLOW_PLAIN_OPTIONS.CONFIDENTIAL_ONLY.ordinal() : ALLOW_PLAIN_OPTIONS.ALWAYS.ordinal());
		plainCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if(plainCombo.getSelectionIndex() == ALLOW_PLAIN_OPTIONS.CONFIDENTIAL_ONLY.ordinal()) {
					briritixSASLAllowPlain = Boolean.FALSE;
				}
				else {
					briritixSASLAllowPlain = Boolean.TRUE;
				}
				userChangedSomething();
			}
		});
		
		// If the entry had no minimum SSF, the spinner shows 0 while the field stays null. No
		// change is reported until the spinner is modified, which then stores 0.
		final Spinner minSSFSpinner = addSSFSpinner(child, "Minimum SSF", "Any SASL binds with a Security Strength Factor lower than this value will be rejected. " + ssfTooltip, briritixSASLMinSSF);
		minSSFSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// The int selection is autoboxed into the Integer field, so any edit turns a
				// previously null value into a concrete number.
				briritixSASLMinSSF = minSSFSpinner.getSelection();
				userChangedSomething();
			}
		});
		// Minimum and maximum are independent spinners. Nothing here stops the minimum from
		// exceeding the maximum.
		final Spinner maxSSFSpinner = addSSFSpinner(child, "Maximum SSF", "Any SASL binds with a Security Strength Factor greater than this value will be rejected. " + ssfTooltip, briritixSASLMaxSSF);
		maxSSFSpinner.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				briritixSASLMaxSSF = maxSSFSpinner.getSelection();
				userChangedSomething();
			}
		});

	}

	private void createGenericTab(TabFolder parent) {
		genericTab = new TabItem(parent, SWT.NONE);
		genericTab.setText("Generic Mapping");
		Composite panel = SWTUtil.createCompositeWithScrollBars(parent, 2);
		genericTab.setControl(panel.getParent());
		Widgets.createLabel(panel, "SASL userids have the form: username@domain, represented in the mapping rules below as <sasluser>@<sasldomain>. ");
		final SASLMappingComposite genericComp = new SASLMappingComposite(panel, SWT.NONE, dcp, false);
		genericComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		// Per-rule defaults are registered before the working object is handed over, so the
		// composite has a template for each rule the user may switch to.
		setDefaults(genericComp, false);
		// The composite starts from the working object, and on every update the listener pulls the
		// object back. After an edit, genericObject therefore holds what the composite returns.
		genericComp.setSaslObj(genericObject);
		genericComp.setChangeListener(new IChangeListener() {
			
			@Override
			public void updateOccurred() {
				genericObject = genericComp.getSaslObj();
				userChangedSomething();
			}
		});
	}

	private void createGSSAPITab(TabFolder parent) {
		gssapiTab = new TabItem(parent, SWT.NONE);
		gssapiTab.setText("GSSAPI Mapping");
		Composite panel = SWTUtil.createCompositeWithScrollBars(parent, 2);
		gssapiTab.setControl(panel.getParent());
		Widgets.createLabel(panel, "SASL userids for GSSAPI are Kerberos principals, of the form:" +
		"username@realm where realm is a Kerberos v5 realm (normally written in uppercase).");
		final SASLMappingComposite gssapiComp = new SASLMappingComposite(panel, SWT.NONE, dcp, true);
		gssapiComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1));
		// The true flag selects the GSSAPI schema defaults (realm and GSSAPI attributes) instead
		// of the generic ones.
		setDefaults(gssapiComp, true);
		gssapiComp.setSaslObj(gssapiObject);
		gssapiComp.setChangeListener(new IChangeListener() {
			
			@Override
			public void updateOccurred() {
				gssapiObject = gssapiComp.getSaslObj();
				userChangedSomething();
			}
		});
	}

	/**
	 * Runs after every edit. It notifies the observer first and then refreshes the tab icons.
	 */
	private void userChangedSomething() {
		if(listener != null) {
			listener.updateOccurred();
		}
		
		// The General tab never shows an error icon, because none of its settings are validated
		// here.
		generalTab.setImage(null);
		// A non-null result from isValid marks the mapping as invalid, which shows the error icon
		// on that tab. A null object or a valid one clears the icon.
		genericTab.setImage(genericObject != null && genericObject.isValid() != null ? D3MImages.errorIcon : null);
		gssapiTab.setImage(gssapiObject != null && gssapiObject.isValid() != null ? D3MImages.errorIcon : null);
	}

	/**
	 * Returns true at the first field that differs from the loaded entry, using null-aware
	 * equality for scalars. The mapping objects are compared with their snapshots through equals.
	 * For example, an entry with no max SSF and an untouched spinner compares null with null and
	 * reports no change.
	 */
	public boolean hasVisibleChanges() {
		if (! BriritixUtil.checkEqualsWhenNull(this.configEntry.getBriritixSASLMinSSF(), this.briritixSASLMinSSF)) {
			return true;
		}
		if (! BriritixUtil.checkEqualsWhenNull(this.configEntry.getBriritixSASLMaxSSF(), this.briritixSASLMaxSSF)) {
			return true;
		}
		if (! BriritixUtil.checkEqualsWhenNull(this.configEntry.getBriritixSASLAllowPlain(), this.briritixSASLAllowPlain)) {
			return true;
		}
		if (! BriritixUtil.checkEqualsWhenNull(this.configEntry.getBriritixSASLAllowAnonymous(), this.briritixSASLAllowAnonymous)) {
			return true;
		}
		if (! BriritixUtil.checkEqualsWhenNull(this.configEntry.getSASLAvailableMechanisms(), this.saslAvailableMechanisms)) {
			return true;
		}
		if (! this.genericObject.equals(this.origGenericSasl)) {
			return true;
		}
		if (! this.gssapiObject.equals(this.origGssapiSasl)) {
			return true;
		}
		return false;
	}

	public boolean hasErrors() {
		// Treats a non-null isValid result as an error, the same convention the tab icons use.
		return (genericObject.isValid() != null) || (gssapiObject.isValid() != null);
	}

	/**
	 * Mapping settings are written into the stored configEntry field, while the scalar settings go
	 * to the argument. configEntryUpdated then reloads everything from the argument and rebuilds
	 * the snapshots, so hasVisibleChanges reports false until the next edit.
	 */
	public void updateConfigEntry(ConfigEntry configEntry) {
		// The GSSAPI mapping is written first and then the generic one. Each call writes only its
		// own group of attributes.
		this.updateConfigEntryForMappingObj(true);
		this.updateConfigEntryForMappingObj(false);
		configEntry.setBriritixSASLMinSSF(briritixSASLMinSSF);
		configEntry.setBriritixSASLMaxSSF(briritixSASLMaxSSF);
		configEntry.setBriritixSASLAllowPlain(briritixSASLAllowPlain);
		configEntry.setBriritixSASLAllowAnonymous(briritixSASLAllowAnonymous);
		configEntry.setSASLAvailableMechanisms(saslAvailableMechanisms);
		configEntryUpdated(configEntry);
	}

	public void setChangeListener(IChangeListener listener) {
		this.listener = listener;
	}

	private Spinner addSSFSpinner(Composite parent, String labelText, String tooltip, Integer initialValue) {
		// The allowed SSF range is 0 to 65535, and a null initial value is shown as 0.
		final int maxSASL_SSF = 65535;
		final int minSASL_SSF = 0;
		if(initialValue == null) {
			initialValue = Integer.valueOf(0);
		}
		
		SASL_BaseComposite.createFixedLengthLabel(parent, labelText);
		final Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setMinimum(minSASL_SSF);
		spinner.setMaximum(maxSASL_SSF);
		spinner.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		spinner.setSelection(initialValue);
		spinner.setToolTipText(tooltip);
		return spinner;
	}

	/**
	 * Converts the stored rule code for the chosen mechanism family into a rule and reads every
	 * candidate attribute from the entry. Only the values that rule uses are passed to its
	 * constructor. For example, GSSAPI with TWO_SEARCHES gives SASL_TwoSearches(GSSAPI base,
	 * GSSAPI realm, GSSAPI user-match attr, GSSAPI realm-match attr). Each call returns a new
	 * object, and a rule matched by no case yields null.
	 */
	private SASL_Object createSaslObject(boolean isGSSAPI) {
		MAPPING_RULES rule = MAPPING_RULES.convertIntToValue(isGSSAPI ? configEntry.getBriritixSASLGSSAPIRule() : configEntry.getBriritixSASLGenericRule());
		SASL_Object mappingObj = null;
		DN searchBaseDN = isGSSAPI ? configEntry.getBriritixSASLGSSAPIBase() : configEntry.getBriritixSASLGenericBase();
		AttributeType userNamingAttr = isGSSAPI ? configEntry.getBriritixSASLGSSAPINamingAttr() : configEntry.getBriritixSASLGenericNamingAttr();
		AttributeType domainAttr = isGSSAPI ? configEntry.getBriritixSASLGSSAPIRealmMatchAttr() : configEntry.getBriritixSASLGenericDomainMatchAttr();
		DN adSearchBase = isGSSAPI ? configEntry.getBriritixSASLGSSAPIUsers() : configEntry.getBriritixSASLGenericUsers();
		AttributeType singleRuleAttr = isGSSAPI ? configEntry.getBriritixSASLGSSAPIFullMatchAttr() : configEntry.getBriritixSASLGenericFullMatchAttr();
		AttributeType userMatchAttr = isGSSAPI ? configEntry.getBriritixSASLGSSAPIUserMatchAttr() : configEntry.getBriritixSASLGenericUserMatchAttr();
		String defaultDomain = isGSSAPI ? configEntry.getBriritixSASLGSSAPIRealm() : configEntry.getBriritixSASLGenericDomain();
		switch(rule) {
		
		case ACTIVE_DIRECTORY:
			// For the AD-compatible rule, the users container plays the role of the search base
			// argument and the general base DN is passed last.
			mappingObj = new SASL_ADCompatible(userNamingAttr, adSearchBase, searchBaseDN);
			break;
			
		case DOMAINPART_SEARCH:
			mappingObj = new SASL_DomainPart(searchBaseDN, defaultDomain, userNamingAttr, domainAttr);
			break;
			
		case TWO_SEARCHES:
			mappingObj = new SASL_TwoSearches(searchBaseDN, defaultDomain, userMatchAttr, domainAttr);
			break;
			
		case SINGLE_SEARCH:
			mappingObj = new SASL_SingleSearch(searchBaseDN, singleRuleAttr);
			break;
		}
		return mappingObj;
	}

	/**
	 * Registers one default mapping object per rule, built from the schema's default attribute
	 * values, with null search bases and domains. Example: for GSSAPI and DOMAINPART_SEARCH it
	 * uses the defaults of the GSSAPI naming attribute and the realm-match attribute.
	 */
	private void setDefaults(SASLMappingComposite mappingTab, boolean isGSSAPI) {
		for(MAPPING_RULES rule: MAPPING_RULES.values()) {
			switch(rule) {
			case ACTIVE_DIRECTORY:
				AttributeType adUserAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPINamingAttrImpl : SchemaObjects.briritixSASLGenericNamingAttrImpl).getDefaultValue();
				mappingTab.setDefaultSaslObject(new SASL_ADCompatible(adUserAttr, null, null));
				break;
			case TWO_SEARCHES:
				AttributeType domainAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPIRealmMatchAttrImpl : SchemaObjects.briritixSASLGenericDomainMatchAttrImpl).getDefaultValue();
				AttributeType userAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPIUserMatchAttrImpl : SchemaObjects.briritixSASLGenericUserMatchAttrImpl).getDefaultValue();
				mappingTab.setDefaultSaslObject(new SASL_TwoSearches(null, null, userAttr, domainAttr));
				break;
			case DOMAINPART_SEARCH:
				AttributeType userDomAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPINamingAttrImpl : SchemaObjects.briritixSASLGenericNamingAttrImpl).getDefaultValue();
				AttributeType domDomAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPIRealmMatchAttrImpl : SchemaObjects.briritixSASLGenericDomainMatchAttrImpl).getDefaultValue();
				mappingTab.setDefaultSaslObject(new SASL_DomainPart(null, null, userDomAttr, domDomAttr));
				break;
			case SINGLE_SEARCH:
				AttributeType fullUserAttr = (isGSSAPI ? SchemaObjects.briritixSASLGSSAPIFullMatchAttrImpl : SchemaObjects.briritixSASLGenericFullMatchAttrImpl).getDefaultValue();
				mappingTab.setDefaultSaslObject(new SASL_SingleSearch(null, fullUserAttr));
				break;
			}
		}
	}



	/**
	 * Update the stored config entry wrt state of the mapping tab object for the given tab.
	 * @param isGSSAPI true for the GSSAPI mapping, false for the generic mapping
	 */
	private void updateConfigEntryForMappingObj(boolean isGSSAPI) {
		// Writes the rule code first and then only the attributes used by that rule. Attributes
		// belonging to other rules stay in the entry unchanged, so switching rules leaves the
		// previous rule's values behind.
		SASL_Object mappingObj = isGSSAPI ? gssapiObject : genericObject;
		if(isGSSAPI) {
			// This branch and its else both call getMappingRule on a working object, so the
			// working object must be non-null before updateConfigEntry runs.
			configEntry.setBriritixSASLGSSAPIRule(gssapiObject.getMappingRule().getCode());
		}
		else {
			configEntry.setBriritixSASLGenericRule(genericObject.getMappingRule().getCode());
		}
		switch(mappingObj.getMappingRule()) {

		case ACTIVE_DIRECTORY:
			// The cast is safe only if getMappingRule agrees with the concrete class.
			// createSaslObject and setDefaults pair each rule with its class in the same way.
			SASL_ADCompatible adCompatible = (SASL_ADCompatible)mappingObj;
			if(isGSSAPI) {
				configEntry.setBriritixSASLGSSAPIUsers(adCompatible.getContainer());
				configEntry.setBriritixSASLGSSAPINamingAttr(adCompatible.getUserNameAttrType());
				configEntry.setBriritixSASLGSSAPIBase(adCompatible.getSuffix());
			}
			else {
				configEntry.setBriritixSASLGenericUsers(adCompatible.getContainer());
				configEntry.setBriritixSASLGenericNamingAttr(adCompatible.getUserNameAttrType());
				configEntry.setBriritixSASLGenericBase(adCompatible.getSuffix());
			}
			break;

		// Domain-part search stores the naming attribute, the default domain or realm, the base
		// and the domain-match attribute.
		case DOMAINPART_SEARCH:	
			SASL_DomainPart domainSearch = (SASL_DomainPart)mappingObj;
			if(isGSSAPI) {
				configEntry.setBriritixSASLGSSAPINamingAttr(domainSearch.getUserNameAttrType());
				configEntry.setBriritixSASLGSSAPIRealm(domainSearch.getDefaultDomain());
				configEntry.setBriritixSASLGSSAPIBase(domainSearch.getSearchBaseDN());
				configEntry.setBriritixSASLGSSAPIRealmMatchAttr(domainSearch.getDomainAttrType());
			}
			else {
				configEntry.setBriritixSASLGenericNamingAttr(domainSearch.getUserNameAttrType());
				configEntry.setBriritixSASLGenericDomain(domainSearch.getDefaultDomain());
				configEntry.setBriritixSASLGenericBase(domainSearch.getSearchBaseDN());
				configEntry.setBriritixSASLGenericDomainMatchAttr(domainSearch.getDomainAttrType());
			}
			break;

		// Two-searches stores the user attribute in the user-match slot, not the naming slot used
		// by the AD and domain-part rules.
		case TWO_SEARCHES:
			SASL_TwoSearches twoSearches = (SASL_TwoSearches)mappingObj;
			if(isGSSAPI) {
				configEntry.setBriritixSASLGSSAPIRealm(twoSearches.getDefaultDomain());
				configEntry.setBriritixSASLGSSAPIBase(twoSearches.getSearchBaseDN());
				configEntry.setBriritixSASLGSSAPIRealmMatchAttr(twoSearches.getDomainAttrType());
				configEntry.setBriritixSASLGSSAPIUserMatchAttr(twoSearches.getUserNameAttrType());
			}
			else {
				configEntry.setBriritixSASLGenericDomain(twoSearches.getDefaultDomain());
				configEntry.setBriritixSASLGenericBase(twoSearches.getSearchBaseDN());
				configEntry.setBriritixSASLGenericDomainMatchAttr(twoSearches.getDomainAttrType());
				configEntry.setBriritixSASLGenericUserMatchAttr(twoSearches.getUserNameAttrType());
			}
			break;

		// Single search stores its attribute in the full-match slot.
		case SINGLE_SEARCH:
			SASL_SingleSearch singleSearch = (SASL_SingleSearch)mappingObj;
			if(isGSSAPI) {	
				configEntry.setBriritixSASLGSSAPIBase(singleSearch.getSearchBaseDN());
				configEntry.setBriritixSASLGSSAPIFullMatchAttr(singleSearch.getUserNameAttrType());
			}
			else {
				configEntry.setBriritixSASLGenericBase(singleSearch.getSearchBaseDN());
				configEntry.setBriritixSASLGenericFullMatchAttr(singleSearch.getUserNameAttrType());
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Replaces the stored entry and refreshes every working field from it, discarding unsaved
	 * edits.
	 */
	private void configEntryUpdated(ConfigEntry configEntry) {
		this.configEntry = configEntry;
		saslAvailableMechanisms = configEntry.getSASLAvailableMechanisms();
		briritixSASLAllowAnonymous = configEntry.getBriritixSASLAllowAnonymous();
		briritixSASLAllowPlain = configEntry.getBriritixSASLAllowPlain();
		briritixSASLMinSSF = configEntry.getBriritixSASLMinSSF();
		briritixSASLMaxSSF = configEntry.getBriritixSASLMaxSSF();
		
		// createSaslObject is called twice per family so the snapshot and the working copy are
		// distinct instances, and editing one cannot change the other.
		origGenericSasl = createSaslObject(false);
		genericObject = createSaslObject(false);

		origGssapiSasl = createSaslObject(true);
		gssapiObject = createSaslObject(true);
	}
	
}
