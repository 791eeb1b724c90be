/*
 * Constants shared by ChatService and the code handling its messages: a user-facing text and the
 * what codes of its Handler messages.
 */
package com.fenvono.szzk_printdrive.service;

/**
 * Texts and message codes of the printer link.
 */
public final class ServiceMessages {

    public static final String notConnected = "蓝牙打印机未连接";

    /** Handler message: the link state changed, the new state in arg1. */
    public static final int MESSAGE_STATE_CHANGE = 20001;
    /** Handler message: bytes read from the printer in obj. */
    public static final int MESSAGE_READ = 20003;
}
