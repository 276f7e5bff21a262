import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one HTTP GET or POST at a time on its own worker thread and leaves the outcome in public
 * fields for the caller to poll. start waits for any earlier request to finish, resets the result
 * fields, builds the URL and launches the thread. run opens the connection, sends stored request
 * headers and any POST body, records the status and chosen response headers, then reads the body
 * in 256-byte blocks. run always ends through cancel, which closes everything and clears busy, so
 * isBusy going false marks completion; failed, error and the response fields then give the result.
 */
public class HttpRequest implements Runnable {
    final int bufferSize = 256;
    public static String userAgent;
    /**
     * This label appears in log lines and toString. It defaults to the object's hash code in
     * decimal.
     */
    String tag;
    String contentType;
    String url;
    /**
     * When true, a POST body is sent as "b=" followed by requestBody. Only the constructor sets
     * it.
     */
    boolean prefixBody;
    String requestBody;
    boolean isPost;
    /**
     * busy is true from start until cancel runs, and a later start spins on it.
     */
    boolean busy;
    /**
     * run checks this between steps and before each read, so cancel stops the worker at its next
     * check.
     */
    boolean cancelled;
    /**
     * When true, the body goes into an array sized from the response length and no text is
     * decoded; when false, each block is trimmed and the whole body is decoded as UTF-8 text.
     */
    boolean knownLength;
    public boolean failed;
    public String responseText;
    public byte[] responseBytes;
    /**
     * expectedLength and bytesReceived report progress only on the known-length path.
     */
    public int expectedLength;
    public int bytesReceived;
    public int responseCode;
    public String responseMessage;
    public long responseDate;
    public Hashtable responseHeaders;
    /**
     * error holds the most recent exception from run or from closing in cancel; errors are stored
     * here, not thrown.
     */
    public Exception error;
    Hashtable requestHeaders;
    Vector headerNames;
    HttpConnection connection;
    InputStream inputStream;
    OutputStream outputStream;
    Thread worker;

    public void setTag(String tag) {
        this.tag = tag;
    }

    void setError(Exception e) {
        this.error = e;
    }

    void clearRequestHeaders() {
        this.requestHeaders.clear();
    }

    public void clearHeaderNames() {
        this.headerNames.removeAllElements();
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public HttpRequest() {
        this(true);
    }

    public HttpRequest(boolean addParam) {
        this.prefixBody = addParam;
        this
                .setContentType("application/x-www-form-urlencoded");
        this.setTag(new StringBuffer().append("").append(this.hashCode())
                .toString());
    }

    public boolean isBusy() {
        return this.busy;
    }

    /**
     * The method is synchronized and guarded by cancelled, so only the first call after start
     * closes anything; later calls do nothing until start clears the flag again. The input stream
     * is closed under the connection lock, the same lock run holds while opening it.
     */
    public synchronized void cancel() {
        if (!this.cancelled) {
            this.cancelled = true;
            if (this.connection != null) {
                if (this.inputStream != null) {
                    try {
                        synchronized (this.connection) {
                            this.inputStream.close();
                        }
                    } catch (Exception e) {
                        this.setError(e);
                    }
                }
                if (this.connection != null) {
                    try {
                        synchronized (this.connection) {
                            this.connection.close();
                        }
                    } catch (Exception e) {
                        this.setError(e);
                    }
                }
                if (this.outputStream != null) {
                    try {
                        synchronized (this.outputStream) {
                            this.outputStream.close();
                        }
                    } catch (Exception e) {
                        this.setError(e);
                    }
                }
                this.outputStream = null;
            }
            // Clearing busy and worker here is what lets a waiting start continue.
            this.inputStream = null;
            this.connection = null;
            this.busy = false;
            this.worker = null;
        }
    }

    /**
     * After a finished request, cancelled is already true, so the cancel call does nothing and
     * only failed and the response fields are cleared. responseCode and the headers keep their old
     * values.
     */
    public void reset() {
        this.cancel();
        this.failed = false;
        this.responseText = null;
        this.responseBytes = null;
    }

    /**
     * A second request is not rejected. The caller is held here, waking every 50 ms, until the
     * previous worker clears busy.
     */
    public void start(String baseUrl, String suffix) {
        this.isPost = false;
        while (this.busy) {
            try {
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception e) {
                this.setError(e);
            }
        }
        // busy and cancelled must be set after reset. On a fresh object, reset's cancel sets
        // cancelled and clears busy, which would stop the new worker at once.
        this.reset();
        this.busy = true;
        this.cancelled = false;
        this.url = new StringBuffer().append(baseUrl).append(suffix)
                .toString();
        if (this.worker != null) {
        }
        this.failed = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Every return and exception path passes through the finally block, so cancel always runs when
     * the worker ends.
     */
    public void run() {
        try {
            if (this.url == null) {
                this.cancel();
                this.failed = true;
                this.busy = false;
                return;
            }
            if (this.isPost && this.requestBody == null) {
                this.cancel();
                this.failed = true;
                this.busy = false;
                return;
            }
            this.failed = false;
            if (this.cancelled) {
                this.busy = false;
                return;
            }
            // Mode 3 is Connector.READ_WRITE, which lets a POST body be written and the reply read
            // on the same connection.
            this.connection = (HttpConnection) Connector
                    .open(this.url, 3);
            if (this.isPost) {
                this.connection.setRequestMethod("POST");
            } else {
                this.connection.setRequestMethod("GET");
            }
            // This asks the server to close after one reply, which fits one request per
            // connection.
            this.connection.setRequestProperty("Connection",
                    "close");
            if (userAgent != null) {
                this.connection.setRequestProperty("User-Agent",
                        userAgent);
            }
            if (this.requestHeaders != null
                    && this.requestHeaders.size() > 0) {
                Enumeration keys = this.requestHeaders.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    String value = (String) this.requestHeaders
                            .get(key);
                    this.connection.setRequestProperty(key, value);
                    Core.log(new StringBuffer().append("HTTP:[")
                            .append(this.tag).append("]: Set header field ")
                            .append(key).toString());
                }
                // Headers are sent with this request only and then cleared, so they must be added
                // again before the next start.
                this.clearRequestHeaders();
            }
            if (this.isPost) {
                this.connection.setRequestProperty("Content-Type",
                        this.contentType);
                String body;
                if (this.prefixBody) {
                    body = new StringBuffer().append("b=")
                            .append(this.requestBody).toString();
                } else {
                    body = this.requestBody;
                }
                // Content-Length counts encoded bytes, not characters. For example, prefixBody
                // with requestBody "abc" sends "b=abc" and a length of 5.
                byte[] bodyBytes = body.getBytes();
                this.connection.setRequestProperty(
                        "Content-Length", String.valueOf(bodyBytes.length));
                this.outputStream = this.connection.openOutputStream();
                this.outputStream.write(bodyBytes, 0, bodyBytes.length);
                this.outputStream.flush();
            }
            // Reading the response code makes the connection send the request, so every request
            // property must be set before this point.
            this.responseCode = this.connection.getResponseCode();
            this.responseMessage = this.connection
                    .getResponseMessage();
            this.responseDate = this.connection.getDate();
            // Only names placed in headerNames before start are looked up. Headers the server did
            // not send are skipped, and the name list is cleared afterwards.
            if (this.headerNames != null && this.headerNames.size() > 0) {
                int i = 0;
                while (i < this.headerNames.size()) {
                    String headerName = (String) this.headerNames
                            .elementAt(i);
                    String headerValue = this.connection
                            .getHeaderField(headerName);
                    if (headerValue != null) {
                        this.responseHeaders.put(headerName, headerValue);
                    }
                    i++;
                }
                this.clearHeaderNames();
            }
            // Any status other than 200 or 202 ends the request as failed, and no body is read.
            if (this.responseCode != 200
                    && this.responseCode != 202) {
                this.cancel();
                this.failed = true;
                this.busy = false;
                return;
            }
            if (this.cancelled) {
                this.busy = false;
                return;
            }
            // The stream is opened under the connection lock, so a concurrent cancel cannot close
            // the connection halfway through.
            synchronized (this.connection) {
                this.inputStream = this.connection.openInputStream();
            }
            Thread.yield();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // HttpConnection.getLength returns -1 when the length is unknown. In that case no
            // array is made, and the bytes collect in bos instead.
            if (this.knownLength) {
                this.expectedLength = ((int) this.connection
                        .getLength());
                this.bytesReceived = 0;
                if (this.expectedLength > 0) {
                    this.responseBytes = new byte[this.expectedLength];
                }
            }
            byte[] buffer = new byte[256];
            int n = 0;
            int offset = 0;
            int k = 0;
            while (k != -1) {
                if (this.cancelled) {
                    this.busy = false;
                    return;
                }
                // The buffer is zeroed before each read because the unknown-length path finds the
                // end of the data by scanning for the last nonzero byte.
                for (k = 0; k < 256; k++) {
                    buffer[k] = 0;
                }
                k = this.inputStream.read(buffer, 0, 256);
                if (k == -1) {
                    break;
                }
                // Here the block length comes from the last nonzero byte, not from read's count.
                // If that byte is at index 99, k becomes 100.
                if (!this.knownLength) {
                    n = 255;
                    while (n >= 0 && buffer[n] == 0) {
                        n--;
                    }
                    k = n + 1;
                }
                if (!this.knownLength || this.responseBytes == null) {
                    bos.write(buffer, 0, k);
                } else if (k > 0
                        && offset + k <= this.responseBytes.length) {
                    System
                            .arraycopy(buffer, 0, this.responseBytes, offset,
                                    k);
                    offset += k;
                    this.bytesReceived = offset;
                }
            }
            // Only the unknown-length path sets responseText; with a known length the caller gets
            // bytes only.
            if (!this.knownLength) {
                this.responseBytes = bos.toByteArray();
                this.responseText = new String(this.responseBytes,
                        "UTF-8");
            } else if (this.responseBytes == null) {
                this.responseBytes = bos.toByteArray();
                this.bytesReceived = this.responseBytes.length;
            }
            return;
        } catch (Exception e) {
            // Any exception marks the request failed and keeps the exception in error; the finally
            // block still closes everything.
            this.failed = true;
            this.busy = false;
            this.setError(e);
        } finally {
            this.cancel();
        }
    }

    public String toString() {
        return new StringBuffer().append(this.tag).append(": ").append(
                this.url).toString();
    }
}
