/*
 * Reads an image path loaded via the canvas, then an unsigned count and that many data bytes;
 * subclasses keep reading the same stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 子弹样式：图片横排 data[0] 帧(16帧时按方向取帧)；data[9] 特殊弹标记，data[10] 命中特效，data[11] 命中得分
 */
public class Pattern
{
	Image image = null;
	byte data[] = null;

	Pattern(DataInputStream in) throws IOException
	{
		image = GameCanvas.instance.loadImage(in.readUTF());
		data = new byte[in.readUnsignedByte()];
		in.readFully(data);
	}
}
