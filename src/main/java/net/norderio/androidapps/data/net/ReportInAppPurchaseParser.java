/*
 * Posts the given purchase string as in_app to user/inapppurchase and notifies the listener only
 * on success; a failure produces no callback at all.
 */
package net.norderio.androidapps.data.net;

public class ReportInAppPurchaseParser extends ApiParser
{
	public interface ReportInAppPurchaseListener
	{
		void onReportInAppPurchaseSuccess();
	}

	private ReportInAppPurchaseListener listener;

	public ReportInAppPurchaseParser(ReportInAppPurchaseListener listener, String purchase)
	{
		super("user/inapppurchase", ApiParser.requestType.POST, true);
		this.listener = listener;
		addParameter("in_app", purchase);
	}

	@Override
	protected void onPostExecute(Void v)
	{
		if(success)
			listener.onReportInAppPurchaseSuccess();
	}
}
