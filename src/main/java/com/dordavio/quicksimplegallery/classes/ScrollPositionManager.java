/*
 * The static map is shared by all callers in the process. A name with no stored position reads as
 * -1, and a null name is never stored.
 */
package com.dordavio.quicksimplegallery.classes;

import java.util.HashMap;

// Keeps the last scroll position for each key
public class ScrollPositionManager {

	static HashMap<String, Integer>	mPositionsMap	= new HashMap<String, Integer>(4);

	public static int getScrollPosition (String categoryName) {
		if (mPositionsMap.containsKey(categoryName)) {
			Integer scrollPositionInteger = mPositionsMap.get(categoryName);
			if (scrollPositionInteger != null)
				return scrollPositionInteger.intValue();
		}

		// -1 marks "no saved position", so callers must not use it as a real index.
		return -1;
	}

	public static void setScrollPosition(String categoryName, int position) {
		if (categoryName == null)
			return;

		mPositionsMap.put(categoryName, Integer.valueOf(position));
	}
}
