package com.dorvolio.live.client;

/**
 * Identifies a list subscription, to unsubscribe it and to tell list callbacks apart.
 */
public interface SubscriptionId {

}
