/**
 * Stand-in for the operator billing service that a phone charges the purchase through:
 * these machines have none. It charges nothing and answers unpaid; only a test's own
 * call to answerPaid makes it answer paid.
 */
public final class BillingService
{
	private static boolean paid = false;

	static boolean pay(int fee)
	{
		return paid;
	}

	static void answerPaid(boolean value)
	{
		paid = value;
	}
}
