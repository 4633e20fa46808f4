/*
 * Reply to both status requests, parsed by fastjson from snake_case names, holding the user id and
 * one entry per business type.
 */
package com.torsazo.companion.smartpush;

import com.alibaba.fastjson.annotation.JSONField;
import com.torsazo.companion.account.network.api.ResponseBean;

import java.io.Serializable;
import java.util.List;

public class StatusResponseBean extends ResponseBean {
    @JSONField(name = "user_id")
    public String userId;
    public List<Business> data;

    public static class Business implements Serializable {
        @JSONField(name = "business_type")
        public String businessType;
        @JSONField(name = "user_feedback_status")
        public boolean userFeedbackStatus;
        /**
         * SmartPushActivity applies an entry only when this is true.
         */
        @JSONField(name = "response_status")
        public boolean responseStatus;
    }
}
