/*
 * Payment runs on its own thread, which sets paid and then answered. draw notices the answer only
 * while state is 2 and turns it into 3 or 4, then clears the 240×320 screen and draws that state's
 * text and soft-key labels. begin itself leaves state unchanged.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 购买画面：state 1 提示购买，2 购买中，3 已购买，4 购买失败。
 * 购买由计费服务(BillingService)完成，begin 在后台发起，结果在画面刷新时取回
 */
public final class SplashScreen
{
	static int state = 1;
	static int option = 1; // 1：提示画面的左软键为购买
	private static boolean answered = false;
	private static boolean paid = false;

	static void begin(final int fee)
	{
		// Cleared before the thread starts, so an earlier answer is not taken for this one.
		answered = false;
		new Thread()
		{
			public void run()
			{
				paid = BillingService.pay(fee);
				answered = true;
			}
		}.start();
	}

	static void draw(Graphics g)
	{
		if (state == 2 && answered)
		{
			state = paid ? 3 : 4;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		switch (state)
		{
		case 1:
			g.drawString("试玩结束", 120, 120, Graphics.HCENTER | Graphics.TOP);
			g.drawString("购买正式版继续挑战BOSS？", 120, 145, Graphics.HCENTER | Graphics.TOP);
			g.drawString("购买", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("退出", 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		case 2:
			g.drawString("正在购买，请稍候...", 120, 145, Graphics.HCENTER | Graphics.TOP);
			break;
		case 3:
			g.drawString("购买成功！", 120, 145, Graphics.HCENTER | Graphics.TOP);
			g.drawString("确定", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			break;
		case 4:
			g.drawString("购买失败", 120, 145, Graphics.HCENTER | Graphics.TOP);
			g.drawString("返回", 2, 318, Graphics.LEFT | Graphics.BOTTOM);
			break;
		default:
			break;
		}
	}
}
