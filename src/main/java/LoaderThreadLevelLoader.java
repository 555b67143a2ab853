/*
 * Reads a boss file in order: the core and shell images loaded through the canvas, the bullet
 * pattern, the bonus, and an unsigned-byte-counted data block whose first two bytes are also
 * cached as fields. Stage moves the parts each frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BOSS数据(/b1.b~/b4.b)：核心图片、外壳图片、子弹样式、奖励分、数据。
 * data：0 外壳撞击伤害，1 炸弹对核心的伤害，2 核心血量，3 外壳血量，4 开火间隔，5 子弹速度，6 子弹伤害，7 移动速度
 */
public final class LoaderThreadLevelLoader
{
	Part core = new Part();
	Part shell = new Part();
	Pattern pattern = null;
	int bonus = 0;
	int contactDamage = 0;
	int blastPower = 0;
	byte data[] = null;

	final void load(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		GameCanvas canvas = GameCanvas.instance;
		core.image = canvas.loadImage(din.readUTF());
		shell.image = canvas.loadImage(din.readUTF());
		pattern = new Pattern(din);
		bonus = din.readInt();
		data = new byte[din.readUnsignedByte()];
		din.readFully(data);
		din.close();
		contactDamage = data[0];
		blastPower = data[1];
	}
}
