/*
 * Shows a DSA's shadow agreements as a tree with two fixed roots, Supplying and Consuming, and a
 * right-hand panel that depends on the selected node. Under each root, agreements are grouped by
 * peer DSA or by shadow prefix, as chosen in a view combo. redisplay rebuilds the tree from the
 * ShadowManager, records each agreement's leaf by agreement DN, and recomputes status icons.
 * itemSelected then picks a list panel or a single-agreement panel and stores it in d3mProperties.
 * selectedAgreement is the state that apply, reset and remove act on; removal checks the peer
 * first, may delete there, then asks about local deletion.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil.D3MFunction;
import com.briritix.d3m.D3MTask;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContext;
import com.briritix.d3m.DSAContextManager;
import com.briritix.d3m.Icons;
import com.briritix.d3m.shadowing.AgreementStatus;
import com.briritix.d3m.widgets.Widgets;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.ConsumerAgreement;
import com.briritix.dsapi.config.ShadowAgreement;
import com.briritix.dsapi.config.ShadowManager;
import com.briritix.dsapi.config.SupplierAgreement;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.util.BriritixUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Each node below the roots keeps its role in item data: "d3mFunction" on every such node, "dn"
 * only on group nodes, and "agreement" only on leaf nodes; itemSelected tells a group from a leaf
 * by whether "dn" is set.
 */
public class ShadowingEditor extends D3MEditor<TreeItem> {
	/**
	 * The index must equal the constant's position in values(), since the combo entries are added
	 * in that order and selected by index: PEER is entry 0 and SHADOW_PREFIX is entry 1.
	 */
	public enum DisplayMode {
		PEER("By peer DSA",0),
		SHADOW_PREFIX("By shadow prefix",1)
		;
		DisplayMode(String label, int index) {
			this.label = label;
			this.index = index;
		}
		/**
		 * Linear search; returns null for an index no constant has, such as -1 from a combo with
		 * no selection, and selectDisplayMode ignores null.
		 */
		static DisplayMode getDisplayMode(int index) {
			for (DisplayMode m : values()) {
				if (m.index == index) return m;
			}
			return null;
		}
		private String label;
		private int index;
	};
	private Combo modeCombo = null;
	private DisplayMode displayMode = null;

	/**
	 * Maps an agreement DN to its leaf item, one map per side; both are refilled on every
	 * redisplay and read by displayAgreement.
	 */
	private HashMap<DN, TreeItem> supplierItems = null;
	private HashMap<DN, TreeItem> consumerItems = null;

	private ShadowAgreementList supplierAgreementList;
	private ShadowAgreementList consumerAgreementList;
	private SupplierAgreementProperties supplierAgreementProperties;
	private ConsumerAgreementProperties consumerAgreementProperties;

	/**
	 * The panel now shown on the right, set by itemSelected; the Select button casts it to
	 * ShadowAgreementList, and itemSelected shows that button only when a list panel was chosen.
	 */
	private D3MProperties d3mProperties = null;

	/**
	 * Non-null only while a leaf is selected; apply, reset and remove all dereference it.
	 */
	private ShadowAgreement selectedAgreement = null;

	private TreeItem supplying = null;
	private TreeItem consuming = null;

	private Button selectButton;
	
	/**
	 * Completed with "the peer DSA." when a supplier agreement is deleted on the peer, or "this
	 * DSA." when a consumer agreement is deleted locally.
	 */
	private static final String DEL_STR = "The naming context which was shadowed with this agreement will be retained and mastered on ";
	/**
	 * Warnings gathered while remove checks the peer; they are shown at the top of the next
	 * confirmation dialog.
	 */
	private ArrayList<String> errorList;
	
	
	public ShadowingEditor(Composite composite, DSAContext dsaContext) {
		super(composite, dsaContext, true);
		createRightContents(1);
	}
	/**
	 * Builds the maps, the two list panels and two property panels, the fixed roots, the view
	 * combo and the Select button, starting in PEER mode.
	 */
	void fillRightContents() {
		supplierItems =new HashMap<DN, TreeItem>();
		consumerItems =new HashMap<DN, TreeItem>();

		supplierAgreementList = new ShadowAgreementList(this,false);
		consumerAgreementList = new ShadowAgreementList(this,true);
		supplierAgreementProperties = new SupplierAgreementProperties(this);
		consumerAgreementProperties = new ConsumerAgreementProperties(this);

		// The roots are created once; redisplay only removes their children, so the == checks
		// against supplying and consuming in itemSelected and redisplay stay valid.
		supplying = new TreeItem(tree, SWT.NONE);
		supplying.setText("Supplying");
		consuming = new TreeItem(tree, SWT.NONE);
		consuming.setText("Consuming");

		// Add mode selector
		Composite modeComposite = new Composite(leftComposite,SWT.NONE);
		modeComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false));
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginRight = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 8;
		gridLayout.verticalSpacing = 8;
		gridLayout.numColumns = 2;
		modeComposite.setLayout(gridLayout);
		Widgets.createLeftLabel(modeComposite,"View");
		modeCombo = new Combo(modeComposite,SWT.DROP_DOWN | SWT.READ_ONLY);
		for (DisplayMode m : DisplayMode.values()) {
			modeCombo.add(m.label);
		}
		displayMode = DisplayMode.PEER;
		modeCombo.select(displayMode.index);
		modeCombo.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false));
		modeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectDisplayMode(DisplayMode.getDisplayMode(modeCombo.getSelectionIndex()));
			}
		});

		selectButton  = new Button(addButtonsComposite, SWT.PUSH );
		selectButton.setText(" Select ");
		selectButton.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false));
		selectButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((ShadowAgreementList) d3mProperties).displaySelected();
			}
		});
	}
	/**
	 * Expansion state is read from each root before its children are removed and restored after
	 * reloading, so a rebuild does not collapse the tree.
	 */
	public void redisplay() {
		boolean supplyExpanded = supplying.getExpanded();
		D3MUtil.removeAllChildren(supplying);
		boolean consumExpanded = consuming.getExpanded();
		D3MUtil.removeAllChildren(consuming);

		// Cleared because their items belong to the previous build.
		supplierItems.clear();
		consumerItems.clear();
		ShadowManager shadowManager = dsaContext.getDS().getConfigManager().getShadowManager();
		// Counts are taken before loading; they label the roots and decide the default selection
		// below.
		int supply=shadowManager.getSupplier().size();
		for(SupplierAgreement sup : shadowManager.getSupplier()) {
			load(sup);
		}
		supplying.setText("Supplying (" + supply + ")");
		int consum=shadowManager.getConsumer().size();
		for(ConsumerAgreement cons : shadowManager.getConsumer()) {
			load(cons);
		}
		consuming.setText("Consuming (" + consum + ")");

		updateStatusIcons(supplying);
		updateStatusIcons(consuming);
		supplying.setExpanded(supplyExpanded);
		consuming.setExpanded(consumExpanded);
		// A selected root survives the rebuild and stays shown (selectFunction asks for one this
		// way); otherwise the selected agreement, else a sensible display
		TreeItem root = (currentSelected == supplying || currentSelected == consuming) ? currentSelected : null;
		currentSelected = null;
		// displayAgreement sets currentSelected only if the agreement's DN is still in a map; if
		// the agreement is gone, currentSelected stays null and the default choice below applies.
		if (root == null && selectedAgreement != null) {
			displayAgreement(selectedAgreement);
		}
		if (currentSelected == null) {
			if (root != null) {
				currentSelected = root;
			} else if (supply > consum) {
				currentSelected = supplying;
			} else if (consum > supply) {
				currentSelected = consuming;
			} else if (supply > 0) {
				currentSelected = supplying;
			} else {
				currentSelected = consuming;
			}
			tree.select(currentSelected);
			// The same relayout(false), itemSelected, relayout(true) sequence wraps every panel
			// change in this class.
			relayout(false);
			itemSelected();
			relayout(true);
		}
	}
	/**
	 * Sets icons on three levels: each leaf from its agreement's status, each group from the
	 * larger of its leaves' statuses, and the root from the larger of its groups'; a group with no
	 * leaves, or a root with no groups, keeps its current icon.
	 */
	private void updateStatusIcons(TreeItem parent) {
		AgreementStatus topStatus = null;
		for (TreeItem item : parent.getItems()) {
			AgreementStatus status = null;
			for (TreeItem subItem : item.getItems()) {
				AgreementStatus subItemStatus = AgreementStatus.getStatus((ShadowAgreement) subItem.getData("agreement"),true);
				subItem.setImage(subItemStatus.getIcon());
				status = BriritixUtil.getLargerEnum(status, subItemStatus);
			}
			if (status != null) {
				item.setImage(status.getIcon());
				topStatus = BriritixUtil.getLargerEnum(topStatus, status);
			}
		}
		if (topStatus != null) {
			parent.setImage(topStatus.getIcon());
		}
	}
	/**
	 * A leaf is filed under the current mode's grouping; a second agreement with the same DN on
	 * the same side replaces the first in the map.
	 */
	private void load(ShadowAgreement shad) {
		TreeItem displayItem ;
		if (displayMode == DisplayMode.SHADOW_PREFIX) {
			displayItem = displayByPrefix(shad);
		} else {
			displayItem = displayByPeer(shad);
		}
		if (shad instanceof SupplierAgreement) {
			supplierItems.put(shad.getDN(), displayItem);
		} else {
			consumerItems.put(shad.getDN(), displayItem);
		}
	}
	/**
	 * Scans the groups under the agreement's root for one whose "dn" equals the shadow prefix or
	 * peer for the given mode; null tells the caller to create the group.
	 */
	private TreeItem get(ShadowAgreement shad, DisplayMode displayMode) {
		TreeItem[] groups = (shad instanceof SupplierAgreement) ? supplying.getItems() : consuming.getItems();
		TreeItem displayItem = null;

		for (TreeItem group : groups) {
			if (displayMode == DisplayMode.SHADOW_PREFIX) {
				if (shad.getShadowPrefix().equals(group.getData("dn"))) {
					displayItem = group;
					break;
				}
			} else {
				if (shad.getPeer().equals(group.getData("dn"))) {
					displayItem = group;
					break;
				}
			}
		}

		return displayItem;
	}
	/**
	 * Group text is the prefix and leaf text is "ID, peer": an agreement with ID 5, prefix P and
	 * peer Q gives group "P" with leaf "5, Q". displayByPeer mirrors this with the two swapped.
	 */
	private TreeItem displayByPrefix(ShadowAgreement shad) {
		D3MFunction d3mFunc = (shad instanceof SupplierAgreement) ? D3MFunction.DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX : D3MFunction.DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX;
		DN shadowPrefix = shad.getShadowPrefix();
		TreeItem displayItem = get(shad,DisplayMode.SHADOW_PREFIX);
		TreeItem root = null;
		if (displayItem == null) {
			root = new TreeItem(((shad instanceof SupplierAgreement) ? supplying : consuming),SWT.NONE);
			root.setText(shadowPrefix.toString());
			root.setData("d3mFunction", d3mFunc);
			root.setData("dn", shadowPrefix);
			root.setImage(Icons.getIcon("dsa.png"));
		} else {
			root = displayItem;
		}
		DN peer = shad.getPeer();
		TreeItem shadow = new TreeItem(root, SWT.NONE);
		shadow.setText(shad.getAgreementID() + ", " + D3MUtil.convertDnToStr(peer));
		shadow.setData("d3mFunction", d3mFunc);
		shadow.setData("agreement", shad);
		shadow.setImage(Icons.getIcon("shadow.png"));
		// Re-expanded on each added leaf so every group shows its agreements after a rebuild.
		root.setExpanded(true);
		return shadow;
	}
	private TreeItem displayByPeer(ShadowAgreement shad) {
		D3MFunction d3mFunc = (shad instanceof SupplierAgreement) ? D3MFunction.DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA : D3MFunction.DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA;
		DN peer = shad.getPeer();
		TreeItem displayItem = get(shad,DisplayMode.PEER);
		TreeItem root = null;
		if (displayItem == null) {
			root = new TreeItem(((shad instanceof SupplierAgreement) ? supplying : consuming),SWT.NONE);
			root.setText(D3MUtil.convertDnToStr(peer));
			root.setData("d3mFunction", d3mFunc);
			root.setData("dn", peer);
			root.setImage(Icons.getIcon("dsa.png"));
		} else {
			root = displayItem;
		}
		DN shadowPrefix = shad.getShadowPrefix();
		TreeItem shadow = new TreeItem(root, SWT.NONE);
		shadow.setText(shad.getAgreementID() + ", " + shadowPrefix.toString());
		shadow.setData("d3mFunction", d3mFunc);
		shadow.setData("agreement", shad);
		shadow.setImage(Icons.getIcon("shadow.png"));
		root.setExpanded(true);
		return shadow;
	}
	/**
	 * A root selects a list of all that side's agreements, a group (has "dn") a list of its
	 * leaves, and a leaf that agreement's property panel with the Select button hidden; an
	 * unexpected function is fatal.
	 */
	void itemSelected() {
		boolean noButtons = false;
		// Cleared first so it stays non-null only for the leaf branches below.
		selectedAgreement = null;
		ShadowManager shadowManager = dsaContext.getDS().getConfigManager().getShadowManager();
		if (currentSelected == supplying) {
			LinkedList<ShadowAgreement> shadows = new LinkedList<ShadowAgreement>();
			for(ShadowAgreement shadow : shadowManager.getSupplier()) {
				shadows.add(shadow);
			}
			supplierAgreementList.setAgreementList(shadows);
			d3mProperties = supplierAgreementList;
		} else if (currentSelected == consuming) {
			LinkedList<ShadowAgreement> shadows = new LinkedList<ShadowAgreement>();
			for(ShadowAgreement shadow : shadowManager.getConsumer()) {
				shadows.add(shadow);
			}
			consumerAgreementList.setAgreementList(shadows);
			d3mProperties = consumerAgreementList;
		} else {
			switch ((D3MFunction) currentSelected.getData("d3mFunction")) {
			case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX:
			case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA:
				DN dn = (DN) currentSelected.getData("dn");
				if (dn != null) {
					LinkedList<ShadowAgreement> shadows = new LinkedList<ShadowAgreement>();
					for (TreeItem item : currentSelected.getItems()) {
						shadows.add((ShadowAgreement)item.getData("agreement"));
					}
					supplierAgreementList.setAgreementList(shadows);
					d3mProperties = supplierAgreementList;
				} else {
					selectedAgreement = (ShadowAgreement) currentSelected.getData("agreement");
					supplierAgreementProperties.setAgreement(selectedAgreement);
					d3mProperties = supplierAgreementProperties;
					noButtons = true;
				}
				break;
			case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX:
			case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA:
				dn = (DN) currentSelected.getData("dn");
				if (dn != null) {
					LinkedList<ShadowAgreement> shadows = new LinkedList<ShadowAgreement>();
					for (TreeItem item : currentSelected.getItems()) {
						shadows.add((ShadowAgreement)item.getData("agreement"));
					}
					consumerAgreementList.setAgreementList(shadows);
					d3mProperties = consumerAgreementList;
				} else {
					selectedAgreement = (ShadowAgreement) currentSelected.getData("agreement");
					consumerAgreementProperties.setAgreement(selectedAgreement);
					d3mProperties = consumerAgreementProperties;
					noButtons = true;
				}
				break;
			default:
				throw logger.fatal("Non shadowing M-Vault Console function in Shadowing editor");
			}
		}
		// Refreshes whichever panel was chosen above.
		d3mProperties.updateControls();

		if (noButtons) {
			selectButton.setVisible(false);
		} else {
			selectButton.setVisible(true);
			// Select stays disabled until enableSelect is called.
			selectButton.setEnabled(false);
		}
	}
	/**
	 * Rebuilds under the new grouping; redisplay keeps a selected root or reselects the selected
	 * agreement by DN, since the old items are gone.
	 */
	private void selectDisplayMode(DisplayMode mode) {
		if (mode == null) return;
		displayMode = mode;
		redisplay();
	}
	/**
	 * Finds the leaf through the map for the agreement's side; does nothing if the DN was not
	 * loaded.
	 */
	public void displayAgreement(ShadowAgreement shad) {
		TreeItem displayItem = (shad instanceof SupplierAgreement) ? supplierItems.get(shad.getDN()) : consumerItems.get(shad.getDN());
		if (displayItem != null) {
			tree.setSelection(displayItem);
			currentSelected = displayItem;
			relayout(false);
			itemSelected();
			relayout(true);
		}
	}
	/**
	 * Commits the agreement shown in the leaf property panel.
	 */
	void apply() throws DSAPIException, D3MException {
		selectedAgreement.commit();
	}
	/**
	 * Reloads the agreement and refreshes the panel; a failed reload is rethrown through
	 * logger.unexpected.
	 */
	void reset() {
		try {
			selectedAgreement.load(null);
			// Refresh
			relayout(false);
			itemSelected();
			relayout(true);
		} catch (ConfigOpFailedException e) {
			throw logger.unexpected(e);
		}
	}
	/**
	 * Maps the function to a root and a mode, syncs the combo and rebuilds; because
	 * currentSelected is a root, redisplay keeps it. Optional args (peer DN, shadow prefix) then
	 * select one agreement, and args of the wrong type leave the root selected.
	 */
	public void selectFunction(D3MFunction d3mFunc, Object... args) {
		DisplayMode mode = null;
		switch (d3mFunc) {
		case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA:
			currentSelected = supplying;
			mode = DisplayMode.PEER;
			break;	
		case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX:
			currentSelected = supplying;
			mode = DisplayMode.SHADOW_PREFIX;
			break;	
		case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA:
			currentSelected = consuming;
			mode = DisplayMode.PEER;
			break;
		case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX:
			currentSelected = consuming;
			mode = DisplayMode.SHADOW_PREFIX;
			break;	
		default:
			return;
		}
		// Both roots are expanded before the rebuild so redisplay restores them expanded.
		supplying.setExpanded(true);
		consuming.setExpanded(true);
		modeCombo.select(mode.index);
		selectDisplayMode(mode);
		ShadowManager shadowManager = dsaContext.getDS().getConfigManager().getShadowManager();
		if ((args != null) && (args.length == 2)) {
			try {
				DN peer = (DN)args[0];
				DN shadowPrefix = (DN)args[1];
				ShadowAgreement shad = null;
				shadowManager.getSupplier(peer,shadowPrefix);
				shadowManager.getConsumer(peer,shadowPrefix);

				switch (d3mFunc) {
				case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYPEERDSA:
				case DISPLAY_SHADOWAGREEMENTS_SUPPLYING_BYSHADOWPREFIX:
					shad = shadowManager.getSupplier(peer,shadowPrefix);
					break;
				case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYPEERDSA:
				case DISPLAY_SHADOWAGREEMENTS_CONSUMING_BYSHADOWPREFIX:
				// Only the two consuming cases can reach here, since the outer switch returned for
				// all others.
				default:
					shad = shadowManager.getConsumer(peer,shadowPrefix);
					break;
				}
				if (shad != null) {
					displayAgreement(shad);
				}
			} catch (ClassCastException ex) {
				// do nothing
			}
		}
	}
	/**
	 * First task: in the background, get a session to the peer and check that it is managed; in
	 * the foreground, compare the peer's matching agreement, then offer peer deletion or go
	 * straight to local deletion.
	 */
	@Override
	public void remove() {
		errorList = new ArrayList<String>();
		
		new D3MTask(getShell(),"Retrieving peer session","Retrieve peer session",false,true) {
			BriritixDirectorySession peerSession = null;
			boolean peerManaged = false;
			@Override
			public void d3mBGTask() {
				Exception ex = null;
				try {
					peerSession = DSAContextManager.getSession(selectedAgreement.getPeer(), true);
				} catch (D3MException e) {
					ex = e;
				} catch (DSAPIException e) {
					ex = e;
				}
				if (peerSession == null) {
					// A null session with no exception means getSession returned nothing, reported
					// as a missing bind profile.
					String cause = (ex == null) ? "Bind profile not found for the peer" : ex.getLocalizedMessage();
					errorList.add("The agreement can not be verified on the peer. (Error <" + cause + ">)");
				} else {
					peerManaged = DSAContextManager.isExistingManagedContext(selectedAgreement.getPeer());
					if (!peerManaged) {
						errorList.add("The agreement can not be deleted on the peer because peer can not be managed.");
					}
				}
			}
			@Override
			public void d3mFGTask() {
				ShadowAgreement shad = null;
				if (peerSession != null) {
					// On the peer the roles are reversed: a local supplier agreement with prefix P
					// matches the peer's consumer agreement whose peer is this DSA's DN and whose
					// prefix is P.
					DN localDN = dsaContext.getDS().getConfigManager().getConfigEntry().getDSADN();
					if (selectedAgreement instanceof SupplierAgreement) {
						shad = peerSession.getConfigManager().getShadowManager().getConsumer(localDN, selectedAgreement.getShadowPrefix());
					} else {
						shad = peerSession.getConfigManager().getShadowManager().getSupplier(localDN, selectedAgreement.getShadowPrefix());																			
					}	
					if (shad == null) {
						errorList.add("Agreement does not exist on peer.");
					} else {
						// ID and version mismatches are only warnings added to the dialog;
						// deletion is still offered.
						if (!selectedAgreement.getAgreementID().equals(shad.getAgreementID())) {
							errorList.add("Agreement ID does not match on peer. Local agreement ID = " + selectedAgreement.getAgreementID() + ". Peer agreement ID = " + shad.getAgreementID());						
						}
						if (!selectedAgreement.getAgreementVersion().equals(shad.getAgreementVersion())) {
							errorList.add("Agreement version does not match on peer. Local agreement version = " + selectedAgreement.getAgreementVersion() + ". Peer agreement version = " + shad.getAgreementVersion());						
						}
					}		
				}
				// Peer deletion is offered only when the peer is managed and a matching agreement
				// was found; otherwise only local deletion is offered.
				if (peerManaged && (shad != null)) {
					String msg = "";
					for (String m : errorList) {
						msg += m + "\n";
					}
					if (selectedAgreement instanceof SupplierAgreement) {
						msg += ShadowingEditor.DEL_STR + "the peer DSA.\n"; 
					}
					msg += "Are you sure you want to delete the agreement on the peer?";
					// Cleared so deleteLocal, which runs next either way, does not repeat these
					// warnings.
					errorList.clear();
					boolean deleteOnPeer = D3MUtil.queryDialog(ShadowingEditor.this.getShell(), "Delete agreement on peer", msg);
					if (deleteOnPeer) {
						DSAContext dsa = DSAContextManager.getExistingContext(peerSession.getDirectoryServerDN());
						// With local false, the foreground step of deleteAgreement moves on to
						// deleteLocal after the peer deletion.
						deleteAgreement(shad,dsa,false);
					} else {
						deleteLocal();
					}			
				} else {
					deleteLocal();
				}
			}
		}.syncStart();
	}
	/**
	 * Declining here leaves the local agreement in place, even if its peer counterpart was already
	 * deleted.
	 */
	private void deleteLocal() {
		String msg = "";
		for (String m : errorList) {
			msg += m + "\n";
		}
		if (selectedAgreement instanceof ConsumerAgreement) {
			msg += ShadowingEditor.DEL_STR + "this DSA.\n"; 
		}
		msg += "Are you sure you want to delete the agreement locally?";

		if (!D3MUtil.queryDialog(getShell(), "Delete agreement locally", msg)) return;

		// Deletes through the context registered for this DSA's own DN.
		DSAContext dsa = DSAContextManager.getExistingContext(dsaContext.getDS().getDirectoryServerDN());
		deleteAgreement(selectedAgreement,dsa,true);
	}
	/**
	 * Deletes by peer and shadow prefix in the background; afterwards a local deletion rebuilds
	 * the tree, and a peer deletion goes on to ask about local deletion.
	 */
	private void deleteAgreement(ShadowAgreement agreement, DSAContext dsa, boolean local) {
		new D3MTask(getShell(),"Deleting agreement","Delete agreement",false,true) {
			@Override
			public void d3mBGTask() throws ConfigOpFailedException {
				if (agreement instanceof SupplierAgreement) {
					dsa.getDS().getConfigManager().getShadowManager().deleteSupplier(agreement.getPeer(), agreement.getShadowPrefix());
				} else {
					dsa.getDS().getConfigManager().getShadowManager().deleteConsumer(agreement.getPeer(), agreement.getShadowPrefix());
				}		
			}				
			@Override
			public void d3mFGTask() {
				if (local) {
					redisplay();
				} else {
					deleteLocal();
				}
			}
		}.syncStart();
	}
	/**
	 * Only enables the button; whether it is visible is decided by itemSelected.
	 */
	public void enableSelect() {
		selectButton.setEnabled(true);
	}

}
