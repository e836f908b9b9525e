/*
 * Fetches a URL with an HTTP GET on a background thread and reports the result to the listener
 * through handleCommand: code 101 with the body text, or code 100 with an error summary. The
 * constructor starts the thread at once. A later call to start2(true) sets the shared cancelled
 * flag and closes the stream and connection from another thread. fetch checks that flag after the
 * response code arrives and before each byte when the length is known. Each byte is cast to a
 * char, so only single-byte text comes through unchanged.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
  private HttpConnection connection = null;
  private InputStream input = null;
  private String url = null;
  private GooerController listener = null;
  /**
   * Set by start2 and also set to true when fetch ends, so it is true after any finished or
   * cancelled run.
   */
  private boolean cancelled = false;

  public HttpFetcher(String url, GooerController listener) {
    super();
    connection = null;
    input = null;
    this.url = url;
    this.listener = listener;
    start2(false);
  }

  /**
   * The flag is stored before the thread starts so run sees it. With true, the new thread only
   * closes the stream and connection, and fetch then returns without calling the listener.
   */
  public final void start2(boolean cancel) {
    cancelled = cancel;
    try	{
      Thread t = new Thread(this);
      t.start();
    } catch (Exception ex) {
      return;
    }
  }

  public final void run()	{
    if (cancelled == false) {
      fetch();
    } else {
      close();
    }
  }

  private final void fetch() {
    StringBuffer sb = new StringBuffer();
    // -1 means no response code was read, which also differs from HTTP_OK and so forces the error
    // block below.
    int response = -1;
    long len = -1;
    long bytes = 0;
    int newLine = 0;
    String exception = "";
    String errorResponse = "";

     try {
    	connection = (HttpConnection) Connector.open(url);
    	connection.setRequestMethod(HttpConnection.GET);
    	response = connection.getResponseCode();

      if (cancelled == true) {
        close();
        return;
      }

      input = connection.openInputStream();

      if ((connection instanceof HttpConnection) == true) {
        len = connection.getLength();
      }

      // With a known length, reading stops after len bytes or at end of stream, checking for
      // cancellation before each byte. With -1 (unknown length) it reads to the end with no
      // cancellation check.
      if (len != -1) {
        for(int i = 0; i < len; i++) {
          if (cancelled == true) {
            close();
            return;
          }
          if ((newLine = input.read()) == -1) {
             break;
          }
          sb.append((char) newLine);
        }
      } else {
        while ((newLine = input.read())!= -1) {
             sb.append((char) newLine);
        }
      }
    } catch (Exception ex ) {
      exception = ex.getMessage() ;
    }

    try {
      // Any code other than 200, including -1 after a failed open, queries the connection again
      // for its code and message. Failures there are swallowed so a report still goes out.
      if (response != HttpConnection.HTTP_OK) {
        if (connection != null) {
          response = connection.getResponseCode();
          if (response > 0) {
            errorResponse += GooerController.resources.translate("E3") + ": " + response + "\n";
          }

          String str = connection.getResponseMessage();
          if (str != null && str.length() > 0) {
            errorResponse +=
                  GooerController.resources.translate("E4") + ": " +
                  str + "\n";
          }
        }
      }
    } catch (Exception ex) {
    }

    if (exception !=null && exception.length() > 0) {
    	errorResponse += GooerController.resources.translate(GooerController.exceptionLabel) +
                   ": " + exception + "\n";
    }

    close();

    if (cancelled == false) {
      // An empty body also counts as failure, so a 200 response with no bytes gives code 100 with
      // an empty message.
      if (errorResponse.length() > 0 || sb.length() == 0) {
        listener.handleCommand(100, null, null, errorResponse);
      } else {
        listener.handleCommand(101, null, null, sb.toString());
      }
    }

    cancelled = true;
  }

  public final void close() {
    try {
      if (input != null) {
        input.close();
      }
    } catch (Exception ex){
    }

    try {
      if (connection != null) {
        connection.close();
      }
    } catch (Exception ex) {
    }

    connection = null;
    connection = null;
  }

}

/* @ J2ME @ */
