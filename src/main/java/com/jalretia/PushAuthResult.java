/*
 * Gson model for the push-auth server reply: a result code, plus data whose title and body replace
 * the screen's text on a result view. @SerializedName fixes the JSON keys as resultCode, data,
 * title and body.
 */
package com.jalretia;

import com.google.gson.annotations.SerializedName;

public class PushAuthResult {
    @SerializedName("resultCode")
    private String resultCode;

    @SerializedName("data")
    private PushAuthData data;

    public PushAuthResult(String resultCode, PushAuthData data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public PushAuthData getData() {
        return data;
    }

    public static class PushAuthData {
        @SerializedName("title")
        private String title;

        @SerializedName("body")
        private String body;

        public PushAuthData(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }
    }
}
