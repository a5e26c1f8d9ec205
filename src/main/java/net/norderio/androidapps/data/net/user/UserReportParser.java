/*
 * Posts a nick and a numeric reason to user/report. The response body is not parsed, so the
 * listener is told only whether the superclass request succeeded, or is given its error message.
 */
package net.norderio.androidapps.data.net.user;

import net.norderio.androidapps.data.net.ApiParser;

/**
 * Sends a report about a user to /user/report.
 */
public class UserReportParser extends ApiParser {
    private ReportUserListener listener;

    public UserReportParser(ReportUserListener listener, String nick, int reason) {
        super("user/report", requestType.POST, true);
        this.listener = listener;
        addParameter("nick", nick);
        // The reason is sent as the integer the caller supplied. No range is checked here.
        addParameter("reason", reason);
    }

    @Override
    protected void onPostExecute(Void result) {
        if(success) listener.userReportComplete();
        else listener.userReportError(error_message);
    }

    public interface ReportUserListener {
        void userReportComplete();
        void userReportError(String errorMessage);
    }


}
