/*
 * Stand-in for the panel platform: one application instance.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.appmodel;

import com.bje.cp.sys.config.CPConfigurable;

public interface ApplicationService extends CPConfigurable {

	public ApplicationLocalizer getLocalizer();
}
