/*
 * Static helper for one form POST with the Apache HTTP client. The caller creates and owns the
 * client, so its settings and connections can be reused.
 */
package com.seldetra.socksserverultimate;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class HttpHelper {
	/**
	 * POSTs the name/value pairs form-encoded to the URL with the given client and returns the
	 * body of the answer as a string.
	 */
	static String post(List<NameValuePair> params, String url, DefaultHttpClient client) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params));
		HttpResponse response = client.execute(post);
		// No status check is made, so an error page also comes back as text. IOException from the
		// request or the read goes to the caller.
		return EntityUtils.toString(response.getEntity());
	}
}
