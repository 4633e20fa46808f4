/*
 * Request body that asks for a user's current feedback statuses; only the user id is sent, under
 * the name user_id, and the reply is parsed as StatusResponseBean.
 */
package com.torsazo.companion.smartpush;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.companion.account.network.api.RequestBean;

/**
 * 查询状态类
 */
public class QueryStatusRequestBean extends RequestBean<StatusResponseBean> {

    @JSONField(name = "user_id")
    private String userId;

    @Override
    public String url() {
        return "https://userfeedback.example/query_feedback";
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
