/*
 * Group-info reply: result holds entries, each wrapping a group with an id, name and portrait URI
 * that are read through getters only.
 */
package com.valnotor.machat.server.response;

import com.valnotor.machat.model.base.BaseBean;

import java.util.List;

/**
 * 群信息：code 200 成功，1003~1015、1018 表示群已解散或不存在
 */
public class GetGroupResponse extends BaseBean {

    private List<ResultEntity> result;

    public List<ResultEntity> getResult() {
        return result;
    }

    /**
     * The group sits one level inside each entry, so its name is read as
     * getResult().get(i).getGroup().getName().
     */
    public static class ResultEntity {
        private GroupEntity group;

        public GroupEntity getGroup() {
            return group;
        }

        public static class GroupEntity {
            private String id;
            private String name;
            private String portraitUri;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getPortraitUri() {
                return portraitUri;
            }
        }
    }
}
