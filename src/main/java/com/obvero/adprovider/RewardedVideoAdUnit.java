/*
 * An empty interface: a class implementing it gains the type and nothing else.
 */
package com.obvero.adprovider;

public interface RewardedVideoAdUnit {
}
