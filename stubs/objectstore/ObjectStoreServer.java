/*
 * Stand-in for the object store (the OSS service) that the object store SDK talks to, which can't
 * be had here: a small working server for runs and tests on this machine. It keeps objects in
 * memory and answers, path-style (/bucket/key), the calls the app's SDK makes: put, get with a
 * byte range, head, and the multipart calls of the resumable upload. It checks no signature.
 */
package objectstore;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server; {@link #start()} binds a free port on 127.0.0.1 and {@link #endpoint()} names it.
 */
public class ObjectStoreServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private EventLoopGroup group;
    private Channel channel;

    /**
     * One request and the answer being built for it; header names keep their case, as the SDK
     * reads them case-sensitively.
     */
    private static class Exchange {
        final String method;
        final URI uri;
        final FullHttpRequest request;
        final Map<String, String> headers = new LinkedHashMap<>();
        int status = 200;
        byte[] body;

        Exchange(FullHttpRequest request) {
            this.request = request;
            this.method = request.method().name();
            this.uri = URI.create(request.uri());
        }

        byte[] requestBody() {
            return ByteBufUtil.getBytes(request.content());
        }
    }

    private static class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final Date lastModified = new Date();

        StoredObject(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.etag = md5(data);
        }
    }

    /**
     * Runs the server until the process ends: java objectstore.ObjectStoreServer [port].
     */
    public static void main(String[] args) throws InterruptedException {
        ObjectStoreServer store = new ObjectStoreServer();
        store.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("object store at " + store.endpoint());
    }

    public ObjectStoreServer start() throws InterruptedException {
        return start(0);
    }

    public ObjectStoreServer start(int port) throws InterruptedException {
        group = new NioEventLoopGroup(1);
        channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(64 * 1024 * 1024),
                                new SimpleChannelInboundHandler<FullHttpRequest>() {
                                    @Override
                                    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
                                        ctx.writeAndFlush(respond(request)).addListener(ChannelFutureListener.CLOSE);
                                    }
                                });
                    }
                })
                .bind(new InetSocketAddress("127.0.0.1", port)).sync().channel();
        return this;
    }

    public String endpoint() {
        return "http://127.0.0.1:" + ((InetSocketAddress) channel.localAddress()).getPort();
    }

    public void stop() {
        channel.close();
        group.shutdownGracefully();
    }

    private FullHttpResponse respond(FullHttpRequest request) {
        Exchange exchange = new Exchange(request);
        handle(exchange);
        byte[] body = exchange.body == null ? new byte[0] : exchange.body;
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(exchange.status), Unpooled.wrappedBuffer(body));
        for (Map.Entry<String, String> header : exchange.headers.entrySet()) {
            response.headers().set(header.getKey(), header.getValue());
        }
        if (!exchange.headers.containsKey("Content-Length")) {
            response.headers().set("Content-Length", String.valueOf(body.length));
        }
        response.headers().set("Connection", "close");
        return response;
    }

    /**
     * The stored bytes of bucket/key, or null.
     */
    public byte[] get(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.data;
    }

    private void handle(Exchange exchange) {
        try {
            String path = exchange.uri.getPath();
            String query = exchange.uri.getRawQuery();
            Map<String, String> params = params(query);
            String name = path.startsWith("/") ? path.substring(1) : path;
            String[] parts = name.split("/", 2);
            String bucket = parts[0];
            String key = parts.length > 1 ? parts[1] : "";
            String method = exchange.method;
            exchange.headers.put("x-oss-request-id", UUID.randomUUID().toString());
            if (params.containsKey("uploads") && "POST".equals(method)) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new TreeMap<>());
                xml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (params.containsKey("uploadId")) {
                multipart(exchange, method, bucket, key, params);
            } else if ("PUT".equals(method)) {
                StoredObject object = new StoredObject(exchange.requestBody(),
                        exchange.request.headers().get("Content-Type"));
                objects.put(bucket + "/" + key, object);
                exchange.headers.put("ETag", "\"" + object.etag + "\"");
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                // Buckets are never created or checked, so any bucket name is accepted. A missing
                // object gives NoSuchKey here, whereas OSS answers NoSuchBucket when the bucket
                // itself does not exist.
                StoredObject object = objects.get(bucket + "/" + key);
                if (object == null) {
                    error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                getObject(exchange, object, "HEAD".equals(method));
            } else {
                // Every other call gets 400 InvalidRequest here, including deleting an object,
                // whereas OSS deletes the object and answers 204.
                error(exchange, 400, "InvalidRequest", method + " " + exchange.uri + " is not served");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, "InternalError", String.valueOf(e));
        }
    }

    private void getObject(Exchange exchange, StoredObject object, boolean head) {
        byte[] data = object.data;
        int status = 200;
        int start = 0;
        int end = data.length - 1;
        String range = exchange.request.headers().get("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        // A suffix range such as bytes=-500 has no start, so it is ignored here and the whole
        // object comes back with 200. HTTP range rules, which OSS follows, give the last 500 bytes
        // with 206.
        if (m != null && m.matches() && !m.group(1).isEmpty()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Integer.parseInt(m.group(2)));
            }
            if (start <= end) {
                status = 206;
                exchange.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            } else {
                start = 0;
                end = data.length - 1;
            }
        }
        byte[] body = new byte[end - start + 1];
        System.arraycopy(data, start, body, 0, body.length);
        exchange.headers.put("ETag", "\"" + object.etag + "\"");
        exchange.headers.put("Last-Modified", httpDate(object.lastModified));
        exchange.headers.put("Content-Type", object.contentType);
        exchange.status = status;
        if (head) {
            exchange.headers.put("Content-Length", String.valueOf(data.length));
        } else {
            exchange.body = body;
        }
    }

    private void multipart(Exchange exchange, String method, String bucket, String key,
                           Map<String, String> params) {
        String uploadId = params.get("uploadId");
        TreeMap<Integer, byte[]> parts = uploads.get(uploadId);
        if (parts == null) {
            error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        if ("PUT".equals(method)) {
            byte[] data = exchange.requestBody();
            // A missing or non-numeric partNumber throws NumberFormatException, which handle turns
            // into 500 InternalError, whereas OSS rejects such a request with a 400 error.
            parts.put(Integer.parseInt(params.get("partNumber")), data);
            exchange.headers.put("ETag", "\"" + md5(data) + "\"");
        } else if ("GET".equals(method)) {
            StringBuilder xml = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
            for (Map.Entry<Integer, byte[]> part : parts.entrySet()) {
                // Each part's LastModified is the time of this listing, whereas OSS reports when
                // the part was uploaded.
                xml.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><LastModified>")
                        .append(isoDate(new Date())).append("</LastModified><ETag>\"").append(md5(part.getValue()))
                        .append("\"</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
            }
            xml(exchange, 200, xml.append("</ListPartsResult>").toString());
        } else if ("DELETE".equals(method)) {
            uploads.remove(uploadId);
            exchange.status = 204;
        } else {
            // Completing ignores the part list in the request body and joins every part uploaded
            // so far in part-number order. OSS builds the object only from the parts the request
            // lists.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : parts.values()) {
                all.write(part, 0, part.length);
            }
            uploads.remove(uploadId);
            StoredObject object = new StoredObject(all.toByteArray(), null);
            objects.put(bucket + "/" + key, object);
            xml(exchange, 200, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + bucket + "/" + key
                    + "</Location><Bucket>" + bucket + "</Bucket><Key>" + key + "</Key><ETag>\"" + object.etag
                    + "\"</ETag></CompleteMultipartUploadResult>");
        }
    }

    private void error(Exchange exchange, int status, String code, String message) {
        xml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static void xml(Exchange exchange, int status, String xml) {
        exchange.status = status;
        exchange.headers.put("Content-Type", "application/xml");
        exchange.body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return params;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
