/*
 * Drives the client side of a remote-desktop style session over a Session transport: it connects
 * and sends login data, answers the server's activation request with a capability set and a fixed
 * handshake, then reads records and routes them to screen, palette and pointer handlers. Records
 * are pulled one at a time by readNext, which keeps a cursor (offset) into the current received
 * block across calls, so handshake reads and the main loop share one position. Outgoing control
 * messages are built by newBlock and framed by sendEnvelope using the sessionId taken from the
 * activation request. Drawing and cursor work go to a SessionListener, which must be set through
 * setListener before records are processed.
 */
import java.io.IOException;

public class ProtocolSession {
   public static int FLAG_ONE = 1;
   public static int FLAG_TWO = 2;
   public static int FLAG_FOUR = 4;
   public static int FLAG_EIGHT = 8;
   public static int FLAG_THIRTY_TWO = 32;
   public static int FLAG_SIXTY_FOUR = 64;
   /**
    * Six bytes copied verbatim into the confirm-active message; its length also feeds the
    * message's size fields.
    */
   private static final byte[] header = new byte[]{77, 83, 84, 83, 67, 0};
   public Session session = null;
   private SessionListener listener = null;
   protected ScreenWriter writer = null;
   private TileMap tiles = null;
   /**
    * Offset within currentBlock of the next record to read; readNext advances it by each record's
    * length.
    */
   private int offset = 0;
   /**
    * Set from the activation request and echoed in every framed message sent afterwards.
    */
   private int sessionId = 0;
   private boolean active = false;
   private ByteArrayStream currentBlock = null;
   /**
    * These three tables and defaults are sent as the last four capability chunks; the constructor
    * rebuilds the first three, so they are shared by every instance.
    */
   static byte[] dataTemplate = null;
   static byte[] sizeTable = null;
   static byte[] bitsTable = null;
   static byte[] defaults = new byte[]{-2, 0, 4, 0, -2, 0, 4, 0, -2, 0, 8, 0, -2, 0, 8, 0, -2, 0, 16, 0, -2, 0, 32, 0, -2, 0, 64, 0, -2, 0, -128, 0, -2, 0, 0, 1, 64, 0, 0, 8, 0, 1, 0, 1, 2, 0, 0, 0};

   public ProtocolSession(FragmentAssembler pdu) {
      // 84 bytes, exactly the 88-byte chunk 13 minus its 4-byte header.
      dataTemplate = new byte[84];
      dataTemplate[0] = 1;
      dataTemplate[4] = 5;
      dataTemplate[8] = 4;
      dataTemplate[5] = 4;
      dataTemplate[16] = 12;
      sizeTable = new byte[4];
      sizeTable[0] = 1;
      // bitsTable refers to the same array as sizeTable, so chunks 12 and 14 carry identical bytes
      // and a change to one changes both.
      bitsTable = sizeTable;
      this.session = new Session(pdu);
      // Published globally; sendConfirmActive sends through AppSettings.activeSession rather than
      // this.session.
      AppSettings.activeSession = this.session;
      this.writer = new ScreenWriter();
      this.tiles = new TileMap();
      this.writer.setTileMap(this.tiles);
   }

   private final ByteArrayStream newBlock(int extra) throws AppException {
      // Adds 18 bytes to the payload size and records 18 in slot 3; sendEnvelope later writes its
      // 18-byte header at the position held in that slot.
      ByteArrayStream pb = this.session.allocate(8, extra + 18);
      pb.setSlot(3, 18);
      return pb;
   }

   private final void sendEnvelope(ByteArrayStream pb, int kind) throws AppException, IOException, CipherException {
      pb.setPosition(pb.getSlot(3));
      // Length from the header start to the limit. For sendSynchronize's 4-byte payload with the
      // header 22 bytes before the limit, fullLen is 22 and the inner length written below is 8.
      int fullLen = pb.getLimit() - pb.getPosition();
      pb.writeShort(fullLen);
      pb.writeShort(23);
      pb.writeShort(this.session.getUserChannel() + 1001);
      pb.writeInt(this.sessionId);
      pb.writeByte(0);
      pb.writeByte(1);
      pb.writeShort(fullLen - 14);
      pb.writeByte(kind);
      pb.writeByte(0);
      pb.writeShort(0);
      this.session.send(pb, 8);
   }

   private final ByteArrayStream readNext(int[] type) throws IOException, AppException, CipherException, TransportException {
      // Records can be packed several to a block, so a fresh block is received only once offset
      // has passed the current block's limit.
      if (this.currentBlock != null && this.offset < this.currentBlock.getLimit()) {
         this.currentBlock.setPosition(this.offset);
      } else {
         this.currentBlock = this.session.receive();
         // A null receive ends processLoop, since its loop stops on a null record.
         if (this.currentBlock == null) {
            return null;
         }

         this.offset = this.currentBlock.getPosition();
      }

      int len = this.currentBlock.readShort();
      // A length of 32768 marks a fixed 8-byte record whose type is reported as 0; processLoop
      // ignores type 0.
      if (len != 32768) {
         // Only the low four bits of the second short select the record type.
         type[0] = this.currentBlock.readShort() & 15;
         if (this.currentBlock.getPosition() != this.currentBlock.getLimit()) {
            this.currentBlock.skip(2);
         }

         // Moves the cursor to the next record; the caller reads this record's body from the
         // current position.
         this.offset += len;
         return this.currentBlock;
      } else {
         this.offset += 8;
         type[0] = 0;
         return this.currentBlock;
      }
   }

   public final void connect(String user, String host, int flags, String domain, String password, String shell, String workDir) throws Exception {
      // The transport must be open before sendUserInfo, which sends immediately.
      this.session.connect(host);
      this.active = true;
      this.sendUserInfo(flags, domain, user, password, shell, workDir);
   }

   public final void disconnect() {
      this.active = false;
      this.session.disconnect();
   }

   /**
    * boolArr[0] is set false after the activation handshake and true on a type-6 record; recType
    * is handed on to handleRecord.
    */
   public final void processLoop(boolean[] boolArr, int[] recType) throws IOException, AppException, TransportException, CipherException {
      int[] recordType = new int[1];
      boolean quit = false;
      ByteArrayStream pb = null;

      while((pb = this.readNext(recordType)) != null) {
         switch (recordType[0]) {
            case 1:
               this.handleDemandActive(pb);
               ResourceLoader.sessionReady = true;
               boolArr[0] = false;
               break;
            case 6:
               boolArr[0] = true;
               // Dropping the block makes the next readNext receive a new one instead of reading
               // on from offset.
               this.currentBlock = null;
               break;
            case 7:
               quit = this.handleRecord(pb, recType);
         }

         if (quit) {
            // handleRecord always returns false, so the loop ends only when readNext returns null.
            return;
         }
      }

   }

   private final void sendUserInfo(int mode, String domain, String user, String password, String shell, String workDir) throws AppException, IOException, CipherException {
      // Each text length is twice its character count, since writeChars is given two bytes per
      // character.
      int miscLen1 = 2 * RdpMessages.getMiscText(1).length();
      int miscLen2 = 2 * RdpMessages.getMiscText(2).length();
      int domainLen = 2 * domain.length();
      int userLen = 2 * user.length();
      int passwordLen = 2 * password.length();
      int shellLen = 2 * shell.length();
      int workDirLen = 2 * workDir.length();
      ByteArrayStream buf;
      if (AppSettings.extendedProtocol && 1 != AppSettings.protocolMode) {
         // Bit 256 is forced on here, so every later test of 256 in this branch holds and the
         // layout depends on bit 8 alone.
         mode |= 256;
         int bufLen = 12;
         // The sum must match the writes below field for field. With bit 8 set there is a password
         // length short; without it a zero short stands in its place.
         if ((mode & 8) != 0) {
            bufLen += 2;
         }

         if ((mode & 256) != 0) {
            bufLen += 2;
         }

         bufLen += 2;
         bufLen += 2;
         // An empty domain, shell or work directory still takes two bytes, a single zero short
         // written below; a non-empty one is counted with two extra bytes.
         bufLen += 0 < domainLen ? domainLen + 2 : 2;
         bufLen += userLen;
         if ((mode & 8) != 0) {
            bufLen += passwordLen;
         }

         if ((mode & 256) != 0 && (mode & 8) == 0) {
            bufLen += 2;
         }

         bufLen += 0 < shellLen ? shellLen + 2 : 2;
         bufLen += 0 < workDirLen ? workDirLen + 2 : 2;
         bufLen += 2;
         bufLen += 2;
         bufLen += miscLen1;
         bufLen += 2;
         bufLen += miscLen2;
         bufLen += 2;
         bufLen += 2;
         bufLen += 64;
         bufLen += 20;
         bufLen += 64;
         bufLen += 32;
         bufLen += 6;
         // Any later change to the written fields must also change bufLen, or the buffer is sized
         // wrongly.
         buf = this.session.allocate(72, bufLen);
         buf.writeInt(0);
         buf.writeInt(mode);
         buf.writeShort(domainLen);
         buf.writeShort(userLen);
         if ((mode & 8) != 0) {
            buf.writeShort(passwordLen);
         }

         if ((mode & 256) != 0 && (mode & 8) == 0) {
            buf.writeShort(0);
         }

         buf.writeShort(shellLen);
         buf.writeShort(workDirLen);
         if (0 < domainLen) {
            buf.writeChars(domain, domainLen);
         } else {
            buf.writeShort(0);
         }

         buf.writeChars(user, userLen);
         if ((mode & 8) != 0) {
            buf.writeChars(password, passwordLen);
         }

         if ((mode & 256) != 0 && (mode & 8) == 0) {
            buf.writeShort(0);
         }

         if (0 < shellLen) {
            buf.writeChars(shell, shellLen);
         } else {
            buf.writeShort(0);
         }

         if (0 < workDirLen) {
            buf.writeChars(workDir, workDirLen);
         } else {
            buf.writeShort(0);
         }

         buf.writeShort(2);
         buf.writeShort(miscLen1 + 2);
         buf.writeChars(RdpMessages.getMiscText(1), miscLen1);
         buf.writeShort(miscLen2 + 2);
         buf.writeChars(RdpMessages.getMiscText(2), miscLen2);
         buf.writeShort(65476);
         buf.writeShort(65535);
         buf.writeChars(RdpMessages.getMiscText(3), 2 * RdpMessages.getMiscText(3).length());
         // Pads the written text up to a fixed-width field; the text takes two bytes per
         // character.
         buf.skip(62 - 2 * RdpMessages.getMiscText(3).length());
         buf.writeInt(655360);
         buf.writeInt(327680);
         buf.writeInt(3);
         buf.writeInt(0);
         buf.writeInt(0);
         buf.writeChars(RdpMessages.getMiscText(3), 2 * RdpMessages.getMiscText(3).length());
         buf.skip(62 - 2 * "GTB, sommartid".length());
         buf.writeInt(196608);
         buf.writeInt(327680);
         buf.writeInt(2);
         buf.writeInt(0);
         buf.writeInt(-60);
         buf.writeInt(-2);
         buf.writeInt(AppSettings.timeZoneBias);
         buf.writeInt(0);
      } else {
         // The basic layout writes the five length shorts and every string, even an empty one of
         // length zero, with no padding or terminators.
         buf = this.session.allocate(72, 18 + domainLen + userLen + passwordLen + shellLen + workDirLen + 10);
         buf.writeInt(0);
         buf.writeInt(mode);
         buf.writeShort(domainLen);
         buf.writeShort(userLen);
         buf.writeShort(passwordLen);
         buf.writeShort(shellLen);
         buf.writeShort(workDirLen);
         buf.writeChars(domain, domainLen);
         buf.writeChars(user, userLen);
         buf.writeChars(password, passwordLen);
         buf.writeChars(shell, shellLen);
         buf.writeChars(workDir, workDirLen);
      }

      // The buffer is flipped before sending so the send covers only what was written.
      buf.flip();
      this.session.send(buf, 72);
   }

   private final void handleDemandActive(ByteArrayStream pb) throws AppException, IOException, CipherException, TransportException {
      int[] type = new int[1];
      // Must be read first: every message below is framed with this id.
      this.sessionId = pb.readInt();
      // The order is fixed: confirm active, synchronize, control 4, control 1. The three reads
      // that follow consume the server's replies and discard them.
      this.sendConfirmActive();
      this.sendSynchronize();
      this.sendControl(4);
      this.sendControl(1);
      // These reads move offset past the reply records, so processLoop resumes after them.
      this.readNext(type);
      this.readNext(type);
      this.readNext(type);
      // One all-zero input event, then font lists 1 and 2; one more reply is consumed before the
      // writer is reset for fresh drawing.
      this.sendInput(0, 0, 0, 0, 0);
      this.sendFontList(1);
      this.sendFontList(2);
      this.readNext(type);
      this.writer.reset();
   }

   private final boolean handleRecord(ByteArrayStream pb, int[] intArr) throws AppException, TransportException {
      // Stays -1 in the log tag if parsing fails before the kind byte is read.
      int kind = -1;

      try {
         pb.skip(6);
         pb.readShort();
         int recordKind = pb.readByte();
         pb.readByte();
         pb.readShort();
         kind = recordKind;
         switch (recordKind) {
            case 2:
               this.handleUpdate(pb);
               break;
            case 27:
               this.handlePointer(pb);
               break;
            case 38:
               ResourceLoader.logonComplete = true;
         }
      } catch (Exception ex) {
         ImageLoader.logError("pD" + kind, ex);
      }

      return false;
   }

   private final void handleUpdate(ByteArrayStream pb) throws TransportException, AppException {
      int evt = -1;

      try {
         int dataIndex;
         // evt keeps the subtype for the error tag "pU" plus the subtype.
         evt = dataIndex = pb.readShort();
         int count;
         switch (dataIndex) {
            case 0:
               pb.skip(2);
               count = pb.readShort();
               pb.skip(2);
               // Passes the field offset, which readNext has already moved to the next record.
               this.writer.write(pb, this.offset, count);
               break;
            case 1:
               this.decodeTiles(pb);
               break;
            case 2:
               this.loadPalette(pb);
         }
      } catch (Exception ex) {
         ImageLoader.logError("pU" + evt, ex);
      }

   }

   private final void sendConfirmActive() throws AppException, IOException, CipherException {
      // The same byte is used both to allocate and to send, so both use the same kind.
      byte tmp = (byte)(AppSettings.altPduType ? 56 : 48);
      ByteArrayStream pb = this.session.allocate(tmp, 408 + header.length);
      // The 388 below is the 4-byte count and pad plus nine fixed capability blocks (228 bytes)
      // plus four chunks (156 bytes); 16 header bytes, the 6 header bytes and 388 give 410.
      pb.writeShort(404 + header.length);
      pb.writeShort(19);
      pb.writeShort(AppSettings.activeSession.getUserChannel() + 1001);
      pb.writeInt(this.sessionId);
      pb.writeShort(1002);
      pb.writeShort(header.length);
      pb.writeShort(388);
      pb.copyFrom(header, 0, pb.getPosition(), header.length);
      pb.skip(header.length);
      // Thirteen entries: the nine capability writers plus the four chunks below, in this order.
      pb.writeShort(13);
      pb.skip(2);
      this.writeGeneralCaps(pb);
      this.writeBitmapCaps(pb);
      this.writeOrderCaps(pb);
      this.writeBitmapCacheCaps(pb);
      this.writeColorTableCaps(pb);
      this.writeActivationCaps(pb);
      this.writeControlCaps(pb);
      this.writePointerCaps(pb);
      this.writeShareCaps(pb);
      this.writeChunk(pb, 13, 88, dataTemplate);
      this.writeChunk(pb, 12, 8, sizeTable);
      this.writeChunk(pb, 14, 8, bitsTable);
      this.writeChunk(pb, 16, 52, defaults);
      pb.flip();
      AppSettings.activeSession.send(pb, tmp);
   }

   private final void writeGeneralCaps(ByteArrayStream buffer) {
      buffer.writeShort(1);
      buffer.writeShort(24);
      buffer.writeShort(1);
      buffer.writeShort(3);
      buffer.writeShort(512);
      // This block always totals 24 bytes: the type, its length and ten shorts.
      buffer.writeShort(AppSettings.extendedProtocol ? 1037 : 0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
   }

   private final void writeBitmapCaps(ByteArrayStream buffer) {
      buffer.writeShort(2);
      buffer.writeShort(28);
      // Colour depth and desktop size come from AppSettings; decodeTiles may change the colour
      // depth later.
      buffer.writeShort(AppSettings.colorDepth);
      buffer.writeShort(1);
      buffer.writeShort(1);
      buffer.writeShort(1);
      buffer.writeShort(AppSettings.desktopWidth);
      buffer.writeShort(AppSettings.desktopHeight);
      buffer.writeShort(0);
      buffer.writeShort(1);
      buffer.writeShort(AppSettings.allowResize ? 1 : 0);
      buffer.writeShort(0);
      buffer.writeShort(1);
      buffer.writeShort(0);
   }

   private final void writeOrderCaps(ByteArrayStream buffer) {
      // A 32-byte table of one-byte flags copied into the order capability; some entries follow
      // the memBlt and polygon settings.
      byte[] tmp = new byte[3 * 8 + 8];
      tmp[0] = 1;
      tmp[1] = 1;
      tmp[2] = 1;
      tmp[3] = (byte)(AppSettings.memBltOrders ? 1 : 0);
      tmp[4] = 0;
      tmp[8] = 1;
      tmp[9] = 1;
      tmp[10] = 1;
      tmp[11] = 0;
      tmp[13] = 1;
      tmp[14] = 1;
      tmp[20] = (byte)(AppSettings.polygonOrders ? 1 : 0);
      tmp[21] = (byte)(AppSettings.polygonOrders ? 1 : 0);
      tmp[22] = 1;
      tmp[25] = (byte)(AppSettings.polygonOrders ? 1 : 0);
      tmp[26] = (byte)(AppSettings.polygonOrders ? 1 : 0);
      tmp[27] = 1;
      buffer.writeShort(3);
      // 88 bytes in all: 4 header bytes, 20 skipped, six shorts, the 32-byte table, one short, 6
      // skipped and three ints.
      buffer.writeShort(3 * 28 + 4);
      buffer.skip(20);
      buffer.writeShort(1);
      buffer.writeShort(20);
      buffer.writeShort(0);
      buffer.writeShort(1);
      buffer.writeShort(327);
      buffer.writeShort(42);
      buffer.copyFrom(tmp, 0, buffer.getPosition(), 32);
      buffer.skip(32);
      buffer.writeShort(1697);
      buffer.skip(6);
      buffer.writeInt(0);
      buffer.writeInt(0);
      buffer.writeInt(1252);
   }

   private final void writeBitmapCacheCaps(ByteArrayStream buffer) {
      buffer.writeShort(4);
      // 40 bytes: the 4-byte header, 24 skipped bytes, then three pairs of shorts.
      buffer.writeShort(40);
      buffer.skip(24);
      buffer.writeShort(600);
      buffer.writeShort(256);
      buffer.writeShort(300);
      buffer.writeShort(1024);
      buffer.writeShort(262);
      buffer.writeShort(4096);
   }

   private final void writeColorTableCaps(ByteArrayStream buffer) {
      buffer.writeShort(10);
      buffer.writeShort(8);
      buffer.writeShort(6);
      buffer.writeShort(0);
   }

   private final void writeActivationCaps(ByteArrayStream buffer) {
      buffer.writeShort(7);
      buffer.writeShort(12);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(0);
   }

   private final void writeControlCaps(ByteArrayStream buffer) {
      buffer.writeShort(5);
      buffer.writeShort(12);
      buffer.writeShort(0);
      buffer.writeShort(0);
      buffer.writeShort(2);
      buffer.writeShort(2);
   }

   private final void writePointerCaps(ByteArrayStream buffer) {
      buffer.writeShort(8);
      buffer.writeShort(8);
      buffer.writeShort(0);
      buffer.writeShort(20);
   }

   private final void writeShareCaps(ByteArrayStream buffer) {
      buffer.writeShort(9);
      buffer.writeShort(8);
      buffer.writeShort(0);
      buffer.writeShort(0);
   }

   // The chunk length includes its 4-byte marker/length header.
   private final void writeChunk(ByteArrayStream buffer, int marker, int length, byte[] data) {
      buffer.writeShort(marker);
      buffer.writeShort(length);
      // Copies length minus 4 bytes, so data must hold at least that many. Chunk 16 at length 52
      // copies all 48 bytes of defaults; chunk 12 at 8 copies the 4-byte sizeTable.
      buffer.copyFrom(data, 0, buffer.getPosition(), length - 4);
      buffer.skip(length - 4);
   }

   private final void sendSynchronize() throws AppException, IOException, CipherException {
      ByteArrayStream block = this.newBlock(4);
      block.writeShort(1);
      block.writeShort(1002);
      block.flip();
      this.sendEnvelope(block, 31);
   }

   private final void sendControl(int action) throws AppException, IOException, CipherException {
      ByteArrayStream block = this.newBlock(8);
      block.writeShort(action);
      block.writeShort(0);
      block.writeInt(0);
      block.flip();
      this.sendEnvelope(block, 20);
   }

   /**
    * Synchronized so input events from other threads do not interleave their buffers. All failures
    * are swallowed, so a failed allocation or send drops the event without notice.
    */
   public final synchronized void sendInput(int time, int messageType, int flags, int param1, int param2) {
      ByteArrayStream buf = null;

      try {
         buf = this.newBlock(16);
      } catch (AppException ex) {
         return;
      }

      buf.writeShort(1);
      buf.writeShort(0);
      buf.writeInt(time);
      buf.writeShort(messageType);
      buf.writeShort(flags);
      buf.writeShort(param1);
      buf.writeShort(param2);
      buf.flip();

      try {
         this.sendEnvelope(buf, 28);
      } catch (AppException ex) {
      } catch (CipherException ex) {
      } catch (IOException ex) {
      }

   }

   /**
    * The argument fills the third short; the handshake sends 1 and then 2.
    */
   private final void sendFontList(int length) throws AppException, IOException, CipherException {
      ByteArrayStream block = this.newBlock(8);
      block.writeShort(0);
      block.writeShort(62);
      block.writeShort(length);
      block.writeShort(50);
      block.flip();
      this.sendEnvelope(block, 39);
   }

   private final void handlePointer(ByteArrayStream buffer) throws AppException {
      int loopCtr = -1;

      try {
         // The pointer subtype; loopCtr keeps it for the "pP" error tag.
         int type = buffer.readShort();
         buffer.skip(2);
         loopCtr = type;
         switch (type) {
            case 1:
               this.handleSystemPointer(buffer);
               break;
            case 3:
               // Two shorts are read and discarded so this subtype does not break later parsing.
               buffer.readShort();
               buffer.readShort();
               break;
            case 6:
               this.handleColorPointer(buffer);
               break;
            case 7:
               this.handleCachedPointer(buffer);
         }
      } catch (Exception ex) {
         ImageLoader.logError("pP" + loopCtr, ex);
      }

   }

   private final void handleSystemPointer(ByteArrayStream buffer) {
      // In session mode 256 the listener restores its cursor; in any other mode the cursor is set
      // to null.
      if (this.session.mode != 256) {
         this.listener.setCursor((ImageFrame)null);
      } else {
         this.listener.resetCursor();
      }

   }

   protected final void decodeTiles(ByteArrayStream buffer) throws AppException {
      int maxY = 0;
      int maxX = 0;
      // The bounding box starts at the full screen size and shrinks or grows to the tiles read; it
      // is repainted once after all tiles.
      int minX = this.listener.screenWidth;
      int minY = this.listener.screenHeight;
      int numTiles = buffer.readShort();

      for(int i = 0; i < numTiles; ++i) {
         int destLeft = buffer.readShort();
         int destTop = buffer.readShort();
         int destRight = buffer.readShort();
         int destBottom = buffer.readShort();
         int width = buffer.readShort();
         int height = buffer.readShort();
         int bitsPerPixel = buffer.readShort();
         // Rounds bits up to whole bytes: 8 bits gives 1, 15 or 16 gives 2, 24 gives 3.
         int bytesPerPixel = (bitsPerPixel + 7) / 8;
         int flags = buffer.readShort();
         int bitmapLength = buffer.readShort();
         // Right and bottom are inclusive, so a tile from 0 to 63 is 64 pixels wide.
         int tileWidth = destRight - destLeft + 1;
         int tileHeight = destBottom - destTop + 1;
         if (minX > destLeft) {
            minX = destLeft;
         }

         if (minY > destTop) {
            minY = destTop;
         }

         if (maxX < destRight) {
            maxX = destRight;
         }

         if (maxY < destBottom) {
            maxY = destBottom;
         }

         // A tile at a different depth switches the global colour depth to match it.
         if (AppSettings.colorDepth != bitsPerPixel) {
            AppSettings.setColorDepth(bitsPerPixel);
         }

         if (flags == 0) {
            // Checked in long arithmetic so a large width times height cannot overflow before the
            // comparison.
            requireAvailable(buffer, (long)width * height * bytesPerPixel);
            byte[] data = new byte[width * height * bytesPerPixel];

            // Uncompressed rows arrive bottom-up.
            for(int row = 0; row < height; ++row) {
               // Input row 0 goes to the last output row. With height 4, row 0 lands at offset 3
               // times width times bytesPerPixel, so the image ends up top-down.
               buffer.copyTo(data, (height - row - 1) * (width * bytesPerPixel), buffer.getPosition(), width * bytesPerPixel);
               buffer.skip(width * bytesPerPixel);
            }

            this.listener.drawBitmap(data, width, height, destLeft, destTop, tileWidth, tileHeight);
         } else {
            int compressedLength;
            // With flag 1024 the length is bitmapLength; otherwise an 8-byte sub-header follows,
            // whose second short is the compressed length.
            if ((flags & 1024) != 0) {
               compressedLength = bitmapLength;
            } else {
               buffer.skip(2);
               compressedLength = buffer.readShort();
               buffer.skip(4);
            }

            byte[] data;
            // Only one-byte-per-pixel tiles are decompressed and drawn. Deeper tiles are skipped
            // by their compressed length so the next tile parses correctly.
            if (bytesPerPixel == 1 && (data = BitmapData.decompress(width, height, compressedLength, buffer, bytesPerPixel)) != null) {
               this.listener.drawBitmap(data, width, height, destLeft, destTop, tileWidth, tileHeight);
            } else if (bytesPerPixel != 1) {
               buffer.skip(compressedLength);
            }
         }
      }

      this.listener.repaint(minX, minY, maxX - minX + 1, maxY - minY + 1);
   }

   protected final void loadPalette(ByteArrayStream buff) {
      int numColors = 0;
      byte[] colorData = null;
      byte[] rawReds = null;
      byte[] rawGreens = null;
      byte[] rawBlues = null;
      ColorMap colorMap = null;
      buff.skip(2);
      numColors = buff.readShort();
      buff.skip(2);
      // Guards the allocation against a count larger than the data left; 256 colours need 768
      // bytes.
      requireAvailable(buff, (long)numColors * 3);
      colorData = new byte[numColors * 3];
      rawReds = new byte[numColors];
      rawGreens = new byte[numColors];
      rawBlues = new byte[numColors];
      buff.copyTo(colorData, 0, buff.getPosition(), colorData.length);
      buff.skip(colorData.length);
      // A local variable, separate from the record cursor field of the same name.
      int offset = 0;

      // Input is interleaved red, green, blue triples; they are split into three parallel arrays
      // for the ColorMap.
      for(int i = 0; i < numColors; ++i) {
         rawReds[i] = colorData[offset];
         rawGreens[i] = colorData[offset + 1];
         rawBlues[i] = colorData[offset + 2];
         offset += 3;
      }

      colorMap = new ColorMap(8, numColors, rawReds, rawGreens, rawBlues);
      this.listener.setPalette(colorMap);
   }

   public final void setListener(SessionListener sessionListener) {
      // Must be set before records are processed; the decoding and pointer handlers dereference
      // listener without a null check.
      this.listener = sessionListener;
      this.writer.setListener(sessionListener);
   }

   protected final void handleNullPointer(ByteArrayStream buffer) throws AppException {
      // Shows whatever sprite is cached in slot 0 of the tile map.
      this.listener.setCursor(this.tiles.getSprite(0));
   }

   protected final void handleColorPointer(ByteArrayStream buffer) throws AppException {
      int cacheSlot = buffer.readShort();
      int srcX = buffer.readShort();
      int srcY = buffer.readShort();
      int width = buffer.readShort();
      int height = buffer.readShort();
      int maskLen = buffer.readShort();
      int pixelLen = buffer.readShort();
      // Negative lengths are rejected before the sum check, since a negative value could otherwise
      // cancel a large one.
      if (maskLen < 0 || pixelLen < 0) {
         throw new IndexOutOfBoundsException("cursor length " + maskLen + "/" + pixelLen);
      }

      requireAvailable(buffer, (long)maskLen + pixelLen);
      byte[] mask = new byte[maskLen];
      byte[] pixels = new byte[pixelLen];
      // Pixel bytes come before mask bytes in the data, although the mask length is read first.
      buffer.copyTo(pixels, 0, buffer.getPosition(), pixelLen);
      buffer.skip(pixelLen);
      buffer.copyTo(mask, 0, buffer.getPosition(), maskLen);
      buffer.skip(maskLen);
      ImageFrame cursor = this.listener.createCursor(srcX, srcY, width, height, mask, pixels, cacheSlot);
      this.listener.setCursor(cursor);
      // Cached under its slot so a later cached-pointer record (subtype 7) can show it again
      // without resending.
      this.tiles.setSprite(cacheSlot, cursor);
   }

   /**
    * Throws IndexOutOfBoundsException for negative lengths or lengths beyond the unread data; the
    * record handlers catch it and log it.
    */
   private static void requireAvailable(ByteArrayStream buffer, long length) {
      if (length < 0 || length > (long)(buffer.getLimit() - buffer.getPosition())) {
         throw new IndexOutOfBoundsException("length " + length + " exceeds remaining data");
      }
   }

   protected final void handleCachedPointer(ByteArrayStream buffer) throws AppException {
      int cacheSlot = buffer.readShort();
      // Shows the sprite stored under this slot by handleColorPointer; the tile map decides what
      // an unfilled slot returns.
      this.listener.setCursor(this.tiles.getSprite(cacheSlot));
   }
}
