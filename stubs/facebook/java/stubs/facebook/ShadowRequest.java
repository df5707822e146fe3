/*
 * Stands in, under Robolectric, for the Facebook SDK's private com.facebook.Request.createConnection:
 * it opens the same connection with the same headers but leaves out setChunkedStreamingMode(0),
 * which Android's HttpURLConnection accepts and the JDK's (the one Robolectric uses) refuses on GET.
 */
package stubs.facebook;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Request.class)
public class ShadowRequest
{
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setRequestProperty("User-Agent", (String)ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
