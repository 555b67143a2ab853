import java.io.DataInputStream;
import java.io.IOException;

/**
 * 特效种类：与子弹样式同样是一张图片加一组数据；图片横排 data[0] 帧，每帧停留 data[1] 帧
 */
public final class EffectType extends Pattern
{
	/**
	 * Reads the same layout as a bullet pattern: the image path, then the data bytes.
	 */
	EffectType(DataInputStream in) throws IOException
	{
		super(in);
	}
}
