/*
 * Carries out one RPC call over a configured transport and turns its failures into RpcException
 * codes. invoke builds a request from the target URL, the method, extras and session info
 * inherited from RpcBaseCall, adds form parameters and headers, sends it and blocks on the
 * returned Future. A result's data is returned; a null result, an interrupt, a cancellation or a
 * failed execution each become an RpcException with a code.
 */
package companion.misc;

import com.alipay.android.phone.mrpc.core.HttpException;
import com.alipay.android.phone.mrpc.core.RpcException;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public final class RpcInvocation extends RpcBaseCall {
    private ProxyTarget config;

    public RpcInvocation(ProxyTarget config, Method method, int invocationId,
                         String operationType, byte[] encryptPara, boolean isAESGzip) {
        // Every call made through this class sends its body as application/x-www-form-urlencoded.
        super(method, invocationId, operationType, encryptPara, "application/x-www-form-urlencoded", isAESGzip);
        this.config = config;
    }

    @Override
    public final Object invoke() {
        String url = this.config.getUrl();
        RpcRequestBuilder builder = new RpcRequestBuilder(url);
        builder.setRpcMethod(this.rpcMethod);
        builder.setExtras(this.extras);
        builder.setSessionInfo(this.sessionInfo);
        builder.addParam("id", String.valueOf(this.invocationId));
        builder.addParam("operationType", this.operationType);
        builder.addParam("gzip", String.valueOf(this.config.isGzip()));
        // A new random UUID header is added on each invoke, before the headers from the config's
        // provider, whose list may be null or empty.
        Header uuidHeader = new BasicHeader("uuid", UUID.randomUUID().toString());
        builder.addHeader(uuidHeader);
        List<Header> headerList = this.config.getHeaderProvider().getHeaders();
        if(headerList != null && !headerList.isEmpty()) {
            Iterator iterator = headerList.iterator();

            while(iterator.hasNext()) {
                Header header = (Header)iterator.next();
                builder.addHeader(header);
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("threadid = ").append(Thread.currentThread().getId()).append("; ");
        sb.append(builder.toString());
        Integer code;
        try {
            // get blocks the calling thread until the transport completes, fails or is cancelled.
            Future<?> ex = this.config.getTransport().send(builder);
            RpcResult rpcResult = (RpcResult)ex.get();
            if(rpcResult == null) {
                code = Integer.valueOf(9);
                throw new RpcException(code, "response is null");
            } else {
                return rpcResult.getData();
            }
        } catch (InterruptedException e) {
            // Interruption and cancellation both map to code 13, each keeping the original
            // exception as cause.
            code = Integer.valueOf(13);
            throw new RpcException(code, "", e);
        } catch (ExecutionException e) {
            Throwable ex1 = e.getCause();
            if(ex1 != null && ex1 instanceof HttpException) {
                // Map the transport error code onto the RPC error code
                int code1 = ((HttpException) ex1).getCode();
                // Codes 1 to 7 each move up by one, 8 becomes 15, 9 becomes 16, and any other code
                // passes through unchanged; for example a transport code 4 is rethrown as 5, with
                // the transport's message.
                switch (code1) {
                    case 1:
                        code1 = 2;
                        break;
                    case 2:
                        code1 = 3;
                        break;
                    case 3:
                        code1 = 4;
                        break;
                    case 4:
                        code1 = 5;
                        break;
                    case 5:
                        code1 = 6;
                        break;
                    case 6:
                        code1 = 7;
                        break;
                    case 7:
                        code1 = 8;
                        break;
                    case 8:
                        code1 = 15;
                        break;
                    case 9:
                        code1 = 16;
                        break;
                }

                code = Integer.valueOf(code1);
                String msg = ((HttpException) ex1).getMsg();
                throw new RpcException(code, msg);
            } else {
                // A failure whose cause is not an HttpException maps to code 9, the same code as a
                // null result.
                Integer code3 = Integer.valueOf(9);
                throw new RpcException(code3, "", e);
            }
        } catch (CancellationException e) {
            code = Integer.valueOf(13);
            throw new RpcException(code, "", e);
        }
    }

}
