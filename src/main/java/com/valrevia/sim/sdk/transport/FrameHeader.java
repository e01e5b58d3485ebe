/*
 * Holds the three fields decoded from a frame header byte: type (0 to 3), the last-frame flag and
 * the 5-bit index. MessageReassembler keeps one instance and overwrites it for each frame.
 */
package com.valrevia.sim.sdk.transport;

public final class FrameHeader
{

    private int type;

    private boolean last;

    private int index;

    public final void setType(int type)
    {
        this.type = type;
    }

    public final int getType()
    {
        return type;
    }

    public final void setLast(boolean last)
    {
        this.last = last;
    }

    public final boolean isLast()
    {
        return last;
    }

    public final void setIndex(int index)
    {
        this.index = index;
    }

    public final int getIndex()
    {
        return index;
    }
}
