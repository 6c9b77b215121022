package CROSS.client;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.BodyPart;

/** The CROSS server's answer: the response and its multipart parts by name. */
public class CROSSHttpResponse {

    public Response response;
    public final Map<String, BodyPart> mbp = new HashMap<>();
}
