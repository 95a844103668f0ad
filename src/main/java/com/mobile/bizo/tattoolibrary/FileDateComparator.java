/*
 * Orders files by lastModified with the newest first, placing nulls after non-null files; equal
 * times compare as 0.
 */
package com.mobile.bizo.tattoolibrary;

import java.io.File;
import java.util.Comparator;

final class FileDateComparator implements Comparator {
	@Override
	public final int compare(Object lhs, Object rhs) {
		File l = (File) lhs;
		File r = (File) rhs;
		
		if(r == null)
			return -1;
		
		if(l == null)
			return 1;
		
		long lm = l.lastModified();
		long lr = r.lastModified();

		return lm > lr ? -1 : (lm < lr ? 1 : 0);
	}
}
