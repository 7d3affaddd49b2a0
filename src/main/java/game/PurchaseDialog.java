package game;

import billing.SmsBilling;

/**
 * Buys by SMS: shows the "sending" page, sends smsContent to smsNumber through the billing
 * service on its own thread, hands the answer to onBuyResult and then shows the result page.
 * buyOption, set by the caller, tells onBuyResult what was bought.
 */
public class PurchaseDialog implements Runnable {
	GameScreen game;

	public PurchaseDialog(GameScreen game) {
		this.game = game;
		game.setPageIndex(1);
		new Thread(this).start();
	}

	public void run() {
		boolean ok = SmsBilling.send(game.smsNumber, game.smsContent);
		game.onBuyResult(ok);
		game.setPageIndex(2);
	}
}
