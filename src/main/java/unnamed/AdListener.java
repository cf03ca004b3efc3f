/*
 * Callback contract for an ad becoming ready or not, its closing, and any failure.
 */
package unnamed;

public interface AdListener
{
	public void onAdReady(boolean ready);

	public void onAdClosed();

    public void onFail(Throwable e);



}
