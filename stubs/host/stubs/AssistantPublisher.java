package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the part of a receiver (a device) that publishes itself for the connection
 * assistant: it makes a code and a payload naming the receiver (JSON with code, wbssession, name,
 * port and interfaces with ip and mac), encrypted in the format AesCipher reads with the key seed
 * receivers share with the app, stores it at the API server under the code with the fields of the
 * service record, and draws the same payload as a QR code picture (zxing core) for the scanner.
 */
public class AssistantPublisher {

    /** The key seed the receivers share with the app (AssistantDialog's seed). */
    public static final String KEY_SEED = "AES_KEY_PLACEHOLDER";

    private static final SecureRandom RANDOM = new SecureRandom();

    public final String code;
    public final String json;
    public final String payload;
    private final String name;

    public AssistantPublisher(String name, String address, int port, String deviceId) {
        this(null, name, address, port, deviceId);
    }

    /** With the code to publish under, or null for a random six-digit one. */
    public AssistantPublisher(String code, String name, String address, int port, String deviceId) {
        try {
            this.name = name;
            this.code = code != null ? code : String.format("%06d", RANDOM.nextInt(1000000));
            byte[] session = new byte[8];
            RANDOM.nextBytes(session);
            json = new JSONObject()
                    .put("code", this.code)
                    .put("wbssession", String.format("%016x", new java.math.BigInteger(1, session)))
                    .put("name", name)
                    .put("port", port)
                    .put("interfaces", new JSONArray().put(new JSONObject().put("ip", address).put("mac", deviceId)))
                    .toString();
            payload = encrypt(json, KEY_SEED);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 of IV || AES-CBC-PKCS5(text), key = the first 16 bytes of SHA-256(seed). */
    public static String encrypt(String text, String seed) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** Stores the code's record at the API server (apiHost as "http://host:port"); returns the HTTP status. */
    public int publish(String apiHost) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("token", code);
        fields.put("kind", "1");
        fields.put("status", "1");
        fields.put("name", name);
        fields.put("desc", payload);
        fields.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        fields.put("duration", "3600");
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(apiHost + ApiServer.BASE + "service").openConnection();
        try {
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Authorization", ApiServer.basic(ApiServer.SERVICE_USER, ApiServer.SERVICE_PASSWORD));
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** Draws the payload as a QR code PNG (what the receiver shows on its screen). */
    public File writeQrCode(File file) throws Exception {
        return qrPicture(payload, file);
    }

    /** Draws any text as a QR code PNG with zxing core. */
    public static File qrPicture(String text, File file) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", file);
        return file;
    }
}
