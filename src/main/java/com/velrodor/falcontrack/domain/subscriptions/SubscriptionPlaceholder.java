/*
 * Declares an empty package-private final class with no members.
 */
package com.velrodor.falcontrack.domain.subscriptions;

final class SubscriptionPlaceholder
{
}
