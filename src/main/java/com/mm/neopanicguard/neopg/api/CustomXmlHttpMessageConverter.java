/*
 * Spring message converter that reads and writes XML through a Simple XML Serializer, using
 * Persister unless another serializer is supplied. Reading strips a byte order mark and decodes
 * with the charset from the Content-Type header, falling back to UTF-8. Read failures are logged
 * and return null, while write failures are thrown.
 */
package com.mm.neopanicguard.neopg.api;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.Assert;

@SuppressWarnings("unchecked")
public class CustomXmlHttpMessageConverter extends AbstractHttpMessageConverter<Object> {
    static final String TAG = CustomXmlHttpMessageConverter.class.getSimpleName();

    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    /**
     * Required to be non-null by setSerializer, which both constructors go through.
     */
    private Serializer serializer;

    /**
     * Construct a new {@code CustomXmlHttpMessageConverter} with default {@link Persister} using a
     * {@code Persister}.
     */
    public CustomXmlHttpMessageConverter() {
        this(new Persister());
    }

    /**
     * Construct a new {@code CustomXmlHttpMessageConverter} with a custom {@link Serializer}
     * using a {@code Serializer}.
     */
    public CustomXmlHttpMessageConverter(Serializer serializer) {
        super(MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_WILDCARD_XML);
        setSerializer(serializer);
    }

    /**
     * Set the serializer used by this converter.
     *
     * @param serializer the serializer
     */
    public void setSerializer(Serializer serializer) {
        // Spring's Assert.notNull throws IllegalArgumentException, so a null serializer is
        // rejected at construction time.
        Assert.notNull(serializer, "'serializer' must not be null");
        this.serializer = serializer;
    }

    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        // Only the media type is checked, so any target class is accepted for reading when the
        // content is XML.
        return canRead(mediaType);
    }

    @Override
    public boolean canWrite(Class<?> clazz, MediaType mediaType) {
        // Writing needs both a @Root-annotated class and an XML media type.
        return clazz.isAnnotationPresent(Root.class) && canWrite(mediaType);
    }

    /**
     * Both canRead and canWrite are overridden without calling this method, so reaching it means
     * the converter was called through a path other than those two.
     */
    @Override
    protected boolean supports(Class<?> clazz) {
        // The check on 'clazz' happens in the 'canWrite' and 'canRead' methods
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        // The charset is resolved from the headers and compared by identity with the platform
        // default. A match skips a UTF-8 BOM; otherwise a UTF-16BE BOM is skipped. The false flag
        // keeps the BOM out of the stream the parser sees.
        BOMInputStream impl = new BOMInputStream(inputMessage.getBody(), false, getCharset(inputMessage.getHeaders()) == Charset.defaultCharset() ? new ByteOrderMark[]{ByteOrderMark.UTF_8} : new ByteOrderMark[]{ByteOrderMark.UTF_16BE});
        InputStreamReader reader = new InputStreamReader(impl, getCharset(inputMessage.getHeaders()));

        try {
            Object obj = this.serializer.read(clazz, reader);
            // A wrong type and a parse failure both end the same way: the error is logged and null
            // is returned, so callers must handle a null body.
            if (!clazz.isInstance(obj)) {
                Log.e(TAG, (new TypeMismatchException(obj, clazz)).getLocalizedMessage());
                return null;
            } else {
                return obj;
            }
        } catch (Exception e) {
            Log.e(TAG, (new HttpMessageNotReadableException("Could not read [" + clazz + "]", e)).getLocalizedMessage());
            return null;
        }
    }

    @Override
    protected void writeInternal(Object object, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        Writer writer = new OutputStreamWriter(outputMessage.getBody(), getCharset(outputMessage.getHeaders()));

        try {
            this.serializer.write(object, writer);
            // The writer is closed only after a successful write, which flushes the encoded text
            // into the output body.
            writer.close();
        } catch (Exception e) {
            throw new HttpMessageNotWritableException("Could not write [" + object + "]", e);
        }
    }

    /**
     * Return the character set for the headers, or the {@linkplain #DEFAULT_CHARSET default} if none.
     *
     * @param headers the headers
     */
    private Charset getCharset(HttpHeaders headers) {
        // Example: "application/xml" with no charset parameter gives UTF-8, while
        // "text/xml;charset=ISO-8859-1" gives ISO-8859-1.
        if (headers != null && headers.getContentType() != null &&
                headers.getContentType().getCharSet() != null) {
            return headers.getContentType().getCharSet();
        } else {
            return DEFAULT_CHARSET;
        }
    }
}
