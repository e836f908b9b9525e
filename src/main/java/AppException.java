public final class AppException extends Exception {
  /**
   * Without a message, getMessage returns null.
   */
  public AppException() { }

  /**
   * The text becomes the message that getMessage returns.
   */
  public AppException(String s) {
    super(s);
  }
}
