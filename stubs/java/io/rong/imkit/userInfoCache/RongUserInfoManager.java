/*
 * Stand-in for the IM SDK (io.rong.*): the kit's user info cache. It holds what
 * RongIM.refreshUserInfoCache put in and the senders' info carried by received messages; a user
 * not in it is looked up in what the IM cloud stand-in was told at registration (ImCloud.getToken).
 * The cloud has no public service accounts, so getPublicServiceProfile finds none.
 */
package io.rong.imkit.userInfoCache;

import io.rong.imlib.ImCloud;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.PublicServiceProfile;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongUserInfoManager {
    private static final RongUserInfoManager INSTANCE = new RongUserInfoManager();
    private final Map<String, UserInfo> cache = new HashMap<>();

    public static RongUserInfoManager getInstance() {
        return INSTANCE;
    }

    /** The user's info, or null when neither the cache nor the cloud knows the user. */
    public synchronized UserInfo getUserInfo(String userId) {
        if (userId == null) {
            return null;
        }
        UserInfo info = cache.get(userId);
        if (info == null) {
            info = ImCloud.getUserInfo(userId);
            if (info != null) {
                cache.put(userId, info);
            }
        }
        return info;
    }

    public synchronized void setUserInfo(UserInfo info) {
        if (info != null && info.getUserId() != null) {
            cache.put(info.getUserId(), info);
        }
    }

    public PublicServiceProfile getPublicServiceProfile(Conversation.PublicServiceType type, String targetId) {
        return null;
    }
}
