/**
 * Maps numeric indices to message text. Three fixed tables hold protocol errors, licensing notices
 * and miscellaneous strings, and each lookup returns its table's first entry for any index outside
 * that table's range. getSupportMessage instead builds text from translated resources keyed "RR"
 * plus the index, appending a numbered suffix for positive indices and filling the placeholders it
 * uses.
 */
public final class RdpMessages
{
  /**
   * Protocol and connection error texts; entry 0 doubles as the fallback for out-of-range indices
   * in getErrorText. Some entries end with a colon or space, ready for a caller to append a
   * detail.
   */
  private static final String[] protocolErrors = 
  {
    "Unknown Id",
    "Information unavailable",
    "Server: Disconnect initiated",
    "Server: Logoff initiated",
    "Server: Idle timeout",
    "Server: Logon timeout",
    "Another user connected to the session",
    "Server: Out of memory",
    "Server: Connection denied",
    "Server: Connection denied for security reason",
    "Internal licensing error",
    "No license server available",
    "No valid license available",
    "Invalid licensing message",
    "Software license doesn't match hardware Id",
    "Error of client license",
    "Licensing protocol failed by network error",
    "Licensing protocol was not completed",
    "Client license encryption error",
    "Can't upgrade the license",
    "Server: Not licensed to accept RDP connections",
    "Internal protocol error",
    "Unknown reason",
    "Invalid user key",
    "User key length error",
    "Max input length exceeded",
    "Order parsing error",
    "Not end",
    "Too long",
    "Bitmap decompression error. Height: ",
    "Invalid decompression opcode",
    "Put color map error. cache_id: ",
    "Get bitmap error",
    "Put bitmap error",
    "Cursor gone",
    "Put cursor error",
    "Put font error",
    "Get font error:",
    "Get text error:",
    "Put text error:",
    "Expected CC, but: ",
    "No end mark",
    "Expected DT, but: ",
    "Expected data, but: ",
    "Transmission end",
    "MCS connect error: ",
    "Successful",
    "Merging domains",
    "Not hierarchical domains",
    "Unknown channel",
    "Unknown domain",
    "Unknown user",
    "Not admitted",
    "Other UID",
    "Unacceptable parameters",
    "Token unavailable",
    "Token not possessed",
    "Too many channels",
    "Too many tokens",
    "Too many users",
    "Unexpected failure",
    "User login was rejected",
    "Expected CJCF, but: ",
    "Expected CJRQ, but: ",
    "Expected AUCF, but: ",
    "Expected AURQ, but: ",
    "Unexpected tag: ",
    "inLen less zero",
    "Unknown type: ",
    "Memory out of range",
    "TThe mark greater than size",
    "Invalid header",
    "Tag not supported: ",
    "Random size is invalid: ",
    "Decrypt tag unsupported ",
    "Invalid sign",
    "Invalid magic number",
    "Invalid key modulus size",
    "there is a small problem with disconnection",
    "Connection terminated: ",
    "The terminal server disconnected before licence negotiation completed.",
    "Possible cause - Terminal Server could not issue a license.",
  };

  /**
   * Assorted fixed strings; entry 0 is the fallback for out-of-range getMiscText indices.
   */
  private static final String[] miscStrings = 
  {
    "Cookie: mstshash=",
    "127.0.0.1",
    "C:\\WINNT\\System32\\mstscax.dll",
    "GTB, normaltid",
    "Registration Key",
    "Digest",
    "Error Code",
    "Notice",
    "Commercial",
    "Received disconnect",
  };
    
  /**
   * Licensing notice texts read through getNoticeText, which falls back to entry 0.
   */
  private static final String[] licenseStrings = 
  {
    "Registration Key",
    "Digest",
    "Error Code",
    "Notice",
    "Commercial",
    "Incopmlet data",
    "Time of trial has expired",
  };
  
  static
  {
    String roadmap[] = {"-2=", "-1=", "0=", "2=", "30=", "4=", "4000="};
  }
  
  public static final String getSupportMessage(int index)
  {
    // A translate result equal to the key itself is treated as no entry, so the generic "RR-2"
    // text is used instead.
    String message = GooerController.resources.translate("RR" + index);
    
    if (message.equals("RR" + index) == true)
    {
      message = GooerController.resources.translate("RR-2");
    }
    
    // Only positive indices get the code suffix; -1 and -2 skip this block, which is what ends the
    // recursive calls below. For index 5 the result is the message, a space and the "RR-1" text,
    // with "[]" replaced by the formatted 5.
    if (index > 0)
    {
      // An empty translation falls back to the full text for -2, which has already had its
      // placeholder filled.
      if (message.length() == 0)
      {
        message = RdpMessages.getSupportMessage(-2);
      }
      
      // "[]" is the placeholder for the error code
      message = ImageLoader.replace(message + " " + 
          RdpMessages.getSupportMessage(-1), "[]", ImageLoader.formatNumber(index));
    }
    
    // "<>" is the placeholder for the support address
    message = ImageLoader.replace(message, "<>", "support@vendor.example");
    return message;
  }
  
  public static final String getNoticeText(int index)
  {
    // Negative or too-large indices return entry 0, so getNoticeText(9) yields "Registration Key".
    if (index >= 0 && index < licenseStrings.length)
    {
      return licenseStrings[index];
    }
    else
    {
      return licenseStrings[0];
    }
  }
  
  public static final String getErrorText(int index)
  {
    if (index >= 0 && index < protocolErrors.length)
    {
      return protocolErrors[index];
    }
    else
    {
      return protocolErrors[0];
    }
  }

  
  public static final String getMiscText(int index)
  {
    if (index >= 0 && index < miscStrings.length)
    {
      return miscStrings[index];
    }
    else
    {
      return miscStrings[0];
    }
  }
  
}
