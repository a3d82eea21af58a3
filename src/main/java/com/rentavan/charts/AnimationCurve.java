package com.rentavan.charts;

/**
 * An {@link AnimationCurve} defines how an animation proportion changes with progress.
 */
public abstract class AnimationCurve {

    /**
     * Constructs an AnimationCurve.
     */
    protected AnimationCurve() {
    }

    /**
     * @return an {@link AnimationCurve} whose proportion at progress <i>t</i> is 1 minus
     * this curve's proportion at progress 1 - <i>t</i>.
     */
    public AnimationCurve reverse() {
        return new a(this);
    }

    /**
     * Returns what proportion of the animation should be applied given the progress <i>t</i>.
     * @param progress The animation progress.
     * @return The proportion of the animation that should be applied.
     */
    public abstract float proportionAtProgress(float progress);

    /**
     * Deprecated in favour of {@link AnimationCurve#proportionAtProgress(float)}.
     **/
    @Deprecated
    public abstract float valueAtTime(float t);


    /**
     * Reflects the curve it wraps.
     */
    private static class a extends AnimationCurve {
        private final AnimationCurve e;

        /**
         * Constructs a reversed AnimationCurve.
         * @param original The original AnimationCurve.
         */
        a(AnimationCurve original) {
            this.e = original;
        }

        @Override
        public float valueAtTime(float t) {
            // The deprecated entry point forwards to the reversed proportion, not to the wrapped
            // curve's valueAtTime.
            return proportionAtProgress(t);
        }

        @Override
        public float proportionAtProgress(float progress) {
            // At progress 0 this gives 1 minus the wrapped curve at 1, so a curve that ends at 1
            // starts at 0 when reversed.
            return 1.0f - e.proportionAtProgress(1.0f - progress);
        }
    }

    static final float j = (float)Math.sqrt(0.75);
    /**
     * j = sqrt(0.75) ≈ 0.866, and k = atan(j/0.5) ≈ 1.047, so that sin(k) equals j.
     */
    static final float k = (float)Math.atan(j/0.5f);
    // Damped spring easing: an exponentially decaying sine that settles at 1.
    final float a(float t) {
        // At t = 0 the exponential is 1 and sin(k) = j, so the result is 1 - j/j = 0. As t grows,
        // the decaying sine overshoots 1 and settles there.
        return 1.0f - 1.0f / j * (float)Math.exp(-4.8368f * t) * (float)Math.sin(j * 9.6736f * t + k);
    }
}
