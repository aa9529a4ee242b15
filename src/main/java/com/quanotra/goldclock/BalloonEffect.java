package com.quanotra.goldclock;

/**
 * One balloon of the balloon effect, the element type of Renderer's balloon list.
 */
class BalloonEffect {
}
