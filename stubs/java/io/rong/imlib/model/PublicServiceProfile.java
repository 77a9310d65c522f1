/*
 * Stand-in for the IM SDK (io.rong.*): a public service account's profile. The IM cloud stand-in
 * has no public services, so RongUserInfoManager finds none.
 */
package io.rong.imlib.model;

public class PublicServiceProfile {
    private final String targetId;
    private final String name;

    public PublicServiceProfile(String targetId, String name) {
        this.targetId = targetId;
        this.name = name;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getName() {
        return name;
    }
}
