/**
 * Walks a stream of tagged records, each a one-byte type, a short length and a body, and hands
 * each body to the handler chosen by its type. In fast-path mode it first skips a header and
 * passes every remaining byte to the session before walking the records.
 */
public final class TagDispatcher extends ProtocolSession
{  
  public TagDispatcher(FragmentAssembler engine)
  {
    super(engine);
  }

  public final void parse(ByteArrayStream stream, boolean fastpath) throws AppException, TransportException, CipherException
  {
    // With compress false, a fast-path header is taken as 7 bytes.
    this.parseTags(stream, fastpath, false);
  }
  
  public final void parseTags(ByteArrayStream stream, boolean fastpath, boolean compress) throws AppException, TransportException, CipherException
  {
    if (fastpath)
    { 
      stream.skip(compress ? 6 : 7);
      // The length is capacity minus position, so the copy runs to capacity, not limit.
      byte[] buffer = new byte[stream.getCapacity() - stream.getPosition()];           
      stream.copyTo(buffer, 0, stream.getPosition(), buffer.length);      
      session.processData(buffer);
    }  
    
    while (stream.getPosition() < stream.getLimit())
    {
      int dataType = stream.readByte();
      int packetSize = stream.readShort();
      // If the position is 3 after the header and packetSize is 10, the next record starts at 13.
      int endPos = stream.getPosition() + packetSize;
          
      switch (dataType)
      {
      case 0:
        int orderCount = stream.readShort();
        writer.write(stream, endPos, orderCount);
        break;

      case 1:
        stream.skip(2);
        this.decodeTiles(stream);
        break;
      
      case 2:
        stream.skip(2);
        this.loadPalette(stream);
        break;
        
      case 5:
        this.handleNullPointer(stream);
        break;
      case 9:
        this.handleColorPointer(stream);
        break;
      case 10:
        this.handleCachedPointer(stream);
        break;
      // Unknown types are skipped by the reposition below.
      default:
        break;
      }
      // Jumping to endPos keeps records aligned even if a handler reads more or fewer bytes than
      // packetSize.
      stream.setPosition(endPos);
    }
  }

}
