/*
 * Holds shared string keys: action values that tell the progress thread whether to track playback
 * or seek, left and right seek directions, two encryption state keys, and two class references
 * that start null.
 */
package com.velsadex.android.media.constant;

public class Constant {
	
	public static Class<?> ANDROID_APP_R_ID = null;
    public static Class<?> ANDROID_APP_R_LAYOUT = null;
    
    public static final String MEDIA_PLAY_ACTION_PLAYING = "ACTION_PLAYING";
    public static final String MEDIA_PLAY_ACTION_SPEED = "ACTION_SPEED";
    
    public static final String MEDIA_PLAY_SPEED_LEFT = "MEDIA_PLAY_SPEED_LEFT";
    public static final String MEDIA_PLAY_SPEED_RIGHT = "MEDIA_PLAY_SPEED_RIGHT";
    
    public static final String MEDIA_ENCRYPT_SATE_DECRYPT = "MEDIA_ENCRYPT_SATE_DECRYPT";
    public static final String MEDIA_ENCRYPT_SATE_ENCRYPT = "MEDIA_ENCRYPT_SATE_ENCRYPT";

}
