/*
 * A snow flake type with no state, whose cleanUp() call has no effect.
 */
package com.quanotra.goldclock;

/**
 * One flake of the snow effect. Renderer keeps them in a list and frees each with cleanUp(); a
 * flake holds nothing that needs freeing.
 */
class SnowFall {
	void cleanUp() {
	}
}
