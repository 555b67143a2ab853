/**
 * 排行榜的五行，分数从高到低
 */
public final class ScoreTable
{
	int scores[] = { 50, 40, 30, 20, 10 };
	String names[] = { "AAA", "AAA", "AAA", "AAA", "AAA" };
	HighScores owner = null;

	// 该分数能排到的行，排不上为-1
	final int rankOf(int score)
	{
		for (int i = 0; i < scores.length; i++)
		{
			// Strictly greater: a tying 30 ranks at row 3, not 2; 10 or below gives -1.
			if (score > scores[i])
			{
				return i;
			}
		}
		return -1;
	}
}
