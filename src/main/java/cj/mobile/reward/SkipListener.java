/*
 * The skip dialog's two choices: keep watching or leave.
 */
package cj.mobile.reward;

public interface SkipListener {
    void onLook();

    void onSkip();
}
