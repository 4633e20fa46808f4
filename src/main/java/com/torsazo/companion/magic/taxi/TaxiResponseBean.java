package com.torsazo.companion.magic.taxi;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Reply of the taxi service's account binding: {"status": "success"}, or {"status": "fail",
 * "errmsg": "..."}; a fail with "image_code": true asks for the image code shown at redirectUrl
 * before it sends the SMS code.
 */
public class TaxiResponseBean {

    public String status;
    @JSONField(name = "errmsg")
    public String errmsg;
    @JSONField(name = "image_code")
    public boolean imageCode;
    public String redirectUrl;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public boolean isImageCode() {
        return imageCode;
    }

    public String getErrorMsg() {
        return errmsg;
    }
}
