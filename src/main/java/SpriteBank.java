/*
 * Reads frames from a numbered resource "/<resourceIndex>" that begins with a 2-byte frame count,
 * then a table of 2-byte offsets and a table of 2-byte sizes, one entry per frame. load reads only
 * this header from the resource stream, while loadFromArchive gets the whole file through
 * screen.loadResource and also keeps every byte after the tables in extraData. readFrame and
 * readFrames reopen the stream, skip to the frame and run the bytes through applyXorMask. getImage
 * builds an Image from one such frame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class SpriteBank
{
	public int resourceIndex;
	public short frameCount=0;
	public byte[] frameOffsets, frameSizes;
	public byte[] extraData =null;
	
	public SpriteBank(int index)
	{
		resourceIndex=index;
		// An index of 0 or below loads nothing, so frameCount stays 0 and readFrame returns null
		// for every index.
		if (resourceIndex>0)
			load();
	}
	
	public void unload()
	{
		// The tables are cleared only when extraData is set, which happens only after
		// loadFromArchive.
		if (extraData !=null)
		{
			extraData =null;
			frameOffsets=frameSizes=null;
			System.gc();
		}
	}
	
	public void load()
	{
		StringBuffer sbuf=new StringBuffer("/");
		sbuf.append(resourceIndex);
		DataInputStream is;
		// Read errors are ignored, leaving frameCount and the tables as far as they were filled.
		try {
			is = new DataInputStream(getClass().getResourceAsStream(sbuf.toString()));
			//frameCount
			frameCount=(short) BJGame.bytesToShort((byte)(is.read()&0xFF), (byte)(is.read()&0xFF));
			//frameOffsets,frameSizes
			frameOffsets = new byte[frameCount * 2];
			frameSizes = new byte[frameOffsets.length];
			is.readFully(frameOffsets);
			is.readFully(frameSizes);
			is.close();
		} catch (Exception e) {}		
	}

	public void loadFromArchive()
	{
		int i=0,off=0;
		unload();
		StringBuffer sbuf=new StringBuffer("/");
		sbuf.append(resourceIndex);
		byte[] readBuf=BJGame.screen.loadResource(sbuf.toString());
		if (readBuf==null) 
		{
			return;
		}
		i=readBuf.length;
		//frameCount
		frameCount=(short) BJGame.bytesToShort(readBuf[off], readBuf[off+ 1]);
		off+=2;
		//frameOffsets,frameSizes
		int arrsize=frameCount * 2;
		frameOffsets = new byte[arrsize];
		frameSizes = new byte[arrsize];
		System.arraycopy(readBuf, off, frameOffsets, 0, arrsize);
		off+=arrsize;
		System.arraycopy(readBuf, off, frameSizes, 0, arrsize);
		off+=arrsize;
		//extraData
		arrsize=i-off;
		extraData=new byte[arrsize];
		System.arraycopy(readBuf, off, extraData, 0, arrsize);
		readBuf=null;
		System.gc();
	}
	public byte[] readFrame(int index, int offset)
	{
		if (index >= frameCount) return null;
		
		// header: 2-byte frame count followed by the offset and size tables
		int skip = (2+frameCount*4)+BJGame.bytesToShort(frameOffsets[index*2], frameOffsets[(index*2)+1]);
		// Offsets count from the end of the header: with 3 frames and a frame offset of 40, the
		// stream skips 2+12+40=54 bytes.
		int len = BJGame.bytesToShort(frameSizes[index*2], frameSizes[(index*2)+1]);
		
		DataInputStream is;
		StringBuffer sbuf=new StringBuffer("/");
		sbuf.append(resourceIndex);		
		byte[] frameData = null;
		try {
			is = new DataInputStream(getClass().getResourceAsStream(sbuf.toString()));
			is.skipBytes(skip);
			// The first offset bytes of the buffer stay zero and the frame data follows them.
			frameData = new byte[len+offset];
			is.readFully(frameData, offset, len);
			is.close();
			is = null;
		}
		catch (Exception e) {}
		BJGame.screen.applyXorMask(frameData, offset);
		return frameData;
	}
	
	public byte[] readFrames(int index, int fcount, int offset)
	{
		if (index >= frameCount) return null;
		
		int skip = (2+frameCount*4)+BJGame.bytesToShort(frameOffsets[index*2], frameOffsets[(index*2)+1]);
		int i,len = BJGame.bytesToShort(frameSizes[index*2], frameSizes[(index*2)+1]);
		
		DataInputStream is;
		StringBuffer sbuf=new StringBuffer("/");
		sbuf.append(resourceIndex);
		byte[] frameData = null;
		
		try {
			is = new DataInputStream(getClass().getResourceAsStream(sbuf.toString()));
			is.skipBytes(skip);

			// The frames must lie back to back, so their sizes add up to one read: sizes 10, 20
			// and 5 with fcount 3 give len 35.
			for(i=1;i<fcount;i++) len+=BJGame.bytesToShort(frameSizes[(index+i)*2], frameSizes[((index+i)*2)+1]);
			
			frameData = new byte[len+offset];
			is.readFully(frameData, offset, len);
			is.close();
			is = null;
		}
		catch (Exception e) {}
		BJGame.screen.applyXorMask(frameData, offset);
		return frameData;
	}
	
	public Image getImage(int index)
	{
		System.gc();
		byte[] imageData=readFrame(index,0x13);
		if (imageData == null) return null;
		Image image=null;
		try
		{
			// createImage decodes the whole buffer from index 0, including the 0x13 bytes placed
			// before the frame data.
			image=Image.createImage(imageData, 0, imageData.length);
		}
		catch (Exception e) {}
		imageData=null;
		System.gc();
		return image;
	}
	
}
