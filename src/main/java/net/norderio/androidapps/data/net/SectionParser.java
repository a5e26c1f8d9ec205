/*
 * Loads a text section from "/legacy/" plus the given name and hands the reply's txt string to the
 * listener. If the request failed or txt is missing, the listener gets the error message instead.
 */
package net.norderio.androidapps.data.net;

import net.norderio.androidapps.utils.RC;

import org.json.JSONException;

public class SectionParser extends ApiParser
{
	private String text;
	private SectionListener listener;
	public interface SectionListener
	{
		void loadComplete(String text);
		void loadError(String message);
	}

	public SectionParser(SectionListener listener, String what)
	{
		super("/legacy/"+what, ApiParser.requestType.GET, false);
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		super.doInBackground(params);

		if(success)
		{
			try
			{
				// getString throws when txt is absent, which clears success and turns the load
				// into loadError.
				this.text = jsonDoc.getString("txt");
			}
			catch(JSONException e)
			{
				success = false;
				RC.report(e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void v)
	{
		if(success)
			listener.loadComplete(this.text);
		else
			listener.loadError(error_message);
	}
}
