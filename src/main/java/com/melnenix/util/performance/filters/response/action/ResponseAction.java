/*
 * One deferred change to a servlet response, performed when applyAction receives it.
 */
package com.melnenix.util.performance.filters.response.action;

import javax.servlet.http.HttpServletResponse;

public interface ResponseAction {
	void applyAction(HttpServletResponse resp);
}
