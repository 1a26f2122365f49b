/*
 * Joins ISyncWatcher with IView so that a screen can serve as a sync watcher.
 */
package com.velrodor.falcontrack.views;

import com.tortalia.mobile.mvp.IView;

public interface ISyncWatcherView extends IView, ISyncWatcher
{
}
