/*
 * Reads a chapter file strictly in order: the background and boss paths, the boss frame count, a
 * byte-counted list of effects, a byte-counted list of enemy types whose constructors read their
 * own data, then a short-counted spawn block. The stream is closed at the end.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 关卡数据(/c1.b~/c4.b)：背景图、BOSS文件、BOSS出现的帧数、特效、敌机种类、刷怪记录。
 * 刷怪记录每条8字节：0 时间(20帧为单位)，1 敌机种类，2 数量，3 x步长，4 y步长，5 flags，6 x/2，7 y/2；
 * 按时间倒序存放，从最后一条往前读
 */
public final class LevelData
{
	String backgroundPath = null;
	String bossPath = null;
	long bossTime = 0L;
	byte spawnData[] = null;
	EnemyType enemyTypes[] = null;
	EffectType effects[] = null;

	final void load(InputStream in) throws IOException
	{
		DataInputStream din = new DataInputStream(in);
		backgroundPath = din.readUTF();
		bossPath = din.readUTF();
		bossTime = din.readInt();
		effects = new EffectType[din.readByte()];
		for (int i = 0; i < effects.length; i++)
		{
			effects[i] = new EffectType(din);
		}
		enemyTypes = new EnemyType[din.readByte()];
		for (int i = 0; i < enemyTypes.length; i++)
		{
			enemyTypes[i] = new EnemyType(din);
		}
		spawnData = new byte[din.readShort()];
		din.readFully(spawnData);
		din.close();
	}

	final short lastSpawnIndex()
	{
		// Offset of the final 8-byte record: 24 bytes give 16.
		return (short) (spawnData.length - 8);
	}
}
