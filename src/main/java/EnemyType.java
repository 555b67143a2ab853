import java.io.DataInputStream;
import java.io.IOException;

/**
 * 敌机种类：一张图片加一组数据，外加所发射的子弹样式。
 * data[0..1] 速度x,y，2 爆炸特效，3 血量，4 开火间隔(0不开火)，5 子弹速度，
 * 6 子弹伤害，23 得分，25 为0时撞击主机有伤害
 */
public final class EnemyType extends Pattern
{
	Pattern pattern = null;

	EnemyType(DataInputStream in) throws IOException
	{
		super(in);
		// The bullet pattern follows the enemy's own data in the stream.
		pattern = new Pattern(in);
	}
}
