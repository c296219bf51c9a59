package com.norvavo.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * File utilities.
 */
public final class Files
{

    // Prohibits the instantiation
    private Files()
    {
    }

    /**
     * Reads all lines from the stream. If an IOError is encountered while
     * reading lines, then <code>null</code> is returned. If no line is
     * available to read, then an empty array will be returned. Stream is
     * closed after reading.
     * 
     * @param is The input stream
     * @return Array of lines -- in the order they appear in the stream
     */
    public static String[] readLines( InputStream is )
    {
        // Returns null on a read error and an empty array for an empty stream; the stream is
        // closed in every case.
        BufferedReader br = null;
        String[] result = null;
        List<String> lines = new ArrayList<String>();
        try
        {
            // Decodes with the platform default charset, using a 1024-character buffer.
            br = new BufferedReader( new InputStreamReader( new DataInputStream( is ) ), 1024 );
            String line = null;
            while( ( line = br.readLine() ) != null )
            {
                lines.add( line );
            }
            // Reached only when reading finished without error, so result stays null after an
            // IOException.
            result = lines.toArray( new String[lines.size()] );
        }
        catch( IOException ex )
        {
            // do nothing
        }
        finally
        {
            if( br != null )
                try
                {
                    br.close();
                }
                catch( IOException ex )
                {
                }
        }
        return result;
    }

    /** See {@link #readLines(InputStream)} */
    public static String[] readLines( File file )
    {
        if( file == null )
            throw new IllegalArgumentException( "File must not be null." );
        String[] result = null;
        try
        {
            // A missing file gives null, the same result as a read error.
            result = readLines( new FileInputStream( file ) );
        }
        catch( FileNotFoundException ex )
        {
            // do nothing
        }
        return result;
    }

    /**
     * Reads all lines from the file, starting from the certain position. If an
     * IOError is encountered while reading, then <code>null</code> is
     * returned. If no character is available to read, then an empty string
     * will be returned.
     */
    public static String readFile( File file, long offset )
    {
        if( file == null )
            throw new IllegalArgumentException( "File must not be null." );
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try
        {
            char[] buf = new char[1024];
            br = new BufferedReader( new FileReader( file ), buf.length );
            // The offset counts characters after decoding, not bytes; skipping past the end simply
            // yields an empty string.
            br.skip( offset );
            int count;
            // The loop ends only at end of stream (-1); a read of zero characters just appends
            // nothing.
            while( ( count = br.read( buf ) ) >= 0 )
            {
                sb.append( String.valueOf( buf, 0, count ) );
            }
        }
        catch( IOException ex )
        {
            // An error anywhere, including while skipping, discards the partial text and returns
            // null.
            return null;
        }
        finally
        {
            if( br != null )
                try
                {
                    br.close();
                }
                catch( IOException ex )
                {
                }
        }
        return sb.toString();
    }

    /**
     * Tries to read 'array.length' bytes from the stream. When the method
     * exists, the array will be filled with bytes, read from the stream. If the
     * stream doesn't contain enough byte to fill the array, then <code>false</code> 
     * will be returned. Otherwise, <code>true</code> will be returned.
     * 
     * @throws IOException If an I/O-error occurs
     * @throws IllegalArgumentException If stream is null or array is null
     */
    public static boolean read( InputStream is, byte[] bytes ) throws IOException
    {
        if( is == null )
            throw new IllegalArgumentException( "Stream must not be null" );
        if( bytes == null )
            throw new IllegalArgumentException( "Target array must not be null" );
        // A single read may return fewer bytes than asked for, so reading repeats until the array
        // is full or the stream ends.
        for( int index = 0; index < bytes.length; )
        {
            int n = is.read( bytes, index, bytes.length - index );
            // If the stream ends before the array is full, the bytes already read stay in the
            // array but false is returned.
            if( n < 0 )
                return false;
            index += n;
        }
        return true;
    }

    /**
     * Reads all available bytes from the stream to the string. If no bytes can
     * be read, the empty string will be returned. If any IOError occurs,
     * <code>null</code> is returned.
     */
    public static String readAll( InputStream is )
    {
        if( is == null )
            throw new IllegalArgumentException( "Stream must not be null" );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream( 256 );
        String result = null;
        // The stream is not closed here; the caller keeps ownership of it.
        byte[] buf = new byte[256];
        try
        {
            while( true )
            {
                int n = is.read( buf );
                if( n < 0 )
                    break;
                bytes.write( buf, 0, n );
            }
            // The bytes are decoded once with the default charset, so a multi-byte character
            // split across chunks stays whole. On an IOException this line is skipped and null is
            // returned, not the partial text.
            result = bytes.toString();
        }
        catch( IOException ex )
        {
        }
        return result;
    }

    /**
     * Reads all bytes from the input stream and returns them as array. If an
     * IOError occurs while reading, all bytes read before the error occurs will
     * be returned.
     */
    public static byte[] readAllBytes( InputStream is )
    {
        if( is == null )
            throw new IllegalArgumentException( "Stream must not be null" );
        // Errors are swallowed by copyStream, so the result holds whatever was read before the
        // failure.
        ByteArrayOutputStream baos = new ByteArrayOutputStream( 256 );
        copyStream( is, baos );
        return baos.toByteArray();
    }

    /**
     * Pours all data from the input stream into the output stream. If an
     * IOError occurs during reading or writing, then all data before the error
     * will be written.
     * 
     * @throws java.lang.IllegalArgumentException if any passed stream is null
     */
    public static void copyStream( InputStream is, OutputStream os )
    {
        if( is == null )
            throw new IllegalArgumentException( "Input stream must not be null" );
        if( os == null )
            throw new IllegalArgumentException( "Output stream must not be null" );
        // Neither stream is closed or flushed; the caller owns both.
        byte[] buf = new byte[256];
        try
        {
            while( true )
            {
                int n = is.read( buf );
                if( n < 0 )
                    break;
                os.write( buf, 0, n );
            }
        }
        catch( IOException ex )
        {
        }
    }

    /**
     * Converts the stream into map of key, value pairs. Supposes that input is
     * key: value
     */
    public static Map<String, String> readMap( InputStream is )
    {
        Map<String, String> res = new HashMap<String, String>();
        // Takes ownership of the stream: readLines closes it.
        String[] lines = readLines( is );
        if( lines == null )
            res = new HashMap<String, String>();
        else
        {
            for( String s : lines )
            {
                String[] splitted = s.split( ":", 2 );
                // Lines without a colon are skipped; the value keeps any further colons; a later
                // duplicate key overwrites the earlier value.
                if( splitted.length >= 2 )
                {
                    for( int i = 0; i < splitted.length; i++ )
                        splitted[i] = splitted[i].trim();
                    res.put( splitted[0], splitted[1] );
                }
            }
        }
        return res;
    }

    public static Map<String, String> readMap( File file )
    {
        Map<String, String> map;
        try
        {
            // A missing file gives an empty map rather than an error.
            map = readMap( new FileInputStream( file ) );
        }
        catch( FileNotFoundException ex )
        {
            map = new HashMap<String, String>();
        }
        return map;
    }

    /**
     * Returns the extension of the filename passed. The extension is defined as
     * suffix (substring after the last period) of the filename.
     * 
     * <p>
     * For example, for the .tar.gz archive the '.gz' will be returned. If the
     * filename passed to the function is null, null will be returned. Else, if
     * there is no any extension for the file (no period in filename), the empty
     * string will be returned.
     * 
     * @param file
     *            name of the file
     * @return the extensionof the file
     */
    public static String getExtension( String file )
    {
        String result;
        if( file == null )
            result = null;
        else
        {
            // The result includes the period, e.g. "a.tar.gz" gives ".gz"; a leading dot, as in
            // ".rc", gives the whole name.
            int index = file.lastIndexOf( '.' );
            if( index == -1 )
                result = "";
            else
                result = file.substring( index );
        }
        return result;
    }

    /**
     * Returns the base name of the filename. The base of the file is the part
     * before the last period for example: 'file.tar.gz' -> 'file.tar'
     */
    public static String getBaseName( String file )
    {
        String result;
        if( file == null )
            result = null;
        else
        {
            // A name that starts with its only period, such as ".rc", gives an empty base name.
            int index = file.lastIndexOf( '.' );
            if( index == -1 )
                result = file;
            else
                result = file.substring( 0, index );
        }
        return result;
    }

    /** Copies source file to destination */
    public static void copyFile( File sourceFile, File destFile ) throws IOException
    {
        // A destination that already exists is reused; FileOutputStream below truncates it before
        // the copy.
        if( !destFile.exists() )
        {
            if( !destFile.createNewFile() )
            {
                throw new IOException();
            }
        }

        FileChannel source = null;
        FileChannel destination = null;

        try
        {
            source = new FileInputStream( sourceFile ).getChannel();
            destination = new FileOutputStream( destFile ).getChannel();

            // Copies at most source.size() bytes in a single transferFrom call, which may transfer
            // fewer bytes than requested.
            destination.transferFrom( source, 0, source.size() );
        }
        finally
        {
            // Both channels are closed here; if closing the source throws, the destination channel
            // stays open.
            if( source != null )
            {
                source.close();
            }
            if( destination != null )
            {
                destination.close();
            }
        }
    }

    /**
     * Returns a random file name, with the given prefix and extension. If the
     * extension is null, the empty string is used. If the prefix is <code>null</code>,
     * the empty string is used.
     */
    public static String getRandomName( String prefix, String extension )
    {
        // Null parts become empty strings, so the result always holds at least the random part.
        final String prefix2 = prefix == null ? "" : prefix;
        final String extension2 = extension == null ? "" : extension;
        final String name = Strings.randomString();
        return prefix2 + name + extension2;
    }

}
