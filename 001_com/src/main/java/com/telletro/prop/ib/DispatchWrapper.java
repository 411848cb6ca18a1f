/*
 * Extends EWrapper with calls to add or remove further EWrapper listeners at runtime.
 */
package com.telletro.prop.ib;

import com.ib.client.EWrapper;

public interface DispatchWrapper extends EWrapper {
	void addWrapper(EWrapper wrapper);
	void removeWrapper(EWrapper wrapper);
}
