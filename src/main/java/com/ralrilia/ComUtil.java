/*
 * Sends form-encoded POST requests to a single design service and returns the reply as a raw
 * response, a content stream, a string or a parsed JSON object. It also builds lowercase MD5 hex
 * strings. QueryHttp is the only method that talks to the network; the other three query methods
 * wrap it and turn any exception into a null result, so callers only need to check for null. The
 * URL comes from the design.url system property, with a built-in default.
 */
package com.ralrilia;

import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ComUtil {
	/**
	 * Builds a new client on each call, so no connection state is shared between requests. Returns
	 * null when encoding or execution throws, including a connect taking over 6 seconds or a read
	 * that stalls for over 10 seconds.
	 */
	public static HttpResponse QueryHttp(ArrayList<BasicNameValuePair> params) {
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 6000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

		HttpPost post = new HttpPost(System.getProperty("design.url", "https://design.example/design_json.html"));

		HttpResponse response = null;
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "utf-8");
			post.setEntity(entity);
			response = httpClient.execute(post);
			Log.i("ComUtil-QueryHttpStream", EntityUtils.toString(new UrlEncodedFormEntity(params, "UTF-8")));
		} catch (Exception e) {
			response = null;
			e.printStackTrace();
		}
		return response;
	}

	public static InputStream QueryHttpStream(ArrayList<BasicNameValuePair> params) {
		InputStream retSrc = null;
		try {
			HttpResponse response = QueryHttp(params);
			if (response != null) {
				// The stream is read from the live response, so the caller must consume and close
				// it.
				retSrc = response.getEntity().getContent();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retSrc;
	}

	public static String QueryHttpString(ArrayList<BasicNameValuePair> params) {
		String retSrc = null;
		try {
			HttpResponse response = QueryHttp(params);
			if (response != null) {
				retSrc = EntityUtils.toString(response.getEntity());
				Log.i("ComUtil-QueryHttp", retSrc);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return retSrc;
	}

	public static JSONObject QueryHttpJson(ArrayList<BasicNameValuePair> params) {
		JSONObject obj = null;
		String retSrc = QueryHttpString(params);
		if (retSrc != null) {
			try {
				// A reply that is not a JSON object also ends as null, the same as a network
				// failure.
				obj = new JSONObject(retSrc);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return obj;
	}

	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			System.out.println("NoSuchAlgorithmException caught!");
			// If MD5 is unavailable, the whole process ends instead of returning.
			System.exit(-1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		// Each digest byte becomes two hex digits: a byte of 0x0a gives the single digit a, which
		// is padded to 0a. The 16-byte MD5 digest therefore yields 32 characters.
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}

		return md5StrBuff.substring(0, 32).toLowerCase();
	}
}
