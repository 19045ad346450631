/*
 * Builds and drives an SWT editor page for the password policy attributes of a directory
 * configuration entry. The constructor builds an enable checkbox and four tabs (usage,
 * modification, hash scheme, deprecated); after that, every widget listener writes its value
 * straight into the shared configEntry and calls attrValueChanged. attrValueChanged reports
 * "changed" and "valid" to the base class through setChanges, and validity comes from
 * checkIfValid, which also colours bad fields and marks their tabs. redisplay must run before any
 * listener fires, since it is what assigns configEntry, fetches the server's available hash scheme
 * generators and comparators, and fills the widgets. updateConfigEntry then adds or removes the
 * policy object classes and clears attributes according to the checkbox and the hash scheme
 * values.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.dialog.PwdPolicyHashSchemeComparatorsDialog;
import com.briritix.d3m.images.D3MImages;
import com.briritix.d3m.widgets.IntValUpdateListener;
import com.briritix.d3m.widgets.IntervalTxt;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.Schema;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.events.DecimalVerifyListener;
import com.briritix.swt.widgets.VLabel;
import com.briritix.util.BriritixUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;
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
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * A properties page whose widgets map one to one onto ConfigEntry password policy attributes; the
 * enable flag decides whether those attributes are kept or all cleared when updateConfigEntry
 * runs.
 */
public class PasswordPolicyProperties extends D3MProperties
{ 
	/**
	 * Default tooltips kept as constants because checkIfValid replaces them with error messages
	 * and must restore them at the start of each run.
	 */
	private final static String minDelayTT ="Number of seconds to delay when responding to a failed authentication attempt";
	private final static String maxDelayTT ="Maximum number of seconds to delay when responding to a failed authentication attempt";
	private final static String maxLengthTT ="Maximum number of characters that must be used in a password (used when quality checking is enabled). If unset, no maximum password length will be enforced.";
	private final static String minLengthTT ="Minimum number of characters that must be used in a password (used when quality checking is enabled). If unset, no minimum password length will be enforced.";
	private static final String expireWarnTT = "Maximum number of seconds before which expiration warning messages will be returned to an authenticating user before a password is due to expire";

	private static final String maxAgeTT = "Number of seconds after which a modified password will expire. If unset or 0 the password does not expire.";
	
	private final static String minAgeTT = "Number of seconds that must elapse between modifications to the password.  If unset, 0 seconds is assumed.";
	
	/** The configuration entry to be monitored and updated */
	private ConfigEntry configEntry;
	
	//indicates whether the password policy is enabled or not
	private boolean isPasswordPolicyEnabled;

	/**
	 * Tabs are walked by position-independent loops in setControlsBasedOnPwdPolicyEnable and
	 * setImagesOnTabItems, matched by their control composites.
	 */
	private TabFolder folder ;
	/**
	 * Kept as a field so the enable toggle can skip this tab, leaving hash scheme settings
	 * editable whether or not the policy is enabled.
	 */
	private Composite pwdHashSchemeComposite;
	
	private Combo lockoutCombo;
	private Text maxFailureText;
	private Text minLengthText;
	private Text maxLengthText;
	private IntervalTxt historyDurationTxt;
	private IntervalTxt expireWarningTxt;
	private Text graceAuthNLimitText;
	private IntervalTxt maxIdleDurationTxt;
	private IntervalTxt minAgeTxt;
	private IntervalTxt maxAgeTxt;
	private Combo autoMigrateCombo;
	private Combo schemeGeneratorsCombo;
	
	private IntervalTxt minDelayDurationTxt;
	private IntervalTxt maxDelayDurationTxt;
	private IntervalTxt graceExpiryTxt;
	
	private Combo allowUserChangeCombo;
	private Combo mustChangeCombo;
	private Combo safeModifyCombo;
	private Combo passwdQualCheckCombo;
	
	private IntervalTxt lockoutDurationTxt;
	private IntervalTxt failureCountIntervalTxt;
	private Text inHistoryText;
	private Text pwdHashSchemeCompText;
	/**
	 * Filled by redisplay from the directory session, or null when the session is not bound; null
	 * turns off the unknown-comparator check in checkInvalidValOnHashComp.
	 */
	private List<String> dsaReturnedComparators;
	private TabItem pwdHashSchemeItem;
	private VLabel hashSchemeCompWarnImgLabel;
	private VLabel hashSchemeCompWarnLabel;
	private Label hashSchemeGenWarnImgLabel;
	private Label hashSchemeGenWarnLabel;
	private Button pwdHashSchemeCompButton;
	/**
	 * Filled by redisplay like the comparators; null means every chosen generator other than
	 * "None" gets the invalid-value warning in the generator listener.
	 */
	private List<String> dsaReturnedGenerators;
	private Button enablePwdPolicyButton;
	
	/**
	 * Ordinal order (FALSE at 0, TRUE at 1) matches the order createCombo adds the items, so
	 * listeners turn a combo index back into a value with values()[index], and select turns a
	 * value into an index with ordinal().
	 */
	enum BOOLEAN_OPTS {
		FALSE(Boolean.FALSE,"NO"),
		TRUE(Boolean.TRUE,"YES");
		private boolean value;
		private String friendlyName;
		BOOLEAN_OPTS(boolean b, String na)
		{
			value = b;
			friendlyName = na;
		}
		/**
		 * Compares by identity with the canonical constants: null, and any Boolean not identical
		 * to Boolean.TRUE, yields FALSE, so an unset attribute shows as "NO".
		 */
		static BOOLEAN_OPTS getEnumForBoolean(Boolean b)
		{
			if (b == Boolean.TRUE)
			{
				return TRUE;
			}
			else
			if (b == Boolean.FALSE)
			{
				return FALSE;
			}
			return FALSE;
		}
		public Boolean getValue()
		{
			return value;
		}
		public String getFriendlyName()
		{
			return friendlyName;
		}
	}
	
	
	/**
	 * The combo lists friendlyName in values() order, so a combo index equals the ordinal; value
	 * is the integer written to and read from the entry, and description becomes the combo
	 * tooltip.
	 */
	enum PASSWORD_QUALITY_CHECK {
		OFF(0, "off", "Never", "Password quality checking will not be enforced by the server"),
		ON_NON_CRITICAL(1, "on (non-critical)", "If Possible", "Server will check the password quality, and if unable to check (due to a hashed password or other reasons) password will be accepted"),
		ON_CRITICAL(2, "on (critical)", "Always", "Server will check the quality, and if the server is unable to verify it, an error refusing the password will be returned");

		private String description;
		private int value;
		private String friendlyName;
		private String text;
		PASSWORD_QUALITY_CHECK(int v, String tx, String fn,String de)
		{
			value = v;
			text = tx;
			description = de;
			friendlyName = fn;
		}
		
		/**
		 * Maps a stored integer back to a level; for example 2 gives ON_CRITICAL, while null or an
		 * unlisted number such as 5 gives OFF.
		 */
		static PASSWORD_QUALITY_CHECK getEnumForValue(Integer v)
		{
			if (v==null)
			{
				return OFF;
			}
			for (PASSWORD_QUALITY_CHECK q: PASSWORD_QUALITY_CHECK.values())
			{
				if (v.intValue() == q.getValue().intValue())
				{
					return q;
				}
			}
			return OFF;
		}
		public String getDescription()
		{
			return description;
		}
		public String getFriendlyName()
		{
			return friendlyName;
		}
		public Integer getValue()
		{
			return value;
		}
		public String getText()
		{
			return text;
		}
	}
	
	/**
	 * Always the first generator item that redisplay adds; choosing it stores null as the
	 * configured generator.
	 */
	private String textForNone = "None";

	/**
	 * Only builds the widgets; they stay empty and configEntry stays null until redisplay runs.
	 */
	public PasswordPolicyProperties(D3MEditor< ? > d3mEditor) 
	{
		
		super(d3mEditor,Widgets.ScrollType.NONE,SWT.BORDER);
		
		fillContents();
		
	}

	/**
	 * Tabs appear in creation order; the hash scheme composite must exist (as a field) before
	 * createFieldsForPwdHashScheme, which reads it instead of taking a parameter.
	 */
	@Override
	void fillContents() 
	{

		
		// The checkbox spans two columns of top; its listener updates the flag first, then
		// enablement, then the change state, since checkIfValid reads the flag.
		enablePwdPolicyButton = new Button(top,SWT.CHECK);
		enablePwdPolicyButton.setText("Enable Password Policy");
		GridData gd = new GridData(SWT.FILL,SWT.FILL,true,false,2,1);
		gd.horizontalIndent = 8;
		gd.verticalIndent = 8;
		enablePwdPolicyButton.setLayoutData(gd );
		enablePwdPolicyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				isPasswordPolicyEnabled = enablePwdPolicyButton.getSelection();
				setControlsBasedOnPwdPolicyEnable();
				attrValueChanged();
			}
		});
		
		// Each tab grid has three columns: a fixed-width label, then two columns for the field and
		// a filler or extra widgets.
		int noOfColumns = 3;
		
		Composite sp = SWTUtil.createCompositeWithBothScrollBars(top, 1, SWT.NONE);
		
		folder = new TabFolder(sp, SWT.NONE);
		folder.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		Composite usage = new Composite(folder, SWT.NONE);
		SWTUtil.setGridLayout(usage,noOfColumns);
		usage.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		TabItem usageItem = new TabItem(folder, SWT.NONE) ;
		usageItem.setText("Usage Policy");
		usageItem.setControl(usage);
		
		Composite modif = new Composite(folder, SWT.NONE);
		SWTUtil.setGridLayout(modif,noOfColumns);
		modif.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		TabItem modificationItem = new TabItem(folder,SWT.NONE);
		modificationItem.setText("Modification Policy");
		modificationItem.setControl(modif);
		
		pwdHashSchemeComposite = new Composite(folder, SWT.NONE);
		SWTUtil.setGridLayout(pwdHashSchemeComposite,noOfColumns);
		pwdHashSchemeComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		pwdHashSchemeItem  = new TabItem(folder,SWT.NONE);
		pwdHashSchemeItem.setText("Hash Scheme");
		pwdHashSchemeItem.setControl(pwdHashSchemeComposite);
		
		Composite deprecated = new Composite(folder, SWT.NONE);
		SWTUtil.setGridLayout(deprecated,noOfColumns);
		deprecated.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		TabItem deprecatedItem = new TabItem(folder,SWT.NONE);
		deprecatedItem.setText("Deprecated");
		deprecatedItem.setControl(deprecated);
		
		
		createFieldsForPwdUsage(usage);
		
		createFieldsForPwdModification(modif);
		
		createFieldsForPwdHashScheme();
		
		createFieldsForPwdDeprecated(deprecated);
	}
	/**
	 * Reads the column count back from the tab's layout so the note row spans the whole width.
	 */
	private void createFieldsForPwdDeprecated(Composite deprecated)
	{
		int noOfColumns = ((GridLayout)deprecated.getLayout()).numColumns;
		// The note composite is created first so it is the top row; its label is added only at the
		// end of this method.
		Composite noteComposite = new Composite(deprecated,SWT.NONE);
		SWTUtil.setGridLayout(noteComposite, 1);
		noteComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,noOfColumns,1));
		maxFailureText = createTextForIntegerVals(deprecated,"Number of consecutive failures before lockout",null);
		maxFailureText.setToolTipText("Consecutive failed bind attempts after which the password may not be used to authenticate.");
		maxFailureText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) 
			{
				// Empty or non-numeric text parses to null, which unsets the attribute; a positive
				// value here also enables the lockout combo and duration through checkIfValid.
				configEntry.setPwdMaxFailure(getIntegerValue(maxFailureText.getText()));
				attrValueChanged();
			}
		});
		lockoutCombo = createCombo(deprecated, "Lockout if too many failures", Boolean.FALSE);
		lockoutCombo.setToolTipText("How should the password be used to authenticate after a specified number of consecutive failed bind attempts. If \"YES\" it may not be used after failed attempts");
		lockoutCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Selection events come only from picking an item, so the index is 0 or 1 and maps
				// to FALSE or TRUE.
				configEntry.setPwdLockOut(BOOLEAN_OPTS.values()[lockoutCombo.getSelectionIndex()].getValue());
				attrValueChanged();
			}
		});
		
		lockoutDurationTxt = createText(deprecated,"Lockout duration",null, "lockout duration", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdLockoutDuration(v);
				attrValueChanged();
			}});
		
		lockoutDurationTxt.setToolTipText("Number of seconds the password cannot be used to authenticate due to too many failed bind attempts. If this attribute is not present, or if the value is 0 the password cannot be used to authenticate until reset by a password administrator.");
		failureCountIntervalTxt = createText(deprecated,"Time before forgetting about past failures",null, "time after which past failures will be purged", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdFailureCountInterval(v);
				attrValueChanged();
			}});
		failureCountIntervalTxt.setToolTipText("Number of seconds after which the password failures are purged from the failure counter, even though no successful authentication occurred.  If unset or 0, the failure counter is only reset by a successful authentication.");
		inHistoryText = createTextForIntegerVals(deprecated, "Maximum number of passwords in history", null);
		inHistoryText.setToolTipText("Maximum number of used passwords that will be stored  by the server. If unset or 0, used passwords are not stored and thus may be reused.");
		inHistoryText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) 
			{
				configEntry.setPwdInHistory(getIntegerValue(inHistoryText.getText()));
				attrValueChanged();
			}
		});
		minAgeTxt = createText(deprecated, "Minimum password age",null, "minimum password age", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdMinAge(v);
				attrValueChanged();
			}
		});
		minAgeTxt.setToolTipText(minAgeTT);
		
		// Goes into the note composite created at the top, so it shows above the deprecated fields
		// despite being made last.
		Label noteLabel = new VLabel(noteComposite,SWT.WRAP);
		noteLabel.setText("The following attributes are provided for backward-compatibility only");
		noteLabel.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
	}
	/**
	 * Builds the hash scheme tab into pwdHashSchemeComposite; these widgets stay enabled even when
	 * the policy is off.
	 */
	private void createFieldsForPwdHashScheme() 
	{
		
		autoMigrateCombo = createCombo(pwdHashSchemeComposite, "Auto Migrate", Boolean.FALSE);
		autoMigrateCombo.setToolTipText("When automigrate is set, the server re-hashes (when appropriate) the stored password upon successful simple bind. This allows auto-migration of the stored password from cleartext to a hash scheme, from one hash scheme to another, or from a hash scheme to cleartext");
		autoMigrateCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				configEntry.setPwdAutoMigrate(BOOLEAN_OPTS.values()[autoMigrateCombo.getSelectionIndex()].getValue());
				attrValueChanged();
			}
		});
		
		
		schemeGeneratorsCombo = createCombo(pwdHashSchemeComposite, "Password Scheme Generator");
		schemeGeneratorsCombo.setToolTipText("Hash scheme to use when setting passwords (and/or auto-migration).");
		
		// A blank label fills the label column so the warning icon and text sit beneath the
		// generator combo in the two field columns.
		new VLabel(pwdHashSchemeComposite,SWT.NONE);
		hashSchemeGenWarnImgLabel = new VLabel(pwdHashSchemeComposite,SWT.NONE);
		hashSchemeGenWarnLabel = new VLabel(pwdHashSchemeComposite, SWT.NONE);
		
		// Stores the chosen generator (null for "None") and shows a warning unless it is "None" or
		// in the server's list; for example, a generator that redisplay inserted at index 0
		// because the server did not return it warns again when reselected.
		schemeGeneratorsCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				
				String hashSchemeGen = schemeGeneratorsCombo.getText();
				if (hashSchemeGen.equals(textForNone))
				{
					configEntry.setPwdConfiguredSchemeGenerators(null);
				}
				else
				{
					configEntry.setPwdConfiguredSchemeGenerators(hashSchemeGen);
				}
				
				// && binds tighter than ||, so this reads: (server list present and contains the
				// choice) or the choice is "None".
				if (dsaReturnedGenerators != null && dsaReturnedGenerators.contains(hashSchemeGen) || 
						hashSchemeGen.equals(textForNone) )
				{
					hashSchemeGenWarnImgLabel.setImage(null);
					hashSchemeGenWarnLabel.setText("");
				}
				else
				{
					hashSchemeGenWarnImgLabel.setImage(D3MImages.warnIcon);
					hashSchemeGenWarnLabel.setText("Invalid value "+hashSchemeGen);
				}
				// Relayout so the label resizes to its new text, which may have changed length.
				hashSchemeGenWarnLabel.getParent().layout();
				attrValueChanged();
			}
		});
		
		// Passing null leaves the comparator text empty until redisplay sets the configured list.
		pwdHashSchemeCompButton =createPwdHashSchemeCompWidget(pwdHashSchemeComposite, "Password Scheme Comparator", null);
		
		
		new VLabel(pwdHashSchemeComposite,SWT.NONE);
		hashSchemeCompWarnImgLabel = new VLabel(pwdHashSchemeComposite,SWT.NONE);
		hashSchemeCompWarnLabel = new VLabel(pwdHashSchemeComposite,SWT.NONE);
		

		// The dialog gets the configured comparators and the server's list; any result other than
		// CANCEL is written to the entry and shown, and attrValueChanged then reaches
		// checkInvalidValOnHashComp through checkIfValid to refresh the warning.
		pwdHashSchemeCompButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				PwdPolicyHashSchemeComparatorsDialog dialog = new PwdPolicyHashSchemeComparatorsDialog(
						getShell(), configEntry.getPwdConfiguredSchemeComparators(), dsaReturnedComparators);
				if (dialog.open() != Window.CANCEL) 
				{
					configEntry.setPwdConfiguredSchemeComparators(dialog.getPwdSchemeComparators());
					setPwdHashSchemeComparator(dialog.getPwdSchemeComparators());
					attrValueChanged();
				}
			}
		});
		
	}

	/**
	 * Builds the usage tab; each interval field reports an Integer (possibly null) through its
	 * IntValUpdateListener, and it is written straight into the entry.
	 */
	private void createFieldsForPwdUsage(Composite usage)
	{
		// The maximum age also gates the expiry warning: checkIfValid enables that field only
		// while this value is above 0.
		maxAgeTxt = createText(usage,"Maximum password age",null, "maximum password age", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdMaxAge(v);
				
				attrValueChanged();
			}
		});
		
		maxAgeTxt.setToolTipText(maxAgeTT);
		
		expireWarningTxt = createText(usage, "Time before warning for password expiry",null, "time before warning for password expiry", new IntValUpdateListener(){
		
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdExpireWarning(v);
				attrValueChanged();
			}
		});
		
		expireWarningTxt.setToolTipText(expireWarnTT);
		
		
		// A plain integer field; cleared or unparsable text unsets the attribute through
		// getIntegerValue.
		graceAuthNLimitText = createTextForIntegerVals(usage, "Number of grace authentications",null);
		graceAuthNLimitText.setToolTipText("Number of times an expired password can be used to authenticate.  If unset or 0, authentication will fail.");
		graceAuthNLimitText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) 
			{
				configEntry.setPwdGraceAuthNLimit(getIntegerValue(graceAuthNLimitText.getText()));
				attrValueChanged();
			}
		});
		maxIdleDurationTxt = createText(usage, "Time before locking unused account", null, "Time before locking unused account", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdMaxIdle(v);
				attrValueChanged();
			}
		
		});
		maxIdleDurationTxt.setToolTipText("How long an account may remain unused before it is locked. If unset, no locking will take place ");
		// Minimum and maximum delay are checked as a pair by checkIfValid: both must be set, or
		// both unset, with the minimum not above the maximum.
		minDelayDurationTxt = createText(usage, "Time to delay response to failure", null, "miminum time to delay response to failure", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdMinDelay(v);
				
				attrValueChanged();
			}
		});
		minDelayDurationTxt.setToolTipText(minDelayTT);
		
		maxDelayDurationTxt =  createText(usage, "Maximum time to delay response to failure",null, "maximum time to delay response to failure", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdMaxDelay(v);
				
				attrValueChanged();
			}
		});
		maxDelayDurationTxt.setToolTipText(maxDelayTT);
		
		graceExpiryTxt = createText(usage, "Grace authentications validity period", null, "time for which grace authentications are valid", new IntValUpdateListener(){
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdGraceExpiry(v);
				
				attrValueChanged();
			}
		});
		graceExpiryTxt.setToolTipText("Number of seconds the grace authentications are valid.  If unset or 0, there is no time limit on the grace authentications.");
		
	}

	/**
	 * Builds the modification tab: three yes/no combos, the quality combo, the two length fields
	 * and the history duration.
	 */
	private void createFieldsForPwdModification(Composite modif) 
	{
		
		allowUserChangeCombo = createCombo(modif, "Allow user change of passwords", Boolean.FALSE);
		allowUserChangeCombo.setToolTipText("Determines if users can change their own passwords, although the change operation is still subject to access control. If unset, a value of \"YES\" is assumed");
		allowUserChangeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				configEntry.setPwdAllowUserChange(BOOLEAN_OPTS.values()[allowUserChangeCombo.getSelectionIndex()].getValue());
				attrValueChanged();
			}
		});
		mustChangeCombo = createCombo(modif, "Force user password change", Boolean.FALSE);
		mustChangeCombo.setToolTipText("Determines whether users must change their passwords when they first bind to the directory after a password is set or reset by a password administrator.");
		mustChangeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				configEntry.setPwdMustChange(BOOLEAN_OPTS.values()[mustChangeCombo.getSelectionIndex()].getValue());
				attrValueChanged();
			}
		});
		safeModifyCombo = createCombo(modif, "Safe modify required", Boolean.FALSE);
		safeModifyCombo.setToolTipText("Determines whether or not the existing password must be sent along with the new password when being changed. If unset, a \"NO\" value is assumed.");
		safeModifyCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				configEntry.setPwdSafeModify(BOOLEAN_OPTS.values()[safeModifyCombo.getSelectionIndex()].getValue());
				attrValueChanged();
			}
		});
		
		
		// Placed before the length rows because the chosen quality level decides whether those
		// rows are enabled.
		createPwdCheckQualityCombo(modif);
		
		// Enabled only while quality checking is "If Possible" or "Always", as decided in
		// checkIfValid.
		minLengthText = createTextForIntegerVals(modif, "Minimum password length",null);
		minLengthText.setToolTipText(minLengthTT);
		minLengthText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) 
			{
				configEntry.setPwdMinLength(getIntegerValue(minLengthText.getText()));
				
				attrValueChanged();
			}
		});
		
		maxLengthText = createTextForIntegerVals(modif, "Maximum password length",null);
		maxLengthText.setToolTipText(maxLengthTT);
		maxLengthText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) 
			{
				configEntry.setPwdMaxLength(getIntegerValue(maxLengthText.getText()));
				attrValueChanged();
			}
		});
		
		// Whether this value is set decides whether updateConfigEntry adds or removes the
		// pwdPolicy2 object class.
		historyDurationTxt = createText(modif, "Maximum time to keep history", null, "time to keep history", new IntValUpdateListener() {
			@Override
			public void updated(Integer v) 
			{
				configEntry.setPwdHistoryDuration(v);
				attrValueChanged();
			}
		});
		historyDurationTxt.setToolTipText("Maximum time in seconds for which the password history will be kept");
	}

	/**
	 * Quality levels use their own combo items rather than the yes/no pair, so this calls the
	 * two-argument createCombo and adds the items itself.
	 */
	private void createPwdCheckQualityCombo(Composite modif) 
	{
		 passwdQualCheckCombo = createCombo(modif, "Check Password Quality");
		 passwdQualCheckCombo.setToolTipText("When set, it ensures that the password meets the quality criteria enforced by the server");
		 passwdQualCheckCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		 // Items are added in values() order, so a combo index equals the enum ordinal used in the
		 // listener and in redisplay.
		 for (PASSWORD_QUALITY_CHECK pqc: PASSWORD_QUALITY_CHECK.values())
		 {
			 passwdQualCheckCombo.add(pqc.getFriendlyName());
		 }
	
		 passwdQualCheckCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// The tooltip follows the selection so it describes the chosen level;
				// attrValueChanged then re-runs checkIfValid, which turns the length fields on or
				// off.
				PASSWORD_QUALITY_CHECK pqc = PASSWORD_QUALITY_CHECK.values()[passwdQualCheckCombo.getSelectionIndex()];
				passwdQualCheckCombo.setToolTipText(pqc.getDescription());
				configEntry.setPwdCheckQuality(pqc.getValue());
				attrValueChanged();
			}
		});
		 
	}

	/**
	 * When enabled, sets the password attribute name and the policy class, with pwdPolicy2 only
	 * while a history duration is set; when disabled, clears every policy attribute and both
	 * classes. The hash scheme attributes are handled separately below in either case.
	 */
	public void updateConfigEntry()
	{
		if (isPasswordPolicyEnabled)
		{
			configEntry.setPwdAttribute(Schema.at_userPassword.getAttributeTypeName());
			configEntry.addObjectClass(Schema.oc_pwdPolicy);
			if (configEntry.getPwdHistoryDuration() != null)
			{
				configEntry.addObjectClass(Schema.oc_pwdPolicy2);
			}
			else
			{
				configEntry.removeObjectClass(Schema.oc_pwdPolicy2);
			}
		}
		else 
		{
			// Each attribute set by the usage, modification and deprecated tabs is cleared here;
			// the three hash scheme attributes are not, because the block below decides them.
			configEntry.setPwdAllowUserChange(null);
			configEntry.setPwdMustChange(null) ;
			configEntry.setPwdSafeModify(null);
			configEntry.setPwdCheckQuality(null);
			configEntry.setPwdMinLength(null);
			configEntry.setPwdMaxLength(null);
			configEntry.setPwdExpireWarning(null);
			configEntry.setPwdMaxFailure(null);
			configEntry.setPwdGraceAuthNLimit(null);
			configEntry.setPwdMinAge(null);
			configEntry.setPwdMaxAge(null);
			configEntry.setPwdMinDelay(null);
			configEntry.setPwdMaxDelay(null);
			configEntry.setPwdMaxIdle(null);
			configEntry.setPwdGraceExpiry(null);
			configEntry.setPwdHistoryDuration(null);
			configEntry.setPwdLockOut(null);
			configEntry.setPwdFailureCountInterval(null);
			configEntry.setPwdInHistory(null);
			configEntry.setPwdLockoutDuration(null);
			configEntry.setPwdAttribute(null);
			configEntry.removeObjectClass(Schema.oc_pwdPolicy2);
			configEntry.removeObjectClass(Schema.oc_pwdPolicy);
		}
		// True if auto-migrate is TRUE, a generator is set, or the comparator list is non-null and
		// non-empty; for example FALSE, null and an empty list give false, so auto-migrate is then
		// cleared to null rather than kept as FALSE.
		boolean needsHashScheme  = 
				configEntry.getPwdAutoMigrate() == Boolean.TRUE ||
				configEntry.getPwdConfiguredSchemeGenerators() != null ||
				configEntry.getPwdConfiguredSchemeComparators() != null && !configEntry.getPwdConfiguredSchemeComparators().isEmpty();
				
		if (needsHashScheme)
		{
			configEntry.addObjectClass(Schema.oc_pwdHashSchemePolicy);
		}
		else
		{
			configEntry.setPwdAutoMigrate(null);
			configEntry.setPwdConfiguredSchemeGenerators(null);
			configEntry.setPwdConfiguredSchemeComparators(null);
			configEntry.removeObjectClass(Schema.oc_pwdHashSchemePolicy);
		}
	}
	
	/**
	 * The page counts as changed when the entry has changes, or when the checkbox disagrees with
	 * the stored state; for example, ticking the box on an entry whose password attribute is null
	 * gives false != true, so it is changed before any field is edited.
	 */
	private void attrValueChanged()
	{
		boolean pwdAttributeIsSet  = configEntry.getPwdAttribute() != null;
		setChanges(
				configEntry.hasChanges() || pwdAttributeIsSet != isPasswordPolicyEnabled,
				checkIfValid()
			);
	}
	
	/**
	 * Turns field text into an Integer, or null when the text is null, empty, non-numeric or
	 * outside the int range.
	 */
	private Integer getIntegerValue(String text)
	{
		if (text == null)
		{
			return null;
		}
		Integer result = null;
		// NumberFormatException is swallowed on purpose so that a cleared field becomes null,
		// which unsets the attribute.
		try {
			result = new Integer(text);
		}
		catch (NumberFormatException e)
		{
			
		}
		return result;
	}
	
	/**
	 * Adds the yes/no items in BOOLEAN_OPTS order ("NO" at index 0, "YES" at 1); the initial
	 * selection is made later by select in redisplay.
	 */
	private Combo createCombo(Composite parent,String labelText ,Boolean selectedValue)
	{
		Combo combo = createCombo(parent,labelText);
	
		for (BOOLEAN_OPTS b: BOOLEAN_OPTS.values())
		{
			combo.add(b.getFriendlyName());
		}
		
		return combo;
	}
	
	
	/**
	 * The row holds a read-only text showing the comparators and an Edit button; the button is
	 * returned so the caller can attach the dialog listener.
	 */
	private Button createPwdHashSchemeCompWidget(Composite parent,String labelText,List<String> comparators)
	{
		Composite rowComposite = createFieldRow(parent, labelText, 2);
		
		// The field must be assigned before setPwdHashSchemeComparator runs, because that method
		// writes to it.
		pwdHashSchemeCompText = new Text(rowComposite,SWT.BORDER|SWT.READ_ONLY);
		pwdHashSchemeCompText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setPwdHashSchemeComparator(comparators);
		Button editButton = new Button(rowComposite, SWT.PUSH);
		editButton.setText("Edit...");
		editButton.setToolTipText("Edit password policy's configured scheme comparators");
		return editButton;
	}
	/**
	 * Returns a read-only combo in a one-column field row, so only listed items can be chosen.
	 */
	private Combo createCombo(Composite parent,String labelText)
	{
		Combo combo = new Combo(createFieldRow(parent, labelText, 1),SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		return combo;
	}
	
	/**
	 * Joins the comparators with " | "; for example ["a","b","c"] gives "a | b | c", and null or
	 * an empty list gives empty text and a tooltip without the colon suffix.
	 */
	private void setPwdHashSchemeComparator(List<String> comparators)
	{
		String text = "";
		if (comparators != null)
		{
		
			for (int i =0;i < comparators.size() ;i++)
			{
				String val = comparators.get(i);
				if (i != 0)
				{
					text = text+" | "+val;
				}
				else
					text = val;
			}
		}
		pwdHashSchemeCompText.setText(text);
		pwdHashSchemeCompText.setToolTipText("Password policy's configured scheme comparators"+ (text.length() > 0 ? ": "+text : ""));
	}
   
	/**
	 * Adds three cells to the parent grid: label, interval field and filler. It records the tab
	 * composite on the field so checkIfValid can mark that tab.
	 */
	private IntervalTxt createText(Composite parent, String  labelText,Integer defaultVal, String name, IntValUpdateListener listener)
	{
		createFixedLengthLabel(parent, labelText);
		IntervalTxt newInterval = new IntervalTxt(parent, defaultVal, name);
		newInterval.setListener(listener);
		newInterval.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//Keeps the remaining column of the row empty
		new VLabel(parent,SWT.NONE);
		// checkIfValid reads this "parent" value to find which tab icon to set when the field
		// fails a check.
		newInterval.setData("parent",parent);
		return newInterval ;
	}
	/** The row's label, and a composite of the given columns that spans the row's other two columns for its fields. */
	private Composite createFieldRow(Composite parent, String labelText, int columns)
	{
		createFixedLengthLabel(parent, labelText);
		Composite fieldComposite = new Composite(parent,SWT.NONE);
		SWTUtil.setGridLayout(fieldComposite, columns);
		fieldComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,2,1));
		return fieldComposite;
	}
	/**
	 * All labels get the same 50-character width hint, so field columns line up across tabs whose
	 * label texts differ.
	 */
	private void createFixedLengthLabel(Composite parent, String labelText) 
	{
		Label label = new VLabel(parent, SWT.NONE);
		label.setText(labelText);
		GridData gd = new GridData(SWT.FILL,SWT.FILL,false,false);
		gd.widthHint = SWTUtil.convertWidthInCharsToPixels(label, 50);
		label.setLayoutData(gd);
	}
	
	
	/**
	 * The field sits inside a row composite, but "parent" stores the tab composite, because tab
	 * icons are looked up by tab control.
	 */
	private Text createTextForIntegerVals(Composite parent, String labelText,Integer defaultVal)
	{
		Text text = new Text(createFieldRow(parent, labelText, 1), SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (defaultVal != null)
		{
			text.setText(defaultVal.toString());
		}
		// Restricts typed input through DecimalVerifyListener with bounds 0 and Integer.MAX_VALUE.
		text.addVerifyListener(new DecimalVerifyListener(0,Integer.MAX_VALUE));
		text.setData("parent",parent);
		return text;
	}

	/**
	 * Enables or disables the direct children of every tab except the hash scheme tab; afterwards
	 * checkIfValid reapplies the conditional enables (expiry warning, lockout, lengths) that this
	 * blanket pass would override.
	 */
	private void setControlsBasedOnPwdPolicyEnable()
	{
		TabItem []items = folder.getItems();
		for (TabItem item: items)
		{
			// Each tab control here is a Composite; the check only guards the cast.
			if (item.getControl() instanceof Composite)
			{
				Composite comp = (Composite) item.getControl();
				if (comp != pwdHashSchemeComposite)
				{
					Control[] controls = comp.getChildren();
					for (Control c :controls)
					{
						c.setEnabled(isPasswordPolicyEnabled);
					}
				}
			}
		}
		// When disabling, validation is left to the caller's following attrValueChanged, whose
		// checkIfValid also keeps the conditional fields off because it reads the same flag.
		if (isPasswordPolicyEnabled )
		{
			checkIfValid();
		}
	}
	/**
	 * Clears all error marks and tooltips, then reapplies them for each broken rule, sets the tab
	 * icons and returns whether every rule held. An unset number counts as 0 in these comparisons.
	 */
	private boolean checkIfValid()
	{
	
		// When the widgets are not there (per SWTUtil.isWidgetThere), nothing can be marked, so
		// the page is reported valid.
		if (!SWTUtil.isWidgetThere(expireWarningTxt))
		{
			return true;
		}
		// Collects the tab composites of flagged fields; a set, so a tab flagged by several rules
		// is stored once.
		Set<Composite> tabsWithError = new HashSet<Composite>();
		boolean valid = true;
		
		// Resets every field a rule below may flag, so a fixed error does not keep its colours or
		// message.
		expireWarningTxt.showErrorColors(false,false);
		minAgeTxt.showErrorColors(false,false);
		maxAgeTxt.showErrorColors(false,false);
		minDelayDurationTxt.showErrorColors(false,false);
		maxDelayDurationTxt.showErrorColors(false,false);
		SWTUtil.showErrorColors(minLengthText,false,false);
		SWTUtil.showErrorColors(maxLengthText,false,false);
		expireWarningTxt.setToolTipText(expireWarnTT);
		maxAgeTxt.setToolTipText(maxAgeTT);
		minAgeTxt.setToolTipText(minAgeTT);
		
		minDelayDurationTxt.setToolTipText(minDelayTT);
		maxDelayDurationTxt.setToolTipText(maxDelayTT);
		minLengthText.setToolTipText(minLengthTT);
		maxLengthText.setToolTipText(maxLengthTT);
		
		int warnTimeForPwdExpiry = configEntry.getPwdExpireWarning() == null ? 0 : configEntry.getPwdExpireWarning().intValue();
		int pwdMaxFailure = configEntry.getPwdMaxFailure() == null ? 0 : configEntry.getPwdMaxFailure().intValue();
		int pwdMaxAge = configEntry.getPwdMaxAge() == null ? 0 :configEntry.getPwdMaxAge().intValue();
		int pwdMinAge = configEntry.getPwdMinAge() == null ? 0 : configEntry.getPwdMinAge().intValue();
		
		int pwdMaxDelay = configEntry.getPwdMaxDelay() == null ? 0 : configEntry.getPwdMaxDelay().intValue();
		int pwdMinDelay = configEntry.getPwdMinDelay()  == null ? 0 : configEntry.getPwdMinDelay().intValue();
		
		// The expiry warning is editable only while the policy is enabled and a maximum age is set.
		expireWarningTxt.setEnabled(isPasswordPolicyEnabled && pwdMaxAge > 0);
		// For example, maximum age unset (0) and warning 600 gives 600 > 0, which flags both
		// fields.
		if  (warnTimeForPwdExpiry > pwdMaxAge )
		{
		 
			valid = false;
			
			expireWarningTxt.showErrorColors(true,false);
			maxAgeTxt.showErrorColors(true,false);
			expireWarningTxt.setToolTipText("password expiry warning cannot be greater than password maximum age");
			maxAgeTxt.setToolTipText("password maximum age cannot be less than password expiry warning");
			tabsWithError.add((Composite)expireWarningTxt.getData("parent"));
			tabsWithError.add((Composite)maxAgeTxt.getData("parent"));
			
		}
		// Because an unset maximum age counts as 0 here, any positive minimum age fails this check
		// when no maximum age is set.
		if (pwdMinAge > pwdMaxAge)
		{
			valid = false;
			
			maxAgeTxt.showErrorColors(true,false);
			minAgeTxt.showErrorColors(true,false);
			maxAgeTxt.setToolTipText("the password maximum age cannot be less than the minimum age");
			minAgeTxt.setToolTipText("the password minimum age cannot be greater than the maximum age");
			tabsWithError.add((Composite)minAgeTxt.getData("parent"));
			tabsWithError.add((Composite)maxAgeTxt.getData("parent"));
		}
		
		// The branches are exclusive and the first wins; for example minimum 0 and maximum 10
		// skips the first branch and reaches the last, flagging only the minimum field.
		if (pwdMinDelay > pwdMaxDelay)
		{
			valid = false;
			maxDelayDurationTxt.showErrorColors(true,false);
			minDelayDurationTxt.showErrorColors(true,false);
			maxDelayDurationTxt.setToolTipText("the password maximum delay duration cannot be less than the minimum delay");
			minDelayDurationTxt.setToolTipText("the password minimum delay duration cannot be greater than the maximum delay");
			tabsWithError.add((Composite)maxDelayDurationTxt.getData("parent"));
			tabsWithError.add((Composite)minDelayDurationTxt.getData("parent"));
		}
		else if (pwdMaxDelay == 0 && pwdMinDelay != 0)
		{
			valid = false;
			maxDelayDurationTxt.showErrorColors(true,false);
			maxDelayDurationTxt.setToolTipText("password maximum delay duration should be set when minimum delay value has been set");
			tabsWithError.add((Composite)maxDelayDurationTxt.getData("parent"));
		} 
		else
		if (pwdMinDelay == 0 && pwdMaxDelay != 0)
		{
			valid = false;
			minDelayDurationTxt.showErrorColors(true,false);
			minDelayDurationTxt.setToolTipText("password minimum delay duration should be set when maximum delay value has been set");
			tabsWithError.add((Composite)minDelayDurationTxt.getData("parent"));
		}
		//disable lockout combo and lockout duration value as for these maximum failure count is mandatory
		lockoutCombo.setEnabled(isPasswordPolicyEnabled && pwdMaxFailure > 0);
		lockoutDurationTxt.setEnabled(isPasswordPolicyEnabled && pwdMaxFailure > 0);
		
		
		// A null quality value maps to OFF, so the length fields are disabled and not compared.
		PASSWORD_QUALITY_CHECK pqc = PASSWORD_QUALITY_CHECK.getEnumForValue(configEntry.getPwdCheckQuality());
		boolean minAndMaxLengthEnabled = pqc == PASSWORD_QUALITY_CHECK.ON_CRITICAL || pqc == PASSWORD_QUALITY_CHECK.ON_NON_CRITICAL;
		//enable minLength and maxLength fields only when password quality checking is on
		minLengthText.setEnabled(isPasswordPolicyEnabled && minAndMaxLengthEnabled);
		maxLengthText.setEnabled(isPasswordPolicyEnabled && minAndMaxLengthEnabled);
		
		if (minAndMaxLengthEnabled)
		{
			Integer minLen = configEntry.getPwdMinLength();
			Integer maxLen = configEntry.getPwdMaxLength();
			// The lengths are compared only when both are set; one unset length means no bound on
			// that side, so there is nothing to compare.
			if (minLen != null && maxLen != null)
			{
				if (minLen > maxLen)
				{
					valid = false;
					SWTUtil.showErrorColors(minLengthText,true,false);
					SWTUtil.showErrorColors(maxLengthText,true,false);
					minLengthText.setToolTipText("the password maximum length cannot be less than the minimum length");
					maxLengthText.setToolTipText("the password minimum length cannot be greater than the maximum length");
					tabsWithError.add((Composite)minLengthText.getData("parent"));
					tabsWithError.add((Composite)minLengthText.getData("parent"));
					
					
					
				}
				
			}
		}
		// Runs even when valid, so icons from an earlier failed check are cleared.
		setImagesOnTabItems(tabsWithError);
		return valid;
		
	}
	
	/**
	 * Builds a space-separated list of configured comparators that the server did not return; for
	 * example configured ["x","y"] against server ["x"] gives "y ", shown as "Invalid value y ".
	 * When either list is null, nothing is flagged.
	 */
	private  void checkInvalidValOnHashComp()
	{
		List<String> comparators = configEntry.getPwdConfiguredSchemeComparators();
		String invalidHashSchemeComp = "";
		if (comparators != null &&  dsaReturnedComparators != null)
		{
			for (String str : comparators)
			{
				if ( dsaReturnedComparators.contains(str) )
				{
					//do nothing
				}
				else
				{
					invalidHashSchemeComp += str+" ";
				}
			}
		}
		// Sets or clears the warning on the label row and on the hash scheme tab icon together, so
		// both always agree.
		if (BriritixUtil.isNotEmptyString(invalidHashSchemeComp) )
		{
			//there is some error so show image
			hashSchemeCompWarnImgLabel.setImage(D3MImages.warnIcon);
			hashSchemeCompWarnLabel.setText("Invalid value "+invalidHashSchemeComp);
			pwdHashSchemeItem.setImage(D3MImages.warnIcon);
			
		}
		else
		{
			hashSchemeCompWarnImgLabel.setImage(null);
			hashSchemeCompWarnLabel.setText("");
			pwdHashSchemeItem.setImage(null);
			
		}
		// Relayout so the warning text gets its new width.
		hashSchemeCompWarnImgLabel.getParent().layout();
	}
	/**
	 * Gives each tab the error icon when one of its fields is flagged, and otherwise no icon,
	 * except for the hash scheme tab.
	 */
	private void setImagesOnTabItems(Set<Composite> tabsWithError)
	{
		
		TabItem[] items = folder.getItems();
		for (TabItem item: items)
		{
			Composite comp = (Composite) item.getControl();
			// The comparator check sets or clears the warning icon first, so a later error icon
			// for this tab replaces it rather than being cleared by it.
			if (item == pwdHashSchemeItem)
			{
				//hash scheme comparators are checked separately
				checkInvalidValOnHashComp();
				if (tabsWithError.contains(comp))
				{
					item.setImage(D3MImages.errorIcon);
				}
				
			}
			else
			{
				item.setImage(tabsWithError.contains(comp) ? D3MImages.errorIcon : null);
			}
		}
	}
	
	/**
	 * Reloads everything from the editor's current configuration entry; it must run before any
	 * listener, since listeners write into configEntry.
	 */
	@Override
	void redisplay() 
	{
		// Assigned first because the setText calls below fire SWT modify listeners, which write
		// the parsed values back into this entry.
		configEntry = d3mEditor.dsaContext.getDS().getConfigManager().getConfigEntry();
		
		// An unbound session leaves the list null, which disables the server-list checks for
		// comparators and generators.
		try {
			dsaReturnedComparators = configEntry.getBriritixDirectorySession().getPwdAvailableSchemeComparators();
		} catch (NotBoundException e) {
			dsaReturnedComparators = null;
		}
		try {
			dsaReturnedGenerators = configEntry.getBriritixDirectorySession().getPwdAvailableSchemeGenerators();
		} catch (NotBoundException e) {
			dsaReturnedGenerators = null;
		}
		
		setTitle("Password Policy", "Configuration of Password Policy Attributes that govern the password usage and modification");

		// Policy is shown enabled exactly when the entry has a password attribute; setSelection
		// fires no selection event, so the flag is copied separately further down.
		enablePwdPolicyButton.setSelection(configEntry.getPwdAttribute() != null);
		//----Handle Password Usage-----------------------------------------------
		maxAgeTxt.setValue(configEntry.getPwdMaxAge()); 
		expireWarningTxt.setValue(configEntry.getPwdExpireWarning());
		// Text fields go through convertIntToStr, and the modify listener they fire stores the
		// same value straight back.
		graceAuthNLimitText.setText(D3MUtil.convertIntToStr(configEntry.getPwdGraceAuthNLimit()));
		maxIdleDurationTxt.setValue(configEntry.getPwdMaxIdle());
		
		minDelayDurationTxt.setValue(configEntry.getPwdMinDelay());
		maxDelayDurationTxt.setValue(configEntry.getPwdMaxDelay());
		
		graceExpiryTxt.setValue(configEntry.getPwdGraceExpiry());
		//-------------------------------------------------------------------------
		//--------Handle Password minLength/maxLength-----------------------------
		minLengthText.setText(D3MUtil.convertIntToStr(configEntry.getPwdMinLength()));
		maxLengthText.setText(D3MUtil.convertIntToStr(configEntry.getPwdMaxLength()));
		historyDurationTxt.setValue(configEntry.getPwdHistoryDuration());
		//-------------------------------------------------------------------------
		//---------Handle Deprecated attributes------------------------------------
		maxFailureText.setText(D3MUtil.convertIntToStr(configEntry.getPwdMaxFailure()));
		lockoutDurationTxt.setValue(configEntry.getPwdLockoutDuration());
		failureCountIntervalTxt.setValue(configEntry.getPwdFailureCountInterval());
		inHistoryText.setText(D3MUtil.convertIntToStr(configEntry.getPwdInHistory()));
		minAgeTxt.setValue(configEntry.getPwdMinAge());
		//-------------------------------------------------------------------------
		
		//------Handle Password Modification---------------------------------------
		select(allowUserChangeCombo, configEntry.getPwdAllowUserChange());
		select(mustChangeCombo, configEntry.getPwdMustChange());
		select(safeModifyCombo, configEntry.getPwdSafeModify());
		//-----------------Handle Password Hash Scheme ----------------------------
		select(autoMigrateCombo, configEntry.getPwdAutoMigrate());
		
		select(lockoutCombo, configEntry.getPwdLockOut());
		
		
		// Combo.select fires no selection event, so the tooltip is set here by hand to match the
		// loaded level.
		PASSWORD_QUALITY_CHECK pqc = PASSWORD_QUALITY_CHECK.getEnumForValue(configEntry.getPwdCheckQuality());
		passwdQualCheckCombo.select(pqc.ordinal());
		passwdQualCheckCombo.setToolTipText(pqc.getDescription());
		
		String pwdConfiguredSchemeGenerator = configEntry.getPwdConfiguredSchemeGenerators();
		
		// Rebuilds the items on every redisplay, since the server's generator list can differ
		// between loads.
		schemeGeneratorsCombo.removeAll();
		// An earlier load's warning of an unknown generator goes; it is set again below if due.
		hashSchemeGenWarnImgLabel.setImage(null);
		hashSchemeGenWarnLabel.setText("");
		
		// "None" is always index 0 before any server entries are added, so server entry n sits at
		// combo index n+1.
		schemeGeneratorsCombo.add(textForNone);
		if (dsaReturnedGenerators != null)
		{
			int selected  =  -1;
			int index = 0;
			for (String s: dsaReturnedGenerators)
			{
				schemeGeneratorsCombo.add(s);
				// Matching ignores case, and the last match wins; for example server
				// ["SSHA","MD5"] with configured "md5" selects index 2.
				if (s.equalsIgnoreCase(pwdConfiguredSchemeGenerator))
				{
					selected = index+1;
				}
				++index;
			}
			
			if (selected  != -1)
			{
				schemeGeneratorsCombo.select(selected);
			}
			else
			{
				//unknown configured generator: put it first and show a warning
				if (pwdConfiguredSchemeGenerator != null)
				{
					// Inserting at index 0 pushes "None" to index 1, so select(0) below shows the
					// configured value.
					schemeGeneratorsCombo.add(pwdConfiguredSchemeGenerator,0);
					hashSchemeGenWarnImgLabel.setImage(D3MImages.warnIcon);
					hashSchemeGenWarnLabel.setText("Invalid value "+pwdConfiguredSchemeGenerator );
					hashSchemeGenWarnLabel.getParent().layout();
				}
				
				// With no configured generator this selects "None", which is still at index 0.
				schemeGeneratorsCombo.select(0);
				
			}
		}
		else
		{
			// Without a server list only "None" exists; a configured generator stays in the entry,
			// since select fires no listener.
			schemeGeneratorsCombo.select(0);
		}
		
		setPwdHashSchemeComparator(configEntry.getPwdConfiguredSchemeComparators());
		// Taken from the checkbox just set above, because setSelection fired no event to update
		// the flag.
		this.isPasswordPolicyEnabled = enablePwdPolicyButton.getSelection();
		setControlsBasedOnPwdPolicyEnable();
		// Computes the change and validity state for the freshly loaded values, which also sets
		// the tab icons.
		attrValueChanged();
	}

	/**
	 * null and FALSE select "NO" (index 0); TRUE selects "YES" (index 1).
	 */
	private void select(Combo combo, Boolean selectedValue)
	{
		combo.select(BOOLEAN_OPTS.getEnumForBoolean(selectedValue).ordinal());
	}

}
