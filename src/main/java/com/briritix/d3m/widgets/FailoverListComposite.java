package com.briritix.d3m.widgets;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContextManager;
import com.briritix.d3m.Icons;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.BadDNException;
import com.briritix.dsapi.BadSyntaxException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.FailoverGroups;
import com.briritix.dsapi.config.FailoverGroups.ErrorInfo;
import com.briritix.dsapi.config.FailoverGroups.ErrorType;
import com.briritix.dsapi.config.FailoverGroups.FailoverGroupsListener;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.profile.BindProfile;
import com.briritix.dsapi.profile.BindProfileList;
import com.briritix.dsapi.profile.BriritixBindProfiles;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.dsapigui.ParallelThread;
import com.briritix.dsapigui.PollDSAs;
import com.briritix.dsapigui.PollDSAs.PollDSACallback;
import com.briritix.logging.MVCMsg;
import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.SWTUtil;
import com.briritix.swt.widgets.ListBrowser;
import com.briritix.util.BriritixUtil;
import com.briritix.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class FailoverListComposite extends Composite
{
	private static final Logger logger = Logger.getLogger();
	private final static Preferences prefs = Preferences.userNodeForPackage(FailoverListComposite.class);
	private static String groupPrefPrefix = "group";
	private static String dsaPrefPrefix = "dsa";
	
	/**
	 * Interface to report back necessary data to the main GUI.
	 *
	 */
	public interface FailoverListCallback 
	{
		/**
		 * Make the given DSA the master of the given failover group.
		 */
		void makeMaster(DN group, DN dsa);
		
		/**
		 * Remove the given DSA's membership from the given failover group.
		 * @param group
		 * @param dsa
		 */
		void removeMember(DN group, DN dsa);
		
		/**
		 * Give the user a way to modify the connection profile of the
		 * given DSA.
		 * 
		 */
		void modifyProfile(DN dsa);
		
		/**
		 * Open a connection to the selected DSA. This is invoked by
		 * double-click events.
		 * @param dsa
		 */
		void openConnection(DN dsa);
		
		/**
		 * Notification that the selection has changed. We don't deliver the
		 * selected DSA; the callback handler should invoke
		 * <code>getSelectedDSA()</code> on the
		 * <code>FailoverListComposite</code>.
		 */
		void selectionChanged();
		
		/**
		 * Notify that the status of this composite has changed and the
		 * composite icon is therefore probably stale. The callback
		 * handler should invoke <code>getListImage()</code> on
		 * the <code>FailoverListComposite</code>.
		 */
		void statusChanged();
	}
	
	/**
	 * The kinds of row shown in the list.
	 *
	 */
	private static enum FailoverItemType
	{
		EMPTY_TABLE,
		GROUP,
		MASTER,
		MEMBER
	}
	
	/**
	 * Enumerated list of possible status values we can show for the list
	 * items, each with the icon to use for a group, a master and a member.
	 *
	 */
	private static enum FailoverItemStatus
	{		
		NO_ERRORS(D3MImages.groupOnlineIcon, D3MImages.masterOnlineIcon, D3MImages.memberOnlineIcon),
		/**
		 * A null icon shows as no image. GROUP rows only ever get NO_ERRORS or HAS_ERRORS, and
		 * setStatus is only applied to member and master rows.
		 */
		UNKNOWN(null, null, D3MImages.memberUnknownIcon),
		OFFLINE(null, D3MImages.memberOfflineIcon, D3MImages.memberOfflineIcon),
		HAS_ERRORS(D3MImages.groupOfflineIcon, D3MImages.masterOfflineIcon, D3MImages.memberErrorsIcon);
		
		private final Image groupIcon;
		private final Image masterIcon;
		private final Image memberIcon;
		
		FailoverItemStatus(Image group, Image master, Image member)
		{
			groupIcon = group; masterIcon = master; memberIcon = member;
		}
	};
	
	private enum Columns
	{
		PROFILE_COLUMN(0, "Group/Profile", 44),
		SERVER_COLUMN(1, "Server", 28),
		HOSTNAMES_COLUMN(2, "Hostname(s)", 28);
		
		public int index;
		public int width;
		public String heading;
		
		Columns(int index, String heading, int width)
		{
			this.index = index;
			this.heading = heading;
			this.width = width;
		}
		
		/**
		 * Returns null for an index with no column.
		 */
		public static Columns getColumn(int index)
		{
			for (Columns column : Columns.values())
			{
				if (column.index == index) return column;
			}
			return null;
		}
	}
	
	/**
	 * Representation of a single row in the list: a failover group
	 * header, a group member (or master), or an informational line.
	 * There is one constructor for each of these forms.
	 *
	 */
	public static class FailoverItem
	{
		private FailoverItemType type;
		private DN groupName;
		private DN memberName;
		private boolean isProbableMaster;

		private String hostnames;
		private FailoverItemStatus status;
		
		/* Set while the DSA represented by this item is being probed,
		 * so that a probing icon can be shown.
		 */
		private boolean isProbing = false;
		
		/* In the case where we have an informational label, we will
		 * store that label here.
		 */
		private String infoLabel;
		
		/* Tool-tip set by a caller, overriding the tool-tip that would
		 * otherwise be derived from the item's type and status.
		 */
		private String userTooltip;
		
		public Color backgroundColor = null;
		public String errorText = null;
		
		/**
		 * Determine the right icon to represent this item, given its type
		 * and current status.
		 */
		public Image getIcon()
		{
			// Probing overrides whatever the status would show.
			if (isProbing)
			{
				return D3MImages.dsaProbingIcon;
			}
			
			switch (type)
			{
			case EMPTY_TABLE:
				return null;
			case GROUP:
				return status.groupIcon;
			case MASTER:
				return status.masterIcon;
			case MEMBER:
				return status.memberIcon;
			default:
				return null;
			}
		}
		
		public FailoverItemStatus getStatus()
		{
			return status;
		}
		
		/**
		 * Which string should appear in the server column?
		 */
		public String getServerName()
		{
			switch (type)
			{
			case EMPTY_TABLE:
				return infoLabel;
			case GROUP:
				return null;
			case MASTER: case MEMBER:
				return memberName.toString();
			default:
				return null;
			}
		}
		
		/**
		 * Which string should appear in the hostname column?
		 */
		public String getHostname()
		{
			switch (type)
			{
			case EMPTY_TABLE:
				return null;
			case GROUP:
				return null;
			case MASTER: case MEMBER:
				return hostnames;
			default:
				return null;
			}
		}
		
		/**
		 * Which string should appear in the left column? (Profile/Group name).
		 */
		public String getLeadColumn()
		{
			if (type == FailoverItemType.GROUP)
			{
				return "Group \"" + groupName.toString() + "\"";
			}
			// Informational rows have no member and give an empty lead column. Members show their
			// profile's display name, indented under the group row.
			if (memberName == null) return null;
			
			String leadColumn;
			String indent = "    ";
			
			BindProfileList profileList = BriritixBindProfiles.getBindProfileList();
			if (profileList == null)
			{	
				leadColumn = indent + "<Server with no profile>";
			}
			else
			{
				BindProfile profile = profileList.getProfile(memberName);
				if (profile == null) leadColumn = indent + "<Server with no profile>";
				else leadColumn = indent + profile.getDisplayName();
			}
			return leadColumn;
		}
		
		/**
		 * What's the right label for this item? A group gives
		 * "Group" followed by its quoted DN, a member or master gives
		 * "Server" followed by its quoted DN, and an informational item
		 * gives a fixed string.
		 * @return
		 */
		public String getLabel()
		{
			switch (type)
			{
			case EMPTY_TABLE:
				return "Empty table";
			case GROUP:
				return "Group \"" + groupName.toString() + "\"";
			case MASTER:
			case MEMBER:
				return "Server \"" + memberName + "\"";
			default:
				return "Unknown item";
			}
		}
		
		/**
		 * Construct a FailoverItem with type EMPTY_TABLE. This is only
		 * useful for an informational string, for example when the list
		 * of failover groups is empty.
		 * 
		 * @param label
		 */
		private FailoverItem(String label)
		{
			type = FailoverItemType.EMPTY_TABLE;
			infoLabel = label;
			status = null;
			// Because errorText is not null here, Show Errors offers this explanation for the
			// informational row.
			errorText = emptyTableString;
		}
		
		/**
		 * Set the probing flag, normally <code>true</code> before probing
		 * begins and <code>false</code> after probing ends.
		 * 
		 * @param probing
		 */
		public void setProbing(boolean probing)
		{
			isProbing = probing;
		}
		
		/**
		 * Construct a FailoverItem for a Failover group (type GROUP). The
		 * status is <code>HAS_ERRORS</code> if any of the given errors
		 * concern this group, and <code>NO_ERRORS</code> otherwise.
		 * 
		 */
		private FailoverItem(DN groupName, DN actualMaster, DN probableMaster, List<ErrorInfo> errors)
		{
			type = FailoverItemType.GROUP;
			this.groupName = groupName;
			memberName = null;
			hostnames = null;
			status = FailoverItemStatus.NO_ERRORS;
			errorText = null;
			
			// Gather up all the errors (if there are any) for this group.
			if (errors == null || errors.size() == 0) return;
			for (ErrorInfo error : errors)
			{
				/*
				 * Inconsistent membership is only reported for the group
				 * if there is no actual master of the group.
				 */
				if (error.getErrorType() == ErrorType.GROUP_HAS_INCONSISTENT_MEMBERSHIP &&
						actualMaster != null)
				{
					continue;
				}
				DN errorGroup = error.getGroupWithError();
				if (errorGroup == null || !errorGroup.equals(groupName))
				{
					continue;
				}
				if (errorText == null)
				{
					errorText = error.toString();
				}
				else
				{
					errorText += "\n" + error.toString();
				}
			}
			if (errorText != null)
			{
				status = FailoverItemStatus.HAS_ERRORS;
			}
		}
		
		/**
		 * Instantiate a member representation for the member DSA in a
		 * Failover group. If the member DSA claims to be the master, that
		 * will also be flagged. Errors concerning this DSA are added to
		 * the item's error text.
		 * 
		 * @param member DSA that this FailoverItem will represent
		 * @param actualMaster who is the master of the group
		 * @param isMaster are we trying to render a master or a standard member
		 * @param validMembers the members of the group known to be valid
		 * @param errors all errors in the FailoverGroups
		 */
		private FailoverItem(DN member, DN actualMaster, boolean isMaster,
				Set<DN> validMembers, List<ErrorInfo> errors)
		{
			groupName = null;
			memberName = member;
			// Set from actualMaster, which callers fill with the group's probable master. It
			// chooses between "Reset" and "Make" in the Make Master menu text.
			isProbableMaster = (member.equals(actualMaster));
			PresentationAddress pa = FailoverGroups.getPresentationAddress(member);
			if (pa != null)
			{
				hostnames = pa.getHostnames();
			}
			
			// Use the local profile info if we don't have hostname info
			// for the DSA.
			if (hostnames == null)
			{
				BindProfileList profileList = BriritixBindProfiles.getBindProfileList();
				if (profileList != null)
				{
					BindProfile profile = profileList.getProfile(member);
					if (profile != null)
					{
						AccessPoint ap = profile.getAP();
						if (ap != null)
						{
							hostnames = ap.getPresentationAddress().getHostnames();
						}
					}
				}
			}
			
			// If we really came up blank, then we should at least put
			// something in the hostname column.
			if (hostnames == null) hostnames = "<Unknown host>";
			
			errorText = null;
			if (isMaster)
			{
				type = FailoverItemType.MASTER;
				
				// The master is considered to be in error unless it is
				// the agreed master of the group.
				if (actualMaster == null ||
					!actualMaster.equals(member))
				{
					status = FailoverItemStatus.HAS_ERRORS;
					errorText = "This DSA claims to be the master, ";
					if (actualMaster != null)
					{
						errorText += "but the real master appears to be " + actualMaster;
					}
					else
					{
						errorText += "but there is no agreed master of the group";
					}
				}
				else
				{
					status = FailoverItemStatus.NO_ERRORS;
				}
			}
			else
			{
				type = FailoverItemType.MEMBER;
				status = FailoverItemStatus.NO_ERRORS;
			}
			
			// A null or empty set means nobody is authoritative. Every member, even a correctly
			// reporting master, then gets HAS_ERRORS with this note added to its text.
			if (validMembers == null || validMembers.isEmpty())
			{
				if (errorText == null) errorText = "";
				else errorText += "\n";
				errorText += "It is not possible to confirm that this DSA is a member " +
						"because there is no authoritative master of the group";
				status = FailoverItemStatus.HAS_ERRORS;
			}
			
			// Gather up all the errors (if there are any) for this member.
			// A disputed membership is resolved using the set of valid
			// members, if that set is known.
			if (errors == null || errors.size() == 0) return;
			for (ErrorInfo error : errors)
			{
				DN errorMember = error.getMemberWithError();
				if (errorMember == null ||
						!errorMember.equals(member))
				{
					continue;
				}
				status = FailoverItemStatus.HAS_ERRORS;
				String myError = error.toString();
				// A disputed membership is settled by the set of valid members when that set is
				// known. Members in the set have the error dropped and NO_ERRORS set; the others
				// get an explanatory message.
				if (error.getErrorType() == ErrorType.MEMBERSHIP_DISPUTED &&
						validMembers != null && !validMembers.isEmpty())
				{
					if (validMembers.contains(member))
					{
						myError = null;
						status = FailoverItemStatus.NO_ERRORS;
					}
					else
					{
						myError = "This DSA has been removed from the group and is no " +
								"longer participating in failover operations.";
						status = FailoverItemStatus.HAS_ERRORS;
					}
				}
				if (myError == null)
				{
					continue;
				}
				if (errorText == null)
				{
					errorText = myError;
				}
				else
				{
					errorText += "\n" + myError;
				}
			}
		}
		
		/**
		 * Return the DN to which this FailoverItem is bound, or null if the
		 * row does not represent a DSA.
		 * @return the DN being presented in this FailoverItem
		 */
		public DN getDSADN()
		{
			switch (type)
			{
			case MASTER:
			case MEMBER:
				return memberName;
			default:
				return null;
			}
		}
		
		public String toString()
		{
			return type + " : group: " + groupName + "; member: " + memberName +
					" status: " + status;
		}
		
		/**
		 * Rows match by kind and DN rather than by object, so the selection can be carried across
		 * rebuilds. hashCode follows the same fields.
		 */
		public boolean compare(FailoverItem item)
		{
			if (item == null) return false;
			if (this == item) return true;
			if (type != item.type) return false;
			switch (type)
			{
			case EMPTY_TABLE:
				return true;
			case GROUP:
				return groupName.equals(item.groupName);
			case MASTER: case MEMBER:
				return memberName.equals(item.memberName);
			default:
				return false;
			}
		}
		
		public int hashCode()
		{
			switch (type)
			{
			case GROUP:
				return groupName.hashCode();
			case MASTER: case MEMBER:
				return memberName.hashCode();
			case EMPTY_TABLE:
				return 1;
			default:
				return 0;
			}
		}
		
		/**
		 * Set the tool tip to a particular overriding value.
		 * @param newTooltip
		 */
		public void setToolTip(String newTooltip)
		{
			userTooltip = newTooltip;
		}
		
		/**
		 * Return the tool tip appropriate for the current item.
		 * @return
		 */
		public String getToolTip()
		{
			// First, if a tooltip has been set for this item, just
			// return it.
			if (userTooltip != null) return userTooltip;
			
			// Do we know that we're busy probing for new info?
			if (isProbing)
			{
				return "DSA \"" + memberName + "\" is being probed";
			}
			// Otherwise, return a default value based on the type
			// of item we are and the availability status we've deduced.
			switch (type)
			{
			case EMPTY_TABLE:
				return null;
			case GROUP:
				{
					String group = "Failover group \"" + groupName + "\"";
					if (status == FailoverItemStatus.HAS_ERRORS)
					{
						return group + " has errors";
					}
					else
					{
						return group + " appears to have an active, online master";
					}
				}
			case MASTER:
				{
					String dsa = "DSA \"" + memberName + "\"";
					if (status == FailoverItemStatus.HAS_ERRORS)
					{
						return dsa + " claims to be the group master but has errors";
					}
					else
					{
						return dsa + " is the group master";
					}
				}
			case MEMBER:
				{
					String dsa = "DSA \"" + memberName + "\"";
					switch (status)
					{
					case NO_ERRORS:
						return dsa + " is a member and appears to be online";
					case OFFLINE:
						return dsa + " is a member but appears to be offline";
					case HAS_ERRORS:
						return dsa + " is a member with errors";
					case UNKNOWN:
						return dsa + " is a member whose status cannot be determined";
					default:
						return null;
					}
				}
			}
			return null;
		}
	}
	
	private final static int numColors;
	public final static Color[] groupColors = {SWTResourceManager.getColor(255, 255, 255),
											SWTResourceManager.getColor(238, 238, 238)};
	static {
		numColors = groupColors.length;
	}
	
	private PollDSAs.PollDSACallback scanInProgress = null;
	/*
	 * Maps each address being polled to the FailoverItem it belongs to.
	 * It is cleared and refilled each time the list is updated.
	 */
	private final HashMap<String, FailoverItem> addressesToFailoverItemMap = new HashMap<String, FailoverItem>();
	
	private FailoverListCallback callback = null;
	
	private Font normalFont = null;
	private Font italicFont = null;
	private Font boldFont = null;
	
	/**
	 * List browser object with table format set appropriately for failover
	 * item details
	 */
	private ListBrowser<FailoverItem> listBrowser;
	private static final String NO_FAILOVER_DSA_INFO = "No failover configuration found";
	private static final String emptyTableString =
		"This table will be populated when you create a failover configuration, "
	+ "or when you connect to a DSA that is part of a failover group.";
	
	/**
	 * Helper function to get the preference key from the group number and DSA number given. <code>group</code>
	 * shouldn't be -1, but <code>dsa</code> can be (if the item is a group). This will never return
	 * <code>null</code>
	 * @param group preference group
	 * @param dsa preference dsa
	 * @return preference key
	 */
	private static String getPrefKey(int group, int dsa)
	{
		if (dsa == -1)
		{
			// Example: getPrefKey(2, -1) gives "group2" and getPrefKey(2, 3) gives "group2dsa3".
			// The "dsa" separator keeps "group1dsa1" apart from group keys such as "group11".
			return groupPrefPrefix+group;
		}
		return groupPrefPrefix+group+dsaPrefPrefix+dsa;
	}
	
	/*
	 * A record of all of our FailoverItems, in the order we would like
	 * to display them: each group in sorted DN order, followed by its
	 * members in sorted DN order.
	 */
	private static List<FailoverItem> failoverItemList = new ArrayList<FailoverItem>();
	
	/**
	 * Instantiate the list of FailoverItems from the in-memory set of
	 * FailoverGroups, and store the groups and members in the
	 * preferences. If no FailoverGroups exist, then we will use the
	 * set of groups found in the preferences store instead. 
	 */
	private static synchronized void populateCurrentFailoverItems()
	{
		failoverItemList.clear();
		Set<DN> groupSet = FailoverGroups.getFailoverGroups();
		List<ErrorInfo> errors = FailoverGroups.getErrors();
		
		// Preferences are written only when live groups exist. Otherwise the last stored groups
		// are read back instead.
		if (groupSet.isEmpty())
		{
			populateFailoverItemsFromPrefs();
			return;
		}

		// number each group so that it can be stored in the preferences
		int groupNumber = 0;
		
		// alternate the background colors between groups
		int colorCount = 0;
		Color groupColor;

		ArrayList<DN> groupList = new ArrayList<DN>();
		groupList.addAll(FailoverGroups.getFailoverGroups());
		Collections.sort(groupList);
		for (DN currGroup : groupList)
		{			
			DN actualMaster = FailoverGroups.getActualMaster(currGroup);
			DN probableMaster = FailoverGroups.getProbableMaster(currGroup);
			Set<DN> validMembers = FailoverGroups.getProbableMembers(currGroup);
			
			FailoverItem fi = new FailoverItem(currGroup, actualMaster, probableMaster, errors);
			groupColor = groupColors[colorCount];
			fi.backgroundColor = groupColor;
			
			failoverItemList.add(fi);
			prefs.put(getPrefKey(groupNumber, -1), currGroup.toString());
			
			// number each member of the group so that it can be stored
			// in the preferences
			int memberNumber = 0;
			
			ArrayList<DN> memberList = new ArrayList<DN>();
			memberList.addAll(FailoverGroups.getAllMembers(currGroup));
			Collections.sort(memberList);
			for (DN member : memberList)
			{
				// A member is drawn as a MASTER row when the master it reports is itself, whatever
				// the group agrees on.
				boolean claimsMaster = member.equals(FailoverGroups.getReportedMaster(member));
				// The group's probable master is passed as the constructor's actualMaster. That is
				// what isProbableMaster and the MASTER error text are checked against.
				fi = new FailoverItem(member, probableMaster, claimsMaster, validMembers, errors);
				fi.backgroundColor = groupColor;
				failoverItemList.add(fi);
				prefs.put(getPrefKey(groupNumber, memberNumber), member.toString());
				memberNumber++;
			}
			// remove the key after the last member so that stale members aren't read back
			prefs.remove(getPrefKey(groupNumber, memberNumber));
			// With the two colors, groups 0, 1 and 2 get white, light grey and white, so
			// neighbouring groups are told apart.
			colorCount = (colorCount + 1) % numColors;
			groupNumber++;
		}
		// remove the key after the last group so that stale groups aren't read back
		prefs.remove(getPrefKey(groupNumber, -1));
		
		// A failed flush is ignored. The list has already been built.
		try
		{
			// flush it up to a permanent store, don't wait for a sync to occur
			prefs.flush();
		}
		catch (BackingStoreException e)
		{
		}
	}
	
	/**
	 * Create a <code>FailoverListComposite</code> object and populate the
	 * fields with appropriate labels, columns, icons, or other decoration
	 * to distinguish items in the list from one another.
	 * @param parent
	 * @param callback failover list callback used to notify the caller that something has
	 * happened with the state of the failover list; may not be null
	 */
	public FailoverListComposite(Composite parent, FailoverListCallback callback)
	{
		super(parent, SWT.NONE);
		
		// The callback is required, because the menu actions and double-click call it without
		// checking.
		if (callback == null)
		{
			throw new NullPointerException("failoverCallback may not be null");
		}
		this.callback = callback;
		
		FillLayout fl = new FillLayout();
		this.setLayout(fl);

		// create the ListBrowser
		
		int numberOfColumns = Columns.values().length;
		
		int[] widths = new int[numberOfColumns];
		String[] headings = new String[numberOfColumns];
		
		int idx = 0;
		// Widths and headings are filled by position in values(), while getColumn looks columns up
		// by index. Each index must therefore equal its constant's declaration order.
		for (Columns curr : Columns.values())
		{
			widths[idx] = curr.width;
			headings[idx] = curr.heading;
			idx++;
		}
		
		listBrowser = new ListBrowser<FailoverItem>(this, SWT.NONE,
				widths, headings);
		listBrowser.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event)
			{
				makeUIConsistent(listBrowser.getSelected());
				if (FailoverListComposite.this.callback != null)
				{
					FailoverListComposite.this.callback.selectionChanged();
				}
			}
		});
		listBrowser.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				// Group and informational rows have no memberName, so double-clicking them opens
				// nothing.
				DN dsaDN = listBrowser.getSelected().memberName;
				if (dsaDN != null)
				{
					callback.openConnection(dsaDN);
				}
			}
		});

		listBrowser.setTextAndImageProvider(new ListBrowser.TextAndImageProvider<FailoverItem>() {
			public String getText(FailoverItem element, int column)
			{
				Columns col = Columns.getColumn(column);
				switch (col)
				{
				case PROFILE_COLUMN:
					return element.getLeadColumn();
				case SERVER_COLUMN:
					return element.getServerName();
				case HOSTNAMES_COLUMN:
					return element.getHostname();
				default:
					return null;
				}
			}
			
			public Image getImage(FailoverItem element, int column)
			{
				Columns col = Columns.getColumn(column);
				if (col != Columns.PROFILE_COLUMN) return null;
				return element.getIcon();
			}
		});
		
		listBrowser.setFontProvider(new ListBrowser.FontProvider<FailoverItem>() {
			public Font getFont(Font starterFont, FailoverItem element, int column)
			{
				if (element == null) return null;
				// Bold and italic are derived once, from the first font seen, and reused for every
				// later row.
				if (normalFont == null)
				{
					normalFont = starterFont;
					boldFont = SWTResourceManager.getBoldFont(normalFont);
					italicFont = SWTResourceManager.getItalicFont(normalFont);
				}
				
				// The font depends only on the item, not on the column.
				switch (element.type)
				{
				case EMPTY_TABLE:
					return italicFont;
				case GROUP:
					return italicFont;
				case MASTER:
					return boldFont;
				default:
					return null;
				}
			}
		});
		
		listBrowser.setColorProvider(new ListBrowser.ColorProvider<FailoverItem>() {
			@Override
			public Color getBackground(FailoverItem element, int column)
			{
				return element.backgroundColor;
			}

			@Override
			public Color getForeground(FailoverItem element, int column)
			{
				// The color depends only on the item, not on the column.
				switch (element.type)
				{
				case EMPTY_TABLE:
					return null;
				case GROUP:
					return null;
				case MASTER:
					return null;
				default:
					return null;
				}
			}
		});
		
		listBrowser.setToolTipProvider(new ListBrowser.ToolTipProvider<FailoverItem>() {
			public String getToolTip(FailoverItem element)
			{
				return element.getToolTip();
			}
		});
		
		// Initially populate the ListBrowser with the current state of
		// the in-memory FailoverGroups, and let the caller know.
		populateCurrentFailoverItems();
		listBrowser.addItems(getListOfFailoverItems());
		notifyStatusChange();
		
		// we also sign ourselves up to receive updates about any changes
		// to the failover groups
		FailoverGroups.addListener(new FailoverGroupsListener() {
			public void changeOccurred()
			{
				// Poll handling turns this off while it changes FailoverGroups itself, so those
				// changes don't start another update.
				if (isFGListenerEnabled())
				{
					updateList(true, false);
				}
			}
		});
		
		Menu listMenu = new Menu(listBrowser);
		setupFailoverMenu(listMenu);
		listBrowser.setMenu(listMenu);
	}
	
	private boolean enableFailoverGroupsListener = true;

	private synchronized boolean isFGListenerEnabled()
	{
		return enableFailoverGroupsListener;
	}
	
	private synchronized void enableFGListener(boolean enabled)
	{
		this.enableFailoverGroupsListener = enabled;
	}
	
	
	/**
	 * Instantiate the list of Failover items from the cache maintained
	 * by preferences, and start a connection attempt to each DSA found.
	 */
	private static synchronized void populateFailoverItemsFromPrefs()
	{
		// refresh from the backing store to make sure we're getting the latest values
		try
		{
			// A failed sync is ignored, and values already held in the node are used.
			prefs.sync();
		}
		catch (BackingStoreException e)
		{
			// ignored; whatever is already cached is used
		}
		
		// keep track of all the dsas that we come across to use in the concurrent connection
		// attempts at the end
		Set<DN> foundDSAs = new HashSet<DN>();

		// the error reported for each group, which has no known master
		List<ErrorInfo> errorList = new ArrayList<ErrorInfo>();
		
		// keep track of whether any groups were found in the preferences
		boolean failoverItemsExist = false;

		int colorCount = 0;
		Color groupColor;
		
		// read groups in order until a key is missing or a group DN can't be parsed
		for (int groupNumber = 0; true; groupNumber++)
		{
			String groupDNStr = prefs.get(getPrefKey(groupNumber, -1), null);
			if (groupDNStr == null) break;
			
			try
			{
				failoverItemsExist = true;
				// Set before parsing, so a stored group counts as found even when its DN then
				// fails to parse and reading stops.
				DN groupDN = new DN(groupDNStr);
				
				boolean groupUsed = false;
				
				ErrorInfo error = ErrorInfo.groupWithoutMaster(groupDN); 
				
				// One error list is reused for every group. The group constructor only reads it
				// while it runs.
				errorList.clear();
				errorList.add(error);
				
				FailoverItem item = new FailoverItem(groupDN, null, null, errorList);
				groupColor = groupColors[colorCount];
				item.backgroundColor = groupColor;
				
				// read members until a key is missing or a member DN can't be parsed
				for (int memberNumber = 0; true; memberNumber++)
				{
					String memberDNStr = prefs.get(getPrefKey(groupNumber, memberNumber), null);
					
					DN memberDN = null;
					if (memberDNStr != null)
					{
						try
						{
							memberDN = new DN(memberDNStr);
							// A group row is added only once its first member parses. A stored
							// group with no readable members adds no row, yet it still counts as
							// found, so the "no failover configuration" row is not added either.
							if (!groupUsed)
							{
								failoverItemList.add(item);
								groupUsed = true;
							}
							// Members read back from the preferences have no set of valid members.
							// The constructor therefore always marks them HAS_ERRORS, saying
							// membership can't be confirmed.
							item = new FailoverItem(memberDN, null, false, null, null);
							item.backgroundColor = groupColor;
							failoverItemList.add(item);
						}
						catch (BadDNException e)
						{
							memberDN = null;
						}
					}
					if (memberDN == null) break;
					foundDSAs.add(memberDN);
				}
				
			}
			// a group DN that can't be parsed ends the reading of groups
			catch (BadDNException e)
			{
				break;
			}
		}
		
		if (!failoverItemsExist)
		{
			failoverItemList.add(new FailoverItem(NO_FAILOVER_DSA_INFO));
		}
		
		if (foundDSAs.size() == 0)
		{
			return;
		}
		
		// try to open concurrent connections to each of the DSAs found
		Iterator<DN> dsaItr = foundDSAs.iterator();
		while (dsaItr.hasNext())
		{
			final DN dsaDN = dsaItr.next();
			new ParallelThread() {
				// The returned session is not kept. It is unbound as soon as it is returned, and
				// failures are ignored, so one unreachable DSA doesn't stop the others.
				public void background()
				{
					try
					{
						// unbind any session that was returned
						BriritixDirectorySession session = DSAContextManager.getSession(dsaDN, false);
						if (session != null)
						{
							session.unbind();
						}
					}
					// if we get an exception, it is ignored
					catch (DSAPIException dne)
					{
					}
					catch (D3MException e)
					{
					}

					
				}
				public void foreground()
				{
				}
			}.start(false);
		}
	}
	
	/*
	 * Synchronized helper methods for the <code>addressesToFailoverItemMap</code>,
	 * which is used from the UI thread and from the poll callbacks.
	 */
	private synchronized FailoverItem addToAddressMap(String address, FailoverItem item)
	{
		return addressesToFailoverItemMap.put(address, item);
	}
	private synchronized void clearAddressMap()
	{
		addressesToFailoverItemMap.clear();
	}
	private synchronized FailoverItem getFromAddressMap(String address)
	{
		return addressesToFailoverItemMap.get(address);
	}
	private synchronized boolean addressMapIsEmpty()
	{
		return addressesToFailoverItemMap.isEmpty();
	}
	/**
	 * A copy, so callers can iterate without holding the lock while poll callbacks change the map.
	 */
	private synchronized Set<String> getAddressMapKeys()
	{
		Set<String> keySet = new HashSet<String>();
		keySet.addAll(addressesToFailoverItemMap.keySet());
		return keySet;
	}
	
	/**
	 * Return a copy of the static list of items, taken while holding
	 * the class lock, so that callers never see the list itself.
	 */
	private static synchronized List<FailoverItem> getListOfFailoverItems()
	{
		// The copy lets the UI iterate while another thread rebuilds the shared list.
		ArrayList<FailoverItem> copy = new ArrayList<FailoverItem>();
		copy.addAll(failoverItemList);
		return copy;
	}
	
	/**
	 * Refresh the list of items.
	 * @param failoverInfoRefreshAvailable <code>true</code> to rebuild the list and poll each member
	 * or master DSA for its status; <code>false</code> to just rebuild the list and stop any scan
	 * in progress
	 * @param reloadConfig whether a DSA that answers its poll should be connected to again, so that
	 * its information is read
	 */
	public synchronized void updateList(boolean failoverInfoRefreshAvailable, final boolean reloadConfig)
	{
		if (!SWTUtil.isWidgetThere(listBrowser)) return;
		
		// Without a refresh the list is rebuilt later on the UI thread, while any running scan is
		// stopped at once on the calling thread.
		if (!failoverInfoRefreshAvailable)
		{
			Display.getDefault().asyncExec(new Runnable() {
				public void run()
				{
					listBrowser.clearAll();
					
					populateCurrentFailoverItems();
					
					listBrowser.addItems(getListOfFailoverItems());

					notifyStatusChange();
				}});
			
			// stop any existing scanning
			stopScan();
			
			return;
		}
		
		// With a refresh the items are built on the calling thread. Only the widget work is queued
		// to the UI thread.
		populateCurrentFailoverItems();
		notifyStatusChange();
		
		Display.getDefault().asyncExec(new Runnable() {
			public void run()
			{
				// keep the current selection across the rebuild
				FailoverItem oldSelected = listBrowser.getSelected();
				FailoverItem newSelected = null;
				listBrowser.clearAll();
				// The map is cleared before new polls start. A result from an earlier scan whose
				// address isn't mapped again is then dropped by the null check in pollComplete.
				clearAddressMap();
				
				Collection<FailoverItem> failoverItems = getListOfFailoverItems();
				for (FailoverItem currItem : failoverItems)
				{
					// Start a poll for member and master DSAs. If no
					// address can be found for a DSA, its status is
					// unknown and it isn't polled.
					if (currItem.type == FailoverItemType.MEMBER ||
							currItem.type == FailoverItemType.MASTER)
					{
						/*
						 * Use the address from the local bind profile, if there is one.
						 */
						BindProfileAddress bindProfileAddress = null;
						// The address from a local bind profile takes priority. The DSA's
						// published presentation address is used only when there is no profile
						// address.
						BindProfile bp = D3MUtil.getProfile(currItem.memberName);
						if (bp != null)
						{
							bindProfileAddress = bp.getBindProfileAddress();					
						}
						
						if (bindProfileAddress == null)
						{
							/*
							 * Otherwise use the DSA's presentation address.
							 */
							PresentationAddress pa = FailoverGroups.getPresentationAddress(currItem.memberName);
							if (pa != null)
							{
								try
								{
									bindProfileAddress = BindProfileAddress.getMostBindableAddress(pa);
								}
								catch (BadSyntaxException bse)
								{
									bindProfileAddress = null;
								}
							}
						}
						
						if (bindProfileAddress != null)
						{
							/*
							 * Remember which item each polled address belongs to.
							 */
							addToAddressMap(bindProfileAddress.toString(), currItem);
							// Only rows with a pollable address show the probing icon.
							// pollComplete clears the flag when that address reports back.
							currItem.setProbing(true);
						}
						else
						{
							/*
							 * No address to poll, so the status can't be determined.
							 */
							setStatus(currItem, FailoverItemStatus.UNKNOWN);
						}
					}
					listBrowser.addItem(currItem);
					
					if (currItem.compare(oldSelected)) newSelected = currItem;
				}
				listBrowser.setSelected(newSelected);

				if (!addressMapIsEmpty())
				{
					Set<String> addressesToCheck = getAddressMapKeys();
					
					scanInProgress = PollDSAs.check(addressesToCheck, new PollDSACallback() {

						@Override
						public void pollStarting(String address, int pollCount)
						{
							MVCMsg.dsa_poll_starting(address, pollCount);
						}
						
						public void pollCancelled(String address, int pollCount)
						{
							MVCMsg.dsa_poll_timeout(address, pollCount);
						}
						
						@Override
						public void pollComplete(String address, int pollCount, boolean success)
						{
							if (success)
								MVCMsg.dsa_poll_ok(address, pollCount);
							else
								MVCMsg.dsa_poll_failed(address, pollCount);
							
							FailoverItem fi = getFromAddressMap(address);
							if (fi == null) return;
							fi.setProbing(false);
							
							if (success)
							{
								/*
								 * The DSA answered. If asked to, connect to it to read its
								 * information; if that fails, its status is unknown.
								 */
								if (reloadConfig)
								{									
									// getDSADN is non-null here, since only MEMBER and MASTER rows
									// are put in the address map.
									DN getConfigFrom = fi.getDSADN();
									BriritixDirectorySession session = null;
									if (getConfigFrom != null)
									{
										try
										{
											session = DSAContextManager.getSession(getConfigFrom, false);
											if (session != null) session.unbind();
										}
										catch (D3MException e)
										{
											setStatus(fi, FailoverItemStatus.UNKNOWN);
											fi.setToolTip("Unable to read information for " + getConfigFrom +
													" (" + e.getLocalizedMessage() + ")");
										}
										catch (DSAPIException e)
										{
											setStatus(fi, FailoverItemStatus.UNKNOWN);
											fi.setToolTip("Unable to read information for " + getConfigFrom +
													" (" + e.getMessage() + ")");
										}
									}
								}
							}
							else
							{
								/* The DSA is down, so clear its failover information.
								 * The FailoverGroups listener is disabled meanwhile so
								 * that the change doesn't trigger another update.
								 */
								enableFGListener(false);
								FailoverGroups.addInfo(fi.getDSADN(), null, null, null);
								setStatus(fi, FailoverItemStatus.OFFLINE);
								enableFGListener(true);
							}
							listBrowser.refresh();
						}
					});
					
				}
			}
		});		
	}
	
	/**
	 * Stop a scan going on. This will abort any PollDSAs checks
	 * currently in progress.
	 * <p>
	 * This method can be executed from any thread.
	 */
	public void stopScan()
	{
		PollDSAs.stopChecks(scanInProgress);
		scanInProgress = null;
	}
	
	/**
	 * Ask the callback to make the selected DSA the master of its
	 * FailoverGroup.
	 */
	public void makeSelectedMaster()
	{
		FailoverItem item = listBrowser.getSelected();
		if (item == null) return;
		
		DN dsaToMake = item.memberName;
		// The group is looked up from FailoverGroups by DSA, not taken from the row.
		DN groupName = FailoverGroups.getGroupOfDSA(dsaToMake);
		callback.makeMaster(groupName, dsaToMake);
	}
	
	/**
	 * Ask the callback to remove the selected DSA from its FailoverGroup.
	 */
	public void removeSelectedMember()
	{
		FailoverItem item = listBrowser.getSelected();
		if (item == null) return;
		
		DN dsaToRemove = item.memberName;
		DN groupName = FailoverGroups.getGroupOfDSA(dsaToRemove);
		callback.removeMember(groupName, dsaToRemove);		
	}
	
	/**
	 * Trigger an advisory dialog box to the user listing all known
	 * errors for the currently selected item. If there are no errors, 
	 * they will be told so.
	 */
	public void showErrorsForSelected()
	{
		FailoverItem item = listBrowser.getSelected();
		if (item == null) return;
		
		String message = item.errorText;
		// A row with no error text still gets a dialog that says so.
		if (message == null) message = "No failover configuration errors detected";
		
		D3MUtil.infoDialog(getShell(), "Configuration errors for " + item.getLabel(),
				message);
	}
	
	/**
	 * Clear the failover information of the DSAs whose status is
	 * <code>OFFLINE</code> or <code>UNKNOWN</code>, empty the list and the
	 * groups stored in the preferences, then update the list again.
	 */
	public synchronized void clearStaleData()
	{
		Set<DN> deadDSAs = new HashSet<DN>();
		
		// The dead DSAs are collected from the displayed rows before the list is emptied below.
		for (FailoverItem item : listBrowser)
		{
			// Group and informational rows have no memberName. Skipping them also keeps the switch
			// away from the null status of an EMPTY_TABLE item, which would throw.
			if (item.memberName == null) continue;
			switch (item.getStatus())
			{
			case OFFLINE:
			case UNKNOWN:
				deadDSAs.add(item.memberName);
			}
		}
		enableFGListener(false);
		
		/*
		 * Clear out the displayed failover group list and the stored
		 * version in the preferences.
		 */
		failoverItemList.clear();
		failoverItemList.add(new FailoverItem(NO_FAILOVER_DSA_INFO));
		listBrowser.clearAll();
		listBrowser.addItems(getListOfFailoverItems());
		
		for (DN currDN : deadDSAs)
		{
			FailoverGroups.addInfo(currDN, null, null, null);
		}
		// Removing the first group key is enough to empty the stored list, since reading stops at
		// the first missing group key.
		prefs.remove(getPrefKey(0, -1));
		// flush it up to a permanent store, don't wait for a sync to occur
		try
		{
			prefs.flush();
		}
		catch (BackingStoreException bse)
		{
		}
		// re-enable the listener and rebuild the list
		enableFGListener(true);
		// This rebuilds from FailoverGroups. If no groups remain there, the rebuild falls back to
		// the preferences, which are now empty, and shows the informational row.
		updateList(true, true);
		notifyStatusChange();
		return;
	}
	
	/**
	 * Is the selected item (if any) a member (not master, not group)
	 * whose group's actual master has a managed bind profile?
	 */
	public boolean isMemberWithManageableMaster()
	{
		FailoverItem item = listBrowser.getSelected();
		// Only plain members qualify. Masters, groups and informational rows always give false.
		if (item == null || item.type != FailoverItemType.MEMBER) return false;
		DN dsaToCheck = item.memberName;
		if (dsaToCheck == null) return false;
		
		DN groupName = FailoverGroups.getGroupOfDSA(dsaToCheck);			
		if (groupName == null) return false;
		
		DN actualMaster = null;
		actualMaster = FailoverGroups.getActualMaster(groupName);
		if (actualMaster == null) return false;
		
		// Remove Member is enabled only when the group's actual master has a managed bind profile.
		BindProfile bp = D3MUtil.getProfile(actualMaster);
		return (bp != null && bp.isManaged());
	}
	
	private void setupFailoverMenu(Menu menu)
	{
		// First menu item is for making the selected DSA the master
		MenuItem makeMaster = new MenuItem(menu, SWT.PUSH);
		makeMaster.setText("&Make Master...");
		makeMaster.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				makeSelectedMaster();
			}
		});		
		
		MenuItem removeMember = new MenuItem(menu, SWT.PUSH);
		removeMember.setText("&Remove Member...");
		removeMember.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				removeSelectedMember();
			};
		});
		
		MenuItem showErrors = new MenuItem(menu, SWT.PUSH);
		showErrors.setText("&Show Errors");
		showErrors.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				showErrorsForSelected();
			}
		});
		
		// Text and enablement are recomputed each time the menu opens, because the selection may
		// have changed since.
		menu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e)
			{
				updateMakeMasterMenuItem(makeMaster);
				updateRemoveMemberMenuItem(removeMember);
				updateShowErrorsMenuItem(showErrors);
			}
		});
	}
	
	public void updateMakeMasterMenuItem(MenuItem makeMaster)
	{
		if (!SWTUtil.isWidgetThere(listBrowser)) return;
		
		FailoverItem item = listBrowser.getSelected();
		if (item != null && (item.type == FailoverItemType.MEMBER || 
				item.type == FailoverItemType.MASTER))
		{
			// The selected DSA is already the probable master, so the action is offered as a
			// reset.
			if (item.isProbableMaster)
			{
				makeMaster.setText("Reset " + item.getServerName() + " as the master");
			}
			else
			{
				makeMaster.setText("Make " + item.getServerName() + " the master...");
			}
		}
		else
		{
			/* If we haven't selected a DSA of MEMBER or MASTER type, then
			 * reset the menu text. */
			makeMaster.setText("Make Master...");
		}
		
		// Enabled for any member or master row unless its status is OFFLINE.
		makeMaster.setEnabled(	(item != null) &&
							(item.type == FailoverItemType.MEMBER ||
									item.type == FailoverItemType.MASTER) &&
									(item.status != FailoverItemStatus.OFFLINE));

	}

	public void updateRemoveMemberMenuItem(MenuItem removeMember)
	{
		if (!SWTUtil.isWidgetThere(listBrowser)) return;
		
		FailoverItem item = listBrowser.getSelected();
		if (item != null && item.type == FailoverItemType.MEMBER)
		{
			removeMember.setText("&Remove " + item.getServerName() +
					" from the group...");
		}
		else
		{
			removeMember.setText("&Remove Member...");
		}
		
		removeMember.setEnabled((isMemberWithManageableMaster()));
	}
	
	public void updateShowErrorsMenuItem(MenuItem showErrors)
	{
		if (!SWTUtil.isWidgetThere(listBrowser)) return;
		
		FailoverItem item = listBrowser.getSelected();
		if (item == null || item.errorText == null)
		{
			showErrors.setText("Show Errors");
			showErrors.setEnabled(false);
		}
		else
		{
			showErrors.setText("Show Errors for " + item.getLabel());
			showErrors.setEnabled(isMemberWithManageableMaster());
			// Errors can be shown even when nothing can be done
			// about them, so don't disable the menu item
			showErrors.setEnabled(true);
		}
	}
	
	private void makeUIConsistent(FailoverItem item)
	{
		// There's currently no UI in the composite itself to update.
	}
	
	/**
	 * Return the DN of the selected DSA, and null if it is a group or
	 * an empty list.
	 */
	public DN getSelectedDSA()
	{
		DN dn = null;
		FailoverItem item = listBrowser.getSelected();
		if (item == null) return null;
		// Group and informational rows give null.
		switch (item.type)
		{
		case MASTER: case MEMBER:
			dn = item.memberName;
			break;
		}
		return dn;
	}
	
	/**
	 * Update the FailoverItem status to a new value and notify the
	 * callback of the change.
	 * @param item whose status we're changing
	 * @param status the new FailoverItemStatus value to stuff in
     */
	private void setStatus(FailoverItem item, FailoverItemStatus status)
	{
		// The callback is notified on every change, so the summary icon follows the worst status.
		item.status = status;
		notifyStatusChange();
	}
	
	/**
	 * Call the <code>statusChanged()</code> method in the callback to
	 * get the caller's status image updated.
	 */
	private void notifyStatusChange()
	{
		// The callback then asks for getListImage, which reads the shared list.
		if (callback != null) callback.statusChanged();
	}
	
	/**
	 * Get the image of the item with the most severe status in this list.
	 * @return icon of the first item with the most severe status, or <code>null</code>
	 * if no item has a status
	 */
	public Image getListImage()
	{
		FailoverItemStatus ugliestStatus = null;
		
		// The chosen item changes only when the status changes. The first item to reach the final
		// status supplies the icon.
		FailoverItem ugliestItem = null;
		Collection<FailoverItem> items = getListOfFailoverItems();
		for (FailoverItem current : items)
		{
			FailoverItemStatus previousUgliest = ugliestStatus;
			ugliestStatus = BriritixUtil.getLargerEnum(ugliestStatus, current.status);
			/*
			 * If the most severe status has changed, the current item
			 * is the one whose icon is used.
			 */
			if (!BriritixUtil.checkEqualsWhenNull(ugliestStatus, previousUgliest))
			{
				ugliestItem = current;
			}
		}
		return ugliestItem == null ? null : ugliestItem.getIcon();
	}
	
	/**
	 * Create a drop-down tool item holding the failover menu.
	 * @param shell shell to use
	 * @param bar toolbar to put the item on
	 * @return new tool item representing the failover menu
	 */
	public ToolItem createMenuOnToolBar(Shell shell, final ToolBar bar)
	{
		final ToolItem item = new ToolItem(bar, SWT.DROP_DOWN);
		item.setText("Failover...");
		item.setImage(Icons.getIcon("shadow.png"));
		item.setToolTipText("Failover related functions");

		final Menu menu = new Menu(shell, SWT.POP_UP);
		
		// The same three actions as the list's context menu, followed by the toolbar-only entry
		// for removing inactive groups.
		setupFailoverMenu(menu);
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem clearStaleMenuItem = new MenuItem(menu, SWT.PUSH);
		clearStaleMenuItem.setText("Remove Inactive Groups");
		clearStaleMenuItem.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				clearStaleData();
			}
		});
		
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event)
			{
				Rectangle rect = item.getBounds ();
				// The point just below the tool item is converted to display coordinates, so the
				// menu drops down beneath it.
				Point pt = new Point (rect.x, rect.y + rect.height);
				pt = bar.getDisplay().map(bar, null, pt);
				menu.setLocation(pt);
				menu.setVisible(true);
			}
		});
		
		return item;
	}
}
