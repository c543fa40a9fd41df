/*
 * Builds heart-rate and temperature commands for the band and decodes its replies into
 * MainActivity's shared static fields and lists. contentBytes stamps the command code and header
 * into a 20-byte buffer, and each request method then sets the on/off flag at byte 4 and writes
 * the buffer through MainActivity.mService. handleMessage switches on byte 1: realtime replies
 * update current values and rolling chart lists, and history replies append raw 4-byte records
 * until an empty one. Replies carrying a stream request code copy the wanted stream state into the
 * flags that openstream and closestream poll, and every request method blocks its thread by
 * sleeping.
 */
package com.obvotec;

public class HealthMessageHandler  extends MessageHandler{

	public static final String TAG = HealthMessageHandler.class.getSimpleName();
	
	static final byte RATE_REALTIME_REQ = 0x41;
	static final byte RATE_HIS_REQ	= 0x43;
	static final byte TEMP_REALTIME_REQ	= 0x44;
	static final byte TEMP_HIS_REQ = 0x46;
	
	/**
	 * History replies reuse the request codes, so handleMessage treats any message whose byte 1 is
	 * 0x43 or 0x46 as history data.
	 */
	static final byte RATE_HIS_RESPONSE = 0x43;
	static final byte TEMP_HIS_RESPONSE  = 0x46;
	
	static final byte RATE_REALTIME_RESPONSE  = 0x47;
	static final byte TEMP_REALTIME_RESPONSE  = 0x48;

	public HealthMessageHandler(Peripheral owner) {
		super(owner);
	}
	
	@Override
	public void contentBytes(byte cmd, byte[] message)
	{
		// Byte 1 is set for any cmd, but byte 0 gets a header only for the four request codes;
		// other codes leave byte 0 untouched.
		message[1] = cmd;
		switch(cmd)
		{
			case RATE_REALTIME_REQ:
			case TEMP_REALTIME_REQ:
			case RATE_HIS_REQ:
			case TEMP_HIS_REQ:
				 message[0] = getDataHeader(1);		 
				break;			
		}
	}	
	
	@Override
	public void  handleMessage(byte[] message) 
	{		
		switch(message[1])
		{
		    case RATE_REALTIME_RESPONSE:
		    {		    	
		    	// The rate is read unsigned and clamped to 50..150, so a raw 0xC8 (200) is stored
		    	// as 150 and 30 as 50.
		    	int rate = message[4] & 0xff;

		    	if(rate < 50)
		    	{
		    		rate = 50;
		    	}

		    	if(rate > 150)
		    	{
		    		rate = 150;
		    	}
		    	
		    	MainActivity.cur_rate = rate;
		    	MainActivity.cur_blood = rate;

			 	// The window holds at most drawRange samples: once it is full, the oldest sample
			 	// at index 0 is dropped before the new one is appended.
			 	if(MainActivity.realtimeRate.size()>=MainActivity.drawRange)
			 		MainActivity.realtimeRate.remove(0);
			 	MainActivity.realtimeRate.add(MainActivity.cur_rate);
		    	break;
		    }

		    case RATE_HIS_RESPONSE: {
                // Four big-endian 32-bit records sit at offsets 4, 8, 12 and 16, filling a 20-byte
                // message.
                for (int i = 0; i < 4; i++) {
                    int offset = 4 + i * 4;
                    // temp >> 12 keeps only the upper 20 bits, so a record such as 0x00000FFF
                    // still counts as empty.
                    int temp = (message[offset] & 0xff) << 24 | (message[offset + 1] & 0xff) << 16
                            | (message[offset + 2] & 0xff) << 8 | message[offset + 3] & 0xff;

                    // A record without data marks the end of the history
                    if ((temp >> 12) == 0) {

                    	MainActivity.sync_rate_ok = 1;
                        // This break leaves only the for loop, so records after the empty one are
                        // skipped and sync_rate_state is still reset below.
                        break;

                    }
                    // The raw bytes are kept, not the decoded int, so his_rate grows by four
                    // entries per record.
                    MainActivity.his_rate.add(message[offset]);
                    MainActivity.his_rate.add(message[offset + 1]);
                    MainActivity.his_rate.add(message[offset + 2]);
                    MainActivity.his_rate.add(message[offset + 3]);
                }
                // Cleared after every history reply, whether or not the end marker was seen.
                MainActivity.sync_rate_state = 0;
                break;
            }

            case TEMP_REALTIME_RESPONSE: {
                // Little-endian temperature in tenths of a degree
                int value = (message[5] & 0xff) << 8 | message[4] & 0xff;
                // Example: bytes 4 and 5 holding 0x6D and 0x01 give 0x016D = 365, which is stored
                // and then divided by 10 in cur_temp's own type.
                MainActivity.cur_temp = value;
                MainActivity.cur_temp /= 10;			
			    if(MainActivity.realtimeTemp.size()>=MainActivity.drawRange)
			    	MainActivity.realtimeTemp.remove(0);
			    MainActivity.realtimeTemp.add(MainActivity.cur_temp);
                break;
            }

            case TEMP_HIS_RESPONSE:
            {
                // The same record walk as for heart-rate history, filling his_temp and setting
                // sync_temp_ok at the end marker.
                for (int i = 0; i < 4; i++) {
                    int offset = 4 + i * 4;
                    int temp = (message[offset] & 0xff) << 24 | (message[offset + 1] & 0xff) << 16
                            | (message[offset + 2] & 0xff) << 8 | message[offset + 3] & 0xff;

                    // A record without data marks the end of the history
                    if ((temp >> 12) == 0) {

                    	MainActivity.sync_temp_ok = 1;
                        break;

                    }
                    MainActivity.his_temp.add(message[offset]);
                    MainActivity.his_temp.add(message[offset + 1]);
                    MainActivity.his_temp.add(message[offset + 2]);
                    MainActivity.his_temp.add(message[offset + 3]);
                }
                MainActivity.sync_temp_state = 0;
                break;
            }

            case RATE_REALTIME_REQ: {
            	// Only a reply whose byte 4 is zero copies the wanted state into g_heartstream_on,
            	// which ends the wait loops in openstream and closestream; any other value leaves
            	// the flag unchanged.
            	if(message[4] == 0)
            	{
            		MainActivity.g_heartstream_on	=	MainActivity.g_heartstream_to;

            	}

            	break;
            }

            case TEMP_REALTIME_REQ: {
            	// This copy into g_tempstream_on is what the temperature wait loops poll.
            	if(message[4] == 0)
            	{
            		MainActivity.g_tempstream_on	=	MainActivity.g_tempstream_to;

            	}
            	break;
            }
		}
	}
	
	public void start_sync_rate()
	{		
		// Nothing is sent unless logged in, but the 2-second sleep runs either way and blocks the
		// caller; an interrupt only ends the sleep early.
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(RATE_HIS_REQ, message);
		       
		    // Byte 4 = 1 starts rate history sync; end_sync_rate sends the same command with 0.
		    message[4]	=	1;			    

		    MainActivity.mService.writeRXCharacteristic(message);  
		}
		try {
            Thread.sleep(2000);
        } 
		catch (InterruptedException e) {
			
        }	
	}
	
	public void end_sync_rate()
	{		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(RATE_HIS_REQ, message);
		       
		    message[4]	=	0;
		    
		    MainActivity.mService.writeRXCharacteristic(message);              	
		}
        try {
                Thread.sleep(2000);
        }
		catch (InterruptedException e) {

         }
	}
	
	public void start_sync_temp()
	{		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(TEMP_HIS_REQ, message);
		    
		    // Byte 4 = 1 starts temperature history sync; end_sync_temp sends the same command
		    // with 0.
		    message[4]	=	1;		
		    
		    MainActivity.mService.writeRXCharacteristic(message); 	
		}		
		try {
            Thread.sleep(2000);
		} 
		catch (InterruptedException e) 
		{

		}
	}
	
	public void end_sync_temp()
	{		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(TEMP_HIS_REQ, message);
		    
		    message[4]	=	0;		
		    
		    MainActivity.mService.writeRXCharacteristic(message); 	
		}		
        try {
                Thread.sleep(2000);
        }
		catch (InterruptedException e)
		{

        }
	}
	
	// 打开心率和体温数据流，各等待手环应答最多5秒，线程被中断时不再等待
	public void openstream()
	{		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(RATE_REALTIME_REQ, message);
		       
		    message[4]	=	1;			    
		    
		    // The wanted state is recorded before the write, so handleMessage can copy it into
		    // g_heartstream_on when the reply arrives.
		    MainActivity.g_heartstream_to	=	1;
		    
		    MainActivity.mService.writeRXCharacteristic(message);
		    

		    // Up to 25 polls of 200 ms each; the loop stops early once g_heartstream_on is nonzero
		    // and moves on without error if it never becomes so.
		    for(int i = 0; MainActivity.g_heartstream_on == 0 && i < 25; i++)
		    {
				try {
		            Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					// Restoring the interrupt flag and returning means the temperature stream is
					// not requested.
					Thread.currentThread().interrupt();
					return;
				}			
		    }
		}
		
		// This 2-second pause runs between the two requests even when not logged in.
		try {
            Thread.sleep(2000);
		} 
		catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
			return;
		}	
		
		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(TEMP_REALTIME_REQ, message);
		       
		    message[4]	=	1;			    
		    
		    MainActivity.g_tempstream_to	=	1;
		    
		    MainActivity.mService.writeRXCharacteristic(message);
		    

		    for(int i = 0; MainActivity.g_tempstream_on == 0 && i < 25; i++)
		    {
				try {
		            Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{
					Thread.currentThread().interrupt();
					return;
				}			    	
		    }
		}
		
	}
	
	// 关闭两个数据流，各等待手环应答最多5秒
	public void closestream()
	{		
		if(MainActivity.g_alreadylogin == 1)
		{			
		    byte[]	message=new byte[20];
		    
		    contentBytes(RATE_REALTIME_REQ, message);
		       
		    message[4]	=	0;		
		    
		    MainActivity.g_heartstream_to	=	0;
		    
		    MainActivity.mService.writeRXCharacteristic(message);
		    
		 
		    // Here polling continues while the flag is still 1, that is, until the reply copies
		    // the 0 target in.
		    for(int i = 0; MainActivity.g_heartstream_on==1 && i < 25; i++)
		    {
				try {
		            // An interrupt only cuts one 200 ms sleep short; polling carries on.
		            Thread.sleep(200);
				} 
				 catch (InterruptedException e) 
				{

				 }			
		    }
		}    	
		
		if(MainActivity.g_alreadylogin == 1)
		{			
			byte[]	message=new byte[20];
		    
		    contentBytes(TEMP_REALTIME_REQ, message);
		       
		    message[4]	=	0;		    
		    
		    MainActivity.g_tempstream_to	=	0;
		    
		    MainActivity.mService.writeRXCharacteristic(message);
		    
		    for(int i = 0; MainActivity.g_tempstream_on == 1 && i < 25; i++)
		    {

				try {
		            Thread.sleep(200);
				} 
				catch (InterruptedException e) 
				{

				}			    	
		    }
		}	
	}
}
