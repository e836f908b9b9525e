/**
 * Mutable holder for a segment's start and end positions, a mark, a count, a checksum, a state
 * code and a byte buffer, which start as zeros and a 256-byte array. Setters store values with no
 * range checks, and getBuffer and setBuffer pass the array reference itself, so writes through
 * either side are shared. reset restores the zeros and allocates a new 256-byte buffer, leaving
 * any previously obtained array detached from this object.
 */
public final class SessionState
{
  private int segmentStart = 0;
  private int segmentEnd = 0;
  private int mark = 0;
  private int count = 0;
  private int checksum = 0;
  private int state = 0;
  // buffered data
  byte[] buffer = null;
  
  public SessionState()
  {  
    this.segmentStart = 0;
    this.segmentEnd = 0;
    this.mark = 0;
    this.count = 0;
    this.checksum = 0; 
    this.state = 0;
    this.buffer = new byte[256];
  }
  
  public final int getSegmentStart()
  {
    return this.segmentStart;
  }
  
  public final int getSegmentEnd()
  {
    return this.segmentEnd;
  }
  
  public final int getMark()
  {
    return this.mark;
  }
  
  public final int getCount()
  {
    return this.count;
  }
  
  public final int getState()
  {
    return this.state;
  }
  
  public final byte[] getBuffer()
  {
    return this.buffer;
  }
  
  public final int getChecksum()
  {
    return this.checksum;
  }
  
  public final void setSegmentStart(int start)
  {
    this.segmentStart = start;
  }
  
  public final void setSegmentEnd(int end)
  {
    this.segmentEnd = end;
  }
  
  public final void setMark(int position)
  {
    this.mark = position;
  }
  
  public final void setCount(int length)
  {
    this.count = length;
  }
  
  public final void setState(int state)
  {
    this.state = state;
  }
  
  public final void setBuffer(byte[] buffer)
  {
    this.buffer = buffer;
  }
  
  public final void setChecksum(int checksum)
  {
    this.checksum = checksum;
  }
  
  public final void reset()
  {    
    this.segmentStart = 0;
    this.segmentEnd = 0;
    this.mark = 0;
    this.count = 0;
    this.state = 0;
    this.checksum = 0; 
    this.buffer = new byte[256];
  }
}
