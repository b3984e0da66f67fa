/*
 * Base class for the HTTP tests. Before each test it copies src/main/webapp, without
 * utilisateurs.xml, into a temporary folder and starts Jetty on that copy; after each test it
 * stops the server. Each Navigateur keeps its own cookies and sends every request to the current
 * base address. The helpers administrateur and apprenant build logged-in accounts in the order the
 * application requires. Since each test has its own folder, files the webapp writes never reach
 * the sources.
 */
package zenrilix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Déploie la vraie webapp (une copie de src/main/webapp) dans Jetty,
 * sur un port libre, pour la piloter en HTTP comme un navigateur.
 */
public abstract class ServeurMICA {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File dossier_webapp;
    private Server serveur;
    private String base;

    @Before
    public void demarrer() throws Exception {
        dossier_webapp = temp.newFolder("webapp");
        Path source = Paths.get("src/main/webapp");
        // Files.walk yields a directory before its contents, so every parent exists before a file
        // is copied into it. Try-with-resources closes the stream.
        try (Stream<Path> chemins = Files.walk(source)) {
            for (Path p : (Iterable<Path>) chemins::iterator) {
                Path cible = dossier_webapp.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(cible);
                } else if (!p.getFileName().toString().equals("utilisateurs.xml")) {
                    Files.copy(p, cible);
                }
            }
        }
        lancer();
    }

    /** Démarre Jetty sur la copie: la servlet relit les études de cas et les utilisateurs. */
    protected void lancer() throws Exception {
        // Port 0 asks for any free port. The real port is read from the connector after start, and
        // base is rebuilt on each launch.
        serveur = new Server(0);
        serveur.setHandler(new WebAppContext(dossier_webapp.getPath(), "/"));
        serveur.start();
        base = "http://localhost:" + ((ServerConnector) serveur.getConnectors()[0]).getLocalPort() + "/";
    }

    @After
    public void arreter() throws Exception {
        // Tests may also call this to restart; the @After call then stops the server that the
        // later lancer started.
        serveur.stop();
    }

    /** Un navigateur, avec ses cookies (donc sa session). */
    protected class Navigateur {
        /**
         * One CookieManager per Navigateur, so two instances are two separate sessions, as with
         * admin and bob.
         */
        private HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

        byte[] octets(String chemin) throws Exception {
            // base is read on every call, so a Navigateur follows the server to its new port after
            // a restart.
            return client.send(HttpRequest.newBuilder(URI.create(base + chemin)).build(),
                               HttpResponse.BodyHandlers.ofByteArray()).body();
        }

        /** Les pages de MICA sont en ISO-8859-1. */
        String get(String chemin) throws Exception {
            return new String(octets(chemin), StandardCharsets.ISO_8859_1);
        }

        /** Envoie un formulaire (nom, valeur, nom, valeur...) encodé en UTF-8, comme index.html. */
        String post(String... champs) throws Exception {
            StringBuilder corps = new StringBuilder();
            // Fields come in pairs, so champs needs an even length. Only the values are
            // URL-encoded; the names are sent as given.
            for (int i = 0; i < champs.length; i += 2) {
                corps.append(i == 0 ? "" : "&").append(champs[i]).append('=')
                     .append(URLEncoder.encode(champs[i + 1], StandardCharsets.UTF_8));
            }
            HttpRequest requete = HttpRequest.newBuilder(URI.create(base + "MICA"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(corps.toString())).build();
            return new String(client.send(requete, HttpResponse.BodyHandlers.ofByteArray()).body(), StandardCharsets.ISO_8859_1);
        }

        String inscrire(String username, String motdepasse) throws Exception {
            return post("username", username, "motdepasse", motdepasse, "motdepasse2", motdepasse,
                        "nom", "Durand", "prenom", "Élise", "email", username + "@exemple.fr");
        }

        String connecter(String username, String motdepasse) throws Exception {
            return post("login", username, "motdepasse", motdepasse);
        }
    }

    /** Vrai si la page contient l'expression régulière (les pages XSL sont indentées). */
    protected static boolean contient(String page, String regex) {
        // DOTALL lets . match line breaks, and find accepts a match anywhere in the page.
        return Pattern.compile(regex, Pattern.DOTALL).matcher(page).find();
    }

    /** Le premier inscrit, connecté: c'est l'administrateur. */
    protected Navigateur administrateur() throws Exception {
        Navigateur admin = new Navigateur();
        admin.inscrire("admin", "secret");
        // Fails the test early if the first account did not reach the user-management page.
        assertTrue(admin.connecter("admin", "secret").contains("Gestion des utilisateurs"));
        return admin;
    }

    /** Un apprenant inscrit, validé par l'administrateur et connecté. */
    protected Navigateur apprenant(Navigateur admin, String username) throws Exception {
        Navigateur nav = new Navigateur();
        nav.inscrire(username, "motdepasse");
        // Validation by the administrator must come before login, which is refused until then.
        admin.post("administration", "valider", "username", username);
        assertTrue(nav.connecter(username, "motdepasse").contains("MICA - Accueil"));
        return nav;
    }
}
