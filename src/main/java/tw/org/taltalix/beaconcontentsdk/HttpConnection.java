package tw.org.taltalix.beaconcontentsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * HTTP request to the beacon server over HttpURLConnection. The request is sent when its status
 * or body is first read; I/O failures are thrown as the unchecked HttpException.
 */
public class HttpConnection {

    public static class HttpException extends RuntimeException {
        public HttpException(IOException cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final HttpURLConnection connection;
    private boolean uncompress;
    private int code = -1;
    private String body;

    private HttpConnection(CharSequence url, String method) {
        try {
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (method != null) {
                connection.setRequestMethod(method);
            }
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    /** A request whose method is left to HttpURLConnection: sending a body makes it a POST. */
    public static HttpConnection connect(CharSequence url) {
        return new HttpConnection(url, null);
    }

    public static HttpConnection post(CharSequence url) {
        return new HttpConnection(url, "POST");
    }

    public static HttpConnection get(CharSequence url) {
        return new HttpConnection(url, "GET");
    }

    public HttpConnection contentType(String value) {
        connection.setRequestProperty("Content-Type", value + "; charset=UTF-8");
        return this;
    }

    public HttpConnection accept(String value) {
        connection.setRequestProperty("Accept", value);
        return this;
    }

    public HttpConnection connectTimeout(int milliseconds) {
        connection.setConnectTimeout(milliseconds);
        return this;
    }

    public HttpConnection readTimeout(int milliseconds) {
        connection.setReadTimeout(milliseconds);
        return this;
    }

    /** Whether a gzip-encoded response is unpacked when its body is read. */
    public HttpConnection uncompress(boolean uncompress) {
        this.uncompress = uncompress;
        if (uncompress) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        return this;
    }

    public HttpConnection useCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
        return this;
    }

    /** Writes the request body, UTF-8 encoded. */
    public HttpConnection send(String data) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new HttpException(e);
        }
        return this;
    }

    public int code() {
        if (code == -1) {
            try {
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new HttpException(e);
            }
        }
        return code;
    }

    /** Whether the status is 200 OK. */
    public boolean ok() {
        return code() == HttpURLConnection.HTTP_OK;
    }

    /** Whether the status is any 2xx. */
    public boolean isSuccess() {
        return code() / 100 == 2;
    }

    /** The response body as text; for an error status, the body of the error. */
    public String body() {
        if (body == null) {
            try {
                InputStream in = isSuccess() ? connection.getInputStream() : connection.getErrorStream();
                if (in == null) {
                    body = "";
                    return body;
                }
                if (uncompress && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                in.close();
                body = bytes.toString(StandardCharsets.UTF_8.name());
            } catch (IOException e) {
                throw new HttpException(e);
            } finally {
                connection.disconnect();
            }
        }
        return body;
    }

    public String getBody() {
        return body();
    }
}
