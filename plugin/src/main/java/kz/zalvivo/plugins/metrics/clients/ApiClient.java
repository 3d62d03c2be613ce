/*
 * Builds and sends the plugin's HTTP calls to metrics servers over the JDK HttpClient, with bodies
 * serialised by Jackson or JsonUtils. Event posts and authenticated GETs go through sendRequest.
 * sendRequest accepts only status 200, passes each successful response to SettingsSyncHandler, and
 * throws IOException otherwise. The heartbeat sender relies on that exception to keep a batch for
 * later. Sign-in, server settings and version lookups call the client directly and turn failures
 * into null or an empty DTO instead of throwing. Event lists are JSON encrypted with AesCipher
 * before posting, while sendJsonStringToServer posts its string unchanged.
 */
package kz.zalvivo.plugins.metrics.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kz.zalvivo.plugins.metrics.ZalviVoMetrics;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.PluginVersionInfoDto;
import kz.zalvivo.plugins.metrics.models.ProjectOwnershipStatus;
import kz.zalvivo.plugins.metrics.models.ProjectOwnershipStatusResponseDto;
import kz.zalvivo.plugins.metrics.models.ServerSettingsDto;
import kz.zalvivo.plugins.metrics.models.SignInRequest;
import kz.zalvivo.plugins.metrics.models.SignInRequestV2;
import kz.zalvivo.plugins.metrics.models.UserQuickDateDto;
import kz.zalvivo.plugins.metrics.models.enums.ProjectStatus;
import kz.zalvivo.plugins.metrics.models.events.ZalviVoMetricsEvent;
import kz.zalvivo.plugins.metrics.update.AesCipher;
import kz.zalvivo.plugins.metrics.update.IpAddressResolver;
import kz.zalvivo.plugins.metrics.update.JsonUtils;
import kz.zalvivo.plugins.metrics.update.MacAddressResolver;
import kz.zalvivo.plugins.metrics.utils.PluginUtils;
import kz.zalvivo.plugins.metrics.update.SettingsSyncHandler;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.http.HttpException;
import org.jetbrains.annotations.NotNull;

/**
 * Utility class for making HTTP requests to the server.
 * The class provides methods for sending events to the server, sending JSON strings to the server,
 * sending GET requests, statistics methods and plugin version methods.
 *
 */
public class ApiClient {
    /**
     * HttpClient instances are thread-safe, so the scheduler, pooled threads and dialogs can share
     * this one; only the version lookup builds its own client.
     */
    static HttpClient httpClient = HttpClient.newHttpClient();
    private static final String APPLICATION_CONTENT_TYPE = "application/json";
    /**
     * Prefix of exception messages that report a non-200 status code.
     */
    private static final String EXCEPTION_MESSAGE = "The server responded with an error code: ";

    private ApiClient() {
        //empty constructor
    }

    /***********************************************************************************
     * This section contains methods for sending events to the server.
     **********************************************************************************/
    public static void sendEventsToServer(
            ServerConfig config, List<? extends ZalviVoMetricsEvent> events, String apiPath)
            throws IOException, InterruptedException, NoSuchPaddingException,
            IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException,
            InvalidKeyException {
        // The body is the event list serialised with JsonUtils and then encrypted; the server's
        // auth header is attached and the request times out after 30 seconds.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(config.getUrl() + apiPath))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .header("Authorization", config.getAuthHeader())
                        .POST(
                                HttpRequest.BodyPublishers.ofString(
                                        AesCipher.encrypt(JsonUtils.toJson(events))))
                        .timeout(Duration.of(30, ChronoUnit.SECONDS))
                        .build();

        // The response body is ignored; failure reaches the caller only as the IOException thrown
        // by sendRequest.
        sendRequest(request);
    }

    public static void sendJsonStringToServer(
            ServerConfig config, String json, String apiPath)
            throws IOException, InterruptedException {
        // An empty map makes parseParams return an empty string, so the URL is just base plus
        // path.
        sendJsonStringToServer(config, json, apiPath, new HashMap<>());
    }

    public static void sendJsonStringToServer(
            ServerConfig config,
            String json,
            String apiPath,
            Map<String, String> urlParams)
            throws IOException, InterruptedException {
        String serverUrl = config.getUrl();
        String authHeader = config.getAuthHeader();
        // The query string follows the API path: path /v1/x with params {a=1} gives base/v1/x?a=1.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(serverUrl + apiPath + parseParams(urlParams)))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .header("Authorization", authHeader)
                        .POST(HttpRequest.BodyPublishers.ofString(json))
                        .timeout(Duration.of(30, ChronoUnit.SECONDS))
                        .build();

        sendRequest(request);
    }

    /***********************************************************************************
     * This section contains methods that returns token to authentication user with login and
     * password
     **********************************************************************************/
    public static HttpResponse<String> getToken(
            String username, String password, String serverUrl, String userTimezone) {
        // The v1 sign-in carries no Authorization header, since it is the call that obtains the
        // token, and it waits at most 10 seconds.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(serverUrl + "/v1/auth/sign-in"))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .POST(
                                HttpRequest.BodyPublishers.ofString(
                                        getUserDataAsJson(username, password, userTimezone)))
                        .timeout(Duration.ofSeconds(10))
                        .build();

        // The raw response is returned whatever its status, so callers must check the code
        // themselves; null means the request itself failed or was interrupted.
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag so code further up this thread can still see the
            // interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error(e.getMessage(), e);
            return null;
        }
    }

    public static HttpResponse<String> getToken(
            String username,
            String password,
            String serverUrl,
            String userTimezone,
            String companyLogin) {
        // Same as the v1 sign-in but posted to the v2 endpoint, with the company login added to
        // the body.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(serverUrl + "/v2/auth/sign-in"))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .POST(
                                HttpRequest.BodyPublishers.ofString(
                                        getUserDataAsJson(
                                                username, password, userTimezone, companyLogin)))
                        .timeout(Duration.ofSeconds(10))
                        .build();

        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error(e.getMessage(), e);
            return null;
        }
    }

    /***********************************************************************************
     * This section contains basic methods for sending HTTP requests
     **********************************************************************************/
    static HttpResponse<String> sendRequest(HttpRequest request)
            throws IOException, InterruptedException {
        // Status 200 is the only success: any other code, including 201 or 204, is logged with the
        // request URI and raised as an IOException with no message.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (response != null && response.statusCode() == 200) {
            // Each successful response, from event posts and GETs alike, is passed to
            // SettingsSyncHandler before it is returned.
            SettingsSyncHandler.checkSettingsHash(response);
            return response;
        }
        ZalviVoMetrics.log.error("Request failed to url {}", request.uri());
        // Callers treat this exception as the failure signal; sendHeartbeats, for one, saves its
        // batch to file when it sees it.
        throw new IOException();
    }



    private static HttpResponse<String> sendGetRequest(
            String url, ServerConfig config) throws IOException, InterruptedException {
        String authHeader = config.getAuthHeader();

        // Reads wait at most 5 seconds, against 30 for posts, and carry the server's auth header.
        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .header("Authorization", authHeader)
                        .GET()
                        .timeout(Duration.of(5, ChronoUnit.SECONDS))
                        .build();

        return sendRequest(request);
    }

    /***********************************************************************************
     * This section contains utility methods for various purposes
     **********************************************************************************/
    private static String getUserDataAsJson(String email, String password, String timezone) {
        // Besides the credentials, the body carries the JVM default time zone, the local IP and
        // MAC addresses, and the default locale's country name in English.
        SignInRequest signInRequest = new SignInRequest();

        signInRequest.setUsername(email);
        signInRequest.setPassword(password);
        signInRequest.setUserTimeZone(timezone);
        signInRequest.setSystemTimeZone(TimeZone.getDefault().getID());
        signInRequest.setIpAddress(IpAddressResolver.getIpAddress());
        signInRequest.setMacAddress(MacAddressResolver.getMacAddress());
        signInRequest.setCountry(Locale.getDefault().getDisplayCountry(Locale.ENGLISH));

        // A serialisation error yields an empty string, so the sign-in request is still sent, with
        // an empty body.
        try {
            return new ObjectMapper().writeValueAsString(signInRequest);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    private static String getUserDataAsJson(
            String email, String password, String timezone, String companyLogin) {
        // Same fields as the v1 body, plus the company login.
        SignInRequestV2 signInRequest = new SignInRequestV2();

        signInRequest.setUsername(email);
        signInRequest.setPassword(password);
        signInRequest.setUserTimeZone(timezone);
        signInRequest.setSystemTimeZone(TimeZone.getDefault().getID());
        signInRequest.setIpAddress(IpAddressResolver.getIpAddress());
        signInRequest.setMacAddress(MacAddressResolver.getMacAddress());
        signInRequest.setCountry(Locale.getDefault().getDisplayCountry(Locale.ENGLISH));
        signInRequest.setCompanyLogin(companyLogin);

        try {
            return new ObjectMapper().writeValueAsString(signInRequest);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /***********************************************************************************
     * This section contains statistics methods
     **********************************************************************************/
    public static UserQuickDateDto fetchTodayUsersData(ServerConfig config)
            throws IOException, InterruptedException {
        // A non-200 status surfaces as IOException from sendRequest; a 200 body is mapped directly
        // onto UserQuickDateDto.
        HttpResponse<String> response = sendGetRequest(config.getUrl() + "/v1/user/today", config);
        ObjectMapper mapper = new ObjectMapper();

        return mapper.readValue(response.body(), UserQuickDateDto.class);
    }

    /***********************************************************************************
     * This section contains methods to determine whether a project belongs to the company
     **********************************************************************************/
    public static Map<String, ProjectStatus> isProjectsBelongsToCompany(
            ServerConfig config, MultiValueMap projectsNames)
            throws IOException, InterruptedException, HttpException {
        // Only the map's keys are sent, joined by commas and encoded as one value: keys app and
        // lib give projectNames=app%2Clib.
        String requestPath =
                "/is-project-belongs?projectNames=" + URLEncoder.encode(String.join(",", projectsNames.keySet()), StandardCharsets.UTF_8);

        HttpResponse<String> response = sendGetRequest(config.getUrl() + requestPath, config);
        if (response.statusCode() == 200) {
            ProjectOwnershipStatusResponseDto dto =
                    new ObjectMapper()
                            .readValue(response.body(), ProjectOwnershipStatusResponseDto.class);
            // An empty project list is raised as HttpException rather than returned as an empty
            // map.
            if (dto != null && !dto.getProjects().isEmpty()) {
                Map<String, ProjectStatus> projectStatusMap = new HashMap<>();
                List<ProjectOwnershipStatus> projects = dto.getProjects();
                // Each project in the reply is matched to the key with the same name, and its
                // answer is copied to every name under that key: belongs gives ACTIVE, otherwise
                // INACTIVE. Example: key app with [app, app-copy] and app belonging gives both
                // ACTIVE. Keys the server left out get no entry.
                for (ProjectOwnershipStatus project : projects) {
                    for (Object entry : projectsNames.entrySet()) {
                        if (!((Map.Entry) entry).getKey().equals(project.getProjectName())) continue;
                        for (String projectName : (Collection<String>) ((Map.Entry) entry).getValue()) {
                            projectStatusMap.put(
                                    projectName,
                                    project.isBelongs() ? ProjectStatus.ACTIVE : ProjectStatus.INACTIVE);
                        }
                    }
                }
                return projectStatusMap;
            } else {
                throw new HttpException("Response from server is null or empty");
            }
        }
        throw new HttpException(EXCEPTION_MESSAGE + response.statusCode());
    }

    /***********************************************************************************
     * This section contains methods for retrieving server settings
     **********************************************************************************/
    public static ServerSettingsDto getServerSettings(String serverUrl, String token) {
        // Takes a bare token and sends it as a Bearer header, rather than reading the auth header
        // from a ServerConfig.
        String serverSettingsUrl = serverUrl + "/v1/server-settings";

        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(serverSettingsUrl))
                        .header("Content-Type", APPLICATION_CONTENT_TYPE)
                        .header("Authorization", "Bearer " + token)
                        .GET()
                        .timeout(Duration.of(5, ChronoUnit.SECONDS))
                        .build();

        // The body is parsed whatever the status. Invalid JSON raises a Jackson exception, which
        // is an IOException, so it also yields the empty DTO instead of null.
        try {
            HttpResponse<String> response =
                    httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return new ObjectMapper().readValue(response.body(), ServerSettingsDto.class);
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error("Error while fetching user activity by projects", e);
            return new ServerSettingsDto();
        }
    }


    /**
     * Keys and values are URL-encoded as UTF-8 and pairs joined by & in the map's iteration order:
     * {q=a b, n=1} can give ?q=a+b&n=1.
     */
    private static String parseParams(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        return "?"
                + params.entrySet().stream()
                .map(
                        e ->
                                URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)
                                        + "="
                                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /***********************************************************************************
     * This section contains methods for retrieving the latest version of the plugin
     * from the ZalviVo server and downloading it.
     **********************************************************************************/
    public static PluginVersionInfoDto getLatestVersionOfPluginFromMetricsServer(String fullUrl) {
        // Every failure, a blank URL included, is logged and ends in a null return, so callers
        // must handle null.
        try {
            ZalviVoMetrics.log.info("Sending request to URL: {}", fullUrl);
            if (!Objects.isNull(fullUrl) && !fullUrl.isBlank()) {
                // Uses a new client rather than the shared one, and sets no request timeout and no
                // auth header.
                HttpRequest request = HttpRequest.newBuilder().uri(URI.create(fullUrl)).GET().build();
                HttpResponse<String> response =
                        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() != 200) {
                    throw new IOException(EXCEPTION_MESSAGE + response.statusCode());
                }

                return new ObjectMapper().readValue(response.body(), PluginVersionInfoDto.class);
            } else {
                // Thrown only to reach the generic catch below, which logs it.
                throw new IllegalArgumentException("URL is null or blank");
            }
        } catch (InterruptedException e) {
            ZalviVoMetrics.log.error(
                    "Thread was interrupted while fetching plugin version : message - {}, class - {}",
                    e.getMessage(),
                    e.getClass().getName());
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            ZalviVoMetrics.log.error(
                    "Unexpected error while fetching plugin version : message - {}, class - {}",
                    e.getMessage(),
                    e.getClass().getName());
        } catch (Exception e) {
            ZalviVoMetrics.log.error("Unexpected error : message - {}, class - {}", e.getMessage(), e.getClass().getName());
        }
        return null;
    }

    /**
     * Runs the download as a cancellable background task with no project; the indicator is handed
     * on to the task from PluginUtils, so progress and cancellation reach it.
     */
    public static void getLatestPluginFromMetricsServer( String fullUrl) {
        ProgressManager.getInstance()
                .run(
                        new Task.Backgroundable(null, "Downloading plugin", true) {
                            @Override
                            public void run(@NotNull ProgressIndicator indicator) {
                                PluginUtils.createDownloadTask(fullUrl).run(indicator);
                            }
                        });
    }
}
