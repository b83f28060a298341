/*
 * Carries one EventBus event: an int result code taken from the constants below, an optional text
 * message and an optional audio length. Each constructor fills only the fields it is given and
 * leaves the others at null or 0. Subscribers such as MainActivity.getMessage read getResult and
 * compare it with these constants.
 */
package com.example;

/**
 *  EventBus消息实体
 */
public class MessageEvent {
    /**
     * Result codes stored in result; MainActivity reacts only to CLEAR and ignores every other
     * code.
     */
    public static final int UPLOAD_SUCCESS = 1;
    public static final int UPLOADING = 2;
    public static final int UPLOAD_FAIL = 3;
    public static final int WX_SHARE_SUCCESS=4;
    public static final int START_DECRYPT_VIDEO=5;
    public static final int END_DECRYPT_VIDEO=6;
    public static final int DECRYPT_VIDEO_FAILED=7;
    public static final int GET_CC_VIDEO_URL=8;

    public static final int PAY_SUCCESS=9;
    public static final int ONLINE_SUCCESS=9;
    public static final int WX_LOGIN_SUCCESS=10;
    public static final int UPLODE_VOICE=11;
    public static final int WAIT_VOICE=12;
    public static final int ERROR_VOICE=13;
    public static final int SUCCESS_VOICE=14;
    public static final int CLEAR=22;

    private int result;
    private String mMsg;
    private int audioLen;

    public int getAudioLen() {
        return audioLen;
    }

    public void setAudioLen(int audioLen) {
        this.audioLen = audioLen;
    }

    public MessageEvent(String msg){
        this.mMsg=msg;
    }

    public MessageEvent(int result, String msg){
        this.result=result;
        this.mMsg=msg;
    }

    /**
     * Used when an event also needs an audio length; the other constructors leave audioLen at 0.
     */
    public MessageEvent(int result,String mMsg,int len){
        this.result=result;
        this.mMsg=mMsg;
        audioLen=len;
    }

    public MessageEvent(int result){
        this.result=result;
    }

    public void setMessage(String mes){
        this.mMsg=mes;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getStringMsg(){
        return mMsg;
    }

    /**
     * True only when the message is exactly "yes"; throws NullPointerException when no message was
     * set, as after the int-only constructor.
     */
    public boolean getmMsg() {
        return mMsg.equals("yes");
    }


}
