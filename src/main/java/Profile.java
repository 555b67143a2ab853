/*
 * Reads the ship file record by record up to the wanted slot, so every earlier ship's images are
 * loaded and dropped along the way and the last record read is kept. The slot's bytes are held as
 * an untouched record plus a working copy that upgrades change; reset rebuilds the copy.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 战机记录(/g.b，三架)，也是主机所驾驶的战机本身。
 * 每架：战机图片、护盾图片、子弹样式、数据。data：0 速度，1 驾驶员图片，2 初始火力，
 * 3 火力升级标记，4 炸弹上限的序号(上限在37起)，5 初始生命，6 血量上限，7 炸弹威力，8 子弹伤害，
 * 9 子弹速度，10 开火间隔，11 炸弹持续帧数，96~99 受击范围，109 护盾时闪屏，110 炸弹打BOSS每次得分
 */
public final class Profile
{
	byte data[] = null;
	Image image = null;
	Part shield = new Part();
	Pattern shot = null;
	private byte record[] = null;

	final void load(InputStream in, int slot) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		GameCanvas canvas = GameCanvas.instance;
		for (int i = 0; i <= slot; i++)
		{
			image = canvas.loadImage(din.readUTF());
			shield.image = canvas.loadImage(din.readUTF());
			shot = new Pattern(din);
			record = new byte[din.readUnsignedByte()];
			din.readFully(record);
		}
		din.close();
		reset();
	}

	// 恢复读入时的数据(撤销商店的升级)
	final void reset()
	{
		data = new byte[record.length];
		System.arraycopy(record, 0, data, 0, record.length);
	}

	final int maxHealth()
	{
		return data[6];
	}
}
