/**
 * Checked, final exception type, created either bare or with a message passed to Exception.
 */
public final class TransportException extends Exception {
  public TransportException() { }

  public TransportException(String s) {
    super(s);
  }
}
