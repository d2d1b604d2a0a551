/*
 * Runs the sign-in and marker-rating flow against the official map API. beginLogin asks the API
 * for a challenge, and the client tick sends that challenge as an in-game command and then polls
 * on one background thread until the request is approved, denied or times out. Stored credentials
 * are loaded at construction and checked against the session endpoint once an allowed connection
 * is live. Approved credentials and verification results go from the worker to tick through
 * volatile fields, and tick applies them only while the epoch and connection key still match.
 * Cancels, logout, failures and close bump the epoch so late worker results are dropped.
 */
package eu.callatec.atlas.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import eu.callatec.atlas.AgoniaAtlasConfig;
import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapApiClient;
import eu.callatec.atlas.api.OfficialMapCredentials;
import eu.callatec.atlas.util.ConnectionContextGate;
import eu.callatec.atlas.util.OfficialMapAuthOrigin;
import eu.callatec.atlas.util.OfficialMapAuthProtocol;
import eu.callatec.atlas.util.ServerAccessPolicy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.player.LocalPlayer;

/**
 * Owns the login flow and marker ratings used by official Agonia markers.
 *
 * <p>Background requests are tied to an operation epoch and a live connection lease; results from
 * an outdated epoch or a changed connection are discarded.
 */
public final class OfficialMapAuthClient {
    /**
     * Minimum gap between two approval polls; a tick at t=10000 ms schedules the next poll no
     * earlier than t=11500 ms.
     */
    private static final long POLL_INTERVAL_MILLIS = 1_500L;
    /**
     * Used instead of the normal poll interval after a failed poll response, so errors back off to
     * one poll every 5 s.
     */
    private static final long POLL_ERROR_RETRY_MILLIS = 5_000L;
    /**
     * Three minutes measured from beginLogin; tick fails the login once the clock passes
     * loginExpiresAt, whatever polling has returned.
     */
    private static final long LOGIN_TIMEOUT_MILLIS = 180_000L;
    /**
     * Delay before another session check after a RETRY outcome or a rejected submit.
     */
    private static final long VERIFICATION_RETRY_MILLIS = 30_000L;
    /**
     * Upper bound applied by isValidToken to tokens from the server and to the stored token before
     * it is sent.
     */
    private static final int MAX_TOKEN_LENGTH = 4_096;
    /**
     * sanitizeMessage stops copying characters at this length, so server error text shown to the
     * user is at most 160 characters.
     */
    private static final int MAX_API_MESSAGE_LENGTH = 160;
    private static final int MAX_MARKER_KEY_LENGTH = 256;
    /**
     * Shared cap over all markers on rating tasks that are queued or running; with 16 pending the
     * next call sees 17 and backs out.
     */
    private static final int MAX_PENDING_RATINGS = 16;
    /**
     * Shown when sign-in succeeded but OfficialMapCredentials.save() returned false, so the
     * credentials live only in memory.
     */
    private static final String SESSION_ONLY_MESSAGE =
            "Inloggad för den här sessionen, men sessionen kunde inte sparas säkert";

    /**
     * Lifecycle: SIGNED_OUT goes to REQUESTING in beginLogin, to WAITING_FOR_APPROVAL once a
     * challenge arrives, and to SIGNED_IN when tick applies approved credentials; VERIFYING covers
     * stored credentials awaiting a server check, ERROR a failed login.
     */
    public enum State {
        SIGNED_OUT,
        REQUESTING,
        WAITING_FOR_APPROVAL,
        VERIFYING,
        SIGNED_IN,
        ERROR
    }

    /**
     * Read-only view for the UI; snapshot() substitutes a SIGNED_OUT view with a fixed message
     * when no allowed connection is live.
     */
    public record Snapshot(State state, String username, String message) {}

    /**
     * Per-marker cache entry: mine 0 means no own rating and average -1 means unknown; loading is
     * true while a rating request is pending and error is empty when there is none.
     */
    public record RatingState(int mine, double average, int count, boolean loading, String error) {
        static RatingState empty() {
            return new RatingState(0, -1.0D, 0, false, "");
        }
    }

    /**
     * VALID applies the returned credentials, INVALID signs out and clears the stored session,
     * RETRY schedules another check after the retry delay.
     */
    private enum VerificationOutcome {
        VALID,
        INVALID,
        RETRY
    }

    /** A background verification result may be applied only from the main client tick. */
    private record SessionVerificationResult(
            long epoch,
            VerificationOutcome outcome,
            OfficialMapCredentials credentials,
            String message) {
        /**
         * The credentials keep the checked token and carry the username returned by the server, or
         * the previous one.
         */
        static SessionVerificationResult valid(long epoch, OfficialMapCredentials credentials) {
            return new SessionVerificationResult(epoch, VerificationOutcome.VALID, credentials, "");
        }

        /**
         * No credentials are carried; tick turns this into a full sign-out with the given message.
         */
        static SessionVerificationResult invalid(long epoch, String message) {
            return new SessionVerificationResult(epoch, VerificationOutcome.INVALID, null, message);
        }

        /**
         * No credentials are carried; the stored ones stay and are checked again later.
         */
        static SessionVerificationResult retry(long epoch, String message) {
            return new SessionVerificationResult(epoch, VerificationOutcome.RETRY, null, message);
        }
    }

    /**
     * Performs the blocking HTTP calls on the worker thread; closed in close().
     */
    private final MapApiClient apiClient = new MapApiClient();
    /**
     * One thread, so login requests, polls, verifications, ratings and logout calls run one at a
     * time in submission order; daemon so it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "agonia-atlas-auth");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Claimed with compareAndSet by login start, polling and verification so only one of these
     * runs at a time; each holder releases it in a finally block or when submit fails.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean();
    /**
     * Set before the settings fetch, so agonia-web.json is fetched at most once even if that fetch
     * fails.
     */
    private final AtomicBoolean apiSettingsLoaded = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Count of rating tasks reserved but not finished, checked against MAX_PENDING_RATINGS.
     */
    private final AtomicInteger pendingRatingRequests = new AtomicInteger();
    /**
     * Incremented whenever a login or verification starts or anything is cancelled; workers
     * capture the value and isCurrent drops their results once it has moved on.
     */
    private final AtomicLong operationEpoch = new AtomicLong();
    /**
     * Tracks the live allowed connection; leases taken on the calling thread are checked with
     * permits before and after network calls so work from an old connection is ignored.
     */
    private final ConnectionContextGate authenticationContexts = new ConnectionContextGate();
    /**
     * Cleared on logout and when a stored session is invalidated.
     */
    private final Map<String, RatingState> ratings = new ConcurrentHashMap<>();
    /**
     * Marker keys with a rating request in progress, so a second rating on the same marker is
     * refused until the first finishes.
     */
    private final Set<String> ratingRequestsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Never null after construction; sign-out replaces it with an instance holding a null token
     * and username.
     */
    private volatile OfficialMapCredentials credentials;
    private volatile State state;
    private volatile String message = "";
    /**
     * Challenge id used in the poll URL; cleared when the login finishes, fails or is cancelled.
     */
    private volatile String loginRequestId;
    /**
     * Same challenge, waiting for tick to send it as a chat command; cleared before sending so it
     * is sent at most once.
     */
    private volatile String pendingLoginChallenge;
    /**
     * Written by the worker in completeLogin and consumed by tick, which saves and applies it.
     */
    private volatile OfficialMapCredentials pendingApprovedCredentials;
    /**
     * Written by the verification worker and consumed by tick through applyVerificationResult.
     */
    private volatile SessionVerificationResult pendingSessionVerification;
    /**
     * Connection key at beginLogin; every later login step runs only while tick sees the same key.
     */
    private volatile String loginContextKey;
    /**
     * Connection key at the start of a verification; its result is applied only on that
     * connection.
     */
    private volatile String verificationContextKey;
    /**
     * 0 polls on the next eligible tick; Long.MAX_VALUE after approval stops polling.
     */
    private volatile long nextPollAt;
    private volatile long loginExpiresAt;
    /**
     * 0 verifies on the next eligible tick; Long.MAX_VALUE while a verification runs.
     */
    private volatile long nextVerificationAt;
    /**
     * Path prefix resolved against the official origin; may be replaced once from agonia-web.json
     * and ends with "/" in both cases.
     */
    private volatile String apiBase = "agonia/";
    /**
     * Refreshed on every tick from the gate lease, so methods called between ticks use the last
     * seen state; false after close.
     */
    private volatile boolean authenticationContextAvailable;

    public OfficialMapAuthClient(AgoniaAtlasConfig config) {
        Objects.requireNonNull(config, "config");
        credentials = OfficialMapCredentials.load();
        // Stored credentials start in VERIFYING, so nothing is sent until a tick sees an allowed
        // connection and starts the check.
        state = credentials.present() ? State.VERIFYING : State.SIGNED_OUT;
    }

    /** Called from the client tick. Does not perform blocking network work. */
    public void tick(LocalPlayer player, ServerAccessPolicy.Access access) {
        // The key is null unless the policy allows authentication and the player has a connection;
        // passing null to the gate ends the live context.
        String nextContextKey = access.authenticationAllowed() && player != null
                && player.connection != null ? access.connectionKey() : null;
        ConnectionContextGate.Lease liveContext = authenticationContexts.update(nextContextKey);
        authenticationContextAvailable = liveContext.active();
        boolean usableLoginContext = authenticationContextAvailable;

        // A login started on another connection, or with no usable connection now, is cancelled;
        // the epoch bump inside also discards any worker result still on its way.
        if (hasPendingLogin()
                && (!usableLoginContext || !Objects.equals(loginContextKey, access.connectionKey()))) {
            cancelPendingLogin("Inloggningen avbröts när serveranslutningen ändrades");
        }
        // A verification bound to a different connection is abandoned and rescheduled for the next
        // tick on an allowed connection.
        if (state == State.VERIFYING && verificationContextKey != null
                && (!authenticationContextAvailable || !verificationContextKey.equals(access.connectionKey()))) {
            suspendVerification();
        }
        // Read once into a local because the worker may replace the field during this tick.
        SessionVerificationResult verificationResult = pendingSessionVerification;
        if (verificationResult != null) {
            // Stale results are discarded; a current result on a mismatching connection stays in
            // the field and is not applied.
            if (!isCurrent(verificationResult.epoch())) {
                pendingSessionVerification = null;
            } else if (authenticationContextAvailable && Objects.equals(verificationContextKey, access.connectionKey())) {
                applyVerificationResult(verificationResult);
            }
        }

        long now = System.currentTimeMillis();
        // The return skips the rest of the tick, so nothing more is sent or polled for the expired
        // login.
        if (hasPendingLogin() && loginExpiresAt > 0L && now >= loginExpiresAt) {
            failCurrentLogin("Inloggningsförfrågan har gått ut");
            return;
        }
        // verifySession returns quietly if another request holds the in-flight flag;
        // nextVerificationAt is unchanged then, so the next tick tries again.
        if (state == State.VERIFYING && credentials.present() && authenticationContextAvailable
                && now >= nextVerificationAt) {
            verifySession(access);
        }

        OfficialMapCredentials approvedCredentials = pendingApprovedCredentials;
        // Approved credentials are applied only here on the main tick; clearing the pending state
        // also clears loginContextKey, so hasPendingLogin becomes false once state is SIGNED_IN.
        if (approvedCredentials != null && usableLoginContext
                && Objects.equals(loginContextKey, access.connectionKey())) {
            credentials = approvedCredentials;
            // A failed save still signs in for this session; only the message differs.
            boolean credentialsSaved = approvedCredentials.save();
            clearPendingOperationState();
            state = State.SIGNED_IN;
            message = credentialsSaved ? "Inloggad" : SESSION_ONLY_MESSAGE;
            return;
        }

        String challenge = pendingLoginChallenge;
        // The field is cleared before sending, so a failed send is not repeated; the login fails
        // instead.
        if (challenge != null && usableLoginContext
                && Objects.equals(loginContextKey, access.connectionKey())) {
            pendingLoginChallenge = null;
            try {
                player.connection.sendCommand(OfficialMapAuthProtocol.createLoginCommand(challenge));
                message = "Inloggningskommandot skickades till Agonia";
            } catch (RuntimeException exception) {
                AgoniaAtlasMod.LOGGER.warn("Could not send the official-map login command", exception);
                failCurrentLogin("Kunde inte skicka inloggningskommandot");
                return;
            }
        }

        // compareAndSet claims the in-flight flag last so the earlier conditions never leave it
        // held; nextPollAt is set before submission and pollLogin may push it further on error or
        // approval.
        if (state == State.WAITING_FOR_APPROVAL && loginRequestId != null && usableLoginContext
                && Objects.equals(loginContextKey, access.connectionKey()) && now >= nextPollAt
                && requestInFlight.compareAndSet(false, true)) {
            nextPollAt = now + POLL_INTERVAL_MILLIS;
            long epoch = operationEpoch.get();
            String requestId = loginRequestId;
            // Lease taken here so the worker's request is refused if the connection changes before
            // it is dispatched.
            ConnectionContextGate.Lease requestContext = authenticationContexts.snapshot();
            // A rejected submit happens after close; the flag is released and the login is marked
            // failed.
            if (!submit(() -> pollLogin(epoch, requestId, requestContext))) {
                requestInFlight.set(false);
                fail(epoch, "Inloggningen kunde inte fortsätta eftersom Atlas stängs ned");
            }
        }
    }

    public void beginLogin(String username, ServerAccessPolicy.Access access) {
        if (closed.get()) {
            return;
        }
        // The message depends on whether the session is integrated singleplayer or another
        // disallowed server.
        if (!access.authenticationAllowed()) {
            message = access.mode() == ServerAccessPolicy.Mode.INTEGRATED_SINGLEPLAYER
                    ? "Inloggning kräver en godkänd Agonia-server och är avstängd i singleplayer"
                    : "Inloggning är endast tillåten på first-server.example eller second-server.example";
            return;
        }
        ConnectionContextGate.Lease liveContext = authenticationContexts.snapshot();
        // The lease taken now must be live and belong to the same connection the caller passed in.
        if (!authenticationContextAvailable || !authenticationContexts.permits(liveContext)
                || !Objects.equals(liveContext.connectionKey(), access.connectionKey())) {
            message = "Inloggning kräver en aktiv anslutning till en godkänd server";
            return;
        }
        // Accepts 1 to 16 ASCII letters, digits or underscores.
        if (!isMinecraftUsername(username)) {
            message = "Minecraft-användarnamnet kunde inte verifieras";
            return;
        }
        // Already signed in, a flow in progress or a busy flag all end the call silently; the flag
        // is claimed last so earlier returns never hold it.
        if (credentials.present() || state == State.REQUESTING || state == State.WAITING_FOR_APPROVAL
                || state == State.VERIFYING || !requestInFlight.compareAndSet(false, true)) {
            return;
        }

        // A fresh epoch makes results from any earlier worker stale.
        long epoch = operationEpoch.incrementAndGet();
        loginContextKey = access.connectionKey();
        loginExpiresAt = System.currentTimeMillis() + LOGIN_TIMEOUT_MILLIS;
        state = State.REQUESTING;
        message = "Begär inloggning…";
        if (!submit(() -> {
            try {
                // Runs on the worker thread; request checks the lease again before dispatching.
                MapApiClient.FetchResult result = request("login", Map.of("username", username), liveContext);
                // If the login was cancelled meanwhile the response is dropped; the finally block
                // still releases the flag.
                if (!isCurrent(epoch)) {
                    return;
                }
                JsonObject json = json(result);
                // Only a challenge that passes OfficialMapAuthProtocol validation is used, both
                // for polling and for the command.
                Optional<String> challenge = jsonString(json, "id")
                        .flatMap(OfficialMapAuthProtocol::validatedChallenge);
                if (!result.successful() || challenge.isEmpty()) {
                    fail(epoch, message(json, "Kunde inte starta inloggningen"));
                    return;
                }
                loginRequestId = challenge.get();
                pendingLoginChallenge = challenge.get();
                state = State.WAITING_FOR_APPROVAL;
                message = "Väntar på att servern godkänner inloggningen…";
                // Zero lets polling start on the same tick that sends the command.
                nextPollAt = 0L;
            } finally {
                requestInFlight.set(false);
            }
        })) {
            // The executor refused the task, so the flag is released here instead of in the
            // finally block.
            requestInFlight.set(false);
            fail(epoch, "Inloggningen kunde inte starta eftersom Atlas stängs ned");
        }
    }

    public void logout() {
        // Capture the live context and token before clearing local state so the server-side
        // session can still be revoked afterwards.
        ConnectionContextGate.Lease requestContext = authenticationContexts.snapshot();
        String token = credentials.token();
        // Any running login or verification result becomes stale.
        operationEpoch.incrementAndGet();
        clearPendingOperationState();
        credentials = new OfficialMapCredentials(null, null);
        boolean credentialsCleared = OfficialMapCredentials.clear();
        state = State.SIGNED_OUT;
        message = credentialsCleared
                ? "Utloggad"
                : "Utloggad lokalt, men den sparade sessionen kunde inte tas bort";
        ratings.clear();
        // Server-side revocation is attempted only with a live lease and a well-formed token; the
        // task skips the request if the connection changed while it waited, and its response is
        // not read.
        if (requestContext.active() && isValidToken(token)) {
            submit(() -> {
                if (authenticationContexts.permits(requestContext)) {
                    request("logout", Map.of("token", token), requestContext);
                }
            });
        }
    }

    public void rate(String markerKey, int stars) {
        // Lease captured before the checks so the request stays tied to the connection at call
        // time.
        ConnectionContextGate.Lease requestContext = authenticationContexts.snapshot();
        if (!signedIn()) {
            message = "Logga in för att betygsätta markörer";
            return;
        }
        if (!authenticationContexts.permits(requestContext)) {
            message = "Betyg kräver en aktiv anslutning till en godkänd server";
            return;
        }
        if (!isValidMarkerKey(markerKey) || stars < 1 || stars > 5) {
            message = "Välj ett giltigt betyg mellan 1 och 5";
            return;
        }
        String token = credentials.token();
        // A malformed stored token signs the user out rather than being sent.
        if (!isValidToken(token)) {
            invalidateStoredSession("Den sparade sessionen är ogiltig; logga in igen");
            return;
        }
        // Set.add returns false when the marker already has a request, limiting each marker to one
        // at a time.
        if (!ratingRequestsInFlight.add(markerKey)) {
            message = "Betyget sparas redan";
            return;
        }
        // Increment first to reserve a slot atomically, then roll back if over the cap.
        if (pendingRatingRequests.incrementAndGet() > MAX_PENDING_RATINGS) {
            pendingRatingRequests.decrementAndGet();
            ratingRequestsInFlight.remove(markerKey);
            message = "För många betyg väntar; försök igen om en stund";
            return;
        }
        // The loading entry keeps the previous values so the UI still shows the old average;
        // current is reused to restore them on failure.
        RatingState current = ratings.getOrDefault(markerKey, RatingState.empty());
        ratings.put(markerKey, new RatingState(
                current.mine(), current.average(), current.count(), true, ""));
        if (!submit(() -> {
            try {
                // Skipped before and after the network call if the connection changed or the token
                // was replaced by logout or a new login; the loading entry is then handled by
                // finishCancelledRating or already gone.
                if (!authenticationContexts.permits(requestContext)
                        || !Objects.equals(token, credentials.token())) {
                    return;
                }
                MapApiClient.FetchResult result = request(
                        "rate",
                        Map.of("token", token, "marker", markerKey, "stars", Integer.toString(stars)),
                        requestContext);
                if (!authenticationContexts.permits(requestContext)
                        || !Objects.equals(token, credentials.token())) {
                    return;
                }
                JsonObject json = json(result);
                // An expired token signs the user out entirely.
                if (result.statusCode() == 401) {
                    invalidateStoredSession("Sessionen har gått ut; logga in igen");
                    return;
                }
                // Failure restores the previous values and records the server's error text or a
                // fallback.
                if (!result.successful() || !jsonBoolean(json, "ok").orElse(false)) {
                    ratings.put(markerKey, new RatingState(
                            current.mine(), current.average(), current.count(), false,
                            message(json, "Kunde inte spara betyget")));
                    return;
                }
                // Server values are range-checked; missing or out-of-range fields fall back, mine
                // to the requested stars and avg and count to the previous values, so a response
                // with avg 7 keeps the old average.
                RatingState updated = new RatingState(
                        jsonInt(json, "mine").filter(value -> value >= 1 && value <= 5).orElse(stars),
                        jsonDouble(json, "avg").filter(value -> value >= 0.0D && value <= 5.0D)
                                .orElse(current.average()),
                        jsonInt(json, "count").filter(value -> value >= 0).orElse(current.count()),
                        false,
                        "");
                ratings.put(markerKey, updated);
                message = "Betyget sparades";
            } finally {
                // Runs on every path, releasing the slot and the per-marker guard before checking
                // for a cancelled connection.
                pendingRatingRequests.decrementAndGet();
                ratingRequestsInFlight.remove(markerKey);
                finishCancelledRating(markerKey, token, requestContext);
            }
        })) {
            // The executor refused the task, so the reservations are undone here and the entry
            // gets an error.
            pendingRatingRequests.decrementAndGet();
            ratingRequestsInFlight.remove(markerKey);
            ratings.put(markerKey, new RatingState(
                    current.mine(), current.average(), current.count(), false,
                    "Atlas stängs ned; betyget skickades inte"));
        }
    }

    /**
     * Called from the operation executor when a rating worker finishes. If the connection changed
     * while the same session is still active, a remaining loading state is replaced with an error.
     */
    private void finishCancelledRating(
            String markerKey,
            String token,
            ConnectionContextGate.Lease requestContext) {
        // Returns when the lease is still valid (a normal finish) or the session was replaced;
        // computeIfPresent never recreates an entry that was cleared.
        if (authenticationContexts.permits(requestContext) || !Objects.equals(token, credentials.token())) {
            return;
        }
        ratings.computeIfPresent(markerKey, (key, rating) -> rating.loading()
                ? new RatingState(rating.mine(), rating.average(), rating.count(), false,
                        "Betyget avbröts när serveranslutningen ändrades")
                : rating);
    }

    public Snapshot snapshot() {
        // Away from allowed connections the UI sees a signed-out view whatever the stored state
        // is.
        if (!authenticationContextAvailable) {
            return new Snapshot(State.SIGNED_OUT, null,
                    "Kontofunktioner är bara tillgängliga på godkända multiplayer-servrar");
        }
        return new Snapshot(state, credentials.username(), message);
    }

    public RatingState rating(String markerKey) {
        return ratings.getOrDefault(markerKey, RatingState.empty());
    }

    public boolean signedIn() {
        // Requires the live context as well as SIGNED_IN, so changing server hides ratings until
        // the next tick confirms the connection.
        return authenticationContextAvailable && state == State.SIGNED_IN && credentials.present();
    }

    public void close() {
        // compareAndSet makes shutdown run once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Ending the gate context makes lease checks in queued or running tasks fail.
        authenticationContexts.update(null);
        authenticationContextAvailable = false;
        operationEpoch.incrementAndGet();
        clearPendingOperationState();
        // shutdownNow drops queued tasks and attempts to interrupt the running one; later submit
        // calls return false because closed is set.
        executor.shutdownNow();
        apiClient.close();
    }

    private void pollLogin(
            long epoch,
            String requestId,
            ConnectionContextGate.Lease requestContext) {
        try {
            MapApiClient.FetchResult result = request(
                    "poll?id=" + encode(requestId), null, requestContext);
            // The response is dropped if the login was cancelled or another login replaced the
            // request id.
            if (!isCurrent(epoch) || !Objects.equals(requestId, loginRequestId)) {
                return;
            }
            JsonObject json = json(result);
            // A failed response keeps waiting but slows the next poll to 5 s; the login timeout in
            // tick still applies.
            if (!result.successful()) {
                message = message(json, "Tillfälligt fel vid inloggningen; försöker igen…");
                nextPollAt = System.currentTimeMillis() + POLL_ERROR_RETRY_MILLIS;
                return;
            }
            // Status strings over 32 characters become empty; lower-casing makes "APPROVED" match.
            String status = jsonString(json, "status")
                    .filter(value -> value.length() <= 32)
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .orElse("");
            switch (status) {
                case "approved" -> completeLogin(epoch, json);
                case "denied" -> fail(epoch, "Inloggningen nekades");
                case "expired", "unknown" -> fail(epoch, "Inloggningsförfrågan har gått ut");
                case "offline" -> fail(epoch, "Du är inte inloggad på Agonia-servern");
                // Statuses such as a pending one fall through here, so the next eligible tick
                // polls again.
                default -> {
                    // Any other status keeps polling.
                }
            }
        } finally {
            // Released on every path so tick can schedule the next poll.
            requestInFlight.set(false);
        }
    }

    /**
     * Runs on the worker thread; it only publishes the credentials and tick applies them.
     */
    private void completeLogin(long epoch, JsonObject json) {
        String token = jsonString(json, "token")
                .filter(OfficialMapAuthClient::isValidToken)
                .orElse(null);
        // A missing or malformed token fails the login rather than storing it.
        if (token == null) {
            fail(epoch, "Servern returnerade en ogiltig inloggningssession");
            return;
        }
        // The username is optional; a missing or unsafe one becomes null.
        String username = jsonString(json, "username")
                .filter(OfficialMapAuthClient::isSafeDisplayName)
                .orElse(null);
        // Checked again before publishing so a login cancelled while parsing leaves no credentials
        // behind.
        if (!isCurrent(epoch)) {
            return;
        }
        pendingApprovedCredentials = new OfficialMapCredentials(token, username);
        // Stop polling; the main tick saves and applies the approved credentials.
        nextPollAt = Long.MAX_VALUE;
        message = "Slutför inloggningen…";
    }

    /**
     * Called from tick when state is VERIFYING and the retry time has passed.
     */
    private void verifySession(ServerAccessPolicy.Access access) {
        String token = credentials.token();
        ConnectionContextGate.Lease requestContext = authenticationContexts.snapshot();
        // Any failed check returns without changing the schedule, so the next tick tries again.
        if (!isValidToken(token) || !authenticationContexts.permits(requestContext)
                || !Objects.equals(requestContext.connectionKey(), access.connectionKey())
                || !requestInFlight.compareAndSet(false, true)) {
            return;
        }
        // A fresh epoch makes results from earlier verifications stale.
        long epoch = operationEpoch.incrementAndGet();
        verificationContextKey = access.connectionKey();
        // Prevents tick from starting another check while this one runs; applyVerificationResult
        // and suspendVerification reset it.
        nextVerificationAt = Long.MAX_VALUE;
        if (!submit(() -> {
            try {
                MapApiClient.FetchResult result = request(
                        "session", Map.of("token", token), requestContext);
                // Dropped if superseded or if the token changed through logout or login.
                if (!isCurrent(epoch) || !Objects.equals(token, credentials.token())) {
                    return;
                }
                JsonObject json = json(result);
                if (result.statusCode() == 401) {
                    pendingSessionVerification = SessionVerificationResult.invalid(
                            epoch, "Den sparade sessionen har gått ut");
                    return;
                }
                Optional<Boolean> valid = jsonBoolean(json, "valid");
                // valid true gives VALID with the returned or previous username; valid false on a
                // successful response gives INVALID; network errors or a missing field give RETRY,
                // keeping the stored credentials.
                if (result.successful() && valid.orElse(false)) {
                    String username = jsonString(json, "username")
                            .filter(OfficialMapAuthClient::isSafeDisplayName)
                            .orElse(credentials.username());
                    pendingSessionVerification = SessionVerificationResult.valid(
                            epoch, new OfficialMapCredentials(token, username));
                } else if (result.successful() && valid.isPresent() && !valid.get()) {
                    pendingSessionVerification = SessionVerificationResult.invalid(
                            epoch, "Den sparade sessionen har gått ut");
                } else {
                    pendingSessionVerification = SessionVerificationResult.retry(
                            epoch, "Kunde inte verifiera sessionen; försöker igen senare");
                }
            } finally {
                requestInFlight.set(false);
            }
        })) {
            // The executor refused the task, so the flag and context are released and another try
            // is scheduled after the retry delay.
            requestInFlight.set(false);
            verificationContextKey = null;
            state = State.VERIFYING;
            nextVerificationAt = System.currentTimeMillis() + VERIFICATION_RETRY_MILLIS;
            message = "Sessionen kunde inte verifieras eftersom Atlas stängs ned";
        }
    }

    private void suspendVerification() {
        // The epoch bump discards the running check's result; 0 restarts verification as soon as
        // an allowed connection is seen.
        operationEpoch.incrementAndGet();
        verificationContextKey = null;
        nextVerificationAt = 0L;
        state = credentials.present() ? State.VERIFYING : State.SIGNED_OUT;
    }

    /**
     * Only called from tick, after the epoch and connection key have been checked.
     */
    private void applyVerificationResult(SessionVerificationResult result) {
        pendingSessionVerification = null;
        switch (result.outcome()) {
            case VALID -> {
                credentials = result.credentials();
                // The refreshed credentials are saved; a failed save still signs in for this
                // session.
                boolean credentialsSaved = credentials.save();
                verificationContextKey = null;
                state = State.SIGNED_IN;
                message = credentialsSaved ? "Inloggad" : SESSION_ONLY_MESSAGE;
            }
            case INVALID -> invalidateStoredSession(result.message());
            case RETRY -> {
                verificationContextKey = null;
                state = State.VERIFYING;
                nextVerificationAt = System.currentTimeMillis() + VERIFICATION_RETRY_MILLIS;
                message = result.message();
            }
            default -> {
            }
        }
    }

    /**
     * With stored credentials the state returns to VERIFYING and a check runs on the next eligible
     * tick.
     */
    private void cancelPendingLogin(String reason) {
        operationEpoch.incrementAndGet();
        clearPendingOperationState();
        state = credentials.present() ? State.VERIFYING : State.SIGNED_OUT;
        nextVerificationAt = 0L;
        message = reason;
    }

    private void failCurrentLogin(String error) {
        // Uses the current epoch, so the failure always applies.
        fail(operationEpoch.get(), error);
    }

    private void fail(long epoch, String error) {
        // Lets a worker's late failure be ignored after the operation was cancelled or replaced.
        if (!isCurrent(epoch)) {
            return;
        }
        clearPendingOperationState();
        state = State.ERROR;
        message = sanitizeMessage(error, "Inloggningen misslyckades");
    }

    private void invalidateStoredSession(String reason) {
        // The epoch bump drops every in-flight result before the credentials and ratings are
        // cleared.
        operationEpoch.incrementAndGet();
        clearPendingOperationState();
        credentials = new OfficialMapCredentials(null, null);
        boolean credentialsCleared = OfficialMapCredentials.clear();
        ratings.clear();
        state = State.SIGNED_OUT;
        message = credentialsCleared
                ? reason
                : reason + "; den sparade sessionen kunde inte tas bort";
    }

    /**
     * Leaves state, credentials, nextPollAt and the in-flight flag untouched; callers set state
     * themselves.
     */
    private void clearPendingOperationState() {
        loginRequestId = null;
        pendingLoginChallenge = null;
        pendingApprovedCredentials = null;
        pendingSessionVerification = null;
        loginContextKey = null;
        verificationContextKey = null;
        loginExpiresAt = 0L;
    }

    private boolean hasPendingLogin() {
        // True in the login states and also whenever any login field is still set, whatever the
        // state.
        return state == State.REQUESTING || state == State.WAITING_FOR_APPROVAL
                || loginRequestId != null || pendingLoginChallenge != null
                || pendingApprovedCredentials != null || loginContextKey != null;
    }

    private boolean isCurrent(long epoch) {
        return operationEpoch.get() == epoch;
    }

    /**
     * Returns false when closed or when the executor rejects the task; callers then undo their own
     * reservations.
     */
    private boolean submit(Runnable task) {
        if (closed.get()) {
            return false;
        }
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException exception) {
            AgoniaAtlasMod.LOGGER.debug(
                    "Official-map authentication task rejected during shutdown", exception);
            return false;
        }
    }

    /**
     * Resolves the endpoint against the official map origin and checks the operation's
     * live-context lease before dispatching the request.
     */
    private MapApiClient.FetchResult request(
            String endpoint,
            Map<String, String> form,
            ConnectionContextGate.Lease requestContext) {
        // The lease is checked again after ensureApiSettings because that call may block on its
        // own network fetch.
        if (!authenticationContexts.permits(requestContext)) {
            return contextChangedResult();
        }
        try {
            ensureApiSettings();
            if (!authenticationContexts.permits(requestContext)) {
                return contextChangedResult();
            }
            String officialUrl = OfficialMapAuthOrigin
                    .resolve(apiBase + endpoint)
                    .toString();
            // Without a form this is a GET capped at AUTH_MAX_RESPONSE_BYTES; with a form it is a
            // POST.
            return form == null
                    ? apiClient.fetchBlocking(
                            officialUrl,
                            null,
                            null,
                            MapApiClient.AUTH_MAX_RESPONSE_BYTES)
                    : apiClient.postFormBlocking(officialUrl, form);
        } catch (RuntimeException exception) {
            // Preparation errors become an unsuccessful result, so callers take their normal
            // failure path.
            AgoniaAtlasMod.LOGGER.warn(
                    "Could not prepare an official-map authentication request", exception);
            return authenticationFailureResult("Authentication request preparation failed");
        }
    }

    private static MapApiClient.FetchResult contextChangedResult() {
        return authenticationFailureResult("Authentication context changed before dispatch");
    }

    private static MapApiClient.FetchResult authenticationFailureResult(String error) {
        // Status -1, unsuccessful and a null body, which json() turns into an empty object.
        return new MapApiClient.FetchResult(null, -1, null, null, null, false, error);
    }

    private void ensureApiSettings() {
        // Only the first caller fetches; the flag is set before the fetch, so a failed fetch is
        // not retried and apiBase keeps "agonia/".
        if (!apiSettingsLoaded.compareAndSet(false, true)) {
            return;
        }
        MapApiClient.FetchResult result = apiClient.fetchBlocking(
                OfficialMapAuthOrigin.resolve("agonia-web.json").toString(),
                null, null, MapApiClient.AUTH_MAX_RESPONSE_BYTES);
        JsonObject json = json(result);
        if (!result.successful()) {
            return;
        }
        jsonString(json, "apiBase")
                .map(String::trim)
                .map(value -> value.replaceAll("^/+|/+$", ""))
                .filter(OfficialMapAuthClient::isSafeApiPath)
                .ifPresent(value -> apiBase = value + "/");
    }

    /**
     * Never returns null: an empty body, a non-object or a parse error gives an empty object, so
     * field lookups return empty Optionals.
     */
    private static JsonObject json(MapApiClient.FetchResult result) {
        if (result.body() == null || result.body().length == 0) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = JsonParser.parseString(new String(result.body(), StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Invalid official map API response", exception);
            return new JsonObject();
        }
    }

    private static Optional<String> jsonString(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Only JSON strings are accepted; a number or boolean under the same name gives empty.
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isString()) {
            return Optional.empty();
        }
        try {
            return Optional.of(primitive.getAsString());
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Boolean> jsonBoolean(JsonObject json, String name) {
        JsonElement element = json.get(name);
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isBoolean()) {
            return Optional.empty();
        }
        return Optional.of(primitive.getAsBoolean());
    }

    private static Optional<Integer> jsonInt(JsonObject json, String name) {
        JsonElement element = json.get(name);
        // Read as a double and accepted only if finite, whole and inside int range, so 4.0 gives 4
        // and 4.5 gives empty.
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            return Optional.empty();
        }
        try {
            double value = primitive.getAsDouble();
            if (!Double.isFinite(value) || value != Math.rint(value)
                    || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return Optional.empty();
            }
            return Optional.of((int) value);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<Double> jsonDouble(JsonObject json, String name) {
        JsonElement element = json.get(name);
        if (!(element instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
            return Optional.empty();
        }
        try {
            double value = primitive.getAsDouble();
            // NaN and infinite values are rejected.
            return Double.isFinite(value) ? Optional.of(value) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static String message(JsonObject json, String fallback) {
        // Uses the response's "error" string if present, sanitized, otherwise the fallback.
        return jsonString(json, "error")
                .map(value -> sanitizeMessage(value, fallback))
                .orElse(fallback);
    }

    private static String sanitizeMessage(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        // Control characters become spaces and copying stops at 160 characters before trimming, so
        // "Bad\ntoken  " becomes "Bad token"; a result that trims to empty gives the fallback.
        StringBuilder sanitized = new StringBuilder(Math.min(value.length(), MAX_API_MESSAGE_LENGTH));
        for (int index = 0; index < value.length() && sanitized.length() < MAX_API_MESSAGE_LENGTH; index++) {
            char character = value.charAt(index);
            sanitized.append(Character.isISOControl(character) ? ' ' : character);
        }
        String result = sanitized.toString().trim();
        return result.isEmpty() ? fallback : result;
    }

    private static boolean isMinecraftUsername(String value) {
        if (value == null || value.length() < 1 || value.length() > 16) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!((character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_')) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidMarkerKey(String value) {
        // Blank keys, keys over 256 characters or keys with control characters are rejected.
        if (value == null || value.isBlank() || value.length() > MAX_MARKER_KEY_LENGTH) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidToken(String value) {
        // Tokens must be non-blank, at most MAX_TOKEN_LENGTH characters and free of control
        // characters.
        if (value == null || value.isBlank() || value.length() > MAX_TOKEN_LENGTH) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeDisplayName(String value) {
        // Display names must be non-blank, at most 64 characters and free of control characters.
        if (value == null || value.isBlank() || value.length() > 64) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeApiPath(String value) {
        // Only ASCII letters, digits, underscore, hyphen and slash are allowed, up to 128
        // characters, and any ".." is refused.
        if (value == null || value.isEmpty() || value.length() > 128 || value.contains("..")) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (!((character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_' || character == '-' || character == '/')) {
                return false;
            }
        }
        return true;
    }

    private static String encode(String value) {
        // A null value is encoded as the empty string.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
