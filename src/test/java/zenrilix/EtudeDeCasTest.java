/*
 * Follows the example case study as a validated learner, bob, over HTTP, checking step pages,
 * section moves, transitions between steps and their conditions, quiz scoring, the table of
 * contents, the glossary, bibliography and library pages, and file serving. Each test first runs
 * commencer, which creates an administrator and the learner. Most tests then start the example
 * study through commencerExemple. Pages are matched literally, or with contient where their
 * indentation varies.
 */
package zenrilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

/**
 * Les pages de l'étude de cas d'exemple, suivie par un apprenant.
 */
public class EtudeDeCasTest extends ServeurMICA {

    private Navigateur nav;

    @Before
    public void commencer() throws Exception {
        // JUnit runs the superclass demarrer first, so the server is already up when the accounts
        // are created here.
        nav = apprenant(administrateur(), "bob");
    }

    private String commencerExemple() throws Exception {
        // Posting operation=Commencer with edc=exemple starts a new suivi and returns the first
        // step's page.
        return nav.post("operation", "Commencer", "edc", "exemple");
    }

    private String repondreAuQuiz(String qcu, String qcm1, String qcm2, String libre) throws Exception {
        // exercice1_question2 is sent twice, once per ticked box, as a browser sends a
        // multiple-choice field. exercice2_question2 is always 2, and the last field asks for the
        // transition to bilan.
        return nav.post("exercice1_question1", qcu, "exercice1_question2", qcm1, "exercice1_question2", qcm2,
                        "exercice2_question1", libre, "exercice2_question2", "2", "enchainement_etape_bilan", "Voir le bilan");
    }

    private File fichierExemple(String nom) {
        return new File(dossier_webapp, "WEB-INF/etudes_de_cas/exemple/" + nom);
    }

    @Test
    public void premiereEtape() throws Exception {
        String page = commencerExemple();
        assertTrue(page.contains("<h1>Introduction</h1>"));
        // Nothing is passed yet, so progress is 0 % and the later quiz step is listed without a
        // link.
        assertTrue(page.contains("Progression : 0 %"));
        assertTrue(contient(page, "<li class=\"active\">\\s*<a href=\"MICA\\?label_etape=intro\">Introduction</a>"));
        assertTrue(page.contains("<li>Quiz</li>"));
        // 600x400 réduite à 300x200 pour localisation="page"
        assertTrue(page.contains("<img src=\"MICA?fichier=graphique.png\" width=\"300\" height=\"200\""));
        assertTrue(page.contains("<input type=\"submit\" name=\"enchainement_etape_quiz\" value=\"Passer au quiz\">"));
    }

    @Test
    public void continuerApresRedemarrage() throws Exception {
        commencerExemple();
        // Moving to the first section means the saved suivi records a section as well as a step.
        nav.post("section_suivante", "Section suivante");
        // Le suivi est enregistré avec l'utilisateur et survit au redémarrage
        arreter();
        lancer();
        // A fresh Navigateur has no cookie from before the restart, so it logs in again against
        // the users reread from the same folder.
        nav = new Navigateur();
        assertTrue(nav.connecter("bob", "motdepasse").contains("<option value=\"1\">Exemple : le budget"));
        // noedc 1 is the one suivi offered above, and it resumes at the saved section with 33 %
        // progress; noedc 2 matches no suivi.
        String page = nav.post("operation", "Continuer", "noedc", "1");
        assertTrue(page.contains("<h1>Introduction - Pr&eacute;sentation du club</h1>"));
        assertTrue(page.contains("Progression : 33 %"));
        assertTrue(nav.post("operation", "Continuer", "noedc", "2").contains("Etude de cas introuvable"));
    }

    @Test
    public void sections() throws Exception {
        commencerExemple();
        String page = nav.post("section_suivante", "Section suivante");
        assertTrue(page.contains("<h1>Introduction - Pr&eacute;sentation du club</h1>"));
        assertTrue(contient(page, "<li class=\"active\">\\s*<a href=\"MICA\\?label_section=presentation\">"));
        // The first section has no previous-section button, and the last section, checked below,
        // has no next-section button.
        assertFalse(page.contains("section_precedente"));
        page = nav.post("section_suivante", "Section suivante");
        // La sous-section vient après sa section
        assertTrue(page.contains("<h1>Introduction - Le calcul de l'&eacute;cart</h1>"));
        assertTrue(page.contains("name=\"section_precedente\""));
        // The GET forms autre_section=suivante and precedente move like the buttons; any other
        // value is rejected.
        page = nav.get("MICA?autre_section=suivante");
        assertTrue(page.contains("<h1>Introduction - Sources</h1>"));
        assertFalse(page.contains("section_suivante"));
        assertTrue(nav.post("section_precedente", "x").contains("<h1>Introduction - Le calcul"));
        assertTrue(nav.get("MICA?autre_section=precedente").contains("<h1>Introduction - Pr&eacute;sentation"));
        assertTrue(nav.get("MICA?autre_section=loin").contains("Mauvaise valeur pour le paramètre autre_section."));
    }

    @Test
    public void enchainementsAvecReponses() throws Exception {
        commencerExemple();
        String quiz = nav.post("enchainement_etape_quiz", "Passer au quiz");
        assertTrue(quiz.contains("<input name=\"exercice1_question1\" value=\"2\" type=\"radio\">"));
        assertTrue(quiz.contains("<input name=\"exercice1_question2\" value=\"3\" type=\"checkbox\">"));
        assertTrue(quiz.contains("<input type=\"text\" name=\"exercice2_question1\">"));
        // Answers: single choice 2, boxes 1 and 2, estimate 1500. Each choice exercise scores 2.0
        // and the estimate is echoed as 1500.0.
        String bilan = repondreAuQuiz("2", "1", "2", "1500");
        assertTrue(bilan.contains("Choix unique : 2.0 point(s)."));
        assertTrue(bilan.contains("Choix multiples : 2.0 point(s)."));
        assertTrue(bilan.contains("Estimation : 1500.0."));
        // qcu+qcm>2: l'enchaînement conditionnel est proposé
        assertTrue(bilan.contains("name=\"enchainement_etape_fin\""));
        // Taking the conditional transition reaches fin at 100 %, after which the study no longer
        // appears among those to continue.
        String fin = nav.post("enchainement_etape_fin", "Conclure");
        assertTrue(fin.contains("<h1>Fin</h1>"));
        assertTrue(fin.contains("Progression : 100 %"));
        // Etude terminée: elle n'est plus à continuer
        assertFalse(nav.get("MICA?page=accueil").contains("<option value=\"1\">"));
    }

    @Test
    public void reglesDesEnchainements() throws Exception {
        commencerExemple();
        // Jumping from the first step straight to fin is refused.
        assertTrue(nav.post("enchainement_etape_fin", "x").contains("Enchaînement interdit !"));
        nav.post("enchainement_etape_quiz", "Passer au quiz");
        // Etape bloquante: pas de réponse, pas de passage
        assertTrue(nav.post("enchainement_etape_bilan", "Voir le bilan").contains("L'étape est bloquante"));
        // With single choice 1 and only box 3, the multiple choice scores -1.0, so the condition
        // towards fin fails and its button is absent.
        String bilan = nav.post("exercice1_question1", "1", "exercice1_question2", "3", "exercice2_question1", "900",
                                "exercice2_question2", "2", "enchainement_etape_bilan", "Voir le bilan");
        assertTrue(bilan.contains("Choix multiples : -1.0 point(s)."));
        assertFalse(bilan.contains("enchainement_etape_fin"));
        assertTrue(nav.post("enchainement_etape_fin", "x").contains("Enchaînement interdit !"));
        // Retour au quiz: la réponse de l'exercice non reconsultable est montrée, et ne peut être renvoyée
        String quiz = nav.post("enchainement_etape_quiz", "Revoir le quiz");
        // The second exercise keeps its sent values: the estimate shows as 900.0 in a disabled
        // field, and question 2 shows 1.0 point above a disabled radio.
        assertTrue(quiz.contains("name=\"exercice2_question1\" value=\"900.0\" disabled"));
        assertTrue(contient(quiz, "Points obtenus : 1.0</p>\\s*<div class=\"reponse\">\\s*<input name=\"exercice2_question2\" value=\"1\" type=\"radio\" disabled>"));
        assertTrue(repondreAuQuiz("2", "1", "2", "950").contains("pas le droit d'envoyer de nouvelles valeurs"));
        // Sending only the first exercise again is accepted, and with good answers the transition
        // to fin is offered.
        assertTrue(nav.post("exercice1_question1", "2", "exercice1_question2", "1", "exercice1_question2", "2",
                            "enchainement_etape_bilan", "Voir le bilan").contains("name=\"enchainement_etape_fin\""));
    }

    @Test
    public void sommaire() throws Exception {
        commencerExemple();
        nav.post("enchainement_etape_quiz", "Passer au quiz");
        // With the quiz reached, the table of contents links the passed intro and the current
        // quiz, and shows bilan as plain text.
        String sommaire = nav.get("MICA?page=sommaire");
        assertTrue(sommaire.contains("<li><a href=\"MICA?label_etape=intro\">Introduction</a></li>"));
        assertTrue(sommaire.contains("<li><a href=\"MICA?label_etape=quiz\">Quiz</a></li>"));
        assertTrue(sommaire.contains("<li>Bilan</li>"));
        assertTrue(nav.get("MICA?label_etape=bilan").contains("Vous n'êtes pas autorisé à aller directement vers cette étape."));
        // Going back to the passed intro step opens its Présentation du club section.
        assertTrue(nav.get("MICA?label_etape=intro").contains("<h1>Introduction - Pr&eacute;sentation du club</h1>"));
    }

    @Test
    public void allerASection() throws Exception {
        commencerExemple();
        // A section can be opened directly by its label; its equation is served through
        // MICA?equation=1.
        String page = nav.get("MICA?label_section=calcul");
        assertTrue(page.contains("<h1>Introduction - Le calcul de l'&eacute;cart</h1>"));
        assertTrue(page.contains("<img src=\"MICA?equation=1\""));
    }

    @Test
    public void glossaireBibliographieBibliotheque() throws Exception {
        String page = commencerExemple();
        assertTrue(page.contains("<a href=\"MICA?page=glossaire\">Glossaire</a>"));
        String glossaire = nav.get("MICA?page=glossaire");
        assertTrue(glossaire.contains("<dt><a name=\"budget\"><b>budget</b></a></dt>"));
        // Rangé sous E, ancre sans accent
        assertTrue(contient(glossaire, "<h2>- E -</h2>\\s*<dl>\\s*<dt><a name=\"ecart\"><b>écart</b>"));
        String bibliographie = nav.get("MICA?page=bibliographie");
        assertTrue(bibliographie.contains("<li>Dupont, J. Gérer une association, 2010.</li>"));
        assertTrue(bibliographie.contains("<li>Martin, A. Le budget &amp; ses écarts, 2015.</li>"));
        String bibliotheque = nav.get("MICA?page=bibliotheque");
        assertTrue(bibliotheque.contains("<h1>Biblioth&egrave;que</h1>"));
        assertTrue(bibliotheque.contains("Les d&eacute;penses du club par poste."));
        // Les images de la bibliothèque gardent leur taille
        assertTrue(bibliotheque.contains("<img src=\"MICA?fichier=graphique.png\" width=\"600\" height=\"400\""));
    }

    @Test
    public void fichierInterface() throws Exception {
        Navigateur anonyme = new Navigateur();
        assertArrayEquals(Files.readAllBytes(new File(dossier_webapp, "interface/style.css").toPath()),
                          anonyme.octets("MICA/interface/style.css"));
        // %2e%2e is an encoded "..", so this path tries to leave the interface folder; the reply
        // must refuse it without the user file's content.
        String refus = anonyme.get("MICA/interface/%2e%2e/WEB-INF/utilisateurs.xml");
        assertTrue(refus.contains("Chemin impossible."));
        assertFalse(refus.contains("UTILISATEUR"));
    }

    @Test
    public void fichierContribution() throws Exception {
        commencerExemple();
        assertArrayEquals(Files.readAllBytes(fichierExemple("cours/graphique.png").toPath()),
                          nav.octets("MICA?fichier=graphique.png"));
        // A relative path containing ".." in the fichier parameter is refused as well.
        assertTrue(nav.get("MICA?fichier=../../../utilisateurs.xml").contains("Accès interdit !"));
    }

    @Test
    public void equation() throws Exception {
        commencerExemple();
        String xml = new String(Files.readAllBytes(fichierExemple("cours/cours.xml").toPath()), "UTF-8");
        // 10 is the length of "<EQUATION>", so base64 is the element's text. The JDK decoder
        // checks, independently, the bytes the servlet sends.
        String base64 = xml.substring(xml.indexOf("<EQUATION>") + 10, xml.indexOf("</EQUATION>"));
        assertArrayEquals(Base64.getDecoder().decode(base64), nav.octets("MICA?equation=1"));
        // Equation number 2 is answered with an internal error page.
        assertTrue(nav.get("MICA?equation=2").contains("Erreur interne"));
    }
}
