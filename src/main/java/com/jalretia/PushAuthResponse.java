/*
 * A plain holder with package-private fields, set once by the constructor in parameter order. All
 * eight values are strings, the timestamp too, and none is checked, so any may be null. The
 * argument order must match deviceId, sessionId, userId, eventType, transactionId, nonce, result,
 * timestamp.
 */
package com.jalretia;

/**
 * The person's answer to a push-auth request, as PushAuthService signs and sends it.
 */
public class PushAuthResponse {
    String deviceId;
    String sessionId;
    String userId;
    String eventType;
    String transactionId;
    String nonce;
    String result;
    String timestamp;

    public PushAuthResponse(String deviceId, String sessionId, String userId, String eventType,
                            String transactionId, String nonce, String result, String timestamp) {
        this.deviceId = deviceId;
        this.sessionId = sessionId;
        this.userId = userId;
        this.eventType = eventType;
        this.transactionId = transactionId;
        this.nonce = nonce;
        this.result = result;
        this.timestamp = timestamp;
    }
}
