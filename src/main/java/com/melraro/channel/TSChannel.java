/*
 * Declares the channel contract MCS fulfils: starting and stopping a background loop, releasing
 * the channel, sending requests with or without a response, and reporting platform status, EPID
 * and priority.
 */
package com.melraro.channel;

import java.io.IOException;

public interface TSChannel {
    public void startLoop();

    public void stopLoop() throws InterruptedException;

    public void delete();
    public int requestWithResponse(byte dstType, String dstID, String[] msgBody)
            throws InterruptedException, IOException;
	public int sendRequestNoResponse(byte dstType, String dstID, String msgBody)
			throws IOException;
    public boolean isPlatform() throws IOException;
    public String getEPID() throws IOException;
    public int getPriority() throws IOException;
}
