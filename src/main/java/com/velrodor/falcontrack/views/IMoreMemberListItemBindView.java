/*
 * Turns the quick-info card into an expandable list row with an action-required label and "more"
 * icons for follower and following states that carry durations.
 */
package com.velrodor.falcontrack.views;

public interface IMoreMemberListItemBindView extends IMemberQuickInfoView
{
	void expandListItem();

	void collapseListItem();

	void setAndShowActionRequiredLabel(String labelText, String hexColor, int typeface);

	void hideActionRequiredLabel();

	void setFollowerStateMoreIcon(int eventIconId, int defaultOriginIconId, String duration);

	void setFollowingStateMoreIcon(int iconResourceId, int colorId, String visibleDuration);
}
