/*
 * Holds one recovery session's type, creation time, question id and verified flag, and treats the
 * session as expired once more than sixty seconds have passed since construction.
 */
package com.evbenex.objects;

public class RecoverySession {

    public enum Type {
        SETUP, RECOVERING
    }

    private final Type type;
    private final long timestamp;
    /**
     * Starts at -1 until setQuestionId is called.
     */
    private int questionId = -1;
    private boolean verified = false;

    public RecoverySession(Type type) {
        this.type = type;
        this.timestamp = System.currentTimeMillis();
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Type getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public boolean isExpired() {
        // The comparison is strict, so a session exactly 60000 ms old is not yet expired.
        return (System.currentTimeMillis() - timestamp) > 60000; // 1 minute
    }
}
