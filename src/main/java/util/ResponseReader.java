package util;

import java.io.IOException;

import okhttp3.ResponseBody;
import okio.BufferedSource;

public final class ResponseReader {
    private ResponseReader() {
    }

    /** The body as UTF-8 text; a body over maxBytes is refused. */
    public static String readBody(ResponseBody body, long maxBytes) throws IOException {
        if (body == null) {
            return "";
        }
        BufferedSource source = body.source();
        if (source.request(maxBytes + 1)) {
            throw new IOException("响应过大");
        }
        return source.getBuffer().readUtf8();
    }
}
