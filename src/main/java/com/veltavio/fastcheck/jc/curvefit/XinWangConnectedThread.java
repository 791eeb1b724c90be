/*
 * Reads bytes from a Bluetooth socket in a loop and appends them to a static buffer. When a chunk
 * ends with '>', it records the message length and raises the static new_flag. Callers poll
 * isNew_flag, read getResult_buffer up to getMessage_len, and clear the flag. The message stays in
 * the buffer only until the next read overwrites it from position 0. write sends bytes on the same
 * socket, and setRun(false) or cancel end the loop.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

public class XinWangConnectedThread extends Thread {
    private final BluetoothSocket mmSocket;  
    private InputStream mmInStream=null;  
    private OutputStream mmOutStream=null;
    /**
     * Static, so every instance writes into the same 1024 bytes.
     */
    private static byte result_buffer[]=new byte[1024];
    private static volatile int cur_pos;
    private static int message_len;
    public static volatile boolean new_flag=false;
    boolean is_run=true;
    
    public XinWangConnectedThread(BluetoothSocket socket) {  
        mmSocket = socket;  
        message_len=message_len;
        try {  
            InputStream tmpIn = socket.getInputStream();  
            OutputStream tmpOut = socket.getOutputStream();
            mmInStream=tmpIn;
            mmOutStream=tmpOut;
        } catch (Exception e) {  
        }  
    }  
         
    public int getMessage_len(){
    	return this.message_len;
    }
    
    public void setRun(boolean new_run){
    	this.is_run=new_run;
    }
    public int getCur_pos() {
		return cur_pos;
	}

	public byte[] getResult_buffer() {
		return result_buffer;
	}

	public void setCur_pos(int cur_pos) {
		this.cur_pos = cur_pos;
	}
		
	public boolean isNew_flag() {
		return new_flag;
	}

	public void setNew_flag(boolean new_flag) {
		this.new_flag = new_flag;
	}


	public void write(byte[] buffer) {  
        try {  
            mmOutStream.write(buffer);  
        } catch (Exception e) {  
        }  
    }  
 
    public void cancel() {  
        try {  
  
            mmSocket.close();  
        } catch (Exception e) {  
        }  
    }  

    public void run() {  
        byte tmp_buffer[]=new byte[1024];
        int bytes;
        while (is_run) {  
            try {  
            	// Blocks until data arrives; a negative count means end of stream and stops the
            	// thread.
            	bytes = mmInStream.read(tmp_buffer);
            	if(bytes<0)
            		break;
            	// a partial message that cannot fit in the buffer is dropped
            	if(cur_pos<0||cur_pos+bytes>result_buffer.length)
            		cur_pos=0;
            	for(int i=0;i<bytes;i++)
            		result_buffer[cur_pos+i]=tmp_buffer[i];
        		cur_pos=cur_pos+bytes;
        		// a message is complete once its last byte is '>'
        		if(cur_pos>0&&result_buffer[cur_pos-1]=='>'){
        			// Example: chunks "<ab" then "c>" move cur_pos to 3 and then 5, so message_len
        			// becomes 5 and the next message starts at 0.
        			message_len=cur_pos;
        			setNew_flag(true);
        			cur_pos=0;
        		}
            	
            } catch (Exception e) {  
                // Any read failure, such as the socket being closed by cancel, ends the loop.
                break;  
            }  
        }  
    }    

}
