package app.animation;

/**
 * Animates a button's change to the gradient look: the same fade as GreyStyleApplier; at
 * progress 50 the listener swaps in the gradient background.
 */
public class GradientStyleApplier extends GreyStyleApplier {
}
