/*
 * Builds a URL-encoded form body from name and value pairs and POSTs it to one URL, returning the
 * response stream.
 */
package com.pelmenix.utils.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts form parameters to a URL and gives the body of the response
 */
public class RequestSubmitter {

	private URL url;
	private StringBuffer form = new StringBuffer();

  public RequestSubmitter(URL url) {
	this.url = url;
  }

  public void add(String name, String value) throws Exception {
	// Pairs are joined with & in call order, so a name added twice is sent twice.
	if (form.length() > 0) form.append('&');
	form.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
  }

  public InputStream submit() throws Exception {
	HttpURLConnection con = (HttpURLConnection) url.openConnection();
	con.setRequestMethod("POST");
	con.setDoOutput(true);
	con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
	OutputStream out = con.getOutputStream();
	out.write(form.toString().getBytes("UTF-8"));
	out.close();
	// The caller must read and close the returned stream; getInputStream throws an IOException for
	// an error status.
	return con.getInputStream();
  }
}
