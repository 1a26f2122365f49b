/*
 * Extends the quick-info card with calls that hide its following section and its own-location
 * section.
 */
package com.velrodor.falcontrack.views;

public interface IMemberRequestDialogView extends IMemberQuickInfoView
{
	void hideFollowingViews();
	void hideMyLocationViews();
}
