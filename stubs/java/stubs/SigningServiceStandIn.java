/*
 * Serves one HTTP request at a time through a synchronized handler: it counts the request, answers
 * once with any status and text set by failNext, and otherwise dispatches on method plus the path
 * after the v1 root, turning a Failure into its status and any other exception into 400. Bearer
 * tokens are looked up in accessTokens to find their owner, so enrolment, OTP verification and the
 * device list need the client token, while the other routes need a user token issued after OTP, QR
 * code or refresh.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the remote signing service that the SDK reaches under
 * &lt;base URL&gt;/adss/service/ras/: a small HTTP server on 127.0.0.1 that issues tokens, one-time
 * passwords and QR codes, certifies device keys with its own CA key, and holds the signing
 * requests that its caller queues. Every reply is computed from the requests it receives; errors
 * are a 4xx status with a JSON body {"description": "..."}.
 */
public class SigningServiceStandIn {

    private static final String ROOT = "/adss/service/ras/v1/";
    private static final String CLIENT = "";

    private final String clientId;
    private final String clientSecret;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger requestCount = new AtomicInteger();
    private final Map<String, User> users = new HashMap<>();
    /** access token to its owner: a user id, or CLIENT for the client token */
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final List<SigningRequest> signingRequests = new ArrayList<>();
    private final Map<String, Object> deviceSettings = new LinkedHashMap<>();
    private final KeyPair caKey;
    private HttpServer server;
    private int gatewayStatus;
    private String gatewayText;

    /** Lifetime, in seconds, of the tokens it issues. */
    public volatile long expiresIn = 3600;

    public SigningServiceStandIn(String clientId, String clientSecret) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        setDeviceSettings("RSA", 2048, false, false);
    }

    /** Starts the server on a free port and returns the base URL to give SDKSetup.initialize. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String userId, String name, String email) {
        users.put(userId, new User(userId, name, email));
    }

    public synchronized void setDeviceSettings(String keyType, int keySize, boolean biometric, boolean secureElement) {
        deviceSettings.put("device_key_type", keyType);
        deviceSettings.put("device_key_size", keySize);
        deviceSettings.put("biometric_required", biometric);
        deviceSettings.put("secure_element_required", secureElement);
    }

    /** The one-time password that enrolment sent the user, as the user's text message shows it. */
    public synchronized String sentOtp(String userId) {
        return users.get(userId).otp;
    }

    /** Queues a request for the user to approve, as the site that asks for a signature does. */
    public synchronized String queueSigningRequest(String userId, String hashAlgorithm, String text) {
        String xml = "<AuthorisationData><DeviceID/><Text>" + text + "</Text></AuthorisationData>";
        SigningRequest request = new SigningRequest(UUID.randomUUID().toString(), userId, hashAlgorithm, xml);
        signingRequests.add(request);
        return request.id;
    }

    /** PENDING, APPROVED or CANCELLED. */
    public synchronized String signingRequestState(String transactionId) {
        return find(transactionId, null).state;
    }

    /** The push tokens kept for the user, each with its OS type. */
    public synchronized Map<String, String> pushTokens(String userId) {
        return new HashMap<>(users.get(userId).pushTokens);
    }

    /** Answers the next request with this status and a plain-text body, as a failing gateway does. */
    public synchronized void failNext(int status, String text) {
        gatewayStatus = status;
        gatewayText = text;
    }

    /** How many HTTP requests reached the server. */
    public int requestCount() {
        return requestCount.get();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        if (gatewayText != null) {
            byte[] text = gatewayText.getBytes(StandardCharsets.UTF_8);
            gatewayText = null;
            exchange.sendResponseHeaders(gatewayStatus, text.length);
            exchange.getResponseBody().write(text);
            exchange.close();
            return;
        }
        int status = 200;
        Object reply;
        try {
            reply = route(exchange);
            if (reply == null) {
                status = 204;
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = Map.of("description", failure.getMessage());
        } catch (Exception e) {
            status = 400;
            reply = Map.of("description", String.valueOf(e.getMessage()));
        }
        byte[] body = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(ROOT)) {
            throw new Failure(404, "Unknown endpoint " + path);
        }
        String route = exchange.getRequestMethod() + " " + path.substring(ROOT.length());
        String last = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String owner = token != null && token.startsWith("Bearer ") ? accessTokens.get(token.substring(7)) : null;

        if (route.equals("POST authenticate")) {
            return authenticate(query);
        }
        if (route.equals("POST user/enrol") || route.equals("POST authentication/otp/verify")
                || route.equals("GET authorization/devices")) {
            if (!CLIENT.equals(owner)) {
                throw new Failure(401, "A valid client token is required");
            }
            if (route.equals("GET authorization/devices")) {
                return user(query.get("user_id")).devices;
            }
            User user = user(string(body, "user_id"));
            if (route.equals("POST user/enrol")) {
                user.otp = String.format("%06d", random.nextInt(1_000_000));
                return Map.of("auth_type", "SMS_OTP", "token_info", issueTokens(user.id));
            }
            for (JsonElement info : body.getAsJsonArray("otp_info")) {
                if (user.otp != null && user.otp.equals(string(info.getAsJsonObject(), "otp"))) {
                    user.otp = null;
                    return issueTokens(user.id);
                }
            }
            throw new Failure(401, "The one-time password is not valid");
        }

        if (owner == null || owner.equals(CLIENT)) {
            throw new Failure(401, "A valid user token is required");
        }
        User user = users.get(owner);
        if (route.equals("GET users/profile")) {
            return Map.of("user_id", user.id, "name", user.name, "email", user.email);
        }
        if (route.equals("GET users/profile/device/settings")) {
            return deviceSettings;
        }
        if (route.equals("POST authorization/certificate")) {
            return certify(user, string(body, "csr"), body.getAsJsonObject("device"));
        }
        if (route.startsWith("DELETE authorization/devices/")) {
            user.devices.remove(device(user, last));
            user.certificates.remove(last);
            return null;
        }
        if (route.equals("GET authorization/request")) {
            for (SigningRequest request : signingRequests) {
                if (request.userId.equals(user.id) && request.state.equals("PENDING")) {
                    return Map.of("transaction_id", request.id, "hash_algorithm", request.hashAlgorithm,
                            "request", Base64.getEncoder().encodeToString(request.xml.getBytes(StandardCharsets.UTF_8)));
                }
            }
            throw new Failure(404, "No pending authorisation request");
        }
        if (route.startsWith("PUT authorization/request/")) {
            SigningRequest request = find(last, user.id);
            approve(user, request, new String(Base64.getDecoder().decode(string(body, "request")), StandardCharsets.UTF_8));
            request.state = "APPROVED";
            return Map.of("request", string(body, "request"), "hash_algorithm", request.hashAlgorithm);
        }
        if (route.startsWith("DELETE authorization/request/")) {
            find(last, user.id).state = "CANCELLED";
            return null;
        }
        if (route.startsWith("GET authentication/qrcode/")) {
            String[] parts = path.split("/");
            if (!parts[parts.length - 2].equals(clientId) || !last.equals(user.id)) {
                throw new Failure(403, "The QR code is for another client or user");
            }
            return qrCode(user, query.get("format"), Integer.parseInt(query.get("size")));
        }
        if (route.equals("POST authentication/qrcode")) {
            String code = string(body, "qr_code");
            if (user.qrCode == null || !user.qrCode.equals(code) || !user.id.equals(string(body, "user_id"))) {
                throw new Failure(401, "The QR code is not valid");
            }
            user.qrCode = null;
            return issueTokens(user.id);
        }
        if (route.equals("POST authorization/push/notification")) {
            user.pushTokens.put(string(body, "device_token"), string(body, "os_type"));
            return null;
        }
        if (route.startsWith("DELETE authorization/push/notification/") && user.pushTokens.remove(last) != null) {
            return null;
        }
        throw new Failure(404, "Not found: " + route);
    }

    private Map<String, String> authenticate(Map<String, String> query) {
        if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))) {
            throw new Failure(401, "Invalid client credentials");
        }
        String grantType = String.valueOf(query.get("grant_type"));
        if (grantType.equals("client_credentials")) {
            return issueTokens(CLIENT);
        }
        if (grantType.equals("refresh_token") && refreshTokens.containsKey(query.get("refresh_token"))) {
            return issueTokens(refreshTokens.get(query.get("refresh_token")));
        }
        throw new Failure(401, "Invalid grant " + grantType);
    }

    private Map<String, String> issueTokens(String owner) {
        Map<String, String> tokens = new LinkedHashMap<>();
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, owner);
        tokens.put("access_token", accessToken);
        if (!owner.equals(CLIENT)) {
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, owner);
            tokens.put("refresh_token", refreshToken);
        }
        tokens.put("expires_in", String.valueOf(expiresIn));
        return tokens;
    }

    /** Checks the CSR's signature and certifies its subject and public key with the CA key. */
    private Map<String, String> certify(User user, String csr, JsonObject device) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.getDecoder().decode(csr));
        if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .build(new JcaPKCS10CertificationRequest(request).getPublicKey()))) {
            throw new Failure(400, "The CSR signature is not valid");
        }
        Date now = new Date();
        X509CertificateHolder holder = new X509v3CertificateBuilder(new X500Name("CN=Signing Service Stand-in CA"),
                new BigInteger(64, random), now, new Date(now.getTime() + 365L * 24 * 3600 * 1000),
                request.getSubject(), request.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
        String deviceId = string(device, "device_id");
        user.devices.add(device);
        user.certificates.put(deviceId, new JcaX509CertificateConverter().getCertificate(holder));
        return Map.of("alias", deviceId, "certificate", Base64.getEncoder().encodeToString(holder.getEncoded()));
    }

    /**
     * The signed document is the request's XML with the user's DeviceID filled in; its Signature
     * element holds the digest name and the signature over the rest.
     */
    private void approve(User user, SigningRequest request, String xml) throws Exception {
        Matcher signature = Pattern.compile("<Signature><DigestMethod>(.*?)</DigestMethod><SignatureValue>(.*?)</SignatureValue></Signature>").matcher(xml);
        Matcher deviceId = Pattern.compile("<DeviceID>(.*?)</DeviceID>").matcher(xml);
        if (!signature.find() || !deviceId.find() || !user.certificates.containsKey(deviceId.group(1))) {
            throw new Failure(400, "The approval names no registered device or carries no signature");
        }
        String signed = xml.substring(0, signature.start()) + xml.substring(signature.end());
        if (!signed.replace(deviceId.group(0), "<DeviceID/>").equals(request.xml)) {
            throw new Failure(400, "The approval does not match the request");
        }
        X509Certificate certificate = user.certificates.get(deviceId.group(1));
        String keyAlgorithm = certificate.getPublicKey().getAlgorithm().equals("EC") ? "ECDSA" : certificate.getPublicKey().getAlgorithm();
        Signature verifier = Signature.getInstance(signature.group(1) + "with" + keyAlgorithm);
        verifier.initVerify(certificate.getPublicKey());
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(signature.group(2)))) {
            throw new Failure(400, "The signature does not verify with the device certificate");
        }
    }

    private Map<String, String> qrCode(User user, String format, int size) throws Exception {
        user.qrCode = UUID.randomUUID().toString();
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        if (!ImageIO.write(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(user.qrCode, BarcodeFormat.QR_CODE, size, size)), format, image)) {
            throw new Failure(400, "Unsupported image format " + format);
        }
        return Map.of("qr_code", Base64.getEncoder().encodeToString(image.toByteArray()),
                "size", String.valueOf(size), "format", format);
    }

    private User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new Failure(404, "Unknown user " + userId);
        }
        return user;
    }

    private JsonObject device(User user, String deviceId) {
        for (JsonObject device : user.devices) {
            if (deviceId.equals(string(device, "device_id"))) {
                return device;
            }
        }
        throw new Failure(404, "Unknown device " + deviceId);
    }

    private SigningRequest find(String transactionId, String userId) {
        for (SigningRequest request : signingRequests) {
            if (request.id.equals(transactionId) && (userId == null || request.userId.equals(userId) && request.state.equals("PENDING"))) {
                return request;
            }
        }
        throw new Failure(404, "No pending request " + transactionId);
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static final class User {
        final String id;
        final String name;
        final String email;
        final List<JsonObject> devices = new ArrayList<>();
        final Map<String, X509Certificate> certificates = new HashMap<>();
        final Map<String, String> pushTokens = new HashMap<>();
        String otp;
        String qrCode;

        User(String id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    private static final class SigningRequest {
        final String id;
        final String userId;
        final String hashAlgorithm;
        final String xml;
        String state = "PENDING";

        SigningRequest(String id, String userId, String hashAlgorithm, String xml) {
            this.id = id;
            this.userId = userId;
            this.hashAlgorithm = hashAlgorithm;
            this.xml = xml;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
