/**
 * 定点二维向量
 */
public final class Vector2
{
	FixedValue x = new FixedValue();
	FixedValue y = new FixedValue();

	final void set(short wholeX, short wholeY)
	{
		x.set(wholeX);
		y.set(wholeY);
	}

	final void assign(FixedValue vx, FixedValue vy)
	{
		x.value = vx.value;
		y.value = vy.value;
	}

	final void copy(Vector2 v)
	{
		assign(v.x, v.y);
	}

	final void add(Vector2 v)
	{
		x.value += v.x.value;
		y.value += v.y.value;
	}

	final void rotate(short degrees)
	{
		int s = sin(degrees);
		int c = sin(degrees + 90);
		// Rotation with sine and cosine scaled by 256, so >> 8 keeps the 8.8 scale; with y
		// pointing down, positive degrees turn clockwise on screen.
		int nx = (x.value * c - y.value * s) >> 8;
		y.value = (x.value * s + y.value * c) >> 8;
		x.value = nx;
	}

	final void scale(short factor)
	{
		x.value *= factor;
		y.value *= factor;
	}

	// 正弦近似(Bhaskara)，返回 sin(deg) * 256
	private static int sin(int deg)
	{
		deg %= 360;
		if (deg < 0)
		{
			deg += 360;
		}
		int sign = 1;
		if (deg >= 180)
		{
			deg -= 180;
			sign = -1;
		}
		int p = deg * (180 - deg);
		// p << 10 is 4p × 256: at 90 degrees p is 8100 and the result is exactly 256, and at 30
		// degrees it is 128.
		return sign * (p << 10) / (40500 - p);
	}
}
