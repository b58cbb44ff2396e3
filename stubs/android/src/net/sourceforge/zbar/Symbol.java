// Stand-in for the ZBar Android SDK, which can't be had: one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
    private final int mType;
    private final String mData;

    Symbol(int type, String data) {
        mType = type;
        mData = data;
    }

    /** ZBar's symbol type; CODE-128 is 128. */
    public int getType() {
        return mType;
    }

    public String getData() {
        return mData;
    }
}
