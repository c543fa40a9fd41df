/*
 * Turns reply frames from the peripheral into a status text in setup2.info. Byte 1 names the
 * setting command being answered, and byte 4 is 0 on success or anything else on failure. The six
 * name-segment codes share one branch, whose failure text appends the code in decimal. Codes not
 * listed leave info unchanged, and contentBytes does nothing.
 */
package com.obvotec;

public class setup2MessageHandle extends MessageHandler
{
	// 日期设置
	public final static byte DATE_SET = 0x01 ;
	// 闹钟设置
	public final static byte ALARM_SET = 0x02 ;

	
	// 用户信息设置
	public final static byte USER_INFO_SET = 0x05 ;
	
	// 来电提醒设置
	public final static byte PHONE_SET = 0x08 ;
	
	// 姓名设置
	public final static int NAME_1_UP = 0x0A ;
	/**
	 * Six name-segment codes, 0x0A to 0x0F, handled alike in handleMessage.
	 */
	public final static int NAME_1_DOWN = 0x0B ;
	
	public final static int NAME_2_UP = 0x0C ;
	public final static int NAME_2_DOWN = 0x0D ;
	
	public final static int NAME_3_UP = 0x0E ;
	public final static int NAME_3_DOWN = 0x0F ;
	
	// 姓名保存
	public final static int NAME_ENDS = 0x10 ;
	
	public int status;
	
    /**
     * Hands the Peripheral to MessageHandler.
     */
    public setup2MessageHandle(Peripheral p){
        super(p);
    }
    
    @Override
	public void handleMessage(byte[] content){
    	// Recognised codes read content[4], so their frames need at least five bytes, or an
    	// ArrayIndexOutOfBoundsException is thrown.
    	byte from = content[1] ;

        // The int constants fit in a byte, so they match the byte value of from.
        switch(from){

        case DATE_SET : 
        		if(content[4] == 0) {
    				setup2.info = "\u65f6\u95f4\u8bbe\u7f6e\u6210\u529f";
    			}
	       		else{
	       			setup2.info = "\u65f6\u95f4\u8bbe\u7f6e\u5931\u8d25";
    			}
         break;            

        case ALARM_SET :
        		if(content[4] == 0) {
    				setup2.info = "\u95f9\u949f\u8bbe\u7f6e\u6210\u529f";
    			}
	       		else{
	       			setup2.info = "\u95f9\u949f\u8bbe\u7f6e\u5931\u8d25";
    			}
        	
        break ;        
        
        case USER_INFO_SET :
        		if(content[4] == 0) {
    				setup2.info = "\u7528\u6237\u8bbe\u7f6e\u6210\u529f";
    			}
	       		else{
	       			setup2.info = "\u7528\u6237\u8bbe\u7f6e\u5931\u8d25";
    			}
        	
        	break ;
        //来电提醒设置
        case PHONE_SET :
        		if(content[4] == 0) {
    				setup2.info = "\u6765\u7535\u63d0\u9192\u8bbe\u7f6e\u6210\u529f";
    			}
	       		else{
	       			setup2.info = "\u6765\u7535\u63d0\u9192\u8bbe\u7f6e\u5931\u8d25";
    			}
        	
        break ;        
        
        
        //姓名设置
        case NAME_1_UP :
        case NAME_1_DOWN :
        case NAME_2_UP :
        case NAME_2_DOWN :
        case NAME_3_UP :
        case NAME_3_DOWN :
        		if(content[4] == 0) {
    				setup2.info = "\u59d3\u540d\u8bbe\u7f6e\u6210\u529f";
    			}
	       		else{
	       			// from&0xff gives the unsigned value; for example, 0x0C appends "12".
	       			setup2.info = "\u59d3\u540d\u8bbe\u7f6e\u5931\u8d25" + (from&0xff);
    			}
        	
        break ;        
        
        //姓名保存
        case NAME_ENDS :
	       		if(content[4] == 0) {
    				setup2.info = "\u5199\u59d3\u540d\u6210\u529f";
    			}
	       		else{
	       			setup2.info = "\u5199\u59d3\u540d\u5931\u8d25";
    			}
        	
        break ;        
        
        }
        
        }
    
	/**
	 * Left empty; replies are handled only through handleMessage.
	 */
	@Override
	public void contentBytes(byte cmd, byte[] message) {}
}
