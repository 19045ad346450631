/*
 * Loads SWT images for named icon files once and serves them from a shared cache. The name-based
 * lookup only accepts bare file names, resolves them under an "icons/" folder next to this class,
 * and remembers each image it loads. The DSE-based lookup picks a file name from the entry's DSE
 * type flags, and for subentries from its object classes. It then delegates to the name-based
 * lookup, so both paths share the same cache.
 */
package com.briritix.d3m;

import com.briritix.dsapi.Attribute;
import com.briritix.dsapi.ObjectClasses;
import com.briritix.dsapi.config.DSE;
import com.briritix.dsapi.config.Schema;
import com.briritix.dsapi.syntax.DSEType;
import com.briritix.dsapi.syntax.DSEType.Flag;
import com.briritix.swt.SWTResourceManager;

import java.io.File;
import java.util.HashMap;

import org.eclipse.swt.graphics.Image;

/**
 * A static class for obtaining icons.
 */
public class Icons {

    /**
     * Maps bare file names to loaded images; it is only read or written while holding its own
     * monitor, so concurrent callers never load the same icon twice.
     */
    private static HashMap<String,Image> icons = new HashMap<String, Image>();
    
    /**
     * Get the given icon as named by the filename.  To store the icon filename
     * in a sane manner use only the name of the file, not paths, and we
     * prepend where the file should be found.  Eg "db.png".
     */
    public static Image getIcon(String filename) {
        Image toRet = null;
        synchronized (icons) {
            if (icons.containsKey(filename)) {
                toRet = icons.get(filename);
                if (toRet != null) {
                    return toRet;
                }
            }
            // A name containing any path part is refused, e.g. "sub/db.png" gives "db.png" here,
            // differs, and returns null.
            String onlyName = (new File(filename)).getName();
            if (!filename.equals(onlyName)) {
                return null;
            }
            String path = "icons/" + filename;
            // The path is resolved relative to this class, so the images must be packaged beside
            // it.
            toRet = SWTResourceManager.tryGetImage(Icons.class, path);
            // Only successful loads are cached, so a missing icon is looked up again on every
            // call.
            if (toRet != null) {
                icons.put(filename, toRet);
            }
            return toRet;
        }
    }
    
    /**
     * Get the given icon according to the given DSE.
     */
    public static Image getIcon(DSE dse) {
        DSEType type = dse.dseType();
        if (type == null) {
            return Icons.getIcon("unknown.png");
        }
        // The flags are tested in a fixed priority order, and the first match wins, e.g. a DSE
        // that is both a context prefix and an administrative point gets the combined icon rather
        // than either single one.
        if (type.hasFlag(Flag.XR)) {
            return Icons.getIcon("xr.png");
        } else if (type.hasFlag(Flag.SUBR)) {
            return Icons.getIcon("subr.png");
        } else if (type.hasFlag(Flag.GLUE)) {
            return Icons.getIcon("glue.png");
        } else if (type.hasFlag(Flag.CP) && type.hasFlag(Flag.ADMPOINT)) {
            return Icons.getIcon("cp_and_adm.png");
        } else if (type.hasFlag(Flag.CP)) {
            return Icons.getIcon("cp.png");
        } else if (type.hasFlag(Flag.ADMPOINT)) {
            return Icons.getIcon("adm.png");
        } else if (type.hasFlag(Flag.SHADOW)) {
            return Icons.getIcon("shadow.png");
        } else if (type.hasFlag(Flag.ENTRY)) {
            return Icons.getIcon("entry.png");
        } else if (type.hasFlag(Flag.SUBENTRY)) {
            Attribute objectClassAttr = null;
            ObjectClasses oc = null;
            // Any failure reading the entry or its object classes falls back to the generic
            // subentry icon.
            try {
                objectClassAttr = dse.getEntry().getAttribute(Schema.at_objectClass);
                oc = new ObjectClasses(objectClassAttr);
            } catch (Exception e) {
                // Object classes unavailable, use the generic subentry icon
                objectClassAttr = null;
            }
            if (objectClassAttr == null) {
                return Icons.getIcon("subentry.png");
            }
            int count = oc.getCount();
            // Object class names are compared ignoring case, and the first class that matches
            // either kind decides the icon.
            for (int i = 0; i < count; i++) {
                String objectClass = oc.getString(i);
                if (objectClass.equalsIgnoreCase("collectiveAttributeSubentry")) {
                    return Icons.getIcon("ca_subentry.png");
                }
                if (objectClass.equalsIgnoreCase("accessControlSubentry")) {
                    return Icons.getIcon("ac_subentry.png");
                }
                
            }
            return Icons.getIcon("subentry.png");
        } 
        return Icons.getIcon("unknown.png");
    }
}
