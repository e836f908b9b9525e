/**
 * Checked exception, with or without a message, that digest updates and cipher calls declare.
 */
public final class CipherException extends Exception {
  public CipherException() { }

  public CipherException(String s) {
    super(s);
  }
}
