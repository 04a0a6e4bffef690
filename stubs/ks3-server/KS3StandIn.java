// Stand-in for the KS3 object storage service, for runs and tests of the explorer on this machine.
// It is not the service: it keeps buckets, objects and multipart uploads in memory while it runs,
// speaks the part of the KS3 REST dialect that the explorer's SDK calls use, and listens on
// localhost only. Start: java stubs/ks3-server/KS3StandIn.java stubs/ks3-server/standin.properties
package ks3stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KS3StandIn {

    /** Query parameters that are part of the signed resource. */
    private static final List<String> SUB_RESOURCES = Arrays.asList("acl", "location", "partNumber", "restore",
            "uploadId", "uploads", "response-cache-control", "response-content-disposition",
            "response-content-encoding", "response-content-language", "response-content-type", "response-expires");
    private static final String ALL_USERS = "http://acs.ksyun.com/groups/global/AllUsers";

    static class StoredObject {
        byte[] data;
        String acl;
        String storageClass;
        String etag;
        Date lastModified = new Date();
        long restoreDoneAt; // 0: no restore requested
    }

    static class Bucket {
        final String owner;
        final String region;
        final Date created = new Date();
        final TreeMap<String, StoredObject> objects = new TreeMap<>();

        Bucket(String owner, String region) {
            this.owner = owner;
            this.region = region;
        }
    }

    static class Upload {
        String bucket;
        String key;
        String acl;
        String storageClass;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Bucket> buckets = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final long restoreMillis;
    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public KS3StandIn(Properties config) throws IOException {
        for (String name : config.stringPropertyNames()) {
            String value = config.getProperty(name).trim();
            if (name.startsWith("account.")) {
                accounts.put(name.substring(8), value);
            } else if (name.startsWith("bucket.")) {
                String[] ownerAndRegion = value.split(",");
                buckets.put(name.substring(7), new Bucket(ownerAndRegion[0].trim(), ownerAndRegion[1].trim()));
            }
        }
        restoreMillis = (long) (Double.parseDouble(config.getProperty("restore.seconds", "10")) * 1000);
        server = new ServerSocket(Integer.parseInt(config.getProperty("port")), 50, InetAddress.getLoopbackAddress());
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "ks3-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/ks3-server/standin.properties")) {
            config.load(in);
        }
        new KS3StandIn(config).start();
        System.out.println("KS3 stand-in listening on localhost:" + config.getProperty("port"));
        Thread.currentThread().join(); // serves until the process is stopped
    }

    static class ServiceError extends Exception {
        final int status;
        final String code;

        ServiceError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---------------------------------------------------------------- requests

    private void handle(Exchange exchange) throws Exception {
        String method = exchange.method;
        String rawPath = exchange.rawPath;
        Map<String, String> query = parseQuery(exchange.rawQuery);
        String host = exchange.header("Host");
        String bucketName;
        String key;
        String resource;
        if (host != null && host.matches("[^.:]+\\.localhost(:\\d+)?")) {
            // virtual-host style: http://<bucket>.localhost:<port>/<key>
            bucketName = host.substring(0, host.indexOf('.'));
            key = decode(rawPath.substring(1));
            resource = "/" + bucketName + rawPath;
        } else {
            String path = rawPath.substring(1);
            int slash = path.indexOf('/');
            bucketName = slash < 0 ? decode(path) : decode(path.substring(0, slash));
            key = slash < 0 ? "" : decode(path.substring(slash + 1));
            // a bucket's own resource is signed with a trailing slash
            resource = slash < 0 && !path.isEmpty() ? rawPath + "/" : rawPath;
        }
        byte[] body = exchange.body;
        String caller = authenticate(exchange, method, resource, query);

        if (bucketName.isEmpty()) {
            listBuckets(exchange, need(caller));
            return;
        }
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null) {
            throw new ServiceError(404, "NoSuchBucket", "The specified bucket does not exist.");
        }
        // Requests on a bucket itself only handle HEAD, ?location and object listing. Any other
        // method or query, such as PUT to create the bucket, DELETE to remove it or GET ?uploads
        // to list multipart uploads, gets an object listing here, unlike KS3, which carries those
        // out. Buckets exist only as listed in the properties.
        if (key.isEmpty()) {
            if (!bucket.owner.equals(caller)) {
                throw new ServiceError(403, "AccessDenied", "Access Denied");
            }
            if ("HEAD".equals(method)) {
                send(exchange, 200, null, null);
            } else if (query.containsKey("location")) {
                sendXml(exchange, "<CreateBucketConfiguration><LocationConstraint>" + bucket.region
                        + "</LocationConstraint></CreateBucketConfiguration>");
            } else {
                listObjects(exchange, bucketName, bucket, query);
            }
            return;
        }
        synchronized (this) {
            objectRequest(exchange, method, bucketName, bucket, key, query, body, caller);
        }
    }

    private String need(String caller) throws ServiceError {
        if (caller == null) {
            throw new ServiceError(403, "AccessDenied", "Anonymous access is forbidden for this operation");
        }
        return caller;
    }

    private void objectRequest(Exchange exchange, String method, String bucketName, Bucket bucket, String key,
            Map<String, String> query, byte[] body, String caller) throws Exception {
        StoredObject object = bucket.objects.get(key);
        boolean owner = bucket.owner.equals(caller);
        if ("GET".equals(method) && !query.containsKey("acl") && object != null && !owner
                && object.acl.startsWith("public-read")) {
            getObject(exchange, object);
            return;
        }
        if (!owner) {
            throw new ServiceError(403, "AccessDenied", "Access Denied");
        }
        String acl = header(exchange, "x-kss-acl", "private");
        String storageClass = header(exchange, "x-kss-storage-class", "STANDARD");
        if ("POST".equals(method) && query.containsKey("uploads")) {
            Upload upload = new Upload();
            upload.bucket = bucketName;
            upload.key = key;
            upload.acl = acl;
            upload.storageClass = storageClass;
            String uploadId = UUID.randomUUID().toString().replace("-", "");
            uploads.put(uploadId, upload);
            sendXml(exchange, "<InitiateMultipartUploadResult><Bucket>" + xml(bucketName) + "</Bucket><Key>"
                    + xml(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        } else if (query.containsKey("uploadId")) {
            Upload upload = uploads.get(query.get("uploadId"));
            if (upload == null || !upload.key.equals(key) || !upload.bucket.equals(bucketName)) {
                throw new ServiceError(404, "NoSuchUpload", "The specified upload does not exist.");
            }
            if ("PUT".equals(method)) {
                int partNumber = Integer.parseInt(query.get("partNumber"));
                upload.parts.put(partNumber, body);
                send(exchange, 200, Collections.singletonMap("ETag", quote(md5(body))), null);
            } else if ("DELETE".equals(method)) {
                uploads.remove(query.get("uploadId"));
                send(exchange, 204, null, null);
            } else {
                completeUpload(exchange, bucket, upload, query.get("uploadId"), new String(body, StandardCharsets.UTF_8));
            }
        } else if (query.containsKey("acl")) {
            if ("PUT".equals(method)) {
                existing(object).acl = acl;
                send(exchange, 200, null, null);
            } else {
                sendAcl(exchange, bucket.owner, existing(object).acl);
            }
        } else if ("POST".equals(method) && query.containsKey("restore")) {
            if (!"ARCHIVE".equals(existing(object).storageClass)) {
                throw new ServiceError(403, "InvalidObjectState", "Only archived objects can be restored.");
            }
            if (object.restoreDoneAt == 0) {
                object.restoreDoneAt = System.currentTimeMillis() + restoreMillis;
                send(exchange, 202, null, null);
            } else {
                send(exchange, 200, null, null);
            }
        } else if ("PUT".equals(method)) {
            StoredObject stored = new StoredObject();
            stored.data = body;
            stored.acl = acl;
            stored.storageClass = storageClass;
            stored.etag = md5(body);
            bucket.objects.put(key, stored);
            send(exchange, 200, Collections.singletonMap("ETag", quote(stored.etag)), null);
        } else if ("DELETE".equals(method)) {
            bucket.objects.remove(key);
            send(exchange, 204, null, null);
        } else if ("HEAD".equals(method)) {
            Map<String, String> headers = objectHeaders(existing(object));
            headers.put("Content-Length", String.valueOf(object.data.length));
            send(exchange, 200, headers, null);
        } else {
            getObject(exchange, existing(object));
        }
    }

    private static StoredObject existing(StoredObject object) throws ServiceError {
        if (object == null) {
            throw new ServiceError(404, "NoSuchKey", "The specified key does not exist.");
        }
        return object;
    }

    private void completeUpload(Exchange exchange, Bucket bucket, Upload upload, String uploadId, String body)
            throws Exception {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        StringBuilder etags = new StringBuilder();
        Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(body);
        int count = 0;
        while (part.find()) {
            byte[] data = upload.parts.get(Integer.parseInt(part.group(1)));
            if (data == null) {
                throw new ServiceError(400, "InvalidPart", "Part " + part.group(1) + " was not uploaded.");
            }
            joined.write(data);
            etags.append(md5(data));
            count++;
        }
        StoredObject stored = new StoredObject();
        stored.data = joined.toByteArray();
        stored.acl = upload.acl;
        stored.storageClass = upload.storageClass;
        stored.etag = md5(etags.toString().getBytes(StandardCharsets.UTF_8)) + "-" + count;
        bucket.objects.put(upload.key, stored);
        uploads.remove(uploadId);
        sendXml(exchange, "<CompleteMultipartUploadResult><Bucket>" + xml(upload.bucket) + "</Bucket><Key>"
                + xml(upload.key) + "</Key><ETag>" + quote(stored.etag) + "</ETag></CompleteMultipartUploadResult>");
    }

    private void getObject(Exchange exchange, StoredObject object) throws IOException, ServiceError {
        if ("ARCHIVE".equals(object.storageClass) && !restored(object)) {
            throw new ServiceError(403, "InvalidObjectState", "The archived object is not restored.");
        }
        Map<String, String> headers = objectHeaders(object);
        String range = exchange.header("Range");
        // Only the bytes=start-end and bytes=start- forms are read. A suffix range such as
        // bytes=-500, which KS3 answers with the last 500 bytes, falls through here to a full 200
        // answer.
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m != null && m.matches() && object.data.length > 0) {
            int length = object.data.length;
            int start = Integer.parseInt(m.group(1));
            // an end past the last byte is cut at the last byte
            int end = m.group(2).isEmpty() ? length - 1 : (int) Math.min(Long.parseLong(m.group(2)), length - 1);
            if (start >= length) {
                throw new ServiceError(416, "InvalidRange", "The requested range is not satisfiable");
            }
            headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
            send(exchange, 206, headers, Arrays.copyOfRange(object.data, start, end + 1));
        } else {
            send(exchange, 200, headers, object.data);
        }
    }

    private Map<String, String> objectHeaders(StoredObject object) {
        Map<String, String> headers = new HashMap<>();
        headers.put("ETag", quote(object.etag));
        headers.put("Last-Modified", httpDate(object.lastModified));
        // Content-Type is always application/octet-stream and no user metadata is kept, whereas
        // KS3 returns the Content-Type and metadata given at upload.
        headers.put("Content-Type", "application/octet-stream");
        headers.put("x-kss-storage-class", object.storageClass);
        if (object.restoreDoneAt != 0) {
            headers.put("x-kss-restore", restored(object)
                    ? "ongoing-request=\"false\", expiry-date=\""
                            + httpDate(new Date(object.restoreDoneAt + 24L * 3600 * 1000)) + "\""
                    : "ongoing-request=\"true\"");
        }
        return headers;
    }

    private boolean restored(StoredObject object) {
        return object.restoreDoneAt != 0 && System.currentTimeMillis() >= object.restoreDoneAt;
    }

    private void listBuckets(Exchange exchange, String caller) throws IOException {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult><Owner><ID>" + caller + "</ID><DisplayName>"
                + caller + "</DisplayName></Owner><Buckets>");
        for (Map.Entry<String, Bucket> entry : buckets.entrySet()) {
            if (entry.getValue().owner.equals(caller)) {
                xml.append("<Bucket><Name>").append(entry.getKey()).append("</Name><CreationDate>")
                        .append(isoDate(entry.getValue().created)).append("</CreationDate><Region>")
                        .append(entry.getValue().region).append("</Region></Bucket>");
            }
        }
        sendXml(exchange, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private void listObjects(Exchange exchange, String bucketName, Bucket bucket, Map<String, String> query)
            throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.getOrDefault("delimiter", "");
        String marker = query.getOrDefault("marker", "");
        // max-keys is used as given, whereas KS3 returns at most 1000 keys per listing even when
        // more are asked for.
        int maxKeys = Integer.parseInt(query.getOrDefault("max-keys", "1000"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        String lastReturned = null;
        String lastPrefix = null;
        int count = 0;
        boolean truncated = false;
        synchronized (this) {
            for (Map.Entry<String, StoredObject> entry : bucket.objects.tailMap(marker, false).entrySet()) {
                String key = entry.getKey();
                if (!key.startsWith(prefix)) {
                    continue;
                }
                int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
                String commonPrefix = cut < 0 ? null : key.substring(0, cut + delimiter.length());
                // keys that roll into a common prefix already returned (or passed by the marker) add nothing
                if (commonPrefix != null && (commonPrefix.equals(lastPrefix) || commonPrefix.compareTo(marker) <= 0)) {
                    continue;
                }
                if (count == maxKeys) {
                    truncated = true;
                    break;
                }
                count++;
                if (commonPrefix != null) {
                    prefixes.add(commonPrefix);
                    lastPrefix = commonPrefix;
                    lastReturned = commonPrefix;
                } else {
                    StoredObject object = entry.getValue();
                    lastReturned = key;
                    contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                            .append(isoDate(object.lastModified)).append("</LastModified><ETag>")
                            .append(quote(object.etag)).append("</ETag><Size>").append(object.data.length)
                            .append("</Size><Owner><ID>").append(bucket.owner).append("</ID><DisplayName>")
                            .append(bucket.owner).append("</DisplayName></Owner><StorageClass>")
                            .append(object.storageClass).append("</StorageClass></Contents>");
                }
            }
        }
        StringBuilder xml = new StringBuilder("<ListBucketResult><Name>" + xml(bucketName) + "</Name><Prefix>"
                + xml(prefix) + "</Prefix><Marker>" + xml(marker) + "</Marker><MaxKeys>" + maxKeys
                + "</MaxKeys><Delimiter>" + xml(delimiter) + "</Delimiter><IsTruncated>" + truncated
                + "</IsTruncated>");
        if (truncated) {
            xml.append("<NextMarker>").append(xml(lastReturned)).append("</NextMarker>");
        }
        xml.append(contents);
        for (String commonPrefix : prefixes) {
            xml.append("<CommonPrefixes><Prefix>").append(xml(commonPrefix)).append("</Prefix></CommonPrefixes>");
        }
        sendXml(exchange, xml.append("</ListBucketResult>").toString());
    }

    private void sendAcl(Exchange exchange, String owner, String acl) throws IOException {
        StringBuilder xml = new StringBuilder("<AccessControlPolicy><Owner><ID>" + owner + "</ID><DisplayName>"
                + owner + "</DisplayName></Owner><AccessControlList>");
        xml.append(grant("<ID>" + owner + "</ID><DisplayName>" + owner + "</DisplayName>", "CanonicalUser",
                "FULL_CONTROL"));
        if (acl.startsWith("public-read")) {
            xml.append(grant("<URI>" + ALL_USERS + "</URI>", "Group", "READ"));
        }
        if ("public-read-write".equals(acl)) {
            xml.append(grant("<URI>" + ALL_USERS + "</URI>", "Group", "WRITE"));
        }
        sendXml(exchange, xml.append("</AccessControlList></AccessControlPolicy>").toString());
    }

    private static String grant(String grantee, String type, String permission) {
        return "<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"" + type + "\">"
                + grantee + "</Grantee><Permission>" + permission + "</Permission></Grant>";
    }

    // ---------------------------------------------------------------- signatures

    /**
     * Checks the request's signature: the "KSS AccessKey:Signature" header, or the presigned URL's
     * AccessKeyId, Expires and Signature parameters. Returns the caller's AccessKey, or null for
     * an anonymous request.
     */
    private String authenticate(Exchange exchange, String method, String resource, Map<String, String> query)
            throws Exception {
        String authorization = exchange.header("Authorization");
        String accessKey;
        String signature;
        String date;
        if (authorization != null && authorization.startsWith("KSS ")) {
            int colon = authorization.lastIndexOf(':');
            accessKey = authorization.substring(4, colon).trim();
            signature = authorization.substring(colon + 1).trim();
            date = exchange.header("Date");
        } else if (query.containsKey("AccessKeyId")) {
            accessKey = query.get("AccessKeyId");
            signature = query.get("Signature");
            date = query.get("Expires");
            if (Long.parseLong(date) * 1000 < System.currentTimeMillis()) {
                throw new ServiceError(403, "AccessDenied", "Request has expired");
            }
        } else {
            return null;
        }
        String secretKey = accounts.get(accessKey);
        if (secretKey == null) {
            throw new ServiceError(403, "InvalidAccessKeyId", "The AccessKey Id you provided does not exist.");
        }
        StringBuilder stringToSign = new StringBuilder(method).append('\n')
                .append(header(exchange, "Content-MD5", "")).append('\n')
                .append(header(exchange, "Content-Type", "")).append('\n')
                .append(date == null ? "" : date).append('\n');
        TreeMap<String, String> kssHeaders = new TreeMap<>();
        for (Map.Entry<String, String> h : exchange.headers.entrySet()) {
            String name = h.getKey();
            if (name.startsWith("x-kss-")) {
                kssHeaders.put(name, h.getValue().trim());
            }
        }
        for (Map.Entry<String, String> h : kssHeaders.entrySet()) {
            stringToSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        stringToSign.append(resource);
        char separator = '?';
        for (String name : new TreeSet<>(query.keySet())) {
            if (SUB_RESOURCES.contains(name)) {
                String value = query.get(name);
                stringToSign.append(separator).append(name).append(value.isEmpty() ? "" : "=" + value);
                separator = '&';
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder()
                .encodeToString(mac.doFinal(stringToSign.toString().getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(signature)) {
            throw new ServiceError(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.");
        }
        return accessKey;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String header(Exchange exchange, String name, String fallback) {
        String value = exchange.header(name);
        return value == null ? fallback : value;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String etag) {
        return "\"" + etag + "\"";
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static void sendXml(Exchange exchange, String xml) throws IOException {
        sendXml(exchange, 200, xml);
    }

    private static void sendXml(Exchange exchange, int status, String xml) throws IOException {
        send(exchange, status, Collections.singletonMap("Content-Type", "application/xml"),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** The XML error body the SDK turns into its exceptions; a HEAD answer carries the status alone. */
    private static void sendError(Exchange exchange, int status, String code, String message) {
        try {
            sendXml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + xml(message)
                    + "</Message><Resource>" + xml(exchange.rawPath) + "</Resource><RequestId>" + UUID.randomUUID()
                    + "</RequestId></Error>");
        } catch (IOException ignored) {
            // the client is gone
        }
    }

    private static void send(Exchange exchange, int status, Map<String, String> headers, byte[] body)
            throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\n");
        Map<String, String> all = new LinkedHashMap<>();
        all.put("x-kss-request-id", UUID.randomUUID().toString());
        all.put("Date", httpDate(new Date()));
        all.put("Content-Length", String.valueOf(body == null ? 0 : body.length));
        if (headers != null) {
            all.putAll(headers);
        }
        all.put("Connection", "close");
        for (Map.Entry<String, String> h : all.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        OutputStream out = exchange.out;
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (body != null && !"HEAD".equals(exchange.method)) {
            out.write(body);
        }
        out.flush();
    }

    /** One HTTP/1.1 request read from a connection, answered once, after which the connection closes. */
    static class Exchange {
        String method;
        String rawPath;
        String rawQuery;
        final Map<String, String> headers = new HashMap<>(); // names in lower case
        byte[] body;
        OutputStream out;

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Exchange exchange = new Exchange();
            exchange.out = s.getOutputStream();
            String[] requestLine = readLine(in).split(" ");
            exchange.method = requestLine[0];
            String target = requestLine[1];
            int q = target.indexOf('?');
            exchange.rawPath = q < 0 ? target : target.substring(0, q);
            exchange.rawQuery = q < 0 ? null : target.substring(q + 1);
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                exchange.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(exchange.header("Expect"))) {
                exchange.out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                exchange.out.flush();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(exchange.header("Transfer-Encoding"))) {
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    body.write(readFully(in, size));
                }
                while (!readLine(in).isEmpty()) {
                    // trailers
                }
            } else if (exchange.header("Content-Length") != null) {
                body.write(readFully(in, Integer.parseInt(exchange.header("Content-Length"))));
            }
            exchange.body = body.toByteArray();
            try {
                handle(exchange);
            } catch (ServiceError e) {
                sendError(exchange, e.status, e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                sendError(exchange, 500, "InternalError", String.valueOf(e));
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int read = 0, n; read < length; read += n) {
            if ((n = in.read(data, read, length - read)) < 0) {
                throw new IOException("connection closed");
            }
        }
        return data;
    }
}
