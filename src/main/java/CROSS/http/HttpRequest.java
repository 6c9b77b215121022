package CROSS.http;

import CROSS.log.LogInit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/** A request to the CROSS server: its type, headers and multipart body, and then its response. */
public class HttpRequest {

    static final Logger LOGGER = LogInit.getLogger();
    private final String type;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final FormDataMultiPart body = new FormDataMultiPart();
    private Response response;

    private HttpRequest(String type) {
        this.type = type;
    }

    public static HttpRequest newRequest(String type) {
        return new HttpRequest(type);
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The body; a request without parts carries its type as its one field. */
    public FormDataMultiPart getBody() {
        if (body.getBodyParts().isEmpty()) {
            body.field("request", type);
        }
        return body;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value == null ? "" : value);
    }

    /** The response's header once there is a response, else the request's. */
    public String getHeader(String name) {
        if (response != null && response.getHeaderString(name) != null) {
            return response.getHeaderString(name);
        }
        return headers.get(name);
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    /** Adds the file, gzipped when compress, as a base64 part of the body; 200 when it is in. */
    public Response setBASE64MimeMultiPartResponseIntoBody(String name, String mime, java.io.File file, boolean compress) {
        try {
            byte[] b = Files.readAllBytes(new CROSS.os.filesystem.File(file).toPath());
            if (compress) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                    gz.write(b);
                }
                b = bos.toByteArray();
            }
            FormDataBodyPart part = new FormDataBodyPart(name, Base64.getMimeEncoder().encodeToString(b), MediaType.valueOf(mime));
            part.getHeaders().putSingle("Content-Transfer-Encoding", "base64");
            if (compress) {
                part.getHeaders().putSingle("Content-Encoding", "gzip");
            }
            body.bodyPart(part);
            return Response.ok().build();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot add {} to the request", file, e);
            return Response.serverError().build();
        }
    }
}
