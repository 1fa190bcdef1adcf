/*
 * Integer codes for ad kinds; only the reward kind is defined.
 */
package cj.mobile.common;

public class AdType {
    public static final int REWARD = 2;
}
