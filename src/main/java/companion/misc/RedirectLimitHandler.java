/*
 * Redirect handler for Apache HttpClient that widens the default decision. Each call counts one
 * redirect check. When the default handler refuses and fewer than 5 checks have been made, a 301
 * or 302 response is still treated as a redirect.
 */
package companion.misc;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

final class RedirectLimitHandler extends DefaultRedirectHandler {

	RedirectLimitHandler(final MmsRequestOwner owner) {
		this.owner = owner;
	}

	final MmsRequestOwner owner;

	/**
	 * Counts calls for the life of this handler and is never reset.
	 */
	int redirectCount;

	@Override
	public final boolean isRedirectRequested(
			final HttpResponse response,
			final HttpContext context) {
		// Incremented before the test, so only the first four calls can be widened. Example: on
		// the fifth call the count is 5, and 5 < 5 is false, so only the default decision applies.
		++this.redirectCount;
		boolean result = super.isRedirectRequested(response, context);
		// Also follow 301/302 the default handler refused, for at most a few redirects.
		if (!result && (this.redirectCount < 5)) {
			final int status = response.getStatusLine().getStatusCode();
			result = (status == HttpStatus.SC_MOVED_PERMANENTLY) || (status == HttpStatus.SC_MOVED_TEMPORARILY);
		}
		return result;
	}
}
