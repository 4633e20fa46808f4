package com.torsazo.companion.weather;

import java.util.List;

/** The weather server's city-search answer: {"status": "success", "content": [city names]}. */
public class LocationResponseBean {
    public String status;
    public List<String> content;

    public boolean isSuccess() {
        return "success".equals(status);
    }

    public List<String> getContent() {
        return content;
    }
}
