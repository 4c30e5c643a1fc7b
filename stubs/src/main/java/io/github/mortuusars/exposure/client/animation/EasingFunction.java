// Stand-in for Exposure's EasingFunction: maps linear progress 0..1 to eased progress.
package io.github.mortuusars.exposure.client.animation;

@FunctionalInterface
public interface EasingFunction {
    EasingFunction LINEAR = x -> x;
    EasingFunction EASE_OUT_EXPO = x -> x >= 1.0 ? 1.0 : 1.0 - Math.pow(2.0, -10.0 * x);
    EasingFunction EASE_IN_OUT_SINE = x -> -(Math.cos(Math.PI * x) - 1.0) / 2.0;

    double ease(double x);
}
