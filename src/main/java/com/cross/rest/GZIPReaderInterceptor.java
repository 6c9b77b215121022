/*
 * Decompresses an entity marked with Content-Encoding gzip before it is read; any other entity
 * passes through unchanged.
 */
package com.cross.rest;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

/** Unpacks an entity that arrives gzipped. */
public class GZIPReaderInterceptor implements ReaderInterceptor {

    @Override
    public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
        if ("gzip".equalsIgnoreCase(context.getHeaders().getFirst("Content-Encoding"))) {
            // The header is dropped once the stream is wrapped, so later readers do not treat the
            // already unpacked data as gzip.
            context.getHeaders().remove("Content-Encoding");
            context.setInputStream(new GZIPInputStream(context.getInputStream()));
        }
        return context.proceed();
    }
}
