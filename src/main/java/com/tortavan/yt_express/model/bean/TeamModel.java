/*
 * A team with an id, a name and members. Each member's name() returns realName, falling back to
 * nickName when realName is null; nickName may itself be null.
 */
package com.tortavan.yt_express.model.bean;

import java.util.List;

public class TeamModel {
    // id	int	团队ID
    public int teamId;
    // name	String	团队名称
    public String name;
    public List<DelDetails> delDetails;
    public static class DelDetails {
        public String nickName;
        public String realName;

        public String name() {
            if (realName == null)
                return nickName;
            return realName;
        }
    }
}
