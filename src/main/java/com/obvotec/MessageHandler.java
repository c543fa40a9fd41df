/*
 * Base for handlers bound to a Peripheral: subclasses implement parsing through handleMessage and
 * contentBytes, and the static helpers build one-byte packet headers.
 */
package com.obvotec;

public abstract class MessageHandler {
    public static char SID = 0;
    public static final byte VERSION = 1;
    public Peripheral mPeripheral;
    public static final  int  FITER_TO_STATE=0x0f;
    public MessageHandler(Peripheral peripheral) {
        this.mPeripheral = peripheral;
    }

    public abstract void handleMessage(byte[] data);

    protected abstract void contentBytes(byte command, byte[] content);

    public static byte getDataHeader(byte command, int parts, byte subCommand) {

        // Command takes the top bits, parts-1 is shifted left by one and subCommand is ORed in
        // unshifted; e.g. getDataHeader(3) gives (1<<5)|(2<<1)|0 = 0x24.
        return (byte) ((command << 5) | (((parts - 1) << 1) | 0x00) | subCommand);
    }

    public static byte getDataHeader(int parts) {
        return getDataHeader(parts,(byte)0);

    }

    public static byte getDataHeader(int parts,byte subCommand) {
        return getDataHeader((byte)1,parts,subCommand);
    }
}
