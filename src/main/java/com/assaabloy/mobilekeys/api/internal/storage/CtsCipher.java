/*
 * Encrypts and decrypts byte arrays with AES in CBC mode wrapped in BouncyCastle's
 * ciphertext-stealing CTSBlockCipher, so the output is as long as the input. encrypt and decrypt
 * are the entry points. Lengths that are a multiple of 16 go straight to crypt. Other lengths are
 * padded, or their final block is decrypted on its own, and the blocks are then spliced, with each
 * step calling crypt. crypt builds a new cipher on every call from the subclass's getIv bytes and
 * runs processBlocks. Static state set in the initializer, including expectedIv and the tables
 * read by decodeString and decodeName, is shared by every instance.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.stringdecoder.feistel.FeistelBlock;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class CtsCipher
{
    private static byte[] nameTable = null;
    private static int nameSeed;
    private static int[] decodeKeys;
    private static int decodeCounter;
    private static int decodeResult;
    private static int flowResult;
    private static int flowCounter;
    /**
     * Hex-decoded in the static initializer. crypt compares each getIv result against it, and only
     * DefaultIvCipher may use a matching value.
     */
    static final byte[] expectedIv;

    static
    {
        nameSeed = 0;
        initNameTable();
        decodeCounter = 0;
        decodeResult = 1;
        flowResult = 0;
        flowCounter = 1;
        initDecodeKeys();
        int[] encoded = {};
        int length = View.MeasureSpec.makeMeasureSpec( 0, 0 ) + 32;
        Object[] out = new Object[ 1 ];
        decodeString( encoded, length, out );
        // The decoded text is read as hex digits and turned into bytes. intern makes repeated
        // decodes of equal text share one String instance.
        expectedIv = HexUtils.toBytes( ( (String) out[ 0 ] ).intern() );
        int step = flowCounter + 103;
        flowResult = step % 128;
        if( step % 2 != 0 )
        {
            throw null;
        }
    }

    /**
     * Runs one full pass over data in the given direction and returns exactly the bytes the cipher
     * produced. A new CTSBlockCipher is built on every call, so no chaining state carries over
     * between calls.
     */
    private byte[] crypt( byte[] data, boolean isEncrypt )
    {
        // -------------------- Setup cipher --------------------
        AESEngine aesEngine = new AESEngine();
        CBCBlockCipher cbcEngine = new CBCBlockCipher( aesEngine );
        org.bouncycastle.crypto.modes.CTSBlockCipher cipher = new org.bouncycastle.crypto.modes.CTSBlockCipher( cbcEngine );


        // -------------------- Check IV --------------------
        byte[] iv = getIv();

        // If getIv returns bytes equal to expectedIv, the call fails with a SecurityException
        // unless this object is a DefaultIvCipher.
        if( Arrays.equals( expectedIv, iv ) )
        {
            int step = flowResult + 103;
            flowCounter = step % 128;
            if( step % 2 == 0 )
            {
                throw null;
            }

            if( !( this instanceof DefaultIvCipher ) )
            {
                int[] encoded = {};
                int length = ( android.os.Process.myTid() >> 22 ) + 48;
                Object[] out = new Object[ 1 ];
                decodeString( encoded, length, out );
                String message = ( (String) out[ 0 ] ).intern();
                throw new SecurityException( message );
            }
        }

        // The getIv bytes are passed as the KeyParameter to the CTS/CBC/AES chain, so their length
        // must be one that AESEngine accepts as a key, or init rejects them.
        cipher.init( isEncrypt, new KeyParameter( iv ) );

        // -------------------- Encrypt/decrypt --------------------
        byte[] result;
        try
        {
            result = processBlocks( cipher, data );
        }

        catch( org.bouncycastle.crypto.InvalidCipherTextException e )
        {
            // Only InvalidCipherTextException is wrapped. The same DATA_STORAGE_ENCRYPTION_FAILED
            // code is reported for both directions, and other runtime exceptions pass through
            // unchanged.
            InternalErrorCode errorCode = InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED;
            throw new ApiException( errorCode, e );
        }

        finally
        {
            // Reset cipher
            byte[] empty = new byte[ 16 ];
            // The finally block runs on success and on failure. It reinitializes the cipher with a
            // new 16-byte array, so the cipher no longer holds the getIv bytes before that array
            // is wiped.
            cipher.init( true, new KeyParameter( empty ) );

            // Wipe iv
            Arrays.fill( iv, (byte) 0 );
        }

        int step = flowResult + 7;
        flowCounter = step % 128;
        if( step % 2 == 0 )
        {
            int unreachable = 88 / 0;
        }
        return result;
    }

    /**
     * Sets the key array read by decodeString. The static initializer calls it before the first
     * decodeString call.
     */
    static void initDecodeKeys()
    {
        decodeKeys = new int[]{};
    }

    /**
     * Sets the byte table and the seed read by decodeName. The static initializer runs it before
     * anything can call decodeName.
     */
    static void initNameTable()
    {
        nameTable = new byte[]{};
        nameSeed = 0;
    }

    // Decodes an obfuscated string block by block through a 16-round Feistel network
    private static void decodeString( int[] encoded, int charCount, Object[] out )
    {
        try
        {
            // These three Integer constants are lookup keys into ReflectionCache.methodCache. Each
            // caches one reflected static method, so getMethod runs only on its first use.
            Integer advanceKey = -1262417949;
            Integer roundKey = -1767166647;
            Integer transformKey = 463610232;
            FeistelBlock block = new FeistelBlock();
            char[] halves = new char[ 4 ];
            // Each int in encoded yields two chars, so chars holds twice encoded.length
            // characters. charCount selects how many of them form the result.
            char[] chars = new char[ encoded.length * 2 ];
            int[] keys = decodeKeys;
            Class<Integer> intType = int.class;
            Throwable failure;
            decoding:
            {
                // When keys are present, each key is passed through the reflected transform method
                // and the transformed copy replaces keys. Any failure leaves the decoding block
                // with the throwable saved in failure.
                if( keys != null )
                {
                    int step = decodeCounter + 23;
                    decodeResult = step % 128;
                    int[] transformed;
                    int index;
                    int count;
                    if( step % 2 == 0 )
                    {
                        count = keys.length;
                        transformed = new int[ count ];
                        index = 1;
                    }
                    else
                    {
                        count = keys.length;
                        transformed = new int[ count ];
                        index = 0;
                    }
                    for( ; index < count; index++ )
                    {
                        decodeResult = ( decodeCounter + 47 ) % 128;
                        int key = keys[ index ];
                        int value;
                        try
                        {
                            Object[] args = { key };
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get( transformKey );
                            if( method == null )
                            {
                                method = ( (Class) ReflectionCache.loadClass( 922
                                        - TextUtils.indexOf( "", "", 0 ), (char) TextUtils.getTrimmedLength( "" ),
                                        ( ViewConfiguration.getTouchSlop() >> 8 ) + 17 ) ).getMethod( "", intType );
                                cache.put( transformKey, method );
                            }
                            value = (Integer) ( (Method) method ).invoke( null, args );
                        }
                        catch( Throwable thrown )
                        {
                            failure = thrown;
                            break decoding;
                        }
                        transformed[ index ] = value;
                    }
                    keys = transformed;
                }
                // A second transformed copy of decodeKeys is built the same way and copied into
                // roundKeys, which the block loop below reorders in place.
                int keyCount = keys.length;
                int[] roundKeys = new int[ keyCount ];
                int[] sourceKeys = decodeKeys;
                if( sourceKeys != null )
                {
                    int sourceCount = sourceKeys.length;
                    int[] transformed = new int[ sourceCount ];
                    for( int index = 0; index < sourceCount; index++ )
                    {
                        int key = sourceKeys[ index ];
                        int value;
                        try
                        {
                            Object[] args = { key };
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get( transformKey );
                            if( method == null )
                            {
                                method = ( (Class) ReflectionCache.loadClass( 922
                                        - ( ViewConfiguration.getTapTimeout() >> 16 ), (char) Color.blue( 0 ),
                                        TextUtils.getTrimmedLength( "" ) + 17 ) ).getMethod( "", intType );
                                cache.put( transformKey, method );
                            }
                            value = (Integer) ( (Method) method ).invoke( null, args );
                        }
                        catch( Throwable thrown )
                        {
                            failure = thrown;
                            break decoding;
                        }
                        transformed[ index ] = value;
                    }
                    sourceKeys = transformed;
                }
                System.arraycopy( sourceKeys, 0, roundKeys, 0, keyCount );
                block.index = 0;
                blocks:
                while( true )
                {
                    // block.index is the position in encoded of the current pair of ints. When it
                    // reaches encoded.length, the string is built from the first charCount chars
                    // and the method returns.
                    int position = block.index;
                    if( position >= encoded.length )
                    {
                        out[ 0 ] = new String( chars, 0, charCount );
                        return;
                    }
                    // Each pair of ints supplies the two 32-bit halves of a block. Splitting each
                    // int into high and low chars and recombining them with a shift reproduces the
                    // int exactly.
                    int first = encoded[ position ];
                    char highLeft = halves[ 0 ] = (char) ( first >> 16 );
                    char lowLeft = halves[ 1 ] = (char) first;
                    char highRight = halves[ 2 ] = (char) ( encoded[ position + 1 ] >> 16 );
                    position++;
                    char lowRight = halves[ 3 ] = (char) encoded[ position ];
                    block.left = ( highLeft << 16 ) + lowLeft;
                    block.right = ( highRight << 16 ) + lowRight;
                    // FeistelBlock.reverseKeys is applied to roundKeys here, before the rounds,
                    // and again after the block is finished.
                    FeistelBlock.reverseKeys( roundKeys );
                    decodeResult = ( decodeCounter + 31 ) % 128;
                    for( int roundIndex = 0; roundIndex < 16; roundIndex++ )
                    {
                        decodeResult = ( decodeCounter + 55 ) % 128;
                        // Each of the 16 rounds XORs the left half with that round's key and mixes
                        // the result through FeistelBlock.round. A reflected method then combines
                        // it with the block to give the new right half, while the old right half
                        // moves to the left.
                        int mixed = FeistelBlock.round( block.left ^= roundKeys[ roundIndex ] );
                        int value;
                        try
                        {
                            Object[] args = new Object[ 4 ];
                            args[ 3 ] = block;
                            args[ 2 ] = block;
                            args[ 1 ] = mixed;
                            args[ 0 ] = block;
                            Map cache = ReflectionCache.methodCache;
                            Object method = cache.get( roundKey );
                            if( method == null )
                            {
                                method = ( (Class) ReflectionCache.loadClass( -16777035 - Color.rgb( 0, 0, 0 ),
                                        (char) ( 18064 - ( ViewConfiguration.getTapTimeout() >> 16 ) ),
                                        53 - TextUtils.indexOf( "", "", 0, 0 ) ) )
                                        .getMethod( "", Object.class, intType, Object.class, Object.class );
                                cache.put( roundKey, method );
                            }
                            value = (Integer) ( (Method) method ).invoke( null, args );
                        }
                        catch( Throwable thrown )
                        {
                            failure = thrown;
                            break blocks;
                        }
                        block.left = block.right;
                        block.right = value;
                    }
                    // After the rounds the halves are swapped back and XORed with roundKeys[16]
                    // and roundKeys[17], so roundKeys needs at least 18 entries.
                    int left = block.left;
                    int right = block.left = block.right;
                    block.right = left;
                    int newRight = left ^ roundKeys[ 16 ];
                    block.right = newRight;
                    int newLeft = right ^ roundKeys[ 17 ];
                    block.left = newLeft;
                    halves[ 0 ] = (char) ( newLeft >>> 16 );
                    halves[ 1 ] = (char) newLeft;
                    halves[ 2 ] = (char) ( newRight >>> 16 );
                    halves[ 3 ] = (char) newRight;
                    FeistelBlock.reverseKeys( roundKeys );
                    // Output chars start at twice block.index, because each int of the pair
                    // supplies two chars.
                    int offset = block.index;
                    chars[ offset * 2 ] = halves[ 0 ];
                    chars[ offset * 2 + 1 ] = halves[ 1 ];
                    chars[ offset * 2 + 2 ] = halves[ 2 ];
                    chars[ offset * 2 + 3 ] = halves[ 3 ];
                    // The reflected method invoked with the block is found by a name built in
                    // decodeName. Nothing else in this loop changes block.index, so that call is
                    // what lets the loop move on or end.
                    try
                    {
                        Object[] args = new Object[ 2 ];
                        args[ 1 ] = block;
                        args[ 0 ] = block;
                        Map cache = ReflectionCache.methodCache;
                        Object method = cache.get( advanceKey );
                        if( method == null )
                        {
                            Class loaded = (Class) ReflectionCache.loadClass( ( ViewConfiguration.getScrollDefaultDelay()
                                    >> 16 ) + 1761, (char) ( -1 - TextUtils.lastIndexOf( "", '0' ) ),
                                    19 - ( ViewConfiguration.getEdgeSlop() >> 16 ) );
                            int seed = nameSeed;
                            byte seedByte = (byte) seed;
                            Object[] name = new Object[ 1 ];
                            decodeName( (byte) ( seed - 1 ), seedByte, (byte) seedByte, name );
                            method = loaded.getMethod( (String) name[ 0 ], Object.class, Object.class );
                            cache.put( advanceKey, method );
                        }
                        ( (Method) method ).invoke( null, args );
                    }
                    catch( Throwable thrown )
                    {
                        failure = thrown;
                        break;
                    }
                    decodeCounter = ( decodeResult + 23 ) % 128;
                }
            }
            // Failures from a reflected invoke usually arrive wrapped, so the underlying cause is
            // thrown when one exists. Otherwise the saved throwable itself is thrown.
            Throwable cause = failure.getCause();
            if( cause != null )
            {
                throw cause;
            }
            throw failure;
        }
        catch( Throwable thrown )
        {
            throw rethrow( thrown );
        }
    }

    /**
     * Builds a string of 1 - size * 4 bytes, reading nameTable from index start + 4. The first
     * byte comes from 117 - base * 4, plus the index when the table is null, and each later byte
     * is the previous byte plus the next table entry.
     */
    private static void decodeName( int start, short base, byte size, Object[] out )
    {
        int index = start + 4;
        int value = 117 - base * 4;
        int length = 1 - size * 4;
        byte[] table = nameTable;
        byte[] result = new byte[ length ];
        int position;
        if( table == null )
        {
            value = index + value;
            position = 0;
        }
        else
        {
            position = 0;
        }
        while( true )
        {
            result[ position ] = (byte) value;
            index++;
            if( ++position == length )
            {
                // The String(byte[], int) constructor with hibyte 0 turns each byte into one char
                // whose upper 8 bits are zero.
                out[ 0 ] = new String( result, 0 );
                return;
            }
            value = table[ index ] + value;
        }
    }

    final byte[] decrypt( byte[] encrypted )
    {
        int step = ( flowCounter + 11 ) % 128;
        flowResult = step;

        // A length that is not a multiple of 16 needs at least 16 bytes, because the last 16 bytes
        // are taken as one full block. Shorter inputs make copyOfRange throw.
        if( 0 != encrypted.length % 16 )
        {
            // Create mask to xor ciphertext block n-1 with
            byte[] xorMask = crypt( Arrays.copyOfRange( encrypted, encrypted.length - 16, encrypted.length ), false );

            // Save n*bytes of flipped mask
            byte[] remainder = Arrays.copyOf( xorMask, encrypted.length % 16 );

            // Save 16-n bytes if mask
            byte[] mask16n = Arrays.copyOfRange( xorMask, encrypted.length % 16, xorMask.length );

            // Reassemble the penultimate block
            byte[] newCiphertext = Arrays.copyOf( encrypted, encrypted.length - 16 );
            // Example with a 20-byte input, where the remainder is 4. The last 16 bytes decrypt to
            // a mask. The first 4 ciphertext bytes plus mask bytes 4 to 15 form a block that
            // decrypts to the first 16 clear bytes. The first 4 ciphertext bytes XORed with mask
            // bytes 0 to 3 give the last 4 clear bytes.
            byte[] penultimateBlock = new FluentOutputStream()
                    .write( newCiphertext )
                    .write( mask16n )
                    .toByteArray();


            // Decrypt rest of the blocks
            byte[] decrypted = crypt( penultimateBlock, false );

            // get n remaining ciphertext bytes
            byte[] nCiphertext = Arrays.copyOfRange( encrypted, encrypted.length - 16 - encrypted.length % 16,
                    encrypted.length - 16 );

            // Xor with decrypted xorMask and save result
            for( int i = 0; i < nCiphertext.length; i++ )
            {
                // The XOR works on the copied slice, so the encrypted argument is left unmodified.
                nCiphertext[ i ] = (byte) ( nCiphertext[ i ] ^ remainder[ i ] );
            }

            // Reassemble
            return new FluentOutputStream()
                    .write( decrypted )
                    .write( nCiphertext )
                    .toByteArray();
        }

        else
        {
            step += 23;
            flowCounter = step % 128;
            int parity = step % 2;

            // If multiple of block size CS2 pad falls back to CBC
            byte[] decrypted = crypt( encrypted, false );

            int check = flowResult + 71;
            flowCounter = check % 128;
            if( check % 2 == 0 )
            {
                throw null;
            }
            return decrypted;
        }
    }

    final byte[] encrypt( byte[] clear )
    {
        int step = ( flowCounter + 29 ) % 128;
        flowResult = step;

        // If clear-text is multiple of 16 we stick with CBC
        if( 0 == clear.length % 16 )
        {
            step += 53;
            flowCounter = step % 128;
            // An empty input also takes this path, since 0 % 16 is 0.
            return crypt( clear, true );
        }

        byte[] padded;
        // Rounds the length up to the next multiple of 16. For 20 bytes, ((20 - 1) / 16 + 1) << 4
        // gives 32, so 12 zero bytes are appended.
        if( 0 != clear.length % 16 )
        {
            // If clear text length is not a multiple of 16 pad with 0's
            padded = Arrays.copyOf( clear, ( ( clear.length - 1 ) / 16 + 1 ) << 4 );
        }

        else
        {
            padded = clear;
        }


        // Encrypt the padded clear text
        byte[] paddedEncrypted = crypt( padded, true );


        // Clear-text was not multiple of 16, so we replace the extra padding zeros with the ciphertext bytes

        // Save last block
        byte[] lastBlock = new byte[ 16 ];
        // In the 20-byte example the 32 encrypted bytes form blocks C1 and C2, and C2 is saved
        // here.
        System.arraycopy( paddedEncrypted, paddedEncrypted.length - 16,
                lastBlock, 0, 16 );

        // index where the ciphertext block will be inserted
        int offset = ( ( clear.length / 16 ) - 1 ) * 16;
        // For 20 bytes the offset is (1 - 1) * 16 + 4 = 4. C2 then overwrites bytes 4 to 19, and
        // the truncated result keeps 4 bytes of C1 followed by all of C2. Inputs shorter than 16
        // bytes give a negative offset, so the copy loop throws.
        offset += clear.length % 16;

        // insert last block and set it to zero
        for( int i = 0; i < lastBlock.length; i++, offset++ )
        {
            paddedEncrypted[ offset ] = lastBlock[ i ];
            lastBlock[ i ] = 0;
        }

        // Shrink down to fit clear text
        byte[] result = Arrays.copyOf( paddedEncrypted, clear.length );

        int check = flowCounter + 117;
        flowResult = check % 128;
        if( check % 2 != 0 )
        {
            throw null;
        }
        return result;
    }

    private static byte[] processBlocks( org.bouncycastle.crypto.modes.CTSBlockCipher cipher, byte[] clearText )
            throws org.bouncycastle.crypto.InvalidCipherTextException
    {
        flowCounter = ( flowResult + 37 ) % 128;

        // getOutputSize sizes the buffer for the most the cipher can write. The copy trims it to
        // the bytes that processBytes and doFinal actually wrote.
        byte[] tempBuf = new byte[ cipher.getOutputSize( clearText.length ) ];
        int baseLength = cipher.processBytes( clearText, 0, clearText.length, tempBuf, 0 );
        int finalLength = baseLength + cipher.doFinal( tempBuf, baseLength );
        byte[] result = Arrays.copyOf( tempBuf, finalLength );

        flowCounter = ( flowResult + 31 ) % 128;

        return result;
    }

    /**
     * Supplies the bytes crypt initializes the cipher with. crypt zero-fills the returned array
     * after each use, so every call must return a new array rather than a shared one.
     */
    abstract byte[] getIv();

    /**
     * The cast to T is unchecked, so any throwable, checked or not, is thrown as it is. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
