/*
 * Declares no members, so implementing it adds only the type and no methods.
 */
package com.obvero.adprovider;

public interface InterstitialAdUnit {
}
