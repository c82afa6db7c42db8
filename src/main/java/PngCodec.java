import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A simple PNG codec*/
public final class PngCodec
{
    /** PNG file signature*/
    private static final byte[] pngSignature = { (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
    /** CRC-32 table*/
    private static final int[] crcTable = new int[256];

    static
    {
        //Precalculate CRC-32 table
        int c;

        for( int i = 0; i < crcTable.length; ++i )
        {
            c = i;

            for( byte j = 0; j < 8; ++j )
                c = ( ( c & 0x00000001 ) == 1 ) ? ( 0xedb88320 ^ ( c >> 1 & 0x7fffffff ) ) : c >> 1 & 0x7fffffff;

            crcTable[ i ] = c;
        }
    }

        /** check the image is animated */
     public static final boolean isAnimated(byte[] png){
	 // Flag bit 1 marks the presence of chunk 1, the frame table.
	 return (png[0] & ((1 << (1))  ) )!= 0;
     }

     public static byte[][] splitFrames( byte[] data, int offset, int length ){
		 if(!isAnimated(data)) return null;

			// Chunk 1 holds the frame table: a 4-byte length, a frame count byte, then frames
			// whose byte size is 4 plus the first byte times 8.
			offset = findChunk( data, 0, length, 1) +4 ;
			// The count byte is unsigned, 0 to 255.
			int numFrames = data[offset++] & 0xFF;
			byte[][] frames = new byte[numFrames][];
			int size = 0;
			for(int i=0; i < numFrames; i++){
				// Example: a first byte of 3 gives 4 + 24 = 28 bytes.
				size = 4 + ( data[offset]<<3 );
				frames[i] =  new byte[size];
                for(int j = offset; j < offset + size; j++)
                    frames[i][j - offset] = data[j];
				offset += size;
			}
		return frames;
	}
	
      public final static int getWidth(byte[] d){
         // Width and height share three bytes as 12-bit values: byte 1 and the high nibble of byte
         // 2 form the width; the low nibble and byte 3 form the height.
         return (d[1] & 0x00FF)<<4 | (d[2] & 0x00F0)>>4;
     }
      public final static int getHeight(byte[] d){
         return (d[2] & 0x000F)<<8 | (d[3] & 0x00ff);
     }

	public static void drawFrames(Graphics g,Image img,byte[] src,int px, int py){
		
		// The part records are bit-packed and start at bit 32
		int off = 32;
		int bx,by,dx,dy,ax,ay,transform;
		
		// Each part record is 64 bits: six signed 10-bit fields and a 4-bit transform code.
		byte numParts = src[0];
		 
		
		for(int j=0;j<numParts;++j){
			 
			ax        =        BitReader.readBits(10,src,off,true);
			off+=10;
			ay        =        BitReader.readBits(10,src,off,true);
			off+=10;
			bx        =        BitReader.readBits(10,src,off,true);
			off+=10;
			by        =        BitReader.readBits(10,src,off,true);
			off+=10;
			dx        =        BitReader.readBits(10,src,off,true);
			off+=10;
			dy        =        BitReader.readBits(10,src,off,true);
			off+=10;
			transform =        BitReader.readBits(4,src,off,false);
			off+=4;
			
			// Maps the stored transform code to the Sprite transform constant passed to
			// drawRegion; unknown codes draw untransformed.
			switch(transform){
				case 1:
				transform = 1;
				break;
				case 3:
				transform = 0;
				break;
				case 4:
				transform = 6;
				break;
				case 6:
				transform = 7;
				break;
				case 9:
				transform = 3;
				break;
				case 11:
				transform = 2;
				break;
				case 12:
				transform = 4;
				break;
				case 14:
				transform = 5;
				break;
				default:
				transform = 0;
				break;
			}
			
                        // Graphics.TOP | Graphics.LEFT
			g.drawRegion(img,ax,ay,bx-ax+1,by-ay+1,transform,px+dx,py+dy,20);
		}
        
		
		
	}
		

    /**
     *  Returns whether the current PNG file is a semi-transparent image
     *  */
    public static final boolean isTransparent( byte[] data )
    {
        // Flag bit 6 marks a semi-transparent image.
        return (data[0] & ((1 << (6) )   ) )  !=  0 ;
    }

    /**
     * Extract the data of chunk 6 from given image.
     *
     * @param data Image data to decode
     * @return Byte array of extracted data
     */
    public static byte[] extractChunk( byte[] data, int imageOff, int imageLen )
    {
        // Chunk 6 starts with a 4-byte length, and its payload follows. If the chunk is absent,
        // index is -1 and reading fails.
        int index = findChunk( data, 0, imageLen, 6);
        byte[] chunk =  new byte[ BitReader.readInt( data, index, true ) ];
        System.arraycopy( data, index + 4, chunk, 0,chunk.length);
        return chunk;
    }

    /**
     * Decode PNG image.
     *
     * @param data Image data to decode
     * @param imageLen Length of the image data
     * @param frame Index of the palette to use
     * @return Image object, or null if decoding failed
     * @see javax.microedition.lcdui.Image
     */
    public static Image toImage( byte[] data, final int imageLen, final int palette )
    {
			
        return buildImage( data, 0, imageLen, palette  );
    }

    /**
     * Rebuilds a standard PNG from the packed form: header (flags, optional palette count, 16-bit
     * width and height), then present chunks in index order. Returns null on any exception or when
     * the written size differs from the one computed in the first pass.
     */
    private static Image buildImage( byte[] data, final int imageOff, final int imageLen, final int palette  )
    {
        try{
        Image image = null;
        int dataOff = 0, outPos = 0, chunkType = 0, curPalette = 0, chunkIdx = -1, headerSize = 5, forceTransparency = -1, paletteCount,
                 selectedPalette = palette;

        final int flags = data[dataOff++] & 0xff;  // Flags

         // Flag bit 3: several palettes, their count follows the flags
         final boolean multiPalette = (flags  & (1 << 3)) != 0;

        if(! multiPalette){
            paletteCount =1;
            selectedPalette = 0;
        }else{
            dataOff++;
            paletteCount = data[1]& 0xff;
            headerSize++;
        }

        int width = (data[dataOff++] & 0xff)<<8 | (data[dataOff++] & 0xff), // Raw width and height
            height = (data[dataOff++] & 0xff)<<8 | (data[dataOff++] & 0xff);

        // Signature, IHDR and IEND take 45 bytes
        final int baseSize = 45 + imageLen - headerSize;
        int sizeDelta = 0;
        int chunkOff = headerSize, i = 0, palettesSeen = 0;


        // First step: compute the size of the png-compatible data
        while( chunkOff < imageLen + imageOff ) // Browse the data chunk
        {
            // Bit i of the flags tells whether chunk i is stored. Each stored chunk is a 4-byte
            // length followed by that many bytes.
            if( (flags & (1 << i)) != 0 ) // Skip unused chunks
            {
                int  size = BitReader.readInt( data, chunkOff, true );
              // Kept chunks gain a type and a CRC, dropped ones lose their length and data
              if( (i == 4) ||  (i == 5) || ((i == 2|| i == 3) && palettesSeen == selectedPalette))
             sizeDelta += 4*2;
             else sizeDelta-=size+4;

           // Chunks 2 and 3 both count as palettes, so palettesSeen ends up as the index of the
           // next palette.
           if (i==2 || i == 3)
           palettesSeen++;

                if( i == 4 )
                {
                    forceTransparency = 0;

                    // Find the first fully transparent palette entry
                    for( int j = 0; j < size; ++j )
                    {
                        // The first zero byte in the tRNS data is the first fully transparent
                        // entry. Its PLTE colour is overwritten later; -1 means no tRNS chunk was
                        // present.
                        if( data[ chunkOff + 4 + j ] == 0 )
                        {
                            forceTransparency = j;
                            break;
                        }
                    }
                }

                chunkOff += size + 4;
            }
                // Chunk 3 repeats once per palette
                if( i == 3 && palettesSeen != paletteCount )
                    continue;

                ++i;
        }


        // Final size, for example one palette of 48 bytes and IDAT of 100 bytes: 45 + 6 + 4 + 48 +
        // 4 + 100 - 6 + 16 = 211. That is 8 signature, 25 IHDR, 60 PLTE, 106 IDAT and 12 IEND.
        byte[] ndata = new byte[ baseSize + sizeDelta ];

        // Second step: add normalized data
        while( dataOff < imageLen + imageOff )
        {

            int chunkLength;
            boolean  skip = false;
            // outPos is 0 only on the first pass, so the signature and IHDR are written once,
            // before any chunk is read.
            if( outPos == 0 ){ // Add PNG header
                chunkLength = 13;

                System.arraycopy( pngSignature, 0, ndata, outPos, pngSignature.length );
                outPos += pngSignature.length;
                
              System.arraycopy( BitReader.toBytes( chunkLength ), 0, ndata, outPos, 4 );
              System.arraycopy( BitReader.toBytes( 1229472850 ), 0, ndata, outPos + 4, 4 ); // IHDR
                System.arraycopy( BitReader.toBytes( width), 0, ndata, outPos + 8, 4 );
                System.arraycopy( BitReader.toBytes( height ), 0, ndata, outPos + 12, 4 );
                outPos += 16;

                ndata[ outPos ] =  8; // 1 byte of bit depth
                ndata[ outPos + 1 ] = 3; // 1 byte of color type, 3 is indexed color
                ndata[ outPos + 2 ] = 0; // 1 byte of compression, 0 is zlib decoding & deflate compression
                ndata[ outPos + 3 ] = 0; // 1 byte of filter method
                ndata[ outPos + 4 ] = 0; // 1 byte of interlacing method, 0 no interlacing, 1 interlacing

                outPos += 5;
            }else{
                // Move to the next present chunk unless more palettes follow
                if( (chunkIdx != 3) || (curPalette == paletteCount) )
                        do{
                        ++chunkIdx;
                        }while( (flags & (1 << chunkIdx)) == 0 );

                chunkLength = BitReader.readInt(data, dataOff, true );

                // Chunks 0, 1 and 6 have no PNG counterpart. Like unselected palettes, they are
                // skipped together with their length field.
                if( chunkIdx == 0 )
                {
                    chunkType = 1716473428;
                    skip = true;
                }else if( chunkIdx == 6 )
                {
                    chunkType = 1632452934;
                    skip = true;
                }else if( chunkIdx == 1 )
                {
                    chunkType = 1632452947;
                    skip = true;
                }else if( (chunkIdx == 2)  || (chunkIdx == 3) ){
                    chunkType = 1347179589; // PLTE

                    // Keep only the selected palette
                    if( selectedPalette != curPalette ) {
                        skip = true;
                    }
                   curPalette++;
            }
                else if( chunkIdx == 4 ) chunkType = 1951551059; // tRNS
                else if( chunkIdx == 5 ) chunkType = 1229209940; // IDAT

                if( !skip )
                {
                    System.arraycopy( data, dataOff, ndata, outPos, 4 );
                    dataOff += 4;

                    System.arraycopy( BitReader.toBytes(chunkType ), 0, ndata, outPos + 4, 4 );
                    outPos += 8;

                    System.arraycopy( data, dataOff, ndata, outPos, chunkLength );

                    if( (chunkType == 1347179589) && (forceTransparency >= 0) ){

                        // The transparent palette entry is set to magenta.
                        ndata[ outPos + (forceTransparency * 3) ] = (byte)0xff; // R
                        ndata[ outPos + (forceTransparency * 3) + 1 ] = 0x00; // G
                        ndata[ outPos + (forceTransparency * 3) + 2 ] = (byte)0xff; // B

                    }

                    outPos += chunkLength;
                    dataOff += chunkLength;

                }
                else dataOff += 4 + chunkLength;
            }

            if( !skip ){
                // CRC-32 over chunk type and data
                int crc = -1;
                // The CRC covers the 4 type bytes plus the data just written, not the length
                // field.
                for( int j = outPos - chunkLength - 4; j < outPos; ++j )
                    crc = crcTable[ (crc ^ ndata[ j ]) & 0xff ] ^ crc >> 8 & 0xffffff;
                System.arraycopy( BitReader.toBytes( ~crc ), 0, ndata, outPos, 4 );
                outPos += 4;
            }
        }
        // The fixed IEND chunk: zero length, type and its constant CRC.
        System.arraycopy( BitReader.toBytes( 0 ), 0, ndata, outPos,  4 ); // IEND
        System.arraycopy( BitReader.toBytes( 1229278788 ), 0, ndata, outPos + 4,   4 );
        System.arraycopy( BitReader.toBytes(   -1371381630 ), 0, ndata, outPos + 8, 4 );

        outPos += 12;
        // A size mismatch means the flags or lengths disagreed with the data, so no image is
        // created.
        byte[] result =(outPos == ndata.length) ? ndata : null;
        if( result != null )
            image = Image.createImage( result, 0, result.length );
        return image;
        }catch( Throwable e ){
            (e + "createimage" + data.length + " " + imageOff + " " + imageLen + " " + palette).toString();
            return null;
        }
    }
    public static int getImageWidth( byte[] data, int frame ){
        int dataOff = 0;
        boolean multiPalette =  (data[dataOff] & 0xff  & (1 << (3))  )  ==  8;
	 // The offsets sit where buildImage reads width and height: one byte further in when the
	 // palette count byte is present.
	 dataOff += (multiPalette ? 2 : 1) ; 
	 return (data[dataOff++]& 0xff)<<8 | (data[dataOff]& 0xff) ;
	} 
        public static int getImageHeight( byte[] data, int frame ){
        int dataOff = 0;
        boolean multiPalette =  (data[dataOff] & 0xff  & (1 << (3))  )  ==   8;
	 dataOff += (multiPalette ? 4 : 3) ; 
	 return (data[dataOff++]& 0xff)<<8 | (data[dataOff]& 0xff) ;
	} 


    /**
     * Find given PNG chunk.
     *
     * @param data Image data to use
     * @param offset Offset added to the length as end bound
     * @param length Length of the image data
     * @param chunkIdx Index of the chunk to find
     *
     * @return Offset of the chunk or -1 if it was not found
     */
    private static int findChunk( byte[] data, int offset, int length, int chunkIdx )
    {
        int paletteChunksSeen = 0, i = 0, pos = 5;

        // Determine the number of palette chunks
        int flags = data[0] & 0xff, paletteChunksCount;
        if( (flags & (1 << (3))  ) != 0 )
        {
            paletteChunksCount = data[1] & 0xff;
            pos++;
        }
        else paletteChunksCount = 1;

        // The offset parameter only extends the end bound; scanning always starts after the header
        // at byte 5, or 6 with a palette count.
        while( pos < offset + length )
        {
            if( (flags & (1 << i)) != 0)
            {
                if( chunkIdx == i )
                    return pos;

                pos += 4 + BitReader.readInt(data, pos, true ); // Increase file pointer

                if( i == 2 || i == 3 )
                    paletteChunksSeen++;
            }

            // Chunk 3 repeats once per palette
            if( (i == 3) && (paletteChunksSeen != paletteChunksCount) )
                continue;

            // Next chunk index
            ++i;
        }

        return -1;
    }
}    // class PngCodec
