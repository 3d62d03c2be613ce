/*
 * Static helpers that let the metrics plugin talk to its metrics server through java.net.http,
 * with Jackson turning request objects into JSON and response JSON into DTOs. Authenticated calls
 * read the base URL and Authorization header from MetricsConfig. Every call that sends that header
 * goes through sendRequest, which passes on only HTTP 200 responses and throws IOException for any
 * other status. Sign-in, server settings and plugin version lookups catch their own failures and
 * return null or an empty DTO instead of throwing. Plugin download is handed to an IDE background
 * task.
 */
package kz.zalvivo.plugins.metrics.clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
import kz.zalvivo.plugins.metrics.servers.MetricsConfig;
import kz.zalvivo.plugins.metrics.util.CipherUtil;
import kz.zalvivo.plugins.metrics.util.EventSerializer;
import kz.zalvivo.plugins.metrics.util.IpAddressProvider;
import kz.zalvivo.plugins.metrics.util.MacAddressProvider;
import kz.zalvivo.plugins.metrics.util.PluginDownloadTask;
import kz.zalvivo.plugins.metrics.models.PluginVersionInfoDto;
import kz.zalvivo.plugins.metrics.models.ProjectOwnershipStatus;
import kz.zalvivo.plugins.metrics.models.ProjectOwnershipStatusResponseDto;
import kz.zalvivo.plugins.metrics.models.ServerSettingsDto;
import kz.zalvivo.plugins.metrics.models.SignInRequest;
import kz.zalvivo.plugins.metrics.models.UserActivityByDateAndProjectDto;
import kz.zalvivo.plugins.metrics.models.UserQuickDateDto;
import kz.zalvivo.plugins.metrics.models.events.DatasourceEvent;
import kz.zalvivo.plugins.metrics.widgets.ZalviVoStatusbarWidget;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.http.HttpException;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public class ApiClient {

    /**
     * One client shared by most requests in this class. It is package-visible and not final, so
     * code in the same package can replace it. The version lookup below builds its own client
     * instead.
     */
    static HttpClient httpClient = HttpClient.newHttpClient();
    private static final String APPLICATION_CONTENT_TYPE = "application/json";
    private static final String EXCEPTION_MESSAGE = "The server responded with an error code: ";

    private ApiClient() {
    }

    /**
     * The full URL is baseUrl and apiUrl joined with nothing between them, so apiUrl must carry
     * its own leading slash. Encryption exceptions from CipherUtil propagate to the caller before
     * any request is built.
     */
    public static void sendEventsToServer(MetricsConfig metricsConfig, List<DatasourceEvent> events,
        String apiUrl) throws IOException, InterruptedException, NoSuchPaddingException,
        IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        // Events are serialized and then encrypted before being sent
        String encryptedEvents = CipherUtil.encrypt(EventSerializer.toJson(events));
        String baseUrl = metricsConfig.getUrl();
        String authHeader = metricsConfig.getAuthHeader();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + apiUrl))
            .header("Content-Type", APPLICATION_CONTENT_TYPE)
            .header("Authorization", authHeader)
            .POST(HttpRequest.BodyPublishers.ofString(encryptedEvents))
            .timeout(Duration.of(30, ChronoUnit.SECONDS))
            .build();
        // The response is discarded. Success is shown only by sendRequest returning without an
        // IOException.
        sendRequest(request);
    }

    /**
     * Passing an empty map makes parseParams return "", so no query string is added to the URL.
     */
    public static void sendJsonStringToServer(MetricsConfig metricsConfig, String json, String apiUrl) throws IOException, InterruptedException {
        sendJsonStringToServer(metricsConfig, json, apiUrl, new HashMap<>());
    }
    /**
     * Params go after apiUrl. For example, {a=1, b=x y} becomes "?a=1&b=x+y", because URLEncoder
     * writes a space as "+". The order of pairs follows HashMap iteration and is not fixed.
     */
    public static void sendJsonStringToServer(MetricsConfig metricsConfig, String json, String apiUrl, Map<String, String> params) throws IOException, InterruptedException {
        String baseUrl = metricsConfig.getUrl();
        String authHeader = metricsConfig.getAuthHeader();

        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + apiUrl + parseParams(params)))
            .header("Content-Type", APPLICATION_CONTENT_TYPE)
            .header("Authorization", authHeader)
            .POST(HttpRequest.BodyPublishers.ofString(json))
            .timeout(Duration.of(30, ChronoUnit.SECONDS))
            .build();
        sendRequest(request);
    }

    /**
     * Sends no Authorization header and uses a 10-second timeout. It returns the raw response
     * whatever its status, so callers must check the status code themselves. It returns null if
     * sending fails or is interrupted.
     */
    public static HttpResponse<String> getToken(String email, String password, String host, String userTimezone) {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(host + "/v1/auth/sign-in"))
            .header("Content-Type", APPLICATION_CONTENT_TYPE)
            .POST(HttpRequest.BodyPublishers.ofString(getUserDataAsJson(email, password, userTimezone)))
            .timeout(Duration.of(10, ChronoUnit.SECONDS))
            .build();

        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see the interruption.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error(e.getMessage(), e);

            return null;
        }
    }

    /**
     * Only status 200 counts as success. A 201 or 204 also raises an IOException with no message,
     * after the URI is logged.
     */
    static HttpResponse<String> sendRequest(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        if (Objects.nonNull(response) && response.statusCode() == HttpURLConnection.HTTP_OK) {
            return response;
        } else {
            ZalviVoMetrics.log.error("Request failed to url {}", request.uri());
            throw new IOException();
        }
    }

    /**
     * Takes a complete URL, including the query, and allows a shorter 5-second timeout than the
     * POST calls.
     */
    private static HttpResponse<String> sendGetRequest(String url, MetricsConfig metricsConfig) throws IOException, InterruptedException {

        String authHeader = metricsConfig.getAuthHeader();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", APPLICATION_CONTENT_TYPE)
                .header("Authorization", authHeader)
                .GET()
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        return sendRequest(request);
    }

    /**
     * Builds the sign-in body from the credentials plus details of the local machine. If
     * serialization fails, an empty string is returned and posted as the body.
     */
    private static String getUserDataAsJson(String email, String password, String userTimezone) {
        SignInRequest data = new SignInRequest();
        data.setUsername(email);
        data.setPassword(password);
        data.setUserTimeZone(userTimezone);
        // Records the JVM default zone ID alongside the zone the user passed in, so the server
        // receives both.
        data.setSystemTimeZone(TimeZone.getDefault().getID());
        data.setIpAddress(IpAddressProvider.getIpAddress());
        data.setMacAddress(MacAddressProvider.getMacAddress());
        // Gives the country name in English whatever the UI language is. A locale with no country
        // gives an empty string.
        data.setCountry(Locale.getDefault().getDisplayCountry(Locale.ENGLISH));

        try {
            return new ObjectMapper().writeValueAsString(data);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * LocalDate prints in ISO yyyy-MM-dd form, so the dates need no encoding. The email is
     * encoded, so "@" becomes %40 and "+" becomes %2B.
     */
    public static UserQuickDateDto fetchUserBetweenDates(LocalDate startDate, LocalDate endDate, MetricsConfig metricsConfig)
            throws IOException, InterruptedException {

        HttpResponse<String> response = sendGetRequest(
                metricsConfig.getUrl() + "/user/between-dates" +
                        "?email=" + URLEncoder.encode(metricsConfig.getEmail(), StandardCharsets.UTF_8) +
                        "&startDate=" + startDate +
                        "&endDate=" + endDate,
                metricsConfig);

        return new ObjectMapper().readValue(response.body(), UserQuickDateDto.class);
    }

    /**
     * Project names are joined with commas before encoding, so each comma is sent as %2C. Passing
     * no projects sends an empty projectNames value.
     */
    public static UserActivityByDateAndProjectDto fetchUserActivityByProjects(MetricsConfig metricsConfig, LocalDate date, String... projects) throws IOException, InterruptedException {

        HttpResponse<String> response = sendGetRequest(
                metricsConfig.getUrl() + "/user/by-projects/by-date" +
                        "?email=" + URLEncoder.encode(metricsConfig.getEmail(), StandardCharsets.UTF_8) +
                        "&date=" + date +
                        "&projectNames=" + URLEncoder.encode(String.join(",", projects), StandardCharsets.UTF_8),
                metricsConfig);

        return new ObjectMapper().readValue(response.body(), UserActivityByDateAndProjectDto.class);
    }

    /**
     * Keys of the MultiValueMap are the names sent to the server. Each key maps to a collection of
     * local project names, and those local names become the keys of the result map.
     */
    public static Map<String, ZalviVoStatusbarWidget.ProjectStatus.ProjectBelongsState> isProjectsBelongsToCompany(
            MetricsConfig metricsConfig, MultiValueMap projects) throws IOException, InterruptedException, HttpException {

        String projectNames = URLEncoder.encode(String.join(",", projects.keySet()), StandardCharsets.UTF_8);

        HttpResponse<String> response = sendGetRequest(
                metricsConfig.getUrl() + "/is-project-belongs" +
                        "?projectNames=" + projectNames, metricsConfig);

        if (response.statusCode() != HttpURLConnection.HTTP_OK)
            throw new HttpException(EXCEPTION_MESSAGE + response.statusCode());

        ProjectOwnershipStatusResponseDto dto = new ObjectMapper().readValue(response.body(), ProjectOwnershipStatusResponseDto.class);

        // A null DTO or an empty project list is reported as an HttpException rather than returned
        // as an empty map.
        if (Objects.nonNull(dto) && !dto.getProjects().isEmpty()) {
            Map<String, ZalviVoStatusbarWidget.ProjectStatus.ProjectBelongsState> result = new HashMap<>();
            for (ProjectOwnershipStatus p : dto.getProjects()) {
                // MultiValueMap is a raw type, so its entries are read through a raw Iterator and
                // an unchecked cast. For example, with key "core" mapped to ["core", "core-copy"]
                // and the server reporting core as belonging, both local names map to ACTIVE. Keys
                // the server leaves out get no entry in the result.
                for (Iterator it = projects.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Collection<String>> entry = (Map.Entry<String, Collection<String>>) it.next();
                    if (!entry.getKey().equals(p.getProjectName())) continue;
                    for(String projectName : entry.getValue()) {
                        result.put(projectName,

                                p.isBelongs() ?

                                        ZalviVoStatusbarWidget.ProjectStatus.ProjectBelongsState.ACTIVE :

                                        ZalviVoStatusbarWidget.ProjectStatus.ProjectBelongsState.INACTIVE
                        );
                    }
                }
            }
            return result;
        } else {
            throw new HttpException("Response from server is null or empty");
        }
    }

    /**
     * Sends no Authorization header and does not check the status code, so the body is parsed
     * whatever the status is. JSON parse errors are IOExceptions too, so they fall into the same
     * catch and produce a default DTO.
     */
    public static ServerSettingsDto getServerSettings(String host) {

        String url = host + "/server-settings";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .timeout(Duration.of(5, ChronoUnit.SECONDS))
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            return new ObjectMapper().readValue(response.body(), ServerSettingsDto.class);
        } catch (IOException | InterruptedException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            ZalviVoMetrics.log.error("Error while fetching user activity by projects", e);
            return new ServerSettingsDto();
        }
    }

    /**
     * A null or empty map gives "". Otherwise each key and value is URL-encoded, pairs are joined
     * with "&", and the result is prefixed with "?".
     */
    private static String parseParams(Map<String, String> params) {
        if (Objects.isNull(params) || params.isEmpty()) {
            return "";
        } else {
            return "?" + params.entrySet().stream()
                .map(p -> URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        }
    }

    /**
     * Builds a new HttpClient for each call and sets no timeout. A blank URL, a malformed URI, a
     * non-200 status and a parse failure are all logged and end in a null return, so callers must
     * handle null.
     */
    public static PluginVersionInfoDto getLatestVersionOfPluginFromMetricsServer(String url) {
        try {
            ZalviVoMetrics.log.info("Sending request to URL: {}", url);
            if (Objects.isNull(url) || url.isBlank()) {
                throw new IllegalArgumentException("URL is null or blank");
            }
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

            // This status check is needed because this request does not pass through sendRequest.
            if (response.statusCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(EXCEPTION_MESSAGE + response.statusCode());

            return new ObjectMapper().readValue(response.body(), PluginVersionInfoDto.class);
        } catch (InterruptedException e) {
            ZalviVoMetrics.log.error("Thread was interrupted while fetching plugin version : message - {}, class - {}",
                e.getMessage(), e.getClass().getName());
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            ZalviVoMetrics.log.error("Unexpected error while fetching plugin version : message - {}, class - {}",
                e.getMessage(), e.getClass().getName());
        } catch (Exception e) {
            ZalviVoMetrics.log.error("Unexpected error : message - {}, class - {}",
                e.getMessage(), e.getClass().getName());
        }
        return null;
    }

    /**
     * Runs the download as a cancellable background task titled "Downloading plugin" that is tied
     * to no project (null). The download itself is done by PluginDownloadTask, which reports
     * progress through the given indicator.
     */
    public static void getLatestPluginFromMetricsServer(final String fullUrl) {
        ProgressManager.getInstance().run(new Task.Backgroundable(null, "Downloading plugin", true) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                PluginDownloadTask.create(fullUrl).run(progressIndicator);
            }
        });
    }
}
