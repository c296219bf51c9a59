package com.norvavo.android.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

public final class Strings
{

    private Strings() {
    }

    /**
     * Returns a random token of 32 hex digits. It is used in file names that are split on '_' and
     * matched by their contents, so it holds no '_', '/' or '.'.
     */
    public static String randomString()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Returns the MD5 digest of the UTF-8 text as 32 lower-case hex digits.
     */
    public static String md5Hex( String text )
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for( byte b : digest )
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isEmptyString( String text )
    {
        return text == null || text.length() == 0;
    }

    public static String join( String[] parts, String separator )
    {
        return join(Arrays.asList(parts), separator);
    }

    public static String join( Iterable<String> parts, String separator )
    {
        StringBuilder sb = new StringBuilder();
        for( String part : parts )
        {
            if( sb.length() > 0 )
                sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }
}
