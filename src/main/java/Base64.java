public final class Base64 {

    /**
     * Encodes a chunk of data
     *
     * @param inBuff An array of bytes to be encoded
     *
     * @return A string containing the encoded data
     */
    public static final String encode( byte[] inBuff ) {
        StringBuffer outString = new StringBuffer();

        // The Base64 alorithm processes 3 bytes at a time
        for( int i = 0; i < inBuff.length; i+=3 ) {
            char[] encodedChars = encodeBlock( inBuff, i );
            outString.append( encodedChars );
        }
    return outString.toString();
    }

    /**
     * Encodes a block of 3 bytes into 4 base64 characters
     *
     * @param inBlock The data to be encoded
     * @param startIndex The index of the first byte in the block
     *
     * @return An array of 4 characters
     */
    protected static final char[] encodeBlock( byte[] inBlock, int startIndex ) {
        char[] encodedChars = new char[ 4 ];
        int bytesToRead = Math.min( 2, inBlock.length - startIndex - 1 );
        int inBuff = 0;

        // Read up to 3 bytes into a buffer
        for( int i = 0; i <= bytesToRead; i++ ) {
            int val = ( ( inBlock[ startIndex + i ] >= 0 ) ? ( int )inBlock[ startIndex + i ] :
                        inBlock[ startIndex + i ] + 256 );
            inBuff += val << ( 8 * ( 2 - i ) );
        }

        // Convert the bits in the buffer to Base 64 characters
        for( int i = 0; i < 4; i++ ) {

            // Right shift to get the six bits into a char and extract them
            encodedChars[ i ] = toBase64Char( ( inBuff >>> ( 6 * ( 3 - i ) ) & 0x3F ) );
        }

        // For the final block of data, append equal signs
        if( bytesToRead < 1 ) {
            encodedChars[ 2 ] = '=';
        }
        if( bytesToRead < 2 ) {
            encodedChars[ 3 ] = '=';
        }

        return encodedChars;
    }

    /**
     * Translates a six-bit integer to its corresponding character in the Base64 alphabet.
     *
     * @param inInt The six-bit integer to be translated
     *
     * @return The corresponding Base64 character
     */
    protected static final char toBase64Char( int inInt ) {
        if( ( inInt >= 0 ) && ( inInt <= 25 ) ) {
            return ( char )( inInt + 65 );
        }
        else if( ( inInt >= 26 ) && ( inInt <= 51 ) ) {
            return ( char )( ( inInt - 26 ) + 97 );
        }
        else if( ( inInt >= 52 ) && ( inInt <= 61 ) ) {
            return ( char )( ( inInt - 52 ) + 48 );
        }
        else if( inInt == 62 ) {
            return '+';
        }
        else if( inInt == 63 ) {
            return '/';
        }
        else {

            // Not a six-bit value
            return '?';
        }
    }

    public static final byte[] decode( String inString ) {
        byte[] outBuff = null;
        int padding = 0;
        if( inString.length() == 0 ) {
            return new byte[ 0 ];
        }

        // Strip off the padding (equals signs)
        int endIndex = inString.length() - 1;
        while( inString.charAt( endIndex ) == '=' ) {
            endIndex--;
        }
        inString = inString.substring( 0, endIndex + 1 );

        // Pad with equals signs to the end if we are short of an even block of 4
        int shortSize = 4 - ( inString.length() - ( inString.length() / 4 ) * 4 );
        for( int i = 0; i < shortSize; i++ ) {
            if( shortSize != 4 ) {
                inString = inString + "=";
            }
        }
        for( int i = inString.length() - 1; true; i-- ) {
            if( inString.charAt( i ) == '=' ) {
                padding++;
            }
            else {
                break;
            }
        }

        int outBuffSize = ( inString.length() * 3 / 4 ) - padding;
        outBuff = new byte[ outBuffSize ];
        int outBuffIndex = 0;

        for( int i = 0; i < inString.length(); i += 4 ) {

            // Add six bits from the first byte
            int inBuff = fromBase64Char( inString.charAt( i ) ) << 18;
            // Add six bits from the second byte
            inBuff += fromBase64Char( inString.charAt( i + 1 ) ) << 12;
            // Add six bits from the third byte
            inBuff += fromBase64Char( inString.charAt( i + 2 ) ) << 6;
            // Add six bits from the fourth byte
            inBuff += fromBase64Char( inString.charAt( i + 3 ) );

            // Add each of the restored bytes individually
            for( int j = 0; j < 3; j++ ) {
                if( outBuffIndex + j < outBuff.length ) {
                    outBuff[ outBuffIndex + j ] = ( byte )( ( ( inBuff >> ( 8 * ( 2 - j ) ) ) & 0xFF ) );
                }
            }

            outBuffIndex += 3;
        }
    return outBuff;
    }

    protected static final int fromBase64Char( char inChar ) {
        int retVal = -1;

        if( ( inChar >= 'A' ) && ( inChar <= 'Z' ) ) {
            retVal = inChar - 65;
        }
        else if( ( inChar >= 'a' ) && ( inChar <= 'z' ) ) {
            retVal = inChar - 97 + 26;
        }
        else if( ( inChar >= '0' ) && ( inChar <= '9' ) ) {
            retVal = inChar - 48 + 52;
        }
        else if( inChar == '+' ) {
            retVal = 62;
        }
        else if( inChar == '/' ) {
            retVal = 63;
        }
        else if( inChar == '=' ) {
            retVal = 0;
        }

        return retVal;
    }
}
