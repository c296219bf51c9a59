package com.norvavo.android.util;

import android.net.Uri;
import android.util.Base64;

import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.session.Attachment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Networking utilities.
 */
public final class Network
{

    private static final String TAG = Network.class.getSimpleName();
    private static final String ENCODING = "UTF-8";

    private static Map<String, String> TYPES;
    static
    {
        // Always true in a static initializer, so the table is filled exactly once when the class
        // loads.
        if( TYPES == null )
        {
            Map<String, String> types = new HashMap<String, String>();
            // Keys include the leading period, matching what Files.getExtension returns.
            types.put( ".png", "image/png" );
            types.put( ".jpg", "image/jpeg" );
            types.put( ".gif", "image/gif" );
            TYPES = types;
        }
    }

    private Network()
    {
    }

    /**
     * Creates the URL for the servlet, which will be requested.
     */
    private static String getURL( String target )
    {
        String urlPrefix = AppInjector.getInstance( Configuration.class ).serverURL;
        StringBuilder sb = new StringBuilder();
        sb.append( urlPrefix );
        sb.append( "/" );
        // One leading slash is dropped so that the joined URL has exactly one slash between prefix
        // and target.
        if( target.startsWith( "/" ) )
            sb.append( target.substring( 1 ) );
        else
            sb.append( target );
        return sb.toString();
    }

    /**
     * Creates a {@link android.net.Uri} for the URL passed. If the URL has no
     * http or https scheme, "http://" is prepended.
     */
    public static Uri getUri( String url )
    {
        Uri result;
        if( !url.startsWith( "http://" ) && !url.startsWith( "https://" ) )
            url = "http://" + url;
        result = Uri.parse( url );
        return result;
    }

    /**
     * Creates the tree and invokes sendRequest function.
     */
    public static JSONObject sendRequest( String target, Tree data ) throws IOException
    {
        return sendRequest( target, data.toMinifiedJSON() );
    }

    /**
     * Sends the json request to the servlet, identified by 'target' parameter.
     * Returns null if the response is not valid JSON. 'target' may start with '/'
     */
    public static JSONObject sendRequest( String target, String data ) throws IOException
    {
        URL url = new URL( getURL( target ) );
        return sendRequest( url, data, null, null );
    }

    /**
     * See {@link #sendRequest(String, String)}
     */
    public static JSONObject sendRequest( String target, String data, String login, String password ) throws IOException
    {
        URL url = new URL( getURL( target ) );
        return sendRequest( url, data, login, password );
    }

    /**
     * See {@link #sendRequest(String, String)}
     */
    public static JSONObject sendRequest( URL url, Tree data ) throws IOException
    {
        return sendRequest( url, data.toMinifiedJSON(), null, null );
    }

    /** See {@link #sendRequest(String, String)} */
    public static JSONObject sendRequest( URL url, String data, String login, String password ) throws IOException
    {
        URLConnection conn = url.openConnection();
        JSONObject response;
        // Configuring connection
        if( conn instanceof HttpURLConnection )
        {
            HttpURLConnection httpConn = (HttpURLConnection)conn;
            try
            {
                // A rejected POST method gives null, the same result as an unparseable response.
                httpConn.setRequestMethod( "POST" );
            }
            catch( ProtocolException ex )
            {
                return null;
            }
            httpConn.setDoInput( true );
            httpConn.setDoOutput( true );
            // Read and connect timeouts are each 30 seconds, and are set only for HTTP
            // connections.
            httpConn.setReadTimeout( 30000 );
            httpConn.setConnectTimeout( 30000 );
        }
        // Basic auth is added only when both login and password are present.
        if( login != null && password != null )
        {
            String auth = login + ":" + password;
            // Standard Base64 on one line (a header value may hold no line break), with the
            // platform charset for the credentials, unlike the UTF-8 body.
            conn.setRequestProperty( "Authorization", "Basic " + new String( Base64.encode( auth.getBytes(), Base64.NO_WRAP ) ) );
        }
        // Sending POST-request
        byte[] reqData = data.getBytes( ENCODING );
        OutputStream os = new BufferedOutputStream( conn.getOutputStream() );
        try
        {
            os.write( reqData );
            os.flush();
            Writer w = new StringWriter();
            // The response is read only after the body has been flushed; HTTP error statuses throw
            // IOException from getInputStream.
            Reader r = new BufferedReader( new InputStreamReader( conn.getInputStream(), ENCODING ) );
            char[] buf = new char[1024];
            while( true )
            {
                int n = r.read( buf );
                if( n == -1 )
                    break;
                w.write( buf, 0, n );
            }
            r.close();
            String resp = w.toString();
            try
            {
                response = new JSONObject( resp );
            }
            catch( JSONException ex )
            {
                // A response that is not a JSON object gives null, not an exception.
                response = null;
            }
        }
        finally
        {
            // The response reader is closed once read; a failed read leaves it to the connection.
            os.close();
        }

        return response;
    }

    /**
     * Returns the type of the file by its extension.
     * 
     * @param filename The filename or path
     * @return The type of file
     */
    private static String detectMimeType( String filename )
    {
        if( filename == null || filename.length() == 0 )
            throw new IllegalArgumentException( "Filename must not be null or empty" );
        String ext = Files.getExtension( filename );
        String type;
        // Files without an extension, or with an unknown one, give a null type.
        if( ext == null || ext.length() == 0 )
            type = null;
        else
            type = TYPES.get( ext );
        return type;
    }

    /**
     * Sends multiple files to the server, using multipart/form.
     * @param files List of attached screenshots in binary format
     * @return <code>false</code> if any error occurs while uploading
     */
    public static boolean uploadFiles( JSONArray screenshotUploadUrl, List<Attachment> files )
    {
        if( screenshotUploadUrl == null || screenshotUploadUrl.length() == 0 )
            throw new IllegalArgumentException( "URL must not be null or empty" );
        if( files == null || files.size() == 0 )
            throw new IllegalArgumentException( "No files specified for upload" );
        boolean result = false;
        try
        {
            for( Attachment entry : files )
            {
                // indexOf pairs each attachment with the URL at the same position; this depends on
                // the list holding no duplicate entries, and a shorter URL array throws
                // JSONException.
                ClientHttpRequest chr = createFilesUploadRequest( screenshotUploadUrl.getString( files.indexOf( entry ) ),
                        Protocol.MC.ATTACHMENT_SCREENSHOT, entry.getScreenshot() );
                // Any failure stops the loop, so earlier files stay uploaded while the method
                // still returns false.
                chr.post();
            }
            result = true;
        }
        catch( IOException ex )
        {
            LibLog.d( TAG, "Exception occured while uploading files", ex );
        }
        catch( JSONException ex )
        {
            LibLog.d( TAG, "Exception occured while uploading files", ex );
        }
        return result;
    }

    /**
     * Creates new instance of ClientHttpRequest, packed with file.
     * @param url upload url
     * @param param parameter of request, file should go to
     * @param file file to be appended to request
     * @throws IOException 
     * 
     */
    private static ClientHttpRequest createFilesUploadRequest( String url, String param, File file ) throws IOException,
        FileNotFoundException
    {
        ClientHttpRequest chr = new ClientHttpRequest( url );
        final String fileName = file.getName();
        // The file stream is handed over to the request here and is not closed in this method.
        chr.setParameter( param, fileName, new FileInputStream( file ), detectMimeType( fileName ) );
        return chr;
    }

}
