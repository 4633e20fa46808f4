/*
 * Request body that sets the on or off feedback status of business types for a user; fastjson
 * writes the fields under the snake_case names in the annotations, and the reply is parsed as
 * StatusResponseBean.
 */
package com.torsazo.companion.smartpush;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.companion.account.network.api.RequestBean;

import java.io.Serializable;
import java.util.List;

/**
 * 设置状态类
 */
public class ModifyStatusRequestBean extends RequestBean<StatusResponseBean> {

    @JSONField(name = "user_id")
    private String userId;
    /**
     * Each item pairs a business type with its wanted status; SmartPushActivity sends one item per
     * request.
     */
    private List<BusinessItem> data;

    @Override
    public String url() {
        return "https://userfeedback.example/feedback";
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setData(List<BusinessItem> data) {
        this.data = data;
    }

    public List<BusinessItem> getData() {
        return this.data;
    }

    public static class BusinessItem implements Serializable {
        @JSONField(name = "business_type")
        public String businessType;
        @JSONField(name = "user_feedback_status")
        public boolean userFeedbackStatus;
    }
}
