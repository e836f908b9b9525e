/**
 * Holds an integer code and a byte array, both fixed by the constructor.
 */
public final class CodedPayload {
  private byte[] data;

  private int code;

  public CodedPayload(int code, byte[] data) {
    this.code = code;
    this.data = data;
  }

  public final int getCode() {
    return this.code;
  }

  public final byte[] getData() {
    return this.data;
  }
}
