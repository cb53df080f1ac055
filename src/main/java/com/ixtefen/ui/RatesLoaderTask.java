/*
 * Fetches the latest rates from the server, then passes the current amount arrays to the given
 * top-up canvas.
 */
package com.ixtefen.ui;

final class RatesLoaderTask implements Runnable
{
	final TopUpCanvas screen;
	
	RatesLoaderTask(final TopUpCanvas screen)
	{
		this.screen = screen;
	}
	
	public void run()
	{
		QrPayments.loadRates();
		this.screen.updateAmounts(QrPayments.vndValues, QrPayments.nbValues, QrPayments.xuValues);
	}
}
