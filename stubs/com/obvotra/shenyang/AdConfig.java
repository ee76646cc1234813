/*
 * Stand-in for the ad configuration: no ad network is to be had here, so only the placement that
 * the screens name is kept.
 */
package com.obvotra.shenyang;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
