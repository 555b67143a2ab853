/**
 * 定点数：低8位为小数部分
 */
public final class FixedValue
{
	int value = 0;

	final int get()
	{
		// Arithmetic shift floors: raw -1 gives -1 and raw 255 gives 0.
		return value >> 8;
	}

	final void set(int whole)
	{
		value = whole << 8;
	}

	final void negate()
	{
		value = -value;
	}
}
