/*
 * Runs a case-study learning site as one HTTP servlet. At start-up (and again on an
 * administrator's request) it loads every study found under /WEB-INF/etudes_de_cas into a static
 * list and loads the user store from utilisateurs.xml. doPost picks one branch from the parameters
 * present: registration, login, administration, starting or continuing a study, moving between
 * sections, or moving to another step with submitted exercise answers. doGet serves interface
 * files without a session. Its other GET requests need the "utilisateur" and usually the "suivi"
 * session attributes set by login and by starting or continuing a study. Changes to a learner's
 * progress are saved through utilisateurs.enregistrer() before the next page is rendered, and
 * error paths end in envoyerErreur's HTML page.
 */
package zenrilix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Request threads all read the two static fields below, and initialisation swaps them by
 * reference. A reload therefore changes what every later request sees, including requests from
 * sessions opened before it.
 */
public class ServletMICA extends HttpServlet {
   
    /**
     * Stays null until initialisation reaches its assignment. After that it is only ever replaced
     * by a freshly built list, never edited in place. trouverEDC and accueil iterate it.
     */
    private static ArrayList<EtudeDeCas> etudes_de_cas = null; // liste de toutes les études de cas, avec leurs contributions
    /**
     * Doubles as the readiness flag: doPost and doGet refuse every request while it is null. It is
     * assigned after the study list, so once it is non-null the list has been assigned too.
     */
    private static Utilisateurs utilisateurs = null; // liste de tous les utilisateurs

    /**
     * Writes only to the servlet log and never to the response, so callers that need to answer the
     * browser call envoyerErreur themselves. Example log text: "doPost: java.io.IOException: disk
     * full".
     */
    private void erreurInterne(String methode, Exception ex) {
        erreurInterne(methode+": "+ex.getClass().getName()+": "+ex.getMessage());
    }

    /**
     * Same log format without a method prefix, used where the exception alone locates the problem.
     */
    private void erreurInterne(Exception ex) {
        erreurInterne(ex.getClass().getName()+": "+ex.getMessage());
    }

    /**
     * Common sink for the two overloads above, prefixing every message so internal failures are
     * easy to find in the container log.
     */
    private void erreurInterne(String message) {
        log("Erreur interne: "+message);
    }

    /**
     * Container entry point, run once before any request is dispatched to this instance.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Must run before initialisation, because getServletContext() and log() depend on the
        // stored ServletConfig.
        super.init(config);
        initialisation();
    }

    /**
     * Builds the study list and the user store from files under WEB-INF. The expected layout is
     * etudes_de_cas/<label>/<label>/<label>.xml; for example a folder "pont" is loaded only if it
     * contains "pont/pont.xml". Anything that does not match is skipped without a log entry. A
     * study whose constructor throws ExceptionMICA is logged and skipped, and the others still
     * load. The administration action "initialisation" calls this method again at runtime.
     */
    public void initialisation() {
        log("ServletMICA: initialisation...");
        try {
            // getRealPath maps the web-application path to a filesystem path, so the studies must
            // sit in an unpacked web application.
            File dossier_etudes_de_cas = new File(getServletContext().getRealPath("/WEB-INF/etudes_de_cas"));
            // A missing folder is only logged. The loop below then iterates an empty array, so the
            // list ends up empty rather than the method failing.
            if (!dossier_etudes_de_cas.isDirectory())
                erreurInterne("Le dossier etudes_de_cas n'existe pas.");
            // The same stylesheet file is handed to every study, so all studies are rendered with
            // one layout.
            File fichier_xsl = new File(getServletContext().getRealPath("/WEB-INF/affichage_MICA.xsl"));
            // The list is replaced by a new one, filled before it is shared, so a reload drops
            // studies removed from disk.
            ArrayList<EtudeDeCas> nouvelles_etudes_de_cas = new ArrayList<EtudeDeCas>();
            // Plain files directly under etudes_de_cas are ignored; only sub-folders are
            // considered as studies.
            for (File dossier_edc : dossier_etudes_de_cas.isDirectory() ? dossier_etudes_de_cas.listFiles() : new File[0]) {
                if (dossier_edc.isDirectory()) {
                    // The contribution folder repeats the study folder's name one level down.
                    // doGet's "fichier" branch later rebuilds paths inside this folder.
                    File dossier_contrib_edc = new File(dossier_edc, dossier_edc.getName());
                    if (dossier_contrib_edc.isDirectory()) {
                        File fichier_xml = new File(dossier_contrib_edc, dossier_edc.getName()+".xml");
                        // A folder without its XML file is skipped silently, unlike a parse
                        // failure, which is logged.
                        if (fichier_xml.exists())
                            try {
                                // Studies are appended in the order listFiles returns folders.
                                // That order becomes the order of the "Commencer" drop-down in
                                // accueil.
                                nouvelles_etudes_de_cas.add(new EtudeDeCas(fichier_xml, fichier_xsl));
                            } catch (ExceptionMICA ex) {
                                erreurInterne(ex);
                            }
                    }
                }
            }
            // Assigning only the fully built list means trouverEDC never sees a half-filled one
            // during a reload.
            etudes_de_cas = nouvelles_etudes_de_cas;
            // If the user store fails to load, the ExceptionMICA is caught below and the field
            // keeps its earlier value. On first start that value is null, which blocks every
            // request.
            utilisateurs = new Utilisateurs(new File(getServletContext().getRealPath("/WEB-INF/utilisateurs.xml")));
        } catch (ExceptionMICA ex) {
            erreurInterne(ex);
        }
        log("ServletMICA: fin de l'initialisation");
    }

    /**
     * The branches are tested in this order and the first match wins. Registration requires
     * "administration" to be absent because the administration forms in gestion also send a hidden
     * "username". Requests matching no named branch fall through to the step-change search at the
     * end.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
        if (utilisateurs==null) {
            envoyerErreur(resp,"La servlet n'est pas encore initialisée");
        } else if (req.getParameter("username")!=null && req.getParameter("administration")==null) { // inscription d'un nouvel utilisateur
            // A session is opened before any validation, so even a rejected registration leaves
            // the browser with one. It has no "utilisateur" attribute, which the later branches
            // check for.
            req.getSession(true); // on a besoin d'une session
            String username = req.getParameter("username");
            String motdepasse = req.getParameter("motdepasse");
            String motdepasse2 = req.getParameter("motdepasse2");
            String nom = req.getParameter("nom");
            String prenom = req.getParameter("prenom");
            String email = req.getParameter("email");
            // Checks run in a fixed order and stop at the first failure, so the user sees one
            // error per attempt.
            if (username==null)
                envoyerErreur(resp,"Il manque le nom d'utilisateur.");
            else if (username.indexOf(' ')!=-1)
                envoyerErreur(resp,"Les espaces ne sont pas autorisés dans les noms d'utilisateur.");
            else {
                // Only the accented letters listed here are refused; any other non-ASCII character
                // passes this test.
                final String accents = "àâéèêëîïôöùûüçÀÂÉÈÊËÎÏÔÙÛÜÇ";
                boolean ok = true;
                for (int i=0; i<accents.length(); i++)
                    if (username.indexOf(accents.charAt(i))!=-1) {
                        ok = false;
                        break;
                    }
                if (!ok)
                    envoyerErreur(resp,"Les accents ne sont pas autorisés dans les noms d'utilisateur.");
                else {
                    // Only ASCII capitals A to Z are refused, so lowercase usernames are the only
                    // ones accepted from this form.
                    final String majuscules = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
                    for (int i=0; i<majuscules.length(); i++)
                        if (username.indexOf(majuscules.charAt(i))!=-1) {
                            ok = false;
                            break;
                        }
                    if (!ok)
                        envoyerErreur(resp,"Les majuscules ne sont pas autorisés dans les noms d'utilisateur.");
                    else if (username.length()>20)
                        envoyerErreur(resp,"Le nom d'utilisateur est trop long.");
                    else {
                        // Duplicate usernames are refused before any password check, so the reply
                        // reveals that the name is taken.
                        Utilisateur u_test = utilisateurs.getUtilisateur(username);
                        if (u_test!=null)
                            envoyerErreur(resp,"Un utilisateur existe déjà avec ce nom d'utilisateur");
                        else if (motdepasse==null || "".equals(motdepasse))
                            envoyerErreur(resp,"Il manque le mot de passe.");
                        else if (motdepasse.length()<5)
                            envoyerErreur(resp,"Le mot de passe est trop court.");
                        else if (motdepasse.length()>30)
                            envoyerErreur(resp,"Le mot de passe est trop long.");
                        else if (!motdepasse.equals(motdepasse2))
                            envoyerErreur(resp,"Le deuxième champ pour le mot de passe n'est pas identique au premier.");
                        else if (nom==null)
                            envoyerErreur(resp,"Il manque le nom de famille.");
                        else if (prenom==null)
                            envoyerErreur(resp,"Il manque le prénom.");
                        else if (email==null || email.indexOf('@')==-1 || email.indexOf('.')==-1)
                            envoyerErreur(resp,"Adresse mail non valide. Veuillez recommencer.");
                        else
                            inscription(resp,username, motdepasse, nom, prenom, email);
                    }
                }
            }
        } else if (req.getParameter("login")!=null) { // authentification
            // The branch is reached only when "login" is non-null, so getUtilisateur is never
            // called with null from here.
            HttpSession session = req.getSession(true); // si on arrive là, une session est nécessaire
            String login = req.getParameter("login");
            String motdepasse = req.getParameter("motdepasse");
            if (motdepasse==null)
                envoyerErreur(resp,"Il manque des paramètres à la requête");
            else {
                Utilisateur u = utilisateurs.getUtilisateur(login);
                try {
                    // An unknown user and a wrong password give the same message. verifierPassword
                    // may throw ExceptionMICA, which is logged and answered with a generic error.
                    if (u==null || !u.verifierPassword(motdepasse,"SECRET_PLACEHOLDER"))
                        envoyerErreur(resp,"Identification incorrecte");
                    else if (!u.valide())
                        envoyerErreur(resp,"Votre inscription n'a pas encore été validée par l'administrateur.");
                    else if (u.ferme())
                        envoyerErreur(resp,"Votre compte est fermé.");
                    else {
                        // Storing the user under "utilisateur" is what every authenticated branch
                        // of doPost and doGet checks for.
                        session.setAttribute("utilisateur", u);
                        accueil(resp,u);
                    }
                } catch (ExceptionMICA ex) {
                    erreurInterne("doPost",ex);
                    envoyerErreur(resp,"Erreur interne !");
                }
            }
        } else if (req.getParameter("administration")!=null) { // action d'administration
            // cette opération nécessite d'être authentifié
            HttpSession session = req.getSession(false);
            if (session==null)
                envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
            else {
                // A session can exist without a user, for example after a failed login or a
                // registration, since both open a session.
                Utilisateur u_admin = (Utilisateur)session.getAttribute("utilisateur");
                if (u_admin==null)
                    envoyerErreur(resp,"Erreur à l'authentification. Revenez à la page d'identification.");
                else if (!u_admin.estAdministrateur())
                    envoyerErreur(resp,"Vous n'êtes pas administrateur.");
                else {
                    String operation = req.getParameter("administration");
                    // The four user operations share the lookup of the target account from the
                    // hidden "username" field that gestion writes into each form.
                    if ("valider".equals(operation)||"fermer".equals(operation)||"rouvrir".equals(operation)||"supprimer".equals(operation)) {
                        String un_utilisateur = req.getParameter("username");
                        Utilisateur u = utilisateurs.getUtilisateur(un_utilisateur);
                        if (u==null)
                            envoyerErreur(resp,"Impossible de trouver l'utilisateur !");
                        else
                            try {
                                // Exactly one of these four calls runs, chosen by the same
                                // operation value checked just above.
                                if ("valider".equals(operation))
                                    utilisateurs.valider(u);
                                else if ("fermer".equals(operation))
                                    utilisateurs.fermer(u);
                                else if ("rouvrir".equals(operation))
                                    utilisateurs.rouvrir(u);
                                else if ("supprimer".equals(operation))
                                    utilisateurs.supprimer(u);
                                // After a successful change the management page is rendered again,
                                // so the account appears in its new list.
                                gestion(resp);
                            } catch (ExceptionMICA ex) {
                                erreurInterne("doPost",ex);
                                envoyerErreur(resp,"Erreur interne !");
                            }
                    } else if ("gestion".equals(operation)) { // afficher le formulaire de gestion
                        gestion(resp);
                    } else if ("initialisation".equals(operation)) {
                        // enregistrer le nom de l'utilisateur courant
                        String login = u_admin.getUsername();
                        // réinitialisation
                        initialisation();
                        // afficher la page d'accueil
                        Utilisateur u = utilisateurs.getUtilisateur(login);
                        session.setAttribute("utilisateur", u);                        
                        accueil(resp,u);
                    } else
                        envoyerErreur(resp,"requête POST non comprise (administration)");
                }
            }
        } else if ("Commencer".equals(req.getParameter("operation")) && req.getParameter("edc")!=null) { // commencer une nouvelle étude de cas
            // cette opération nécessite d'être authentifié
            HttpSession session = req.getSession(false);
            if (session==null)
                envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
            else {
                Utilisateur apprenant = (Utilisateur)session.getAttribute("utilisateur");
                if (apprenant==null)
                    envoyerErreur(resp,"Erreur à l'authentification. Revenez à la page d'identification.");
                else {
                    String label_edc = req.getParameter("edc");
                    EtudeDeCas edc = trouverEDC(label_edc);
                    if (edc==null)
                        envoyerErreur(resp,"Etude de cas introuvable !");
                    else
                        try {
                            // Creates a new progress record on the learner for this study and
                            // places it on the study's first step. The record is stored as the
                            // session's "suivi", which the section, step and page branches later
                            // read.
                            SuiviEDC suivi = apprenant.nouveauSuivi(label_edc);
                            suivi.setLabelEtape(edc.labelPremiereEtape());
                            session.setAttribute("suivi", suivi);
                            // Progress is written out before the page is rendered, so the new
                            // record is kept even if rendering fails.
                            utilisateurs.enregistrer();
                            edc.afficherPage(resp, suivi);
                        } catch (ExceptionMICA ex) {
                            erreurInterne("doPost",ex);
                            envoyerErreur(resp,"Erreur interne !");
                        }
                }
            }
        } else if ("Continuer".equals(req.getParameter("operation")) && req.getParameter("noedc")!=null) { // continuer une étude de cas déjà commencée
            // cette opération nécessite d'être authentifié
            HttpSession session = req.getSession(false);
            if (session==null)
                envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
            else {
                Utilisateur apprenant = (Utilisateur)session.getAttribute("utilisateur");
                if (apprenant==null)
                    envoyerErreur(resp,"Erreur à l'authentification. Revenez à la page d'identification.");
                else {
                    EtudeDeCas edc = null;
                    SuiviEDC suivi = null;
                    // noedc is the option value posted by accueil's "Continuer" form, a 1-based
                    // position. The loop below must count exactly as accueil does, or the learner
                    // resumes the wrong study.
                    String snoedc = req.getParameter("noedc");
                    int noedc;
                    try {
                        // A missing or non-numeric value answers with an error and returns at
                        // once, leaving the session untouched.
                        noedc = Integer.valueOf(snoedc);
                    } catch(NumberFormatException ex) {
                        envoyerErreur(resp,"le numéro d'étude de cas n'est pas un entier: "+snoedc);
                        return;
                    }
                    // Only unfinished records whose study is still loaded are counted. Example:
                    // records A (open), B (finished), C (open, study not loaded), D (open) give
                    // A=1 and D=2. So noedc=2 resumes D, while 0, negative or too large values
                    // match nothing.
                    int no = 0;
                    for (SuiviEDC s : apprenant.getSuivis())
                        if (!s.terminee()) {
                            EtudeDeCas e = trouverEDC(s.getLabelEDC());
                            if (e!=null) {
                                no++;
                                if (no==noedc) {
                                    suivi = s;
                                    edc = e;
                                    break;
                                }
                            }
                        }
                    if (edc==null)
                        envoyerErreur(resp,"Etude de cas introuvable !");
                    else {
                        // Continuing only repoints the session's "suivi"; nothing is saved,
                        // because the record itself is unchanged.
                        session.setAttribute("suivi", suivi);
                        try {
                            edc.afficherPage(resp, suivi);
                        } catch (ExceptionMICA ex) {
                            erreurInterne("doPost",ex);
                            envoyerErreur(resp,"Erreur interne !");
                        }
                    }
                }
            }
        } else if (req.getParameter("section_suivante")!=null || req.getParameter("section_suivante.x")!=null
                || req.getParameter("section_precedente")!=null || req.getParameter("section_precedente.x")!=null) { // passer à une section voisine
            // cette opération nécessite d'être authentifié
            HttpSession session = req.getSession(false);
            if (session==null)
                envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
            else {
                SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                if (suivi==null)
                    envoyerErreur(resp,"Suivi introuvable !");
                else {
                    String label_edc = suivi.getLabelEDC();
                    EtudeDeCas edc = trouverEDC(label_edc);
                    if (edc==null)
                        envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                    else {
                        // The neighbour section is computed from the current step and section.
                        // majSuivi moves the record, the change is saved, and the new page is
                        // rendered, in that order.
                        String label_etape = suivi.getLabelEtape();
                        String label_section = suivi.getLabelSection();
                        String label_autre_section;
                        // If both directions are present, "suivante" wins because it is tested
                        // first.
                        if (req.getParameter("section_suivante")!=null || req.getParameter("section_suivante.x")!=null)
                            label_autre_section = edc.labelSectionSuivante(label_etape,label_section);
                        else
                            label_autre_section = edc.labelSectionPrecedente(label_etape,label_section);
                        try {
                            edc.majSuivi(suivi,label_etape,label_autre_section);
                            utilisateurs.enregistrer();
                            edc.afficherPage(resp, suivi);
                        } catch (ExceptionMICA ex) {
                            erreurInterne("section_suivante/precedente",ex);
                            envoyerErreur(resp,"Erreur interne !");
                        }
                    }
                }
            }
        } else { // passer à une autre étape
            // Fallback: the target step is carried in a parameter name, not a value. For example
            // "enchainement_etape_E3" targets step "E3". Only the first such name in the
            // enumeration is handled, because of the break below.
            Enumeration<String> e = req.getParameterNames();
            boolean trouve = false;
            while (e.hasMoreElements()) {
                String nom_parametre = e.nextElement();
                if (nom_parametre.startsWith("enchainement_etape_")) {
                    trouve = true;
                    // cette opération nécessite d'être authentifié
                    HttpSession session = req.getSession(false);
                    if (session==null)
                        envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
                    else {
                        // Stripping the fixed prefix leaves the label exactly as written in the
                        // form, with no further checks here beyond enchainementPossible.
                        String label_etape = nom_parametre.substring("enchainement_etape_".length());
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            String label_edc = suivi.getLabelEDC();
                            EtudeDeCas edc = trouverEDC(label_edc);
                            if (edc==null)
                                envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                            else
                                try {
                                    // The move from the record's current step to the requested one
                                    // is checked against the study before any answer is read.
                                    if (!edc.enchainementPossible(suivi.getLabelEtape(),label_etape,suivi))
                                        envoyerErreur(resp,"Enchaînement interdit !");
                                    else {
                                        // Collects every parameter whose name starts with
                                        // "exercice" together with all of its values. Multi-valued
                                        // fields such as checkbox groups therefore keep each
                                        // ticked value.
                                        Hashtable<String,ArrayList<String>> parametres = new Hashtable<String,ArrayList<String>>();
                                        Enumeration<String> e2 = req.getParameterNames();
                                        while (e2.hasMoreElements()) {
                                            String nom = e2.nextElement();
                                            if (nom.startsWith("exercice")) {
                                                ArrayList<String> valeurs = new ArrayList<String>(Arrays.asList(req.getParameterValues(nom)));
                                                parametres.put(nom,valeurs);
                                            }
                                        }
                                        // vérifier les réponses de l'apprenant
                                        edc.verifierParametres(parametres,suivi);
                                        // mettre à jour les variables pour l'étudiant
                                        edc.majVariables(parametres,suivi);
                                        // mettre à jour les informations sur le parcours de l'apprenant
                                        edc.majSuivi(suivi,label_etape,null);
                                        // Saving follows both updates, so the stored file always
                                        // holds the variables and the new step together.
                                        utilisateurs.enregistrer();
                                        // afficher la nouvelle section
                                        edc.afficherPage(resp, suivi);
                                    }
                                } catch (ExceptionMICA ex) {
                                    // erreurUtilisateur separates messages meant for the learner,
                                    // shown as they are, from internal failures, which are logged
                                    // and answered with a generic text.
                                    if (ex.erreurUtilisateur())
                                        envoyerErreur(resp,ex.getMessage());
                                    else {
                                        erreurInterne("doPost",ex);
                                        envoyerErreur(resp,"Erreur interne !");
                                    }
                                }
                        }
                    }
                    // Stops the outer scan so that one request performs at most one step change.
                    break;
                }
            }
            // Reached when no named branch matched and no parameter carried the step-change
            // prefix.
            if (!trouve)
                envoyerErreur(resp,"requête POST non comprise");
        }
    }

    /**
     * Dispatch mirrors doPost: readiness first, then the unauthenticated interface-file case, then
     * the branches that need a session, chosen by which parameter is present.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,IOException {
        if (utilisateurs==null) {
            envoyerErreur(resp,"La servlet n'est pas encore initialisée");
        } else if (req.getPathInfo()!=null) { // cette requête ne nécessite pas d'être authentifié
            String chemin = req.getPathInfo();
            // Any path outside /interface/ is refused and logged before the filesystem is touched.
            if (!chemin.startsWith("/interface/")) {
                envoyerErreur(resp,"Chemin impossible.");
                log("Chemin impossible: "+chemin);
            } else {
                File fichier = new File(getServletContext().getRealPath(chemin));
                // Both paths are made canonical, which resolves "." and ".." segments, before
                // comparing. Appending the separator keeps a sibling folder such as "interface2"
                // from passing the prefix test.
                String dossier_interface = new File(getServletContext().getRealPath("/interface")).getCanonicalPath();
                if (!fichier.getCanonicalPath().startsWith(dossier_interface+File.separator)) {
                    envoyerErreur(resp,"Accès interdit !");
                    log("Accès interdit: "+chemin);
                } else if (!fichier.canRead()) {
                    // A missing or unreadable file gets a bare 404 instead of the HTML error page.
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                } else {
                    // The container's extension mapping decides the type, on the lowercased name.
                    // An unknown type throws IOException out of doGet and leaves the reply to the
                    // container.
                    String mime = getServletContext().getMimeType(fichier.getName().toLowerCase());
                    if (mime==null)
                        throw new IOException("MIME inconnu pour "+fichier.getName());
                    resp.setContentType(mime);
                    // Content type and length are set before the body is streamed, since headers
                    // cannot change once output is sent.
                    resp.setContentLength((int)fichier.length());
                    envoyerFichier(resp.getOutputStream(),fichier);
                }
            }
        } else {
            // cette requête nécessite d'être authentifié
            HttpSession session = req.getSession(false);
            if (session==null)
                envoyerErreur(resp,"Vous n'êtes pas authentifié. Revenez à la page d'identification.");
            else {
                Utilisateur apprenant = (Utilisateur)session.getAttribute("utilisateur");
                if (apprenant==null)
                    envoyerErreur(resp,"Erreur à l'authentification. Revenez à la page d'identification.");
                else {                
                    // GET form of the section navigation handled in doPost. The value must be
                    // exactly "suivante" or "precedente"; any other text is refused before any
                    // update.
                    if (req.getParameter("autre_section")!=null) { // passer à une section voisine par un bouton dans un formulaire
                        String autre_section = req.getParameter("autre_section");
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            String label_edc = suivi.getLabelEDC();
                            EtudeDeCas edc = trouverEDC(label_edc);
                            if (edc==null)
                                envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                            else {
                                if (!"suivante".equals(autre_section) && !"precedente".equals(autre_section))
                                    envoyerErreur(resp,"Mauvaise valeur pour le paramètre autre_section.");
                                else {
                                    String label_etape = suivi.getLabelEtape();
                                    String label_section = suivi.getLabelSection();
                                    String label_autre_section;
                                    if ("suivante".equals(autre_section))
                                        label_autre_section = edc.labelSectionSuivante(label_etape,label_section);
                                    else
                                        label_autre_section = edc.labelSectionPrecedente(label_etape,label_section);
                                    try {
                                        edc.majSuivi(suivi,label_etape,label_autre_section);
                                        utilisateurs.enregistrer();
                                        edc.afficherPage(resp, suivi);
                                    } catch (ExceptionMICA ex) {
                                        erreurInterne("autre_section",ex);
                                        envoyerErreur(resp,"Erreur interne !");
                                    }
                                }
                            }
                        }
                    } else if (req.getParameter("fichier")!=null) { // envoyer un fichier de la contribution
                        // "fichier" is a path relative to the contribution folder of the current
                        // step. That folder is the parent of the file returned by
                        // getFichierContrib.
                        String chemin_fichier = req.getParameter("fichier");
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            String label_edc = suivi.getLabelEDC();
                            EtudeDeCas edc = trouverEDC(label_edc);
                            if (edc==null)
                                envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                            else {
                                File fichier_contrib = edc.getFichierContrib(suivi);
                                if (fichier_contrib==null)
                                    envoyerErreur(resp,"Etape '"+suivi.getLabelEtape()+"' introuvable !");
                                else {
                                    String nom_contrib = fichier_contrib.getParentFile().getName();
                                    // The path is built as
                                    // /WEB-INF/etudes_de_cas/<study>/<contribution
                                    // folder>/<fichier>, so the request can only name files
                                    // relative to that folder.
                                    String chemin = "/WEB-INF/etudes_de_cas/"+label_edc+"/"+nom_contrib+"/"+chemin_fichier;
                                    File fichier = new File(getServletContext().getRealPath(chemin));
                                    // The containment bound checked is the study's folder, one
                                    // level above the contribution folder, compared on canonical
                                    // paths as for interface files.
                                    String dossier_edc = new File(getServletContext().getRealPath("/WEB-INF/etudes_de_cas/"+label_edc)).getCanonicalPath();
                                    if (!fichier.getCanonicalPath().startsWith(dossier_edc+File.separator)) {
                                        envoyerErreur(resp,"Accès interdit !");
                                        log("Accès interdit: "+chemin);
                                    } else if (!fichier.canRead()) {
                                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                                    } else {
                                        String mime = getServletContext().getMimeType(fichier.getName().toLowerCase());
                                        if (mime==null)
                                            throw new IOException("MIME inconnu pour "+fichier.getName());
                                        resp.setContentType(mime);
                                        resp.setContentLength((int)fichier.length());
                                        envoyerFichier(resp.getOutputStream(),fichier);
                                    }
                                }
                            }
                        }
                    } else if (req.getParameter("page")!=null) { // afficher une page spéciale comme le sommaire, le glossaire ou la bibliographie
                        // "accueil" needs only a logged-in user. The four study pages also need a
                        // current "suivi" to know which study to show.
                        String page = req.getParameter("page");
                        if ("accueil".equals(page))
                            accueil(resp,apprenant);
                        else if ("sommaire".equals(page) || "glossaire".equals(page) || "bibliographie".equals(page) || "bibliotheque".equals(page)) {
                            SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                            if (suivi==null)
                                envoyerErreur(resp,"Suivi introuvable !");
                            else {
                                String label_edc = suivi.getLabelEDC();
                                EtudeDeCas edc = trouverEDC(label_edc);
                                if (edc==null)
                                    envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                                else {
                                    // These three headers ask browsers and proxies not to cache
                                    // the page, so a page reflects the learner's current progress.
                                    resp.setHeader("Pragma", "no-cache");
                                    resp.setHeader("Cache-Control", "no-cache");
                                    resp.setHeader("Expires", "0");
                                    resp.setContentType("text/html; charset=ISO-8859-1");
                                    try {
                                        // The summary gets the progress record, while the glossary
                                        // and bibliography depend only on the study.
                                        if ("sommaire".equals(page))
                                            edc.afficherSommaire(resp.getWriter(),suivi);
                                        else if ("glossaire".equals(page))
                                            edc.afficherGlossaire(resp.getWriter());
                                        else if ("bibliographie".equals(page))
                                            edc.afficherBibliographie(resp.getWriter());
                                        else
                                            edc.afficherBibliotheque(resp);
                                    } catch (ExceptionMICA ex) {
                                        erreurInterne("page "+page,ex);
                                        envoyerErreur(resp,"Erreur interne !");
                                    }
                                }
                            }
                        } else
                            envoyerErreur(resp,"requête non comprise");
                    } else if (req.getParameter("label_etape")!=null) { // passer à une autre étape par le sommaire
                        // Jumping to a step from the summary is gated by etapeAutorisee on the
                        // progress record, before the study is even looked up.
                        String label_etape = req.getParameter("label_etape");
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            if (!suivi.etapeAutorisee(label_etape))
                                envoyerErreur(resp,"Vous n'êtes pas autorisé à aller directement vers cette étape.");
                            else {                           
                                String label_edc = suivi.getLabelEDC();
                                EtudeDeCas edc = trouverEDC(label_edc);
                                if (edc==null)
                                    envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                                else
                                    try {
                                        // A null section is passed, so majSuivi places the record
                                        // according to the step alone.
                                        edc.majSuivi(suivi,label_etape,null);
                                        utilisateurs.enregistrer();
                                        edc.afficherPage(resp, suivi);
                                    } catch (ExceptionMICA ex) {
                                        erreurInterne("doPost",ex);
                                        envoyerErreur(resp,"Erreur interne !");
                                    }
                            }
                        }
                    } else if (req.getParameter("label_section")!=null) { // passer à une autre section par une URL
                        // The step is derived from the section label through labelEtapeSection, so
                        // the URL only has to name a section.
                        String label_section = req.getParameter("label_section");
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            String label_edc = suivi.getLabelEDC();
                            EtudeDeCas edc = trouverEDC(label_edc);
                            if (edc==null)
                                envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                            else
                                try {
                                    edc.majSuivi(suivi,edc.labelEtapeSection(label_section),label_section);
                                    utilisateurs.enregistrer();
                                    edc.afficherPage(resp, suivi);
                                } catch (ExceptionMICA ex) {
                                    erreurInterne("doPost",ex);
                                    envoyerErreur(resp,"Erreur interne !");
                                }
                        }
                    } else if (req.getParameter("equation")!=null) { // envoyer une équation
                        SuiviEDC suivi = (SuiviEDC) session.getAttribute("suivi");
                        if (suivi==null)
                            envoyerErreur(resp,"Suivi introuvable !");
                        else {
                            int numero;
                            try {
                                numero = Integer.valueOf(req.getParameter("equation"));
                            } catch(NumberFormatException ex) {
                                envoyerErreur(resp,"le numéro d'équation n'est pas un entier: "+req.getParameter("equation"));
                                return;
                            }
                            String label_edc = suivi.getLabelEDC();
                            EtudeDeCas edc = trouverEDC(label_edc);
                            if (edc==null)
                                envoyerErreur(resp,"Etude de cas '"+label_edc+"' introuvable !");
                            else
                                try {
                                    // envoyerEquation writes the response itself, from the
                                    // equation number and the learner's progress.
                                    edc.envoyerEquation(resp, numero, suivi);
                                } catch (ExceptionMICA ex) {
                                    erreurInterne("equation",ex);
                                    envoyerErreur(resp,"Erreur interne !");
                                }
                        }
                    } else
                        envoyerErreur(resp,"requête GET non comprise");
                }
            }
        }
    }

    
    /**
     * The first account ever created becomes an administrator and is validated at once. Every
     * later account is a learner and waits for an administrator to validate it. aucunUtilisateur
     * is read before the account is created, otherwise the new account would already count.
     */
    public void inscription(HttpServletResponse resp, String username, String motdepasse, String nom, String prenom, String email) {
        boolean premier = utilisateurs.aucunUtilisateur();
        String type = premier ? "administrateur" : "apprenant";
        try {
            Utilisateur u = utilisateurs.nouvelUtilisateur(username,motdepasse,type,nom,prenom,email,"SECRET_PLACEHOLDER");
            if (premier)
                utilisateurs.valider(u); // valider automatiquement le premier utilisateur comme administrateur
        } catch (ExceptionMICA ex) {
            // On failure the error page is written and the method returns, so the success page is
            // never appended.
            erreurInterne("inscription",ex);
            envoyerErreur(resp,"Erreur interne à l'inscription.");
            return;
        }
        try {
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter pw = resp.getWriter();
            entete(pw,null,"Inscription");
            pw.println("<p>L'inscription a bien été enregistrée.</p>");
            // Only the first user gets a link back to the login page, since the others cannot log
            // in until validated.
            if (premier) {
                pw.println("<p>Comme vous êtes le premier utilisateur, votre inscription a automatiquement été validée comme administrateur.</p>");
                pw.println("<p><a href=\"index.html\">Revenir à la page de connexion</a></p>");
            } else
                pw.println("<p>Vous devez maintenant attendre la validation de l'administrateur.</p>");
            // pied closes the divs opened by entete and flushes the writer.
            pied(pw);
        } catch (IOException ex) {
            erreurInterne("inscription",ex);
        }
    }

    /**
     * Home page after login. Administrators also see two forms posting "administration=gestion"
     * and "administration=initialisation". All users see a "Continuer" list of their open studies
     * and a "Commencer" list of every loaded study.
     */
    public void accueil(HttpServletResponse resp, Utilisateur u) {
        try {
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter pw = resp.getWriter();
            entete(pw,null,"MICA - Accueil");
            if (u.estAdministrateur()) {
                pw.println("<h2>Administration</h2>");
                pw.println("<form action=\"MICA\" method=\"post\">");
                pw.println("<input name=\"administration\" type=\"hidden\" value=\"gestion\">");
                pw.println("<p><input type=\"submit\" value=\"Gestion des utilisateurs\"></p>");
                pw.println("</form>");
                pw.println("<form action=\"MICA\" method=\"post\">");
                pw.println("<input name=\"administration\" type=\"hidden\" value=\"initialisation\">");
                pw.println("<p><input type=\"submit\" value=\"Réinitialiser MICA\"></p>");
                pw.println("</form>");
                pw.println("<hr>");
                pw.println("<h2>Etudes de cas</h2>");                
            }
            pw.println("<p>Vos études de cas en cours:</p>");
            pw.println("<form action=\"MICA\" method=\"post\">");
            pw.println("<p><select name=\"noedc\">");
            // Option values count from 1 with the same filter as doPost's "Continuer" branch:
            // unfinished records whose study is still loaded. Changing either loop alone makes the
            // numbers disagree.
            int no = 0;
            for (SuiviEDC suivi : u.getSuivis())
                if (!suivi.terminee()) {
                    EtudeDeCas edc = trouverEDC(suivi.getLabelEDC());
                    if (edc!=null) {
                        no++;
                        pw.println("<option value=\""+no+"\">"+OutilsXML.encoder(edc.getTitre())+"</option>");
                    }
                }
            pw.println("</select></p>");
            pw.println("<p><input type=\"submit\" name=\"operation\" value=\"Continuer\"></p>");
            pw.println("</form>");
            pw.println("<hr>");
            pw.println("<p>Commencer une nouvelle étude de cas:</p>");
            pw.println("<form action=\"MICA\" method=\"post\">");
            pw.println("<p><select name=\"edc\">");
            // Starting is offered for every loaded study, including ones the learner already has
            // in progress. A new record is created each time.
            for (EtudeDeCas edc : etudes_de_cas)
                pw.println("<option value=\""+edc.getLabel()+"\">"+OutilsXML.encoder(edc.getTitre())+"</option>");
            pw.println("</select></p>");
            pw.println("<p><input type=\"submit\" name=\"operation\" value=\"Commencer\"></p>");
            pw.println("</form>");
            pied(pw);
        } catch (IOException ex) {
            erreurInterne("accueil",ex);
        }
    }

    /** page affichée sur l'accès pour l'administrateur */
    public void gestion(HttpServletResponse resp) {
        try {
            resp.setHeader("Pragma","no-cache");
            resp.setHeader("Cache-Control","no-cache");
            resp.setHeader("Expires","0");
            resp.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter pw = resp.getWriter();
            entete(pw,null,"Administration");
            // Judging by the existing comments, the two arguments filter by validated and by
            // closed state.
            ArrayList<Utilisateur> liste_utilisateurs_a_valider = utilisateurs.selectionUtilisateurs(false,false);
            // afficher les utilisateurs qui ne sont pas encore valides et ne sont pas fermes
            if (liste_utilisateurs_a_valider.size()>0) {
                pw.println("<h2>Inscriptions à valider</h2>");
                pw.println("<table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">");
                pw.println("<tr><th>Login</th><th>Type</th><th>Nom</th><th>Prénom</th><th>Email</th><th>Operations</th></tr>");
                // Pending accounts get two forms, validate or close, each posting the username as
                // a hidden field to doPost's administration branch.
                for (Utilisateur u : liste_utilisateurs_a_valider) {
                    pw.println("<tr>");
                    pw.println("<td>"+OutilsXML.encoder(u.getUsername())+"</td>");
                    pw.println("<td>"+u.getType()+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getNom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getPrenom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getEmail())+"</td>");
                    pw.println("<td>");
                    pw.println("<form action=\"MICA\" method=\"post\">");
                    pw.println("<input name=\"administration\" type=\"hidden\" value=\"valider\">");
                    pw.println("<input name=\"username\" type=\"hidden\" value=\""+OutilsXML.encoder(u.getUsername())+"\">");
                    pw.println("<input type=\"submit\" value=\"Valider\">");
                    pw.println("</form>");
                    pw.println("<form action=\"MICA\" method=\"post\">");
                    pw.println("<input name=\"administration\" type=\"hidden\" value=\"fermer\">");
                    pw.println("<input name=\"username\" type=\"hidden\" value=\""+OutilsXML.encoder(u.getUsername())+"\">");
                    pw.println("<input type=\"submit\" value=\"Fermer le compte\">");
                    pw.println("</form>");
                    pw.println("</td>");
                    pw.println("</tr>");
                }
                pw.println("</table>");
                pw.println("<br><hr>");
            }
            ArrayList<Utilisateur> liste_utilisateurs_ouvert = utilisateurs.selectionUtilisateurs(true,false);
            // afficher les utilisateurs qui sont valides et ne sont pas fermes
            if (liste_utilisateurs_ouvert.size()>0) {
                pw.println("<h2>Utilisateurs avec un compte valide et ouvert</h2>");
                pw.println("<table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">");
                pw.println("<tr><th>Login</th><th>Type</th><th>Nom</th><th>Prénom</th><th>Email</th><th>Operations</th></tr>");
                // Counts administrators among the open accounts. With one administrator and two
                // learners nb_admin is 1, so only the learner rows get a close button.
                int nb_admin = 0;
                for (Utilisateur u : liste_utilisateurs_ouvert)
                    if (u.estAdministrateur())
                        nb_admin++;
                for (Utilisateur u : liste_utilisateurs_ouvert) {
                    pw.println("<tr>");
                    pw.println("<td>"+OutilsXML.encoder(u.getUsername())+"</td>");
                    pw.println("<td>"+u.getType()+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getNom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getPrenom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getEmail())+"</td>");
                    pw.println("<td>");
                    if (!u.estAdministrateur() || nb_admin>1) {
                        // ne pas afficher le bouton "Fermer le compte" s'il n'y a qu'un administrateur
                        pw.println("<form action=\"MICA\" method=\"post\">");
                        pw.println("<input name=\"administration\" type=\"hidden\" value=\"fermer\">");
                        pw.println("<input name=\"username\" type=\"hidden\" value=\""+OutilsXML.encoder(u.getUsername())+"\">");
                        pw.println("<input type=\"submit\" value=\"Fermer le compte\">");
                        pw.println("</form>");
                    }
                    pw.println("</td>");
                    pw.println("</tr>");
                }
                pw.println("</table>");
                pw.println("<br><hr>");
            }
            // Closed accounts are listed whatever their validation state, so this table adds a
            // "Valide" column to show it.
            ArrayList<Utilisateur> liste_utilisateurs_ferme = utilisateurs.selectionUtilisateurs(null,true);
            // afficher les utilisateurs qui sont fermés
            if (liste_utilisateurs_ferme.size()>0) {
                pw.println("<h2>Utilisateurs avec un compte fermé</h2>");
                pw.println("<table cellpadding=\"2\" cellspacing=\"0\" border=\"1\">");
                pw.println("<tr><th>Login</th><th>Type</th><th>Nom</th><th>Prénom</th><th>Email</th><th>Valide</th><th>Operations</th></tr>");
                for (Utilisateur u : liste_utilisateurs_ferme) {
                    pw.println("<tr>");
                    pw.println("<td>"+OutilsXML.encoder(u.getUsername())+"</td>");
                    pw.println("<td>"+u.getType()+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getNom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getPrenom())+"</td>");
                    pw.println("<td>"+OutilsXML.encoder(u.getEmail())+"</td>");
                    pw.println("<td>"+(u.valide()?"oui":"non")+"</td>");
                    pw.println("<td>");
                    // Closed accounts can be reopened or deleted; deletion is offered only from
                    // this table.
                    pw.println("<form action=\"MICA\" method=\"post\">");
                    pw.println("<input name=\"administration\" type=\"hidden\" value=\"rouvrir\">");
                    pw.println("<input name=\"username\" type=\"hidden\" value=\""+OutilsXML.encoder(u.getUsername())+"\">");
                    pw.println("<input type=\"submit\" value=\"Rouvrir le compte\">");
                    pw.println("</form>");
                    pw.println("<form action=\"MICA\" method=\"post\">");
                    pw.println("<input name=\"administration\" type=\"hidden\" value=\"supprimer\">");
                    pw.println("<input name=\"username\" type=\"hidden\" value=\""+OutilsXML.encoder(u.getUsername())+"\">");
                    pw.println("<input type=\"submit\" value=\"Supprimer\">");
                    pw.println("</form>");
                    pw.println("</td>");
                    pw.println("</tr>");
                }
                pw.println("</table>");
            }
            // The link returns through doGet's "page=accueil" branch, which needs the
            // administrator's session to still exist.
            pw.println("<p><a href=\"MICA?page=accueil\">Revenir à l'accueil</a></p>");
            pied(pw);
        } catch (IOException ex) {
            erreurInterne("gestion",ex);
        }
    }

    /** trouver une étude de cas d'après son libellé */
    public EtudeDeCas trouverEDC(String label) {
        if (label==null) return null;
        for (EtudeDeCas edc : etudes_de_cas)
            if (label.equals(edc.getLabel()))
               return edc;
        return null;
    }

    /** afficher une entête HTML */
    public static void entete(PrintWriter pw, String titre_site, String titre_page) {
        pw.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
        pw.println("<html>");
        pw.println("<head>");
        pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        pw.println("<title>"+titre_page+"</title>");
        pw.println("<link href=\"MICA/interface/style.css\" rel=\"stylesheet\" type=\"text/css\">");
        pw.println("</head>");
        pw.println("<body class=\"page\">");
        pw.println("<div class=\"zone_logo\">");
        pw.println("<img src=\"MICA/interface/logo.png\" alt=\"logo\">");
        pw.println("</div>");
        // Every caller here passes null for the site title, so the two title divs appear only for
        // other callers.
        if (titre_site!=null) {
            pw.println("<div class=\"titre_site_1\">"+titre_site+"</div>");
            pw.println("<div class=\"titre_site_2\">"+titre_site+"</div>");
        }
        pw.println("<div class=\"zone_titre\">");
        pw.println("<table cellpadding=\"0\" cellspacing=\"0\"><tr><td>");
        pw.println("<h1>"+titre_page+"</h1>");
        pw.println("</td></tr></table>");
        pw.println("</div>");
        pw.println("<div class=\"zone_contenu\">");
        pw.println("<div class=\"zone_texte\">");
    }

    /**
     * Closes the two divs opened by entete and the document. The flush pushes the buffered HTML to
     * the client.
     */
    public static void pied(PrintWriter pw) {
        pw.println("</div>"); // fermer zone_texte
        pw.println("</div>"); // fermer zone_contenu
        pw.println("</body>");
        pw.println("</html>");
        pw.flush();
    }

    /** afficher un message d'erreur et laisser un bouton "retour" sur le navigateur */
    protected void envoyerErreur(HttpServletResponse resp, String errmsg) {
        try {
            resp.setHeader("Pragma", "no-cache");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("Expires", "0");
            resp.setContentType("text/html; charset=ISO-8859-1");
            PrintWriter pw = resp.getWriter();
            entete(pw,null,"Erreur");
            pw.println("<p>Une erreur s'est produite lors du traitement de votre requête: "+OutilsXML.encoder(errmsg)+"</p>");
            pw.println("<p>Utiliser le bouton retour du navigateur pour revenir en arrière.</p>");
            pied(pw);
        } catch (IOException ex) {
            erreurInterne("envoyerErreur",ex);
        }
    }

    /** envoyer un fichier HTML, TXT, XML ou image */
    protected void envoyerFichier(OutputStream outs, File inputFile) {
        try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(inputFile))) {
           BufferedOutputStream bout = new BufferedOutputStream(outs);
           int length = 32;
           byte ch[] = new byte[length];
           while ((length = bin.read(ch))!=-1)
              bout.write(ch,0,length);
           bout.flush();
        } catch(IOException ex) {
           erreurInterne("envoyerFichier '"+inputFile.getName()+"'",ex);
        }
   }

}
