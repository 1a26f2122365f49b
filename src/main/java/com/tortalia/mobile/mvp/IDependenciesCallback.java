/*
 * Receives ApplicationController's dependency notifications: loading under way, loaded, or failed
 * integrity check.
 */
package com.tortalia.mobile.mvp;

import com.tortalia.core.eventbus.IEventSubscriber;

public interface IDependenciesCallback extends IEventSubscriber {
	void onDependenciesResolving();
	void onDependenciesResolved();
	void onDependenciesResolvingFailed();
}
