/*
 * Frames and reassembles packets made of an 8-byte header, which starts with 0xAC and holds the
 * payload length big-endian in bytes 2-3, followed by the payload. format wraps a payload into
 * m_packet in one call, while fill takes incoming chunks one after another until m_complete is
 * set.
 */
package com.obvotec;

public class L1packet {
	public  byte[]	m_packet;
   
	public byte[]	m_data;
   
	public int 	m_length=0;
	public int 	m_ack;
	public int 	m_datalen;
	public int 	m_remaining;
   
	public int 	m_complete;
   
	short getcrc(byte[] packet)
	{
		return 0;
	}
   
	int fill(byte[] packet)
	{

		// A packet starts only while m_length is 0, and a first chunk not starting with 0xAC
		// returns 0. Example: a length of 12 needs 20 bytes, so a 20-byte chunk completes it at
		// once and returns 20.
		if(0 == m_length)
		{
			// Packet header byte 0xAC
			if((byte)0xac == packet[0])
			{
				// Keeps only bit 0x10 of byte 1, so m_ack is either 0 or 16.
				m_ack 		= 	packet[1]&0x10;
				m_datalen	=	((packet[2]&0xff)<<8)+(packet[3]&0xff);
				m_packet	=	new byte[8+m_datalen];
				
				
				m_remaining = (8+m_datalen);
				if(packet.length>=m_remaining)
				{
					for(int i=0;i<m_remaining;i++)
						m_packet[m_length+i]=packet[i];
					m_length	= 	m_length+m_remaining;
					m_complete	=	1;
					m_remaining = 	0;
					return m_length;
				}
				else
				{
					for(int i=0;i<packet.length;i++)
						m_packet[m_length+i]=packet[i];
					m_length		= 	m_length+packet.length;
					m_remaining 	=	m_remaining - packet.length;
					return packet.length;
				}
			}
			else
			{
				return 0;
			}
		}
		else
		{
			if(packet.length>=m_remaining)
			{
				// Only m_remaining bytes are taken and any extra bytes in the chunk are ignored; a
				// completed packet returns the total length, while a partial chunk returns the
				// chunk's own length.
				for(int i=0;i<m_remaining;i++)
					m_packet[m_length+i]=packet[i];
				
				m_length	= 	m_length+m_remaining;
				m_complete	=	1;
				m_remaining = 	0;
				return m_length;
			}
			else
			{
				for(int i=0;i<packet.length;i++)
					m_packet[m_length+i]=packet[i];
				m_length		= 	m_length+packet.length;
				m_remaining 	=	m_remaining - packet.length;
				return packet.length;
			}
		}
   
	}
   
	public byte[] getM_packet() {
		return m_packet;
	}

	int format(byte[] data)
	{
		m_length = 8+data.length;
		m_packet = new byte[m_length];
		
		for(int i=0;i<data.length;i++)
		{
			m_packet[8+i]=data[i];
		}
		
		short crc = getcrc(data);
		m_packet[0] = (byte)0xac;
		m_packet[1] = 0x00;
		m_packet[2] = (byte) (data.length>>8);
		m_packet[3] = (byte) (data.length&0xff);
		// Bytes 4-5 hold getcrc's result, high byte first.
		m_packet[4] = (byte) (crc>>8);
		m_packet[5] = (byte) (crc&0xff);
		m_packet[6] = 0;
		m_packet[7] = 0;
		
		return m_length;		
	}

	L1packet() {
		m_datalen	=	0;
		m_remaining = 	0;
		m_complete	=	0;
	}

}
