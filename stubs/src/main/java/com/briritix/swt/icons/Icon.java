// Stand-in for the maker's absent SWT application framework: shared icons from the class-path icon tree (e.g. "common/left-arrow.png" at the class-path root).
package com.briritix.swt.icons;

import com.briritix.swt.SWTResourceManager;

import org.eclipse.swt.graphics.Image;

public class Icon {
	private Icon() {
	}

	/** The cached icon at path in the icon tree; null when it is missing. Never throws. */
	public static Image get(String path) {
		if (path == null) {
			return null;
		}
		return SWTResourceManager.tryGetImage(Icon.class, path.startsWith("/") ? path : "/" + path);
	}
}
