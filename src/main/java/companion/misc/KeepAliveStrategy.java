/*
 * Tells the HTTP client to keep a connection alive for a fixed 180 seconds, whatever the response
 * says.
 */
package companion.misc;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

final class KeepAliveStrategy implements ConnectionKeepAliveStrategy {

  final MmsRequestOwner owner;

  KeepAliveStrategy(MmsRequestOwner owner) {
    this.owner = owner;
  }

  @Override
  public final long getKeepAliveDuration(
      final HttpResponse response, final HttpContext context) {
    return 180000L;
  }
}
