/*
 * Stand-in for the red-packet SDK's grab result.
 */
package com.velnetor.rplib.bean;

public class GrabRpBean {
    private boolean hadGrabRp;
    private int hasLeft;

    public GrabRpBean(boolean hadGrabRp, int hasLeft) {
        this.hadGrabRp = hadGrabRp;
        this.hasLeft = hasLeft;
    }

    /** Whether this grab got a share of the packet. */
    public boolean isHadGrabRp() {
        return hadGrabRp;
    }

    /** How many shares are left after this grab. */
    public int getHasLeft() {
        return hasLeft;
    }
}
