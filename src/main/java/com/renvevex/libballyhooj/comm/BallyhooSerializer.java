/*
 * Converts between Java values and XML-RPC text with the Apache XML-RPC library and no transport.
 * serialize writes a method call, serialize_response writes a result or, for an h value, a fault,
 * and deserialize parses either a call or a response. All three share one UTF-8 config with
 * extensions enabled and one TypeFactory that refuses to write values outside the plain XML-RPC
 * kinds and gives no parser for serialized Java objects. Writing goes through write, which renders
 * into a byte buffer; reading goes through parse with a new SAX reader each time. Library errors
 * come out as IOException.
 */
package com.renvevex.libballyhooj.comm;

import com.renvevex.libballyhooj.exceptions.BallyhooException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcConfig;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.common.XmlRpcWorkerFactory;
import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.DefaultXMLWriterFactory;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.TypeSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.caltetec.android.c;
import org.caltetec.android.h;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML-RPC text of calls, results and faults. Structs read back as HashMap, arrays as Object[];
 * nil and 64-bit integers are written with the extension types.
 */
public class BallyhooSerializer {
    /**
     * Shared by every writer, every parser and the anonymous controller, so any change to it
     * alters all output and parsing.
     */
    private final XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
    private final TypeFactory typeFactory;

    public BallyhooSerializer() {
        config.setEncoding("UTF-8");
        // Allows null values and longs.
        config.setEnabledForExtensions(true);
        // The controller exists only to hand config to TypeFactoryImpl; its worker factory is null
        // because this class only writes and parses text and creates no workers.
        typeFactory = new TypeFactoryImpl(new XmlRpcController() {
            @Override
            protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory() {
                return null;
            }

            @Override
            public XmlRpcConfig getConfig() {
                return config;
            }
        }) {
            // Other objects, such as an exception, are not values that can be sent.
            @Override
            public TypeSerializer getSerializer(XmlRpcStreamConfig streamConfig, Object value) throws SAXException {
                // null skips this check and is left to the superclass. For example, a Character is
                // neither a String nor a Number, so it throws here, and write turns that into
                // IOException "Can't write xmlrpc".
                if (value != null && !(value instanceof String || value instanceof Number
                        || value instanceof Boolean || value instanceof Date || value instanceof byte[]
                        || value instanceof Map || value instanceof Object[] || value instanceof List))
                    throw new SAXException("not an XML-RPC value: " + value.getClass().getName());
                return super.getSerializer(streamConfig, value);
            }

            // Serialized Java objects are not accepted when reading.
            @Override
            public TypeParser getParser(XmlRpcStreamConfig streamConfig, NamespaceContextImpl context,
                                        String uri, String localName) {
                // For a serializable-tagged value in the extensions namespace this returns null,
                // leaving the library without the default parser that would rebuild a Java object
                // from the bytes.
                if (XmlRpcWriter.EXTENSIONS_URI.equals(uri)
                        && SerializableSerializer.SERIALIZABLE_TAG.equals(localName))
                    return null;
                return super.getParser(streamConfig, context, uri, localName);
            }
        };
    }

    public String serialize(final String method, final Object[] args) throws IOException {
        // Null args become an empty array, so getParameterCount gives 0 and the call is written
        // with no parameters.
        final Object[] params = args == null ? new Object[0] : args;
        return write(writer -> writer.write(new XmlRpcRequest() {
            @Override
            public XmlRpcRequestConfig getConfig() {
                return config;
            }

            @Override
            public String getMethodName() {
                return method;
            }

            @Override
            public int getParameterCount() {
                return params.length;
            }

            @Override
            public Object getParameter(int index) {
                return params[index];
            }
        }));
    }

    /**
     * A fault value becomes a fault response; anything else is the result.
     */
    public String serialize_response(final Object value) throws IOException {
        // Tested first so that an h value is written as a fault, never as an ordinary result.
        if (value instanceof h) {
            final h fault = (h) value;
            return write(writer -> writer.write(config, fault.b(), fault.a()));
        }
        // Any other value, null included, goes through the same type check, so an unsupported type
        // ends in IOException.
        return write(writer -> writer.write(config, value));
    }

    /**
     * Returns a call as c, a fault as BallyhooException, else the result value.
     */
    public Object deserialize(String xml) throws IOException {
        try {
            // A new reader for each call, so concurrent deserialize calls share no parser state.
            XMLReader reader = SAXParsers.newXMLReader();
            // Requests are told apart from responses only by the substring "<methodCall"; all
            // other text goes to the response parser.
            if (xml.contains("<methodCall")) {
                XmlRpcRequestParser parser = new XmlRpcRequestParser(config, typeFactory);
                parse(reader, parser, xml);
                List<Object> params = parser.getParams();
                // A null parameter list is replaced with an empty ArrayList, so c always receives
                // a non-null list.
                return new c(parser.getMethodName(), params != null ? params : new ArrayList<>());
            }
            XmlRpcResponseParser parser = new XmlRpcResponseParser(config, typeFactory);
            parse(reader, parser, xml);
            // The fault is returned, not thrown, so callers must check the type of the result to
            // tell a fault from a value.
            if (!parser.isSuccess())
                return new BallyhooException(parser.getErrorCode(), parser.getErrorMessage());
            return parser.getResult();
        } catch (XmlRpcException | SAXException e) {
            // Malformed XML and XML-RPC errors both become IOException "Invalid xmlrpc", with the
            // original exception kept as the cause.
            throw new IOException("Invalid xmlrpc", e);
        }
    }

    private void parse(XMLReader reader, ContentHandler handler, String xml) throws IOException, SAXException {
        // The handler must be set before parse, because the reader sends its SAX events to
        // whatever handler is set at that moment.
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }

    private interface WriteBlock {
        void write(XmlRpcWriter writer) throws SAXException;
    }

    /**
     * Output is collected in memory and decoded as UTF-8 to match the encoding set on config in
     * the constructor; if that encoding changed, this decoding would no longer match the bytes.
     */
    private String write(WriteBlock block) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A new XML writer for each call, bound to this call's buffer, so separate writes
            // never mix output.
            ContentHandler handler = new DefaultXMLWriterFactory().getXmlWriter(config, out);
            block.write(new XmlRpcWriter(config, handler, typeFactory));
        } catch (XmlRpcException | SAXException e) {
            throw new IOException("Can't write xmlrpc", e);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
