/*
 * Builds and reads login messages: LOGIN_REQ gets the command at index 1 and the header from
 * getDataHeader(1), and a reply whose byte 4 is zero sets MainActivity.g_alreadylogin.
 */
package com.obvotec;

public class SecurityMessageHandler extends MessageHandler{

	static final byte LOGIN_REQ = 0x23;

	public SecurityMessageHandler(Peripheral owner) {
		super(owner);
	}

	@Override
	public void contentBytes(byte cmd, byte[] message)
	{
		message[1] = cmd;
		switch(cmd)
		{
			case LOGIN_REQ:
				message[0] = getDataHeader(1);
				break;
		}
	}

	@Override
	public void handleMessage(byte[] message)
	{
		switch(message[1])
		{
			// 手环接受登录序列号
			case LOGIN_REQ: {
				if(message[4] == 0)
				{
					MainActivity.g_alreadylogin = 1;
				}
				break;
			}
		}
	}
}
