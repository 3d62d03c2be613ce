package kz.zalvivo.plugins.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.openapi.project.Project;
import com.intellij.standin.StandInIde;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kz.zalvivo.plugins.metrics.clients.ApiClient;
import kz.zalvivo.plugins.metrics.configs.LoginPasswordSettingsConfig;
import kz.zalvivo.plugins.metrics.configs.ServerConfig;
import kz.zalvivo.plugins.metrics.models.JwtTokenDto;
import kz.zalvivo.plugins.metrics.servers.ServerRegistry;
import kz.zalvivo.plugins.metrics.update.JsonUtils;
import kz.zalvivo.stubs.metricsserver.MetricsServer;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * One stand-in IDE per test JVM, as a developer has it: a temporary home and IDE folder, the
 * replacement server in-process on a free port, and a git project opened the way the IDE opens it.
 */
public final class TestIde {
    public static final String LOGIN = "dev@zalvivo.kz";
    public static final String PASSWORD = "secret";
    public static final Path ROOT;
    public static final Path SERVER_CONFIG;
    public static final String URL;
    public static final Project PROJECT;
    /** Titles of the dialogs that came up while the project opened. */
    public static final List<String> OPENING_DIALOGS;

    static {
        try {
            ROOT = Files.createTempDirectory("zalvivo-metrics-test");
            System.setProperty("user.home", Files.createDirectories(ROOT.resolve("home")).toString());
            System.setProperty("idea.config.path", ROOT.resolve("ide").toString());
            SERVER_CONFIG = ROOT.resolve("server.json");
            Files.writeString(SERVER_CONFIG, """
                    {"port": 0, "users": {"dev@zalvivo.kz": "secret"},
                     "settings": {"gitEnabled": true, "visualizationUrl": "http://127.0.0.1/dashboard", "serverZoneId": "UTC"},
                     "companyRepositories": ["zalvivo/metrics-demo"], "pluginVersion": "1.0.0", "pluginZip": "plugin.zip",
                     "dataFolder": "data", "gapLimitSeconds": 900, "payloadKey": "secretKey"}""");
            URL = "http://127.0.0.1:" + MetricsServer.start(SERVER_CONFIG).getPort();

            Path projectDir = Files.createDirectories(ROOT.resolve("metrics-demo"));
            Files.writeString(projectDir.resolve("Main.java"), "class Main {\n}\n");
            try (Git git = Git.init().setDirectory(projectDir.toFile()).setInitialBranch("main").call()) {
                StoredConfig config = git.getRepository().getConfig();
                config.setString("remote", "origin", "url", "https://git.example/zalvivo/metrics-demo.git");
                config.save();
                git.add().addFilepattern(".").call();
                git.commit().setMessage("Initial commit").setAuthor("Dev", LOGIN).call();
            }
            List<Project> opened = new ArrayList<>();
            OPENING_DIALOGS = closingDialogs(1, () -> opened.add(StandInIde.openProject(projectDir)));
            PROJECT = opened.get(0);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestIde() {
    }

    /**
     * Signs in at the replacement server and registers the given URL with that token, as the login
     * dialog does. A URL with a path that the server does not serve makes every send fail.
     */
    public static ServerConfig login(String url) throws Exception {
        String token = new ObjectMapper().readValue(ApiClient.getToken(LOGIN, PASSWORD, URL, "UTC").body(), JwtTokenDto.class).getToken();
        return ServerRegistry.addServer(ServerConfig.extractHost(url), new LoginPasswordSettingsConfig(url, LOGIN, token,
                "UTC", "UTC", url + "/dashboard", true, true, false, null));
    }

    public static void removeAllServers() throws Exception {
        for (String key : ServerRegistry.getServerKeys()) {
            ServerRegistry.removeServer(key);
        }
    }

    /** The events the replacement server stored for one path, one JSON line each. */
    public static List<String> received(String path) throws Exception {
        Path file = ROOT.resolve("data").resolve(path.substring(1).replace('/', '_') + ".jsonl");
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    /** Edits the replacement server's configuration; it reads it again on its next request. */
    public static void editServerConfig(Consumer<JsonObject> edit) throws Exception {
        JsonObject config = JsonParser.parseString(Files.readString(SERVER_CONFIG)).getAsJsonObject();
        edit.accept(config);
        FileTime before = Files.getLastModifiedTime(SERVER_CONFIG);
        Files.writeString(SERVER_CONFIG, JsonUtils.toJson(config));
        Files.setLastModifiedTime(SERVER_CONFIG, FileTime.fromMillis(before.toMillis() + 2000));
    }

    /** Runs a periodic task of the plugin now instead of waiting for its delay. */
    public static void runNow(Class<?> owner, String method) throws Exception {
        Method task = owner.getDeclaredMethod(method);
        task.setAccessible(true);
        task.invoke(null);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) fail("condition not met within 20 s");
    }

    /**
     * Runs the action while closing, as a person would, each dialog that it shows; waits for the
     * given number of dialogs and returns their titles.
     */
    public static List<String> closingDialogs(int count, Callable<?> action) throws Exception {
        DialogCloser closer = new DialogCloser(count);
        closer.start();
        action.call();
        closer.join();
        return closer.titles;
    }

    /** A thread of its own class, since it runs while TestIde is still being initialised. */
    private static final class DialogCloser extends Thread {
        private final List<String> titles = new CopyOnWriteArrayList<>();
        private final int count;

        DialogCloser(int count) {
            this.count = count;
        }

        @Override
        public void run() {
            List<Window> seen = new ArrayList<>();
            for (int i = 0; i < 200 && titles.size() < count; i++) {
                for (Window window : Window.getWindows()) {
                    // A dialog still in its constructor reports showing; only one with a peer is shown.
                    if (window instanceof Dialog dialog && dialog.isShowing() && dialog.isDisplayable() && !seen.contains(dialog)) {
                        seen.add(dialog);
                        titles.add(dialog.getTitle());
                        EventQueue.invokeLater(dialog::dispose);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
