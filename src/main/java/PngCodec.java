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
			byte[][] r = new byte[numFrames][];
			int size = 0;
			for(int i=0; i < numFrames; i++){
				// Example: a first byte of 3 gives 4 + 24 = 28 bytes.
				size = 4 + ( data[offset]<<3 );
				r[i] =  new byte[size];
                for(int j = offset; j < offset + size; j++)
                    r[i][j - offset] = data[j];
				offset += size;
			}
		return r;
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
		
		// The frame records are bit-packed and start at bit 32
		int off = 32;
		int vx,vy,w,h,ax,ay,type;
		
		// Each frame record is 64 bits: six signed 10-bit fields and a 4-bit transform code.
		byte numFrames = src[0];
		 
		
		for(int j=0;j<numFrames;++j){
			 
			ax        =        BitReader.readBits(10,src,off,true);
			off+=10;
			ay        =        BitReader.readBits(10,src,off,true);
			off+=10;
			vx        =        BitReader.readBits(10,src,off,true);
			off+=10;
			vy        =        BitReader.readBits(10,src,off,true);
			off+=10;
			w         =        BitReader.readBits(10,src,off,true);
			off+=10;
			h         =        BitReader.readBits(10,src,off,true);
			off+=10;
			type      =        BitReader.readBits(4,src,off,false);
			off+=4;
			
			// Maps the stored transform code to the Sprite transform constant passed to
			// drawRegion; unknown codes draw untransformed.
			switch(type){
				case 1:
				type = 1;
				break;
				case 3:
				type = 0;
				break;
				case 4:
				type = 6;
				break;
				case 6:
				type = 7;
				break;
				case 9:
				type = 3;
				break;
				case 11:
				type = 2;
				break;
				case 12:
				type = 4;
				break;
				case 14:
				type = 5;
				break;
				default:
				type = 0;
				break;
			}
			
                        // Graphics.TOP | Graphics.LEFT
			g.drawRegion(img,ax,ay,vx-ax+1,vy-ay+1,type,px+w,py+h,20);
		}
        
		
		
	}
		

    /**
     *  返回当前png文件是否是半透明图像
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
        byte[] r =  new byte[ BitReader.readInt( data, index, true ) ];
        System.arraycopy( data, index + 4, r, 0,r.length);
        return r;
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
    public static Image toImage( byte[] data, final int imageLen, final int frame )
    {
			
        return buildImage( data, 0, imageLen, frame  );
    }

    /**
     * Rebuilds a standard PNG from the packed form: header (flags, optional palette count, 16-bit
     * width and height), then present chunks in index order. Returns null on any exception or when
     * the written size differs from the one computed in the first pass.
     */
    private static Image buildImage( byte[] data, final int imageOff, final int imageLen, final int frame  )
    {
        try{
        Image image = null;
        int dataOff = 0, e = 0, chunkType = 0, curframe = 0, r = -1, headerSize = 5, forceTransparency = -1, n,
                 selectedFrame = frame;

        final int flags = data[dataOff++] & 0xff;  // Flags

         // Flag bit 3: several palettes, their count follows the flags
         final boolean animated = (flags  & (1 << 3)) != 0;

        if(! animated){
            n =1;
            selectedFrame = 0;
        }else{
            dataOff++;
            n = data[1]& 0xff;
            headerSize++;
        }

        int packedWidth = (data[dataOff++] & 0xff)<<8 | (data[dataOff++] & 0xff), // Raw width and height
            packedHeight = (data[dataOff++] & 0xff)<<8 | (data[dataOff++] & 0xff);

        int width = packedWidth  ,
                 height = packedHeight;

        // Signature, IHDR and IEND take 45 bytes
        final int maxSize = 45 + imageLen - headerSize;
        int like = 0;
        int chunkOff = headerSize, i = 0, crem = 0;


        // First step: compute the size of the png-compatible data
        while( chunkOff < imageLen + imageOff ) // Browse the data chunk
        {
            // Bit i of the flags tells whether chunk i is stored. Each stored chunk is a 4-byte
            // length followed by that many bytes.
            if( (flags & (1 << i)) != 0 ) // Skip unused chunks
            {
                int  size = BitReader.readInt( data, chunkOff, true );
              // Kept chunks gain a type and a CRC, dropped ones lose their length and data
              if( (i == 4) ||  (i == 5) || ((i == 2|| i == 3) && crem == selectedFrame))
             like += 4*2;
             else like-=size+4;

           // Chunks 2 and 3 both count as palettes, so crem ends up as the index of the next
           // palette.
           if (i==2 || i == 3)
           crem++;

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
                if( i == 3 && crem != n )
                    continue;

                ++i;
        }


        // Final size, for example one palette of 48 bytes and IDAT of 100 bytes: 45 + 6 + 4 + 48 +
        // 4 + 100 - 6 + 16 = 211. That is 8 signature, 25 IHDR, 60 PLTE, 106 IDAT and 12 IEND.
        byte[] ndata = new byte[ maxSize + like ];

        // Second step: add normalized data
        while( dataOff < imageLen + imageOff )
        {

            int chunkLength;
            boolean  stop = false;
            // e is 0 only on the first pass, so the signature and IHDR are written once, before
            // any chunk is read.
            if( e == 0 ){ // Add PNG header
                chunkLength = 13;

                System.arraycopy( pngSignature, 0, ndata, e, pngSignature.length );
                e += pngSignature.length;
                
              System.arraycopy( BitReader.toBytes( chunkLength ), 0, ndata, e, 4 );
              System.arraycopy( BitReader.toBytes( 1229472850 ), 0, ndata, e + 4, 4 ); // IHDR
                System.arraycopy( BitReader.toBytes( width), 0, ndata, e + 8, 4 );
                System.arraycopy( BitReader.toBytes( height ), 0, ndata, e + 12, 4 );
                e += 16;

                ndata[ e ] =  8; // 1 byte of bit depth
                ndata[ e + 1 ] = (byte)3; // 1 byte of color type, 3 is indexed color
                ndata[ e + 2 ] = (byte)0; // 1 byte of compression, 0 is zlib decoding & deflate compression
                ndata[ e + 3 ] = (byte)0; // 1 byte of filter method
                ndata[ e + 4 ] = (byte)0; // 1 byte of interlacing method, 0 no interlacing, 1 interlacing

                e += 5;
            }else{
                // Move to the next present chunk unless more palettes follow
                if( (r != 3) || (curframe == n) )
                        do{
                        ++r;
                        }while( (flags & (1 << r)) == 0 );

                chunkLength = BitReader.readInt(data, dataOff, true );

                // Chunks 0, 1 and 6 have no PNG counterpart. Like unselected palettes, they are
                // skipped together with their length field.
                if( r == 0 )
                {
                    chunkType = 1716473428;
                    stop = true;
                }else if( r == 6 )
                {
                    chunkType = 1632452934;
                    stop = true;
                }else if( r == 1 )
                {
                    chunkType = 1632452947;
                    stop = true;
                }else if( (r == 2)  || (r == 3) ){
                    chunkType = 1347179589; // PLTE

                    // Keep only the palette of the selected frame
                    if( selectedFrame != curframe ) {
                        stop = true;
                    }
                   curframe++;
            }
                else if( r == 4 ) chunkType = 1951551059; // tRNS
                else if( r == 5 ) chunkType = 1229209940; // IDAT

                if( !stop )
                {
                    System.arraycopy( data, dataOff, ndata, e, 4 );
                    dataOff += 4;

                    System.arraycopy( BitReader.toBytes(chunkType ), 0, ndata, e + 4, 4 );
                    e += 8;

                    System.arraycopy( data, dataOff, ndata, e, chunkLength );

                    if( (chunkType == 1347179589) && (forceTransparency >= 0) ){

                        // The transparent palette entry is set to magenta.
                        ndata[ e + (forceTransparency * 3) ] = (byte)0xff; // R
                        ndata[ e + (forceTransparency * 3) + 1 ] = (byte)0x00; // G
                        ndata[ e + (forceTransparency * 3) + 2 ] = (byte)0xff; // B

                    }

                    e += chunkLength;
                    dataOff += chunkLength;

                }
                else dataOff += 4 + chunkLength;
            }

            if( !stop ){
                // CRC-32 over chunk type and data
                int crc = -1;
                // The CRC covers the 4 type bytes plus the data just written, not the length
                // field.
                for( int j = e - chunkLength - 4; j < e; ++j )
                    crc = crcTable[ (crc ^ ndata[ j ]) & 0xff ] ^ crc >> 8 & 0xffffff;
                System.arraycopy( BitReader.toBytes( ~crc ), 0, ndata, e, 4 );
                e += 4;
            }
        }
        // The fixed IEND chunk: zero length, type and its constant CRC.
        System.arraycopy( BitReader.toBytes( 0 ), 0, ndata, e,  4 ); // IEND
        System.arraycopy( BitReader.toBytes( 1229278788 ), 0, ndata, e + 4,   4 );
        System.arraycopy( BitReader.toBytes(   -1371381630 ), 0, ndata, e + 8, 4 );

        e += 12;
        // A size mismatch means the flags or lengths disagreed with the data, so no image is
        // created.
        byte[] result =(e == ndata.length) ? ndata : null;
        if( result != null )
            image = Image.createImage( result, 0, result.length );
        return image;
        }catch( Throwable e ){
            (e + "createimage" + data.length + " " + imageOff + " " + imageLen + " " + frame).toString();
            return null;
        }
    }
    public static int getOffsetX( byte[] data, int frame ){
        int dataOff = 0;
        boolean animated =  (data[dataOff] & 0xff  & (1 << (3))  )  ==  8;
	 // The offsets sit where buildImage reads width and height: one byte further in when the
	 // palette count byte is present.
	 dataOff += (animated ? 2 : 1) ; 
	 return (data[dataOff++]& 0xff)<<8 | (data[dataOff]& 0xff) ;
	} 
        public static int getOffsetY( byte[] data, int frame ){
        int dataOff = 0;
        boolean animated =  (data[dataOff] & 0xff  & (1 << (3))  )  ==   8;
	 dataOff += (animated ? 4 : 3) ; 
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
