// Stand-in for the MiviVia SDK: the facade. Identity and sign-in, e-mail validation, billing, secure
// files, zeroize and logging are done here; the link's work is delegated to LoopbackLink.
package io.miviVia;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.miviVia.common.GeoLocation;
import io.miviVia.content.ChunkCreationListener;
import io.miviVia.content.ContentDescriptor;
import io.miviVia.content.RootChunk;
import io.miviVia.content.RootChunkID;
import io.miviVia.conversation.Conversation;
import io.miviVia.conversation.ConversationChangeListener;
import io.miviVia.conversation.ConversationID;
import io.miviVia.conversation.ConversationType;
import io.miviVia.endpoint.DeviceType;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.endpoint.RemoteCommandListener;
import io.miviVia.endpoint.SignedEmailAddress;
import io.miviVia.endpoint.Signet;
import io.miviVia.fileSystem.SecureFile;
import io.miviVia.json.JSONArray;
import io.miviVia.json.JSONObject;
import io.miviVia.message.Message;
import io.miviVia.message.MessageChangeListener;
import io.miviVia.message.MessageID;
import io.miviVia.message.MessageWriteBackListener;
import io.miviVia.message.SendStatus;
import io.miviVia.message.TransferAgent;
import io.miviVia.message.TransferChangeListener;
import io.miviVia.message.TransferTarget;
import io.miviVia.networking.ConnectionType;
import io.miviVia.networking.EndpointConnectionChangeListener;
import io.miviVia.networking.NavigatorPolicy;
import io.miviVia.networking.NetworkStatistics;
import io.miviVia.networking.ReplyHandler;
import io.miviVia.networking.TransactionID;
import io.miviVia.salutation.SalutationListener;
import io.miviVia.security.PasswordAnalysis;
import io.miviVia.security.PasswordValidationResult;
import io.miviVia.subscription.ApplicationType;
import io.miviVia.subscription.SubscriptionFeature;
import io.miviVia.tag.Tag;
import io.miviVia.vortex.agents.DecisionPolicy;
import io.miviVia.vortex.agents.Reason;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A process-wide singleton that getInstance(OSAdapter) must create before getInstance() or any
 * static getter works; after that, later adapters passed in are ignored. It keeps the endpoint's
 * identity in a JSON profile under the adapter's user home, cached in memory and reread only when
 * the file's modification time or length changes; every write goes to a temporary file and is then
 * moved over the target. A thing endpoint gets random IDs and is logged in on construction, while
 * a human endpoint is logged in only by initialize or a passing validatePassword, which checks a
 * salted PBKDF2 hash. E-mail addresses are signed with HMAC-SHA256 using a key file made on first
 * use. Conversation, endpoint, transfer and listener calls are passed straight to the LoopbackLink
 * made in the constructor.
 */
public final class MiviVia {
    private static final Logger LOG = Logger.getLogger(MiviVia.class.getSimpleName());

    /** The profile of this endpoint, under the user home. */
    public static final String PROFILE_FILE_NAME = "miviVia.profile.json";
    /** The key that signs validated e-mail addresses, under the user home. */
    static final String EMAIL_KEY_FILE_NAME = "miviVia.emailSigningKey";
    /** What sendEmailValidationRequest writes, under the user home. */
    static final String EMAIL_VALIDATION_JSON = "emailValidation.json";
    static final String EMAIL_VALIDATION_PNG = "emailValidation.png";
    private static final String API_VERSION = "MiviVia SDK stand-in 1.0 (loopback link only)";
    private static final int PBKDF2_ITERATIONS = 65_536;

    private static volatile MiviVia instance;

    private final OSAdapter osAdapter;
    private final LoopbackLink link;
    private final SecureRandom random = new SecureRandom();

    // Billing: nothing in the main code fills these (test code may, by reflection).
    private final Set<ApplicationType> subscriptions = ConcurrentHashMap.newKeySet();
    private final Set<SubscriptionFeature> subscribedFeatures = ConcurrentHashMap.newKeySet();

    private volatile boolean loggedIn;
    private volatile String zeroizerPassword;
    private volatile boolean zeroizerPasswordEnabled;
    /** The profile as last read or written; reread when the file changes. */
    private JSONObject profile;
    private long profileStamp;

    private MiviVia(OSAdapter osAdapter) {
        this.osAdapter = osAdapter;
        File home = osAdapter.getUserHome();
        if (!home.isDirectory() && !home.mkdirs()) {
            LOG.log(Level.WARNING, "Can not create the user home {0}", home);
        }
        this.link = new LoopbackLink(this);
        if (isThing()) {
            // a thing has no user: IDs are made on first start and it is logged in from the start
            synchronized (this) {
                if (readProfile() == null) {
                    JSONObject json = new JSONObject();
                    json.put("endpointID", EndpointID.random().toString());
                    json.put("federationID", FederationID.random().toString());
                    json.put("publicTags", new JSONArray());
                    writeProfile(json);
                }
            }
            loggedIn = true;
        }
    }

    // ------------------------------------------------------------------ instance and statics

    public static synchronized MiviVia getInstance(OSAdapter osAdapter) {
        if (instance == null) {
            instance = new MiviVia(osAdapter);
        }
        return instance;
    }

    public static MiviVia getInstance() {
        MiviVia result = instance;
        if (result == null) {
            throw new MiviViaException("MiviVia.getInstance(OSAdapter) must be called first");
        }
        return result;
    }

    private static OSAdapter adapter() {
        return getInstance().osAdapter;
    }

    public static File getUserHome() {
        return adapter().getUserHome();
    }

    public static String getCoreURL() {
        return adapter().getCoreURL();
    }

    public static int getBasePort() {
        return adapter().getBasePort();
    }

    public static DeviceType getDeviceType() {
        return adapter().getDeviceType();
    }

    /** A class-path resource, or null. */
    public static InputStream getAsset(String name) {
        return MiviVia.class.getClassLoader().getResourceAsStream(name);
    }

    public static long getSystemCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getAPIVersion() {
        return API_VERSION;
    }

    private boolean isThing() {
        return osAdapter.getEndpointType() == EndpointType.thing;
    }

    // ------------------------------------------------------------------ profile

    private File profileFile() {
        return new File(osAdapter.getUserHome(), PROFILE_FILE_NAME);
    }

    /** The profile, reread when the file changed since the last read; null when there is none. */
    private synchronized JSONObject readProfile() {
        File file = profileFile();
        if (!file.isFile()) {
            profile = null;
            return null;
        }
        long stamp = file.lastModified() * 31 + file.length();
        if (profile == null || stamp != profileStamp) {
            try {
                profile = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
                profileStamp = stamp;
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Can not read the profile " + file, ex);
                return profile;
            }
        }
        return profile;
    }

    private synchronized void writeProfile(JSONObject json) {
        File file = profileFile();
        writeFile(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
        profile = json;
        profileStamp = file.lastModified() * 31 + file.length();
    }

    private static void writeFile(Path path, byte[] bytes) {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            Path temp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(temp, bytes);
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            throw new UncheckedIOException("Can not write " + path, ex);
        }
    }

    private List<SignedEmailAddress> profileEmailAddresses(JSONObject json) {
        List<SignedEmailAddress> result = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("signedEmailAddresses");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(SignedEmailAddress.fromJSON(array.getJSONObject(i)));
            }
        }
        return result;
    }

    /** The profile's public tags; a malformed tag is logged and left out. */
    private List<Tag> profileTags(JSONObject json) {
        List<Tag> result = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("publicTags");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    result.add(Tag.fromJSON(array.getJSONObject(i)));
                } catch (RuntimeException ex) {
                    LOG.log(Level.WARNING, "Bad tag in the profile: " + array.opt(i), ex);
                }
            }
        }
        return result;
    }

    /** A human endpoint: the profile exists. A thing is always initialized. */
    public boolean isInitialized() {
        return isThing() || readProfile() != null;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /** Writes a new profile (new IDs, salted password hash) and logs in. */
    public synchronized void initialize(String userName, SignedEmailAddress signedEmailAddress, String password) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        JSONObject json = new JSONObject();
        json.put("userName", userName);
        JSONArray addresses = new JSONArray();
        if (signedEmailAddress != null) {
            addresses.put(signedEmailAddress.toJSON());
        }
        json.put("signedEmailAddresses", addresses);
        json.put("passwordSalt", salt);
        json.put("passwordHash", hashPassword(password, salt));
        json.put("endpointID", EndpointID.random().toString());
        json.put("federationID", FederationID.random().toString());
        json.put("publicTags", new JSONArray());
        writeProfile(json);
        loggedIn = true;
        LOG.log(Level.INFO, "Profile created for {0}", userName);
    }

    private static byte[] hashPassword(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException ex) {
            throw new MiviViaException("PBKDF2 not available", ex);
        }
    }

    /**
     * Compares the password with the profile's hash and logs in on a pass. Before a passing answer
     * returns, the profile's addresses whose signature no longer checks go to
     * OSAdapter.reValidateEmail (only when there are any).
     */
    public PasswordValidationResult validatePassword(String password) {
        if (isThing()) {
            loggedIn = true;
            return PasswordValidationResult.pass;
        }
        JSONObject json = readProfile();
        if (json == null || !json.has("passwordHash")) {
            return PasswordValidationResult.notInitialized;
        }
        byte[] expected = json.getByteArray("passwordHash");
        byte[] actual = hashPassword(password == null ? "" : password, json.getByteArray("passwordSalt"));
        if (!MessageDigest.isEqual(expected, actual)) {
            return PasswordValidationResult.badPassword;
        }
        loggedIn = true;
        List<String> oldEmailAddresses = new ArrayList<>();
        profileEmailAddresses(json).forEach(s -> {
            if (!isEmailValid(s)) {
                oldEmailAddresses.add(s.emailAddress);
            }
        });
        if (!oldEmailAddresses.isEmpty()) {
            osAdapter.reValidateEmail(oldEmailAddresses);
        }
        return PasswordValidationResult.pass;
    }

    /** My endpoint as the profile and the adapter describe it; null before a profile exists. */
    public Endpoint getMyEndpoint() {
        JSONObject json = readProfile();
        if (json == null) {
            return null;
        }
        List<SignedEmailAddress> addresses = profileEmailAddresses(json);
        String name = isThing() ? osAdapter.getDefaultDeviceDescription() : json.optString("userName", "");
        return new Endpoint(EndpointID.fromString(json.getString("endpointID")),
                FederationID.fromString(json.getString("federationID")), name,
                // A thing has no user: its address is empty rather than missing.
                addresses.isEmpty() ? (isThing() ? new SignedEmailAddress("", 0, "") : null) : addresses.get(0),
                osAdapter.getEndpointType(),
                osAdapter.getDeviceType(), osAdapter.getApplicationType(), API_VERSION, Locale.getDefault(),
                profileTags(json));
    }

    public EndpointID getMyEndpointID() {
        JSONObject json = readProfile();
        return json == null ? null : EndpointID.fromString(json.getString("endpointID"));
    }

    public FederationID getMyFederationID() {
        JSONObject json = readProfile();
        return json == null ? null : FederationID.fromString(json.getString("federationID"));
    }

    /** The profile's first e-mail address, or null. */
    public SignedEmailAddress getSignedEmailAddress() {
        List<SignedEmailAddress> addresses = profileEmailAddresses(readProfile());
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    /** Stores the address in the profile, replacing one with the same address. */
    public synchronized void addSignedEmailAddress(SignedEmailAddress signedEmailAddress) {
        JSONObject json = readProfile();
        if (json == null || signedEmailAddress == null) {
            return;
        }
        JSONArray updated = new JSONArray();
        boolean replaced = false;
        for (SignedEmailAddress s : profileEmailAddresses(json)) {
            if (s.emailAddress.equalsIgnoreCase(signedEmailAddress.emailAddress)) {
                if (!replaced) {
                    updated.put(signedEmailAddress.toJSON());
                    replaced = true;
                }
            } else {
                updated.put(s.toJSON());
            }
        }
        if (!replaced) {
            updated.put(signedEmailAddress.toJSON());
        }
        JSONObject copy = new JSONObject(json.toString());
        copy.put("signedEmailAddresses", updated);
        writeProfile(copy);
    }

    // ------------------------------------------------------------------ e-mail validation

    /** The signing key kept in the home; made on first use. */
    private synchronized byte[] emailKey() {
        Path path = new File(osAdapter.getUserHome(), EMAIL_KEY_FILE_NAME).toPath();
        try {
            if (Files.isRegularFile(path)) {
                byte[] key = Base64.getDecoder().decode(Files.readString(path, StandardCharsets.UTF_8).trim());
                if (key.length > 0) {
                    return key;
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            LOG.log(Level.WARNING, "Bad e-mail signing key, making a new one", ex);
        }
        byte[] key = new byte[32];
        random.nextBytes(key);
        writeFile(path, Base64.getEncoder().encode(key));
        return key;
    }

    private String sign(String emailAddress, long timeStamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(emailKey(), "HmacSHA256"));
            byte[] signature = mac.doFinal((emailAddress + "\n" + timeStamp).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (GeneralSecurityException ex) {
            throw new MiviViaException("HmacSHA256 not available", ex);
        }
    }

    public boolean isEmailValid(SignedEmailAddress signedEmailAddress) {
        if (signedEmailAddress == null || signedEmailAddress.emailAddress == null
                || signedEmailAddress.signature == null) {
            return false;
        }
        byte[] expected = sign(signedEmailAddress.emailAddress, signedEmailAddress.timeStamp)
                .getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, signedEmailAddress.signature.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stands for the validation e-mail: writes the signed address as JSON to emailValidation.json
     * and a QR code of serviceURL?signedEmailAddress=(that JSON, URL-encoded) to
     * emailValidation.png, both in the user home, and logs both paths.
     */
    public void sendEmailValidationRequest(String serviceURL, String appName, Map<String, String> options,
                                           String emailAddress, long timeStamp, Locale locale) {
        SignedEmailAddress signed = new SignedEmailAddress(emailAddress, timeStamp, sign(emailAddress, timeStamp));
        String json = signed.toJSON().toString();
        File home = osAdapter.getUserHome();
        Path jsonPath = new File(home, EMAIL_VALIDATION_JSON).toPath();
        Path pngPath = new File(home, EMAIL_VALIDATION_PNG).toPath();
        writeFile(jsonPath, json.getBytes(StandardCharsets.UTF_8));
        String url = serviceURL + "?signedEmailAddress=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 400, 400);
            Path temp = pngPath.resolveSibling(pngPath.getFileName() + ".tmp");
            MatrixToImageWriter.writeToPath(matrix, "PNG", temp);
            Files.move(temp, pngPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (WriterException | IOException ex) {
            LOG.log(Level.WARNING, "Can not write the QR code " + pngPath, ex);
        }
        LOG.log(Level.INFO, "E-mail validation for {0} ({1}, {2}, {3}): confirmation code in {4}, QR code in {5}",
                new Object[]{emailAddress, appName, options, locale, jsonPath.toAbsolutePath(), pngPath.toAbsolutePath()});
    }

    public PasswordAnalysis getPasswordAnalysis(String password) {
        return new PasswordAnalysis(password == null ? "" : password);
    }

    // ------------------------------------------------------------------ billing

    public boolean isSubscribed(ApplicationType applicationType) {
        return subscriptions.contains(applicationType);
    }

    public boolean isFeatureSubscribed(SubscriptionFeature subscriptionFeature) {
        return subscribedFeatures.contains(subscriptionFeature);
    }

    /** {"subscriptions": [...], "features": [...]}. */
    public JSONObject getSubscriptions() {
        JSONObject json = new JSONObject();
        JSONArray applications = new JSONArray();
        subscriptions.forEach(a -> applications.put(a.name()));
        JSONArray features = new JSONArray();
        subscribedFeatures.forEach(f -> features.put(f.name()));
        json.put("subscriptions", applications);
        json.put("features", features);
        return json;
    }

    // ------------------------------------------------------------------ secure files

    private File secureFileOf(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new IllegalArgumentException("Bad secure file name [" + name + "]");
        }
        return new File(osAdapter.getUserHome(), name);
    }

    public SecureFile getSecureFile(String name) {
        return new SecureFile(secureFileOf(name));
    }

    public boolean isSecureFileExists(String name) {
        return secureFileOf(name).isFile();
    }

    // ------------------------------------------------------------------ zeroize, logging, shutdown

    public void setZeroizerPassword(String password) {
        zeroizerPassword = password;
    }

    public void setZeroizerPasswordEnabled(boolean enabled) {
        zeroizerPasswordEnabled = enabled;
    }

    /** When enabled and the password matches: deletes everything under the home, then OSAdapter.exit(). */
    public void zeroize(String password) {
        String expected = zeroizerPassword;
        if (!zeroizerPasswordEnabled || expected == null || !expected.equals(password)) {
            LOG.log(Level.WARNING, "Zeroize refused");
            return;
        }
        LOG.log(Level.WARNING, "Zeroize: deleting everything under {0}", osAdapter.getUserHome());
        loggedIn = false;
        File home = osAdapter.getUserHome();
        if (home.exists()) {
            try (Stream<Path> paths = Files.walk(home.toPath())) {
                paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home.toPath()))
                        .forEach(p -> p.toFile().delete());
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Zeroize incomplete", ex);
            }
        }
        synchronized (this) {
            profile = null;
        }
        osAdapter.exit();
    }

    /** Sets the level of the root logger and its handlers. */
    public void setLogLevel(Level level) {
        Logger root = Logger.getLogger("");
        root.setLevel(level);
        for (Handler handler : root.getHandlers()) {
            handler.setLevel(level);
        }
    }

    public void shutdown() {
        link.shutdown();
    }

    // ------------------------------------------------------------------ plain answers of remote services

    public GeoLocation getMyGeoLocation() {
        return null;
    }

    public GeoLocation getGeoLocation(InetAddress inetAddress) {
        return null;
    }

    public List<String> getCoreSensors() {
        return new ArrayList<>();
    }

    public void flushGTSInput() {
        // nothing to flush
    }

    public List<Endpoint> getReplicators() {
        return new ArrayList<>();
    }

    public List<EndpointID> getReplicatorIDs() {
        return new ArrayList<>();
    }

    public Signet getMySignet() {
        return Signet.ofThisHost();
    }

    // ------------------------------------------------------------------ listeners (kept by the link)

    public void addEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
        link.endpointConnectionChangeListeners.add(listener);
    }

    public void removeEndpointConnectionChangeListener(EndpointConnectionChangeListener listener) {
        link.endpointConnectionChangeListeners.remove(listener);
    }

    public void addEndpointChangeListener(EndpointChangeListener listener) {
        link.endpointChangeListeners.add(listener);
    }

    public void removeEndpointChangeListener(EndpointChangeListener listener) {
        link.endpointChangeListeners.remove(listener);
    }

    public void addConversationChangeListener(ConversationChangeListener listener) {
        link.conversationChangeListeners.add(listener);
    }

    public void removeConversationChangeListener(ConversationChangeListener listener) {
        link.conversationChangeListeners.remove(listener);
    }

    /** conversationID null: messages of every conversation. */
    public void addMessageChangeListener(MessageChangeListener listener, ConversationID conversationID) {
        link.addMessageChangeListener(listener, conversationID);
    }

    public void removeMessageChangeListener(MessageChangeListener listener, ConversationID conversationID) {
        link.removeMessageChangeListener(listener, conversationID);
    }

    public void addTransferChangeListener(TransferChangeListener listener) {
        link.transferChangeListeners.add(listener);
    }

    public void removeTransferChangeListener(TransferChangeListener listener) {
        link.transferChangeListeners.remove(listener);
    }

    public void addSalutationListener(SalutationListener listener) {
        link.salutationListeners.add(listener);
    }

    public void removeSalutationListener(SalutationListener listener) {
        link.salutationListeners.remove(listener);
    }

    public void addMessageWriteBackListener(MessageWriteBackListener listener) {
        link.messageWriteBackListeners.add(listener);
    }

    public void removeMessageWriteBackListener(MessageWriteBackListener listener) {
        link.messageWriteBackListeners.remove(listener);
    }

    public void addRemoteCommandListener(RemoteCommandListener listener) {
        link.remoteCommandListeners.add(listener);
    }

    // ------------------------------------------------------------------ the link (delegated)

    public Conversation createConversation(ConversationType type) {
        return link.createConversation(type);
    }

    public Conversation getConversation(ConversationID conversationID) {
        return link.getConversation(conversationID);
    }

    public List<ConversationID> getAllConversationIDsByType(ConversationType type) {
        return link.getAllConversationIDsByType(type);
    }

    public void inviteSubscribersToConversation(ConversationID conversationID, List<FederationID> federationIDs) {
        link.inviteSubscribersToConversation(conversationID, federationIDs);
    }

    public void acceptConversation(Conversation conversation) {
        link.acceptConversation(conversation);
    }

    public void deleteConversation(ConversationID conversationID) {
        link.deleteConversation(conversationID);
    }

    public void leaveConversation(ConversationID conversationID) {
        link.leaveConversation(conversationID);
    }

    public List<FederationID> getParticipants(ConversationID conversationID) {
        return link.getParticipants(conversationID);
    }

    /** The stand-in keeps no messages: always null. */
    public Message getMessage(MessageID messageID) {
        return null;
    }

    public List<ConversationID> getRTSConversationIDs() {
        return link.getRTSConversationIDs();
    }

    public void startRTS(ConversationID conversationID) {
        link.startRTS(conversationID);
    }

    public void sendRTSAuxiliaryControlData(ConversationID conversationID, byte[] auxiliaryData) {
        link.sendRTSAuxiliaryControlData(conversationID, auxiliaryData);
    }

    public void sendRTSData(ConversationID conversationID, char[] data, int length) {
        link.sendRTSData(conversationID, data, length);
    }

    public Endpoint getEndpoint(EndpointID endpointID) {
        return link.getEndpoint(endpointID);
    }

    public List<Endpoint> getAllOtherEndpoints() {
        return link.getAllOtherEndpoints();
    }

    public List<EndpointID> getAllOtherEndpointIDs() {
        return link.getAllOtherEndpointIDs();
    }

    /** A new list each call (the caller may change it). */
    public List<FederationID> getAllOtherFederationIDs() {
        return link.getAllOtherFederationIDs();
    }

    public ConnectionType getEndpointConnectionType(EndpointID endpointID) {
        return link.getEndpointConnectionType(endpointID);
    }

    public void ping(EndpointID endpointID, ReplyHandler replyHandler, long timeout, String payload) {
        link.ping(endpointID, replyHandler, timeout, payload);
    }

    public List<NetworkStatistics> getNetworkStatistics() {
        return link.getNetworkStatistics();
    }

    public void reEvaluateNetwork() {
        link.reEvaluateNetwork();
    }

    public Conversation createStarDrop(List<FederationID> federationIDs, List<ContentDescriptor> contentDescriptors,
                                       ChunkCreationListener chunkCreationListener) {
        return link.createStarDrop(federationIDs, contentDescriptors, chunkCreationListener);
    }

    public TransferAgent createTransferAgent(ConversationID conversationID, MessageID rootMessageID,
                                             RootChunk rootChunk, TransferTarget transferTarget,
                                             FederationID sourceFederationID, String fileName,
                                             boolean overwrite, boolean lowPriority) {
        return link.createTransferAgent(conversationID, rootMessageID, rootChunk, transferTarget,
                sourceFederationID, fileName, overwrite, lowPriority);
    }

    public void queueTransferAgent(TransferAgent transferAgent) {
        link.queueTransferAgent(transferAgent);
    }

    public void resumeTransferAgent(TransferAgent transferAgent) {
        link.resumeTransferAgent(transferAgent);
    }

    public List<TransferAgent> getTransferAgents() {
        return link.getTransferAgents();
    }

    public TransferAgent getTransferAgent(RootChunkID rootChunkID, TransferTarget transferTarget) {
        return link.getTransferAgent(rootChunkID, transferTarget);
    }

    public List<SendStatus> getAllSendStatuses() {
        return link.getAllSendStatuses();
    }

    public List<SendStatus> getSendStatus(ConversationID conversationID) {
        return link.getSendStatus(conversationID);
    }

    public void revokeRelationship(FederationID federationID, boolean makeOutcast) {
        link.revokeRelationship(federationID, makeOutcast);
    }

    public void acceptRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID) {
        link.acceptRelationship(endpoint, conversationID, transactionID);
    }

    public void rejectRelationship(Endpoint endpoint, ConversationID conversationID, TransactionID transactionID,
                                   Reason reason) {
        link.rejectRelationship(endpoint, conversationID, transactionID, reason);
    }

    public void setConnectionDecisionPolicy(DecisionPolicy decisionPolicy) {
        link.connectionDecisionPolicy = decisionPolicy;
    }

    public void setConversationDecisionPolicy(DecisionPolicy decisionPolicy) {
        link.conversationDecisionPolicy = decisionPolicy;
    }

    public void setNavigatorPolicy(NavigatorPolicy navigatorPolicy) {
        link.navigatorPolicy = navigatorPolicy;
    }

    public NavigatorPolicy getNavigatorPolicy() {
        return link.navigatorPolicy;
    }
}
