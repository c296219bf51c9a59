/*
 * Streams a multipart/form-data POST straight into an HttpURLConnection. The constructor sets up
 * the connection and a random boundary. Each setParameter call adds one file part, and the first
 * such call opens the output stream. post then writes the closing delimiter, closes the output and
 * returns the response stream. The call order is any number of setParameter calls followed by
 * exactly one post.
 */
package com.norvavo.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST of files.
 */
public class ClientHttpRequest
{
    private static final String CRLF = "\r\n";

    private final HttpURLConnection connection;
    /**
     * A random boundary per request makes it unlikely that the marker text appears inside a file's
     * bytes.
     */
    private final String boundary = "----ApplauseBoundary" + Strings.randomString();
    private OutputStream out;

    public ClientHttpRequest( String absoluteUrl ) throws IOException
    {
        connection = (HttpURLConnection) new URL( absoluteUrl ).openConnection();
        connection.setDoOutput( true );
        connection.setRequestMethod( "POST" );
        connection.setReadTimeout( 30000 );
        connection.setConnectTimeout( 30000 );
        // This has to be set before the output stream is opened, because request properties cannot
        // change once the connection is made.
        connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
    }

    /**
     * Adds a file part and copies the stream into it, then closes the stream. A null MIME type is
     * sent as application/octet-stream.
     */
    public void setParameter( String name, String fileName, InputStream in, String mimeType ) throws IOException
    {
        // Opening the stream connects the request, so the headers set in the constructor are final
        // from this point.
        if( out == null )
            out = connection.getOutputStream();
        // Each part starts with a delimiter line, then the disposition and the content type, then
        // a blank line. A part named file with file name a.png and a null type gets the header
        // Content-Type: application/octet-stream.
        write( "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + (mimeType == null ? "application/octet-stream" : mimeType) + CRLF + CRLF );
        try
        {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1.
            for( int read; (read = in.read( buffer )) != -1; )
                out.write( buffer, 0, read );
        }
        finally
        {
            // The stream is closed even when the copy throws.
            in.close();
        }
        // The CRLF ends the part's bytes ahead of the next delimiter line.
        write( CRLF );
    }

    /**
     * Ends the body and sends it; an HTTP error status throws IOException.
     */
    public InputStream post() throws IOException
    {
        if( out == null )
            out = connection.getOutputStream();
        // The closing delimiter carries a trailing "--", which marks the end of the body.
        write( "--" + boundary + "--" + CRLF );
        out.close();
        // getInputStream is what sends the request and waits for the response.
        return connection.getInputStream();
    }

    private void write( String text ) throws IOException
    {
        out.write( text.getBytes( "UTF-8" ) );
    }
}
