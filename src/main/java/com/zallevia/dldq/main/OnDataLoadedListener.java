/*
 * Callback that hands a request's raw response text back to its caller.
 */
package com.zallevia.dldq.main;

public interface OnDataLoadedListener {
	public void onDataLoaded(String result);
}
