/*
 * Looks up the device's public IP in two HTTP POST rounds and stores it in the DynDnsUpdater's
 * publicIp field. The first reply supplies the address for the second request, and the first field
 * of the second reply is the IP. Any exception is reported through sendError, and finish runs at
 * the end whether or not an IP was found.
 */
package com.seldetra.socksserverultimate;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

final class PublicIpTask implements Runnable {
    final DynDnsUpdater server;

    PublicIpTask(DynDnsUpdater dynDnsUpdater) {
        server = dynDnsUpdater;
    }

    @Override
    public final void run() {
        try {
            List params = new ArrayList<>(2);
            params.add(new BasicNameValuePair("platform", "android"));
            params.add(new BasicNameValuePair("app", server.context.getResources().getString(R.string.app_name)));
            DefaultHttpClient client = new DefaultHttpClient();
            String strPost1 = HttpHelper.post(params, "http://www.vendor.example/ext_api/android/" + server.context.getResources().getString(R.string.web_unique) + "/data_locations.html", client);
            // Valid responses end with a fixed marker; failures start with "err_" or "errquit_"
            if (strPost1.endsWith("!()()()()!")) {
                // Removes the marker's 10 characters before the prefix check; for example, a
                // 25-character reply keeps its first 15.
                strPost1 = strPost1.substring(0, strPost1.length() - 10);
                if (!strPost1.startsWith("err_") && !strPost1.startsWith("errquit_")) {
                    // Only the first field (index 0) is used, as the target of the second request.
                    String[] arrOutput = Utils.split(strPost1, "@####@");
                    List params2 = new ArrayList<>(2);
                    params2.add(new BasicNameValuePair("platform", "android"));
                    params2.add(new BasicNameValuePair("app", server.context.getResources().getString(R.string.app_name)));
                    DefaultHttpClient client2 = new DefaultHttpClient();
                    String strPost2 = HttpHelper.post(params, arrOutput[0], client2);
                    if (strPost2.endsWith("!()()()()!")) {
                        strPost2 = strPost2.substring(0, strPost2.length() - 10);
                        if (!strPost2.startsWith("err_") && !strPost2.startsWith("errquit_")) {
                            arrOutput = Utils.split(strPost2, "@####@");
                            // publicIp changes only when both replies carry the marker and neither
                            // starts with an error prefix; otherwise it keeps its earlier value.
                            server.publicIp = arrOutput[0];
                            if (server.publicIp.equals("")) {
                                server.publicIp = "";
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            server.sendError("Error getting public IP: " + e.getMessage(), "");
        }
        // Reached after success and after any caught Exception, so the updater learns the lookup
        // has ended either way.
        server.finish();
    }
}
