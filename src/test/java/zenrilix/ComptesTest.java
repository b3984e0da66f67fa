/*
 * Drives registration, login and account administration over HTTP, against the fresh webapp copy
 * that ServeurMICA starts, so each test begins with no accounts. The first account registered is
 * validated as administrator and later ones wait for validation, which several assertions rely on.
 * Administration actions are posted with an "administration" field naming the action and a
 * "username" field naming the target account.
 */
package zenrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Inscription, connexion et administration des comptes.
 */
public class ComptesTest extends ServeurMICA {

    @Test
    public void inscription() throws Exception {
        Navigateur nav = new Navigateur();
        assertTrue(nav.inscrire("admin", "secret").contains("validée comme administrateur"));
        assertTrue(nav.inscrire("bob", "secret").contains("attendre la validation"));
        // Le mot de passe n'est enregistré qu'en empreinte
        String fichier = new String(Files.readAllBytes(new File(dossier_webapp, "WEB-INF/utilisateurs.xml").toPath()), "ISO-8859-1");
        assertTrue(fichier.contains("username=\"bob\""));
        assertFalse(fichier.contains("secret"));
    }

    @Test
    public void inscriptionRefusee() throws Exception {
        Navigateur nav = new Navigateur();
        assertTrue(nav.inscrire("Bob", "secret").contains("Les majuscules ne sont pas autoris"));
        // Un accent tapé dans le formulaire (UTF-8) arrive intact et est refusé
        assertTrue(nav.inscrire("élise", "secret").contains("Les accents ne sont pas autoris"));
        // The confirmation motdepasse2 differs from motdepasse.
        assertTrue(nav.post("username", "bob", "motdepasse", "secret", "motdepasse2", "autre",
                            "nom", "D", "prenom", "B", "email", "b@b.fr").contains("n'est pas identique"));
        assertTrue(nav.post("username", "bob", "motdepasse", "secret", "motdepasse2", "secret",
                            "nom", "D", "prenom", "B", "email", "sans-arobase").contains("Adresse mail non valide"));
        // Rien n'a été créé: le compte suivant est encore le premier
        assertTrue(nav.inscrire("bob", "secret").contains("validée comme administrateur"));
    }

    @Test
    public void connexion() throws Exception {
        Navigateur admin = administrateur();
        assertTrue(admin.get("MICA?page=accueil").contains("<option value=\"exemple\">Exemple : le budget d'un club sportif</option>"));
        Navigateur nav = new Navigateur();
        assertTrue(nav.connecter("admin", "mauvais").contains("Identification incorrecte"));
        assertTrue(nav.connecter("inconnu", "secret").contains("Identification incorrecte"));
        nav.inscrire("bob", "secret");
        // Registering logs nobody in. bob is not yet validated, so his login gets its own message,
        // distinct from the one for wrong credentials.
        assertTrue(nav.connecter("bob", "secret").contains("pas encore été validée"));
        // Sans connexion, aucune page
        assertTrue(nav.get("MICA?page=accueil").contains("Erreur à l'authentification"));
    }

    @Test
    public void administration() throws Exception {
        Navigateur admin = administrateur();
        Navigateur bob = new Navigateur();
        bob.inscrire("bob", "secret");
        String gestion = admin.post("administration", "gestion");
        assertTrue(gestion.contains("Inscriptions à valider"));
        assertTrue(gestion.contains("<td>bob</td>"));
        // Seul administrateur: seul bob peut être fermé
        assertEquals(2, gestion.split("value=\"fermer\"").length);

        // Once validated, bob is no longer among the pending registrations.
        assertFalse(admin.post("administration", "valider", "username", "bob").contains("Inscriptions à valider"));
        assertTrue(bob.connecter("bob", "secret").contains("MICA - Accueil"));
        // Un apprenant n'administre pas
        assertTrue(bob.post("administration", "gestion").contains("Vous n'êtes pas administrateur"));

        assertTrue(admin.post("administration", "fermer", "username", "bob").contains("Utilisateurs avec un compte fermé"));
        // A closed account gets a closure message at login rather than a credentials error.
        assertTrue(bob.connecter("bob", "secret").contains("Votre compte est fermé"));
        admin.post("administration", "rouvrir", "username", "bob");
        assertTrue(bob.connecter("bob", "secret").contains("MICA - Accueil"));

        // The account is closed again first, so the deletion is done on a closed account.
        admin.post("administration", "fermer", "username", "bob");
        assertFalse(admin.post("administration", "supprimer", "username", "bob").contains("<td>bob</td>"));
        // After deletion bob is unknown: login gives the wrong-credentials message, and validating
        // him reports that he cannot be found.
        assertTrue(bob.connecter("bob", "secret").contains("Identification incorrecte"));
        assertTrue(admin.post("administration", "valider", "username", "bob").contains("Impossible de trouver l'utilisateur"));
    }

    @Test
    public void reinitialisation() throws Exception {
        Navigateur admin = administrateur();
        // initialisation returns the home page with the example study still offered.
        String accueil = admin.post("administration", "initialisation");
        assertTrue(accueil.contains("MICA - Accueil"));
        assertTrue(accueil.contains("Exemple : le budget"));
        // Toujours connecté comme administrateur, sur les utilisateurs rechargés
        assertTrue(admin.post("administration", "gestion").contains("<td>admin</td>"));
    }
}
