/*
 * Configuration editor that lists the server's property pages in a tree and applies or discards
 * their edits. Each TreeItem carries its D3MProperties page as data, and selecting an item makes
 * that page current and refreshes its controls. apply writes the current page's edits by the route
 * its type needs. reset reloads the configuration and changelog entries from the server, and
 * selectFunction jumps to the page that matches a requested function.
 */
package com.briritix.d3m.editors;

import com.briritix.d3m.D3MException;
import com.briritix.d3m.D3MNonTaskUtil;
import com.briritix.d3m.D3MUtil;
import com.briritix.d3m.DSAContext;
import com.briritix.d3m.Icons;
import com.briritix.d3m.images.D3MImages;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.config.ConfigEntry;
import com.briritix.dsapi.config.ConfigManager;
import com.briritix.dsapi.config.ConfigOpFailedException;
import com.briritix.dsapi.config.LDAPChangelogEntry;
import com.briritix.dsapi.internal.BriritixDirectorySession;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class ConfigurationEditor extends D3MEditor<TreeItem> {
    /**
     * The page shown on the right; itemSelected sets it, and apply and postApply dispatch on its
     * runtime type.
     */
    private D3MProperties currProperties = null;

    public ConfigurationEditor(Composite parent, DSAContext dsaContext) {
        super(parent, dsaContext, true);
        createRightContents(0);
    }

    @Override
    void apply() throws DSAPIException, D3MException {
        BriritixDirectorySession ds = dsaContext.getDS();
        ConfigEntry configEntry = ds.getConfigManager().getConfigEntry();
         // For the X.509 and TLS pages, their values are copied into the entry and unreferenced
         // certificate files are removed only when the server runs on this machine; in either case
         // the entry is then committed by the last line of the method.
         if((currProperties instanceof X509Properties || currProperties instanceof TLSProperties) && ds.isServerOnLocalSystem()) {
        	if(currProperties instanceof X509Properties) {
        		((X509Properties) currProperties).updateConfigEntry();
        	}
        	if(currProperties instanceof TLSProperties) {
        		((TLSProperties) currProperties).updateConfigEntry();
        	}
            //remove the unused cert files from dsa's directory
            ArrayList<String> allCertPaths = new  ArrayList<String>();
            // Every certificate path the entry still references, from strong authentication and
            // from TLS, is collected so the cleanup keeps those files.
            allCertPaths.addAll(configEntry.getDsaStrongAuthCertificate());
            allCertPaths.addAll(configEntry.getDsaStrongAuthTrustAnchor());
            allCertPaths.addAll(configEntry.getTlsOtherCertificates());
            allCertPaths.addAll(configEntry.getTlsTrustAnchor());
            cleanupDsaCertsDirectory(allCertPaths);
            //remove the unused identity files from briritix's tmp dir.
            D3MUtil.cleanupIdentitiesFromBriritixTmpDirectory();
        }
        // The password policy and SASL pages copy their values into the entry first, commit it and
        // return without reaching the generic commit.
        if (currProperties instanceof PasswordPolicyProperties) {
            ((PasswordPolicyProperties) currProperties).updateConfigEntry();
            configEntry.commit();
            return;
        } 
        if (currProperties instanceof SASLProperties) {
            ((SASLProperties) currProperties).updateConfigEntry();
            configEntry.commit();
            return;
        }
        // The changelog page commits its own entry; the main configuration entry is not committed
        // on this path.
        if (currProperties instanceof ChangelogProperties) {
            ((ChangelogProperties) currProperties).commit();
        	return ;
        }
        // Pages such as AddressProperties write into the entry while they are edited, so
        // committing the entry is enough for them.
        configEntry.commit();
    }
    /*
     * Deletes the .crt files in the dsa's certs directory that are not among the given certificate paths
     */
    private void cleanupDsaCertsDirectory(ArrayList<String> allCertPaths) {
    	BriritixDirectorySession ds = dsaContext.getDS();
    	// Lists only .crt files in the certs directory; listFiles returns null if the directory is
    	// missing or cannot be read, which ends the cleanup.
    	File[] dsaCertFiles = new File(ds.getBriritixDsaDir(), D3MUtil.dsaCertsDirName).listFiles(new FileFilter() {
    		//only certificate files
    		public boolean accept(File f) {
    			return f.getName().endsWith(".crt");
    		}
    	});
    	if (dsaCertFiles == null) return;
    	List<File> fileList = new ArrayList<File>(); //final list
    	// Referenced paths are resolved against the server directory and wrapped as Files, so
    	// contains compares them with the listed files by File.equals, that is by path name.
    	List<String> absolutePaths = D3MUtil.getAbsolutePaths(new File(ds.getBriritixDsaDir()), allCertPaths);
    	for (String path : absolutePaths) {
    		fileList.add(new File(path));
    	}
    	for (File file : dsaCertFiles) {
    		if (!fileList.contains(file)) {
    			//delete the file anything which is not selected for TLS or strong authentication
    			if (!file.delete()) { //if delete operation is not successful
    				logger.warning("Could not delete the certificate file from the dsa's directory " + file.getAbsolutePath());
    			} 
    		} 
    	}
    }
    public void redisplay() {
        tree.select(currentSelected); 
        itemSelected();
    }

	@Override
	void reset() {
		ConfigManager configManager = dsaContext.getDS().getConfigManager();
		// The changelog entry is fetched before reloading, so a server without one skips that
		// reload.
		LDAPChangelogEntry changelogEntry = configManager.getLDAPChangelogEntry();
		try {
			configManager.getConfigEntry().load(null);
			if (changelogEntry != null) {
				changelogEntry.load(null);
			}
		} catch (ConfigOpFailedException e) {
			// A reload failure is passed to logger.unexpected and the exception it returns is
			// thrown, so redisplay is not reached.
			throw logger.unexpected(e);
		}
		redisplay();
	}
    @Override
    void itemSelected() {
        if (currentSelected != null) {
            currProperties = (D3MProperties)currentSelected.getData();
            currProperties.updateControls();
        }
    }

    @Override
    void fillRightContents() {
        // The first item becomes the initial selection, so the Address page opens first; the order
        // of these calls sets the tree order.
        currentSelected = createTreeItem("Address", Icons.getIcon("stock_directory-server.png"), new AddressProperties(this));
        
        createTreeItem("Operation", Icons.getIcon("entry.png"), new OperationProperties(this));
        
        createTreeItem("Superior Knowledge", Icons.getIcon("knowledge.png"), new SuperiorKnowledgeProperties(this));
                
        createTreeItem("SASL", Icons.getIcon("dialog-password.png"), new SASLProperties(this));
        
        createTreeItem("TLS",Icons.getIcon("network-wireless-encrypted.png"), new TLSProperties(this));
        
        createTreeItem("X.509",D3MImages.x509Icon, new X509Properties(this));

        createTreeItem("Password Policy",Icons.getIcon("entry.png"), new PasswordPolicyProperties(this));

        createTreeItem("Shadowing",Icons.getIcon("editcopy.png"), new ShadowingProperties(this));

        createTreeItem("Failover",Icons.getIcon("editcopy.png"), new FailoverProperties(this));

        createTreeItem("LDAP Changelog", Icons.getIcon("logviewer.png"), new ChangelogProperties(this));
        
        createTreeItem("SNMP", Icons.getIcon("logviewer.png"), new SNMPProperties(this));
        
    }
    /**
     * Every item must be made here, because itemSelected and selectFunction cast each item's data
     * to D3MProperties.
     */
    private TreeItem createTreeItem(String name, Image image, D3MProperties properties) {
        TreeItem item = new TreeItem(tree,SWT.NONE);
        item.setText(name);
        item.setImage(image);
        item.setData(properties);
        return item;
    }
    /**
     * Selects the first item whose page type matches the function; any other function, or no
     * match, leaves the selection unchanged, and the page is redisplayed in every case.
     */
    public void selectFunction(D3MNonTaskUtil.D3MFunction function, Object...args) {
        for (TreeItem treeItem:tree.getItems()) {
            D3MProperties properties = (D3MProperties)treeItem.getData();
            boolean select = false;
            switch(function) {
            case DISPLAY_CONFIGURATION_ADDRESS:
                select = (properties instanceof AddressProperties);
                break;
            case DISPLAY_CONFIGURATION_OPERATION:
                select = (properties instanceof OperationProperties);
                break;
            case DISPLAY_CONFIGURATION_SUPERIORKNOWLEDGE:
                select = (properties instanceof SuperiorKnowledgeProperties);
                break;
            case DISPLAY_CONFIGURATION_SHADOWING:
                select = (properties instanceof ShadowingProperties);
                break;
            case DISPLAY_CONFIGURATION_FAILOVER:
            select = (properties instanceof FailoverProperties);
            break;
            default:  
                break;
            }
            if(select) {
                currentSelected = treeItem;
                break;
            }
        }
        redisplay();
    }
    @Override
    public void postApply() {
        // After an apply, only the password policy page has its controls refreshed.
        if (currProperties instanceof PasswordPolicyProperties){
            ((PasswordPolicyProperties) currProperties).updateControls();
        }
    }
}
